// Stand-in for the partner validation SDK's facade, under the names the app calls (j). The
// partner's service and its Bluetooth beacons cannot be had here: users and parking registrations
// are kept on this device only, so the app's validation flow runs and simply never hears of a
// beacon. a(Context) / a(String) set the context and API token, a(name, phone, email, facebookId)
// registers a user and gives its id, e(userId) signs a user in, a(user, entry, hours, operator,
// reference, feeInCents) registers a parking stay, b(userId) cancels it, c(userId) gives the number
// of reviews to complete, f() ends the current stay.
package hotspotparking.com.hotspotsdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class j {
    private static Context context;
    private static String apiToken;
    private static String userId;
    private static final Map<String, String> registeredParks = new HashMap<>();

    public static void a(Context applicationContext) {
        context = applicationContext;
    }

    public static void a(String token) {
        apiToken = token;
    }

    public static String a(String name, String phone, String email, String facebookId) throws i {
        checkReady();
        return UUID.randomUUID().toString();
    }

    public static void e(String user) throws i {
        checkReady();
        userId = user;
    }

    public static void a(String user, String parkerEntryId, double stayInHours, String operatorKey, String reference, int currentFeeInCents) throws i {
        checkReady();
        if (user == null || user.isEmpty()) {
            throw new i("No user to register the parking stay for");
        }
        registeredParks.put(user, parkerEntryId);
    }

    public static void b(String user) throws i {
        checkReady();
        registeredParks.remove(user);
    }

    public static int c(String user) throws i {
        checkReady();
        return 0;
    }

    public static void f() throws i {
        checkReady();
        if (userId != null) {
            registeredParks.remove(userId);
        }
    }

    private static void checkReady() throws i {
        if (context == null || apiToken == null) {
            throw new i("SDK not initialised");
        }
    }
}
