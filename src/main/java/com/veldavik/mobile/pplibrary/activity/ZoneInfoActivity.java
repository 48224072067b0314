/*
 * Shows the details of the parking zone held in Session, filling native text views and an HTML web
 * view. On create, initComponents reads the zone from Session and fills the header in one of two
 * ways: the ParkRight whitelabel uses an AvailabilityZoneItem (from Session or a bundled tutorial
 * mock), and every other whitelabel uses the PZone fields. A background thread then fetches HTML
 * for the web view and hands it back to the UI thread. Whether availabilityZoneItem is null
 * decides, across the web request, zone selection and directions, which of the two objects
 * supplies the zone id and position.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.AvailabilityZoneItem;
import com.veldavik.mobile.pplibrary.utils.LocaleUtils;
import com.veldavik.mobile.pplibrary.utils.PZone;
import com.veldavik.mobile.pplibrary.utils.ParkingSessionUtils;
import com.veldavik.mobile.pplibrary.utils.PhoneNumberUtils;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.Utils;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;
import com.veldavik.mobile.pplibrary.utils.Whitelabel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class ZoneInfoActivity extends PActivity {
    /**
     * Assigned on every create from Session, so it is present in both whitelabel branches.
     */
    private PZone zone;
    /**
     * Assigned only in the ParkRight branch, so null here means the default branch ran.
     */
    private AvailabilityZoneItem availabilityZoneItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone_info);
        // setupUI gets the root view before initComponents fills any of its children.
        setupUI(findViewById(R.id.parent));

        initComponents();
    }

    private void initComponents() {
        zone = Session.getZone();

        // The whitelabel id picks the layout-filling branch, and that branch decides whether
        // availabilityZoneItem gets set.
        if(Whitelabel.getId() == Whitelabel.ParkRight.getId()) {
            buildParkRightZoneInfoOptions();
        } else {
            buildDefaultZoneInfoOptions();
        }

        getWebViewContent();
    }

    private void buildDefaultZoneInfoOptions() {
        ((TextView) findViewById(R.id.zoneName)).setText(zone.getName());
        TextView zoneOperator = (TextView) findViewById(R.id.zoneOperator);
        zoneOperator.setText(Strings.get(R.string.zi_operator_label, zone.getOperatorName()));
        // The variable is reused and now points at the zone-number view, not the operator view.
        zoneOperator = (TextView) findViewById(R.id.zoneNumber);
        zoneOperator.setText(Strings.get(R.string.zi_zone_number_label, zone.getZoneNumber()));
        String zoneCity = zone.getCity();
        String zoneStateAbbreviation = zone.getStateAbbreviation();
        // The address line is shown only when both city and state are usable, where a literal
        // "null" text counts as missing just like null or empty.
        if(
                zoneCity != null &&
                        !zoneCity.isEmpty() &&
                        !zoneCity.equals("null") &&
                        zoneStateAbbreviation != null &&
                        !zoneStateAbbreviation.isEmpty() &&
                        !zoneStateAbbreviation.equals("null")
                ) {
            TextView zoneAddress = (TextView) findViewById(R.id.zoneAddress);
            zoneAddress.setText(Strings.get(R.string.zi_address_label, zoneCity, zoneStateAbbreviation));
            zoneAddress.setVisibility(View.VISIBLE);
        }

        // The contact number is formatted using the operator's country ISO code, and when no
        // usable number comes back the not-available string is shown instead.
        String phoneNumber = PhoneNumberUtils.formatPhoneNumber(zone.getContactNumber(), Whitelabel.getOperatorSettings().getString("country_iso_code"));
        String contactString;

        if(phoneNumber != null && !phoneNumber.isEmpty() && !phoneNumber.equals("null")) {
            contactString = phoneNumber;
        } else {
            contactString = Strings.get(R.string.na);
        }

        ((TextView) findViewById(R.id.zoneContact)).setText(Strings.get(R.string.zi_phone_number_label, contactString));

        // getOccupancyText returns "" for an unrecognised input method, which leaves the occupancy
        // row hidden.
        String occupancyString = getOccupancyText();
        if(!"".equals(occupancyString)) {
            TextView occupancyView = (TextView) findViewById(R.id.zoneOccupancy);
            occupancyView.setText(Strings.get(R.string.fp_occupancy, occupancyString));
            occupancyView.setVisibility(View.VISIBLE);
        }

        // A value of -1 means the count is unknown, so a count of 0 is still displayed.
        if(zone.getAvailableSpaces() > -1) {
            TextView availableSpacesView = (TextView) findViewById(R.id.zoneAvailableSpaces);
            availableSpacesView.setText(Strings.get(R.string.zi_available_spaces, zone.getAvailableSpaces()));
            availableSpacesView.setVisibility(View.VISIBLE);
        }

        if(zone.getFreeFormInfo() != null && !zone.getFreeFormInfo().equals("") && !zone.getFreeFormInfo().equals("null")) {
            TextView freeFormView = (TextView) findViewById(R.id.zoneFreeFormInfo);
            freeFormView.setText(Strings.get(zone.getFreeFormInfo()));
            freeFormView.setVisibility(View.VISIBLE);
        }

        // The select button is removed when the zone is not enabled for mobile or when the caller
        // passed disableZoneSelect.
        if(zone.getMobile() == 0 || activityParams.getBoolean("disableZoneSelect", false)) {
            findViewById(R.id.selectZoneButton).setVisibility(View.GONE);
        }
    }

    private void buildParkRightZoneInfoOptions() {
        // The tutorial flow reads a mock zone from a raw JSON resource rather than from Session.
        if(activityParams.getBoolean("tutorialFlow", false)) {
            try {
                availabilityZoneItem = new AvailabilityZoneItem(new JSONObject(Utils.loadRawString(R.raw.park_right_tutorial_mock_zone_info)));
            } catch (Exception e) {
                // Do nothing
            }
        } else {
            availabilityZoneItem = (AvailabilityZoneItem) Session.getZoneItem();
        }

        ((TextView) findViewById(R.id.zoneName)).setText(availabilityZoneItem.getZoneName());

        // The tutorial always shows the favourite icon as enabled, whatever the item's own flag
        // says.
        if(availabilityZoneItem.isFavorited() || activityParams.getBoolean("tutorialFlow", false)) {
            ((ImageView) findViewById(R.id.favoriteToggle)).setImageResource(R.drawable.favorite_icon_enabled);
        } else {
            ((ImageView) findViewById(R.id.favoriteToggle)).setImageResource(R.drawable.favorite_icon_disabled);
        }

        // The pay button is only revealed for paid spaces.
        if(availabilityZoneItem.isPaid()) {
            findViewById(R.id.payButton).setVisibility(View.VISIBLE);
        }
    }

    private void getWebViewContent() {
        // Network access runs on a worker thread, since Android rejects it on the main thread, and
        // the result is posted back through initZoneInfoWebView.
        Thread getInfoWebViewContentThread = new Thread(() -> {
            try {
                String apiBaseUrl = PRestService.getApiBaseUrl();
                // A ParkRight item requests space info by its external id, otherwise zone info is
                // requested by zone id, and both URLs get the same interface and installation-id
                // suffix.
                String requestUrl = (availabilityZoneItem != null
                        ? apiBaseUrl + "getparkopediaspaceinfo?operatorId=" + Whitelabel.getId() + "&parkopedia_id=" + availabilityZoneItem.getParkopediaId()
                        : apiBaseUrl + "getzoneinfowebviewcontent?zoneid=" + zone.getZoneId())
                        + "&interface=android&app_uuid=" + Utils.getInstallationId();

                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpGet request = new HttpGet(requestUrl);

                String result;
                try {
                    HttpResponse response = httpClient.execute(request);
                    result = convertInputStreamToString(response.getEntity().getContent());
                } finally {
                    // The connection manager is shut down in a finally block, so it is released
                    // even when execute or reading the body throws.
                    httpClient.getConnectionManager().shutdown();
                }
                // An empty body skips the web view, so it keeps the visibility it had in the
                // layout.
                if (result.length() > 0) {
                    initZoneInfoWebView(result);
                }
            } catch (Exception e) {
            }
        });

        getInfoWebViewContentThread.start();
    }

    /**
     * Reads every line and joins them with the line terminators dropped, so "<p>a</p>\n<p>b</p>"
     * becomes "<p>a</p><p>b</p>"; a null stream yields "", and the stream is closed even if a read
     * fails.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        if(inputStream != null) {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            String result = "";
            try {
                while((line = bufferedReader.readLine()) != null)
                    result += line;
            } finally {
                inputStream.close();
            }
            return result;
        }

        return "";
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initZoneInfoWebView(String webViewBody) {
        // Views may only be touched on the UI thread, while this method is called from the fetch
        // thread.
        runOnUiThread(() -> {
            WebView webView = findViewById(R.id.zoneInfoWebView);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // The web view is revealed only after the page finishes loading.
                    view.setVisibility(View.VISIBLE);
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // Do not load content whose certificate cannot be validated
                    handler.cancel();
                }
            });
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDefaultTextEncodingName("utf-8");
            // The HTML is loaded from a string with no base URL and an explicit UTF-8 charset.
            webView.loadDataWithBaseURL(null, webViewBody, "text/html; charset=utf-8", "UTF-8", null);
        });
    }

    private String getOccupancyText() {
        // Methods "2" and "3" compute a percentage, for example 37 occupied of 150 total gives
        // 1.0*37/150*100 = 24.67, which is truncated to "24%". Methods "4" to "6" map to low,
        // medium and high labels.
        switch(zone.getOccupancyInputMethodId()) {
            case "2":
            case "3":
                if (zone.getTotalSpaces() > 0 && zone.getOccupiedSpaces() > -1) {
                    int occupancyPercent = (int) (1.0 * zone.getOccupiedSpaces() / zone.getTotalSpaces() * 100);
                    return occupancyPercent + "%";
                }
                // Without usable space counts, falls through to "low"
            case "4": return Strings.get(R.string.fp_occupancy_low);
            case "5": return Strings.get(R.string.fp_occupancy_medium);
            case "6": return Strings.get(R.string.fp_occupancy_high);
        }
        return "";
    }

    public void onSelectZoneButtonClick(View view) {
        showSpinner(Strings.get(R.string.zw_verifying_zone));

        // The zone id comes from the availability item when one exists, otherwise from the PZone,
        // and is sent in a map built with an instance initializer.
        PRestService.zoneCheck(new HashMap<String, String>() {{
            if(availabilityZoneItem != null) {
                put("zoneId", availabilityZoneItem.getZoneId());
            } else {
                put("zoneId", zone.getZoneId());
            }
        }}, (JSONObject response) -> {
            hideSpinner();

            try {
                // The zone returned by the server's check, not the local copy, is the one
                // selected, after which navigation moves forward.
                ParkingSessionUtils.selectZone(new PZone(response.getJSONObject("data")), ParkingSessionUtils::navigateForwardAfterSelectZone);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, (int statusCode) -> {
            hideSpinner();
            ViewUtils.alert(this, Strings.get(R.string.zw_error_title), Strings.get(R.string.zw_error_message));
        });
    }

    public void onDirectionsButtonClick(View view) {
        LatLng userLocation = LocaleUtils.getUserLocation();
        double zoneLatitude, zoneLongitude;

        if(this.availabilityZoneItem != null) {
            zoneLatitude = availabilityZoneItem.getPosition().latitude;
            zoneLongitude = availabilityZoneItem.getPosition().longitude;
        } else {
            zoneLatitude = zone.getLatitude();
            zoneLongitude = zone.getLongitude();
        }

        // Opens a Google Maps directions URL whose path holds the origin and destination as
        // "lat,lng" segments, for example user 40.1,-75.2 and zone 40.3,-75.0 give
        // "/dir/40.1,-75.2/40.3,-75.0/".
        startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse("https://www.google.com/maps/dir/" + userLocation.latitude + "," + userLocation.longitude + "/" + zoneLatitude + "," + zoneLongitude + "/")));
    }

    /**
     * Relies on availabilityZoneItem, which only the ParkRight branch assigns. The icon is redrawn
     * from the toggled flag rather than being flipped locally.
     */
    public void onToggleFavorite(View view) {
        availabilityZoneItem.toggleFavorited();
        ((ImageView) findViewById(R.id.favoriteToggle)).setImageResource(
                availabilityZoneItem.isFavorited() ? R.drawable.favorite_icon_enabled : R.drawable.favorite_icon_disabled);
    }
}
