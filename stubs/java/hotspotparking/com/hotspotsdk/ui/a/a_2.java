// Stand-in for the partner validation SDK's feedback loader, under the names the app calls (a_2,
// callback a_3): the partner's survey service cannot be reached from here, so loading always
// reports failure.
package hotspotparking.com.hotspotsdk.ui.a;

import hotspotparking.com.hotspotsdk.i;

public final class a_2 {
    public interface a_3 {
        void success();

        void failed(Exception e);
    }

    private static final a_2 instance = new a_2();

    public static a_2 a() {
        return instance;
    }

    public void a(String userId, a_3 callback) {
        callback.failed(new i("Partner feedback service not available"));
    }
}
