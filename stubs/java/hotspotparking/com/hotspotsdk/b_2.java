// Stand-in for the partner validation SDK's beacon-tick receiver, under the name the app calls (b_2).
package hotspotparking.com.hotspotsdk;

import hotspotparking.com.hotspotsdk.a.h;

public interface b_2 {
    void didReturnFromBeaconTick(h<Integer, Integer, Integer, String> tick);
}
