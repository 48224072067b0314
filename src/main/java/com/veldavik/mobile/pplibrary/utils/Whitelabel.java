/*
 * Holds process-wide branding and operator configuration in static fields that app code sets at
 * startup and reads from anywhere, with nested classes giving the numeric whitelabel IDs. Most
 * fields are plain setter and getter pairs with built-in defaults. The sub-domain and operator
 * settings can only change through loadOperatorSettings, which fetches them from the server,
 * stores them, hands the same JSON to MobileApp, refreshes the citation API base and then runs a
 * caller callback. Because the state is static, every reader sees the last value written,
 * whichever class wrote it.
 */
package com.veldavik.mobile.pplibrary.utils;

import com.annimon.stream.Optional;
import com.google.android.gms.analytics.i;
import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.server.PRestService;

import org.json.JSONException;
import org.json.JSONObject;

public class Whitelabel {

    /**
     * Starts as Base.ID (0) until setId runs; the nested ID classes supply the named values to
     * pass in or compare against.
     */
    private static int id = Base.ID;
    private static i analyticsTracker = null;
    private static String cloudMessagingSenderId = null;
    private static boolean shouldCheckPermissions = false;
    private static boolean hasHomeActivity = false;
    private static Class<?> homeActivityClass;
    private static boolean welcomeActivityMenuEnabled = false;
    private static boolean hasCustomMapMarker = false;
    private static float defaultMapZoomLevel = 12.5f;
    private static String defaultFont = "NeoSans.otf";
    private static String defaultFontBold = "NeoSansPro-Bold.otf";
    private static String defaultFontHeavy = "NeoSansPro-Bold.otf";
    private static String defaultFontLight = "NeoSans.otf";
    private static String defaultFontLightCondensed = "NeoSans.otf";
    private static String helpFont = "NothingYouCouldDo.ttf";
    private static String titleFont = "NeoSans.otf";
    private static int sessionExpiringSoundResource = R.raw.caralarm;
    private static String rmcSubDomain = "";
    private static OperatorSettings operatorSettings = new OperatorSettings();

    public static int getId() {
        return id;
    }

    public static void setId(int whitelabelId) {
        id = whitelabelId;
    }

    /**
     * Wrapped in Optional because the tracker stays null until setAnalyticsTracker is called, so
     * callers must handle the empty case.
     */
    public static Optional<i> getAnalyticsTracker() {
        return Optional.ofNullable(analyticsTracker);
    }

    /**
     * The tracker is dereferenced before it is stored, so passing null throws NullPointerException
     * and leaves the previous tracker in place.
     */
    public static void setAnalyticsTracker(i tracker) {
        tracker.b(true);
        analyticsTracker = tracker;
    }

    public static Optional<String> getCloudMessagingSenderId() {
        return Optional.ofNullable(cloudMessagingSenderId);
    }

    public static void setCloudMessagingSenderId(String senderId) {
        cloudMessagingSenderId = senderId;
    }

    public static void setShouldCheckPermissions(boolean val) {
        shouldCheckPermissions = val;
    }

    public static boolean shouldCheckPermissions() {
        return shouldCheckPermissions;
    }

    public static boolean hasHomeActivity() {
        return hasHomeActivity;
    }
    public static void setHasHomeActivity(boolean homeActivity) {
        hasHomeActivity = homeActivity;
    }

    /**
     * Set separately from the hasHomeActivity flag and null by default, so this can return null
     * even while hasHomeActivity() is true; check it before use.
     */
    public static Class<?> getHomeActivityClass() {
        return homeActivityClass;
    }
    public static void setHasHomeActivityClass(Class<?> activity) {
        homeActivityClass = activity;
    }

    public static boolean isWelcomeActivityMenuEnabled() {
        return welcomeActivityMenuEnabled;
    }
    public static void setWelcomeActivityMenuEnabled(boolean enabled) {
        welcomeActivityMenuEnabled = enabled;
    }

    public static void setHasCustomMapMarker(boolean hasMarker) {
        hasCustomMapMarker = hasMarker;
    }

    public static boolean hasCustomMapMarker() {
        return hasCustomMapMarker;
    }

    public static void setDefaultMapZoomLevel(float zoomLevel) {
        defaultMapZoomLevel = zoomLevel;
    }

    public static float getDefaultMapZoomLevel() {
        return defaultMapZoomLevel;
    }

    public static void setDefaultFont(String asset) {
        defaultFont = asset;
    }

    /**
     * The font getters are package-private, so only classes in this utils package can read the
     * asset names, while the public setters let an app replace defaults such as NeoSans.otf.
     */
    static String getDefaultFont() {
        return defaultFont;
    }

    public static void setDefaultFontBold(String asset) {
        defaultFontBold = asset;
    }

    static String getDefaultFontBold() {
        return defaultFontBold;
    }

    public static void setDefaultFontHeavy(String asset) {
        defaultFontHeavy = asset;
    }

    static String getDefaultFontHeavy() {
        return defaultFontHeavy;
    }

    public static void setDefaultFontLight(String asset) {
        defaultFontLight = asset;
    }

    static String getDefaultFontLight() {
        return defaultFontLight;
    }

    public static void setDefaultFontLightCondensed(String asset) {
        defaultFontLightCondensed = asset;
    }

    static String getDefaultFontLightCondensed() {
        return defaultFontLightCondensed;
    }

    public static void setHelpFont(String asset) {
        helpFont = asset;
    }

    static String getHelpFont() {
        return helpFont;
    }

    public static void setTitleFont(String asset) {
        titleFont = asset;
    }

    static String getTitleFont() {
        return titleFont;
    }

    public static void setSessionExpiringSoundResource(int resId) {
        sessionExpiringSoundResource = resId;
    }

    public static int getSessionExpiringSoundResource() {
        return sessionExpiringSoundResource;
    }

    /**
     * Private, so only loadOperatorSettings changes the sub-domain; it stays the empty string
     * until a response carries a non-null operator_details.domainname.
     */
    private static void setRmcSubDomain(String domain) {
        rmcSubDomain = domain;
    }
    public static String getRmcSubDomain() {
        return rmcSubDomain;
    }

    public static OperatorSettings getOperatorSettings() {
        return operatorSettings;
    }
    /**
     * Private for the same reason; the default is an OperatorSettings built with no data and the
     * only caller passes a new object, so getOperatorSettings never returns null.
     */
    private static void setOperatorSettings(OperatorSettings settings) {
        operatorSettings = settings;
    }

   /**
    * Applies the fetched settings in a fixed order: store the parsed settings, pass the raw data
    * object to MobileApp, update the sub-domain, refresh the citation API base, then run onGet.
    * onGet may be null and runs only after all of these succeed. On a request error or a JSON
    * failure an API error dialog is shown and onGet is skipped.
    */
   public static void loadOperatorSettings(Runnable onGet) {
        PRestService.getOperatorSettings(response -> {
            try {
                // A response without a data object throws JSONException here, before any state
                // changes.
                JSONObject data = response.getJSONObject("data");
                Whitelabel.setOperatorSettings(new OperatorSettings(data));
                MobileApp.loadOperatorSettings(data);

                // isNull is true both when the key is missing and when it holds JSON null, so
                // either case keeps the previous sub-domain. If operator_details is present but
                // not an object, getJSONObject throws after the settings were already stored and
                // passed to MobileApp, leaving that partial update in place.
                if (!data.isNull("operator_details")) {
                    JSONObject operatorDetails = data.getJSONObject("operator_details");
                    if (!operatorDetails.isNull("domainname")) {
                        String subDomain = operatorDetails.getString("domainname");
                        Whitelabel.setRmcSubDomain(subDomain);
                    }
                }

                // Runs only after the settings and any new sub-domain are stored.
                PRestService.setCitationApiBase();

                if (onGet != null) {
                    onGet.run();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showAPIErrorDialog();
            }
        }, error -> ViewUtils.showAPIErrorDialog());
    }

    /****************************************
     * WHITELABEL IDS
     ****************************************/

    public static class Base {
        public static final int ID = 0;
    }

    public static class Omaha {
        public static final int ID = 37;
    }

    public static class ParkChicago {
        public static final int ID = 64;
    }

    public static class TPA {
        public static final int ID = 117;
    }

    public static class NewHaven {
        public static final int ID = 172;
    }

    public static class MacKay {
        public static final int ID = 186;
    }

    public static class LAZ {
        public static final int ID = 187;
    }

    public static class SFMTA {
        public static final int ID = 188;
    }

    public static class Transit {
        public static final int ID = 210;
    }

    public static class ParkBoston {
        public static final int ID = 212;
    }

    public static class ParkVictoria {
        public static final int ID = 225;
    }

    public static class MobileMeter {
        public static final int ID = 227;
    }

    public static class ParkSLC {
        public static final int ID = 280;
    }

    public static class EasyPark {
        public static final int ID = 294;
    }

    public static class CincyEZPark {
        public static final int ID = 313;
    }

    public static class ParkWhitePlains {
        public static final int ID = 315;
    }

    public static class GoTucson {
        public static final int ID = 329;
    }

    public static class Detroit {
        public static final int ID = 344;
    }

    public static class SpotOn {
        public static final int ID = 378;
    }

    /**
     * Unlike the fixed IDs, this one depends on PRestService.SERVER_MODE at call time: mode 2
     * gives 419, any other mode gives 12. ParkCC, ParkX and ParkElPaso follow the same pattern
     * with their own pairs of values.
     */
    public static class ParkRight {
        public static int getId() {
            switch (PRestService.SERVER_MODE) {
                case 2:
                    return 419;
                default:
                    return 12;
            }
        }
    }

    public static class ParkRTC {
        public static final int ID = 436;
    }

    public static class ParkByApp {
        public static final int ID = 440;
    }

    public static class ParkCC {
        public static int getId() {
            switch (PRestService.SERVER_MODE) {
                case 2:
                    return 515;
                default:
                    return 538;
            }
        }
    }

    public static class ParkX {
        public static int getId() {
            switch (PRestService.SERVER_MODE) {
                case 2:
                    return 514;
                default:
                    return 550;
            }
        }
    }

    public static class ParkElPaso {
        public static int getId() {
            switch (PRestService.SERVER_MODE) {
                case 2:
                    return 513;
                default:
                    return 555;
            }
        }
    }

    public static class ParkSavannah {
        public static final int ID = 512;
    }
}
