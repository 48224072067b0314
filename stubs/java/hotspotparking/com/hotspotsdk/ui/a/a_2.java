// Stand-in for the partner validation SDK's feedback loader, under the names the app calls (a_2,
// callback a_3): the partner's survey service cannot be reached from here, so loading reports
// success at once and the feedback fragment (c_2) says there is nothing to answer.
package hotspotparking.com.hotspotsdk.ui.a;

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
        callback.success();
    }
}
