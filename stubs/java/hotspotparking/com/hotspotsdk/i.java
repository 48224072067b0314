// Stand-in for the partner validation SDK's (Bluetooth beacons) exception, under the name the app
// calls (i).
package hotspotparking.com.hotspotsdk;

public class i extends Exception {
    public i(String message) {
        super(message);
    }
}
