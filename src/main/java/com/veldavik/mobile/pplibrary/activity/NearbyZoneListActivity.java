/*
 * Shows a list of parking zones that are near the user's location, stored as favorites, or taken
 * from a bundled tutorial JSON; activity parameters pick which. Every onResume calls loadData,
 * which picks the source. The REST callbacks, or the tutorial path, pass a JSON response to
 * populateZoneList, which parses its "data" array, filters or sorts it, and fills the shared
 * adapter on the UI thread. The operator setting "map_availability_enabled" decides the row
 * layout, whether tapping a row selects it, and whether favorites match on parkopedia ids or on
 * zone ids. Choosing a zone runs a server zone check before the code either starts payment or
 * opens zone details.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.google.android.gms.maps.model.LatLng;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.adapters.NearbyZonesListAdapter;
import com.veldavik.mobile.pplibrary.i18n.AutoSizeListView;
import com.veldavik.mobile.pplibrary.i18n.PPTextView;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.AvailabilityZoneItem;
import com.veldavik.mobile.pplibrary.utils.JSONUtils;
import com.veldavik.mobile.pplibrary.utils.LocaleUtils;
import com.veldavik.mobile.pplibrary.utils.PZone;
import com.veldavik.mobile.pplibrary.utils.ParkingSessionUtils;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.Utils;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;
import com.veldavik.mobile.pplibrary.utils.Whitelabel;
import com.veldavik.mobile.pplibrary.utils.ZoneItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyZoneListActivity extends PActivity {
    /**
     * Built once in initComponents. loadData, the network callbacks and the row button handlers
     * all use it afterwards, so it must exist before onResume runs.
     */
    private NearbyZonesListAdapter nearbyZonesAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearby_zone_list);
        setupUI(findViewById(R.id.parent));
        // Has to run before onResume, because loadData and populateZoneList dereference
        // nearbyZonesAdapter.
        initComponents();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so coming back from zone info or the map refreshes the list.
        loadData();
    }

    private void initComponents() {
        // In favorites mode the header shows the favorites title and the map button is hidden.
        if (activityParams.getBoolean("favoritesMode", false)) {
            ((PPTextView) findViewById(R.id.viewHeader)).setText(Strings.get(R.string.nzl_favorites_title));
            findViewById(R.id.mapButton).setVisibility(View.GONE);
        }

        AutoSizeListView nearbyZonesList = (AutoSizeListView) findViewById(R.id.nearbyZonesList);

        // With availability enabled, no item click listener is set. Selection then goes only
        // through the row buttons, whose view tag is used as the adapter position.
        if (Whitelabel.getOperatorSettings().isEnabled("map_availability_enabled")) {
            nearbyZonesAdapter = new NearbyZonesListAdapter(this, R.layout.availability_nearby_zone_list_item, true);
        } else {
            nearbyZonesAdapter = new NearbyZonesListAdapter(this, R.layout.nearby_zone_list_item, false);

            // A plain row tap goes straight to payment (payNow true), without the details screen.
            nearbyZonesList.setOnItemClickListener((AdapterView.OnItemClickListener) (parent, view, position, id) -> {
                ZoneItem item = (ZoneItem) parent.getItemAtPosition(position);
                selectZone(item, true);
            });
        }

        nearbyZonesList.setAdapter(nearbyZonesAdapter);
    }

    private void loadData() {
        if (activityParams.getBoolean("favoritesMode", false)) {
            if (AppData.has("FAVORITE_ZONES")) {
                loadFavoriteZones();
            } else {
                // With no stored favorites, the list is cleared and an alert is shown. Dismissing
                // the alert navigates back.
                runOnUiThread(() -> nearbyZonesAdapter.clear());

                ViewUtils.alert(this, Strings.get(R.string.nzl_no_favorite_zones), "", false, () -> navigateBack());
            }
        } else if (activityParams.getBoolean("tutorialFlow", false)) {
            try {
                // Tutorial mode reads a mock response from a raw resource. If that JSON fails to
                // parse, the exception is swallowed and the list is left as it was.
                populateZoneList(new JSONObject(Utils.loadRawString(R.raw.park_right_tutorial_mock_nearby_zones)));
            } catch (JSONException e) {
            }
        } else {
            loadNearbyZones();
        }
    }

    private void loadNearbyZones() {
        showSpinner(Strings.get(R.string.fp_loading_zones));

        final LatLng userLocation = LocaleUtils.getUserLocation();

        PRestService.getNearZonesWithOccupancy(
            new HashMap<String, String>() {
                {
                   put("latitude", String.valueOf(userLocation.latitude));
                   put("longitude", String.valueOf(userLocation.longitude));
                   // 5280 feet is a one-mile search radius.
                   put("searchRadiusInFeet", "5280");
                }
            },
            response -> {
                hideSpinner();
                populateZoneList(response);
            },
            statusCode -> {
                hideSpinner();
                // On a failed request the spinner is hidden and the empty-state view is shown.
                // Rows from an earlier load are not cleared here.
                setViewVisibility(findViewById(R.id.noNearbyZones), true);
            }
        );
    }

    private void loadFavoriteZones() {
        showSpinner(Strings.get(R.string.fp_loading_zones));

        PRestService.getFavoriteZones(
            new HashMap<String, String>() {{
                // Sends the favorites' parkopedia ids as one comma-joined string, e.g. stored ids
                // "a", "b", "a" become "a,b".
                put("parkopediaIds", getFavoriteZoneIdsForQuery());
            }},
            response -> {
                hideSpinner();
                populateZoneList(response);
            },
            statusCode -> {
                hideSpinner();
                setViewVisibility(findViewById(R.id.noNearbyZones), true);
            }
        );
    }

    private void populateZoneList(final JSONObject response) {
        // Posting the clear before the addAll keeps them in that order on the UI thread, whichever
        // thread the response arrives on.
        runOnUiThread(() -> nearbyZonesAdapter.clear());

        try {
            ArrayList<ZoneItem> responseItems = Utils.parseZoneItems(response.getJSONArray("data"));

            if (!responseItems.isEmpty()) {
                setViewVisibility(findViewById(R.id.noNearbyZones), false);
                // processZoneItems runs inside the posted runnable, so sorting and filtering
                // happen on the UI thread.
                runOnUiThread(() -> nearbyZonesAdapter.addAll(processZoneItems(responseItems)));
            } else {
                // An empty "data" array leaves the list cleared and shows the empty-state view.
                setViewVisibility(findViewById(R.id.noNearbyZones), true);
            }
        } catch (JSONException e) {
            e.printStackTrace();

            setViewVisibility(findViewById(R.id.noNearbyZones), true);
        }
    }

    private ArrayList<ZoneItem> processZoneItems(ArrayList<ZoneItem> zoneItems) {
        // Favorites mode reorders by the stored favorites and drops zones that match none. Without
        // availability the list is sorted by distance; with availability the server order is kept.
        if (activityParams.getBoolean("favoritesMode", false)) {
            zoneItems = processFavoritedZones(zoneItems);
        } else if (!Whitelabel.getOperatorSettings().isEnabled("map_availability_enabled")) {
            zoneItems = sortZoneItemsByDistance(zoneItems);
        }

        return zoneItems;
    }

    // Selection sort: each pass appends the nearest zone not yet added.
    private ArrayList<ZoneItem> sortZoneItemsByDistance(ArrayList<ZoneItem> zoneItems) {
        ArrayList<ZoneItem> sortedZoneItems = new ArrayList<>();

        // Runs once per input item, so the output has the same size. For distances 300, 100, 200
        // the passes pick 100, then 200, then 300. Because the comparison is strict "<", a tie
        // keeps the earlier item.
        for (ZoneItem ignored : zoneItems) {
            ZoneItem minZone = null;

            for (ZoneItem candidate : zoneItems) {
                if (!sortedZoneItems.contains(candidate)) {
                    minZone = (minZone == null || candidate.getDistanceInFeet() < minZone.getDistanceInFeet()) ? candidate : minZone;
                }
            }

            sortedZoneItems.add(minZone);
        }

        return sortedZoneItems;
    }

    private ArrayList<ZoneItem> processFavoritedZones(ArrayList<ZoneItem> zoneItems) {
        ArrayList<ZoneItem> favoritesList = new ArrayList<>();

        // The result follows the stored favorites order, and each favorite id adds at most one
        // zone: the first match not already added.
        for (String favoriteZoneId : getFavoriteZoneIdsForProcessing()) {
            for (ZoneItem zoneItem : zoneItems) {
                if (!favoritesList.contains(zoneItem)) {
                    // An availability item matches on its parkopedia id. Any item, including an
                    // availability item whose parkopedia id differed, can still match on zone id.
                    // For favorites ["Z2","Z1"] and zones Z1, Z2, Z3 the result is [Z2, Z1], and
                    // Z3 is dropped.
                    if (
                        (zoneItem instanceof AvailabilityZoneItem) &&
                        ((AvailabilityZoneItem) zoneItem).getParkopediaId().equals(favoriteZoneId)
                    ) {
                        favoritesList.add(zoneItem);
                        break;
                    }

                    if (zoneItem.getZoneId().equals(favoriteZoneId)) {
                        favoritesList.add(zoneItem);
                        break;
                    }
                }
            }
        }

        return favoritesList;
    }

    private String getFavoriteZoneIdsForQuery() {
        ArrayList<String> ids = new ArrayList<>();

        try {
            // Uses "[]" when nothing is stored. A JSON error is logged, and the ids gathered
            // before it are still returned.
            JSONArray jsonZones = new JSONArray(AppData.getString("FAVORITE_ZONES", "[]"));

            for (JSONObject item: JSONUtils.jsonArrayToList(jsonZones)) {
                // Skips null parkopedia ids and duplicates, so each id is queried once.
                if (!item.isNull("parkopedia_id") && !ids.contains(item.getString("parkopedia_id")))
                    ids.add(item.getString("parkopedia_id"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return TextUtils.join(",", ids);
    }

    private ArrayList<String> getFavoriteZoneIdsForProcessing() {
        ArrayList<String> ids = new ArrayList<>();

        try {
            JSONArray jsonZones = new JSONArray(AppData.getString("FAVORITE_ZONES", "[]"));

            for (JSONObject item: JSONUtils.jsonArrayToList(jsonZones)) {
                // With availability enabled, an entry uses parkopedia_id when present and falls
                // back to zone_id otherwise. Without availability, only zone_id is used.
                if (Whitelabel.getOperatorSettings().isEnabled("map_availability_enabled") && !item.isNull("parkopedia_id")) {
                    ids.add(item.getString("parkopedia_id"));
                } else if (!item.isNull("zone_id")) {
                    ids.add(item.getString("zone_id"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ids;
    }

    private void selectZone(final ZoneItem zoneItem, final boolean payNow) {
        showSpinner(Strings.get(R.string.zw_verifying_zone));

        // Asks the server to verify the zone. The response's "data" object builds the PZone used
        // by both branches.
        PRestService.zoneCheck(
            new HashMap<String, String>() {{ put("zoneId", zoneItem.getZoneId()); }},
            response -> {
                hideSpinner();

                try {
                    if (payNow) {
                        // The payment path hands the zone to ParkingSessionUtils, with a callback
                        // that navigates onward once the zone is selected.
                        ParkingSessionUtils.selectZone(new PZone(response.getJSONObject("data")), ParkingSessionUtils::navigateForwardAfterSelectZone);
                    } else {
                        // The details path stores the zone in Session before routing to
                        // ZoneInfoActivity.
                        Session.setZone(new PZone(response.getJSONObject("data")));

                        Router.go(ZoneInfoActivity.class);
                    }
                } catch (JSONException e) {
                   e.printStackTrace();
                   // A success response without a usable "data" object ends in the generic API
                   // error dialog.
                   ViewUtils.showAPIErrorDialog();
                }
            },
            statusCode -> {
                hideSpinner();
                ViewUtils.alert(this, Strings.get(R.string.zw_error_title), Strings.get(R.string.zw_error_message));
            }
        );
    }

    public void onToggleFavorite(View view) {
        ZoneItem item = nearbyZonesAdapter.getItem((Integer) view.getTag());

        if (item != null) {
            // Only the item's flag changes here, and notifyDataSetChanged redraws the rows to
            // reflect it.
            item.toggleFavorited();

            nearbyZonesAdapter.notifyDataSetChanged();
        }
    }

    public void onMoreDetailsButtonClick(View view) {
        ZoneItem item = nearbyZonesAdapter.getItem((Integer) view.getTag());

        if (item != null) {
            // The item is stored in Session before the zone check, so it stays set even if the
            // check fails.
            Session.setZoneItem(item);

            selectZone(item, false);
        }
    }

    public void onPayButtonClick(View view) {
        ZoneItem item = nearbyZonesAdapter.getItem((Integer) view.getTag());

        if (item != null) {
            selectZone(item, true);
        }
    }

    public void onMapButtonClick(View view) {
        // When opened from the map, finishing returns to that map instead of stacking a new one.
        // Otherwise the map is opened with a flag marking where it came from.
        if (activityParams.getBoolean("fromMapActivity", false)) {
            finish();
        } else {
            Router.go(ParkingMapActivity.class, new HashMap<String, Object>() {{ put("fromNearbyZoneListActivity", true); }});
        }
    }
}
