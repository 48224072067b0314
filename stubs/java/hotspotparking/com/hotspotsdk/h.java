// Stand-in for the partner validation SDK's beacon monitor, under the names the app calls (h):
// a(Context) gives the monitor, a(apiToken, userId, factory) starts monitoring, a() stops it. This
// device has no partner beacons, so no tick is ever delivered.
package hotspotparking.com.hotspotsdk;

import android.content.Context;

public final class h {
    private static h instance;
    private c_2<b_2> receiverFactory;

    public static synchronized h a(Context context) {
        if (instance == null) {
            instance = new h();
        }
        return instance;
    }

    public void a(String apiToken, String userId, c_2<b_2> factory) {
        receiverFactory = factory;
    }

    public void a() {
        receiverFactory = null;
    }
}
