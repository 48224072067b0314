/*
 * Shows parking zones on a map around a focus point, with a search panel that takes zone numbers
 * or place queries. Once the map fragment reports ready, initMap registers marker, info-window and
 * camera listeners, builds a ZoneClusterManager with a ZoneRenderer, picks the first focus point
 * and loads zones through getNearZonesWithOccupancy. The renderer records each drawn marker in
 * zoneMarkers or zoneClusterMarkers, and the click and info-window code reads those maps to tell
 * zones, clusters and the user position marker apart. Typed text is debounced into searchMap,
 * which runs a zone check for digits plus place autocomplete and local history; choosing a place
 * saves it to history and refocuses the map.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.adapters.PlacesAutoCompleteAdapter;
import com.veldavik.mobile.pplibrary.adapters.RecentZonesListAdapter;
import com.veldavik.mobile.pplibrary.fragments.PMapFragment;
import com.veldavik.mobile.pplibrary.i18n.AutoSizeListView;
import com.veldavik.mobile.pplibrary.i18n.PPTextView;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.AvailabilityZoneItem;
import com.veldavik.mobile.pplibrary.utils.GooglePlaceAutocompleteResult;
import com.veldavik.mobile.pplibrary.utils.JSONUtils;
import com.veldavik.mobile.pplibrary.utils.LocaleUtils;
import com.veldavik.mobile.pplibrary.utils.PRecentZone;
import com.veldavik.mobile.pplibrary.utils.PZone;
import com.veldavik.mobile.pplibrary.utils.ParkingSessionUtils;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.Utils;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;
import com.veldavik.mobile.pplibrary.utils.Whitelabel;
import com.veldavik.mobile.pplibrary.utils.ZoneItem;
import com.veldavik.mobile.pplibrary.utils.ui.ClearableEditText;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParkingMapActivity extends PFragmentActivity implements AdapterView.OnItemClickListener, OnMapReadyCallback {
    private static final float DEFAULT_ZONE_MARKER_HUE = 300;
    private static final int PADDING_PIXELS = 100;
    /**
     * Radius used until the camera listener has stored mapBounds; 5280 feet is one mile.
     */
    private static final int DEFAULT_SEARCH_RADIUS_IN_FEET = 5280;
    private ScrollView recentZonesScrollContainer;
    private RelativeLayout mapSearchZoneList;
    private RecentZonesListAdapter recentZonesAdapter;
    private PPTextView zoneNumberHelpButton;
    private PlacesAutoCompleteAdapter placesAutoCompleteAdapter;
    private PlacesAutoCompleteAdapter placesSearchHistoryAdapter;
    private PPTextView mapSearchZoneListHeader;
    private ScrollView mapSearchScrollContainer;
    /**
     * Latest raw search-bar text, written by afterTextChanged and read by mapSearchTask only when
     * the delayed search fires, and by the editor-action handler. clearSearchLists resets it to
     * empty whenever the trimmed input is under three characters.
     */
    private String mapSearchInput = "";
    private ClearableEditText mapSearchBarInput;
    private com.google.android.gms.maps.GoogleMap map;
    private CameraPosition cameraPosition;
    /**
     * Centre for zone loading, autocomplete bias and the radius calculation.
     * getNearZonesWithOccupancy, searchGooglePlacesAutocomplete and getSearchRadius dereference
     * it, so it must be set first; initMap sets it, and the camera listener overwrites it on every
     * handled event.
     */
    private LatLng focusedMapCoordinates;
    /**
     * Null until the camera listener first runs, which makes getSearchRadius fall back to
     * DEFAULT_SEARCH_RADIUS_IN_FEET.
     */
    private LatLngBounds mapBounds;
    /**
     * Compared with the current zoom in ZoneRenderer.shouldRenderAsCluster. It stays 0.0f until
     * the camera listener fills it, so no cluster is drawn before then for any zoom of 0 or more.
     */
    private float maxZoomLevel;
    private com.google.maps.android.clustering.ClusterManager<ZoneItem> zoneClusterManager;
    /**
     * Zone items keyed by the value marker.b() returns for each individually drawn zone marker.
     * onClusterItemRendered fills it, each zone reload clears it, and a key here is what marks a
     * marker as a zone rather than a cluster or the user marker.
     */
    private final HashMap<String, ZoneItem> zoneMarkers = new HashMap<>();
    /**
     * Same keying as zoneMarkers but for cluster markers, filled by onClusterRendered; the map's
     * marker-click listener checks it first to route cluster taps.
     */
    private final HashMap<String, com.google.maps.android.clustering.Cluster<ZoneItem>> zoneClusterMarkers = new HashMap<>();
    /**
     * Debounce handler: afterTextChanged removes any pending mapSearchTask before posting a new
     * one, so only the last text typed within 500 ms is searched.
     */
    private final Handler mapSearchHandler = new Handler();
    /**
     * Set by onItemClick just before it writes the chosen description into the search bar, so the
     * afterTextChanged call that follows skips one search and clears the flag.
     */
    private boolean goingToPlace = false;
    /**
     * Set by showInfoWindow so the next camera listener run skips reloading zones, because a
     * reload clears zoneMarkers and the cluster items under the open window; that run resets it.
     */
    private boolean showingInfoWindow = false;
    private com.google.android.gms.maps.model.Marker userPositionMarker;
    /**
     * True for 500 ms after the camera listener handles an event; events arriving in that window
     * are dropped.
     */
    private boolean cameraIdleGuard = false;
    private Handler cameraIdleGuardHandler = new Handler();
    /**
     * Zone id that selectZone wants focused. onClusterItemRendered clicks the marker with this id
     * once it is drawn and then nulls the field, so the focus happens once.
     */
    private String zoneSearchFocusOnMapZoneId;

    /**
     * Reads mapSearchInput when it runs rather than when it is posted, so the delayed search
     * always uses the newest text.
     */
    private final Runnable mapSearchTask = new Runnable() {
        public void run() {
            ParkingMapActivity.this.searchMap(mapSearchInput);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setContentView must come before setupUI and initComponents because both look views up in
        // this layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking_map);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Before onMapReady the map is null and initMap will load zones itself; tutorial flow
        // keeps its mock zones instead of fetching real ones.
        if (map != null) {
            if (!activityParams.getBoolean("tutorialFlow", false)) {
                getNearZonesWithOccupancy();
            }
        }
    }

    @Override
    public void onMapReady(final com.google.android.gms.maps.GoogleMap googleMap) {
        // The map is null until this callback, requested by getMapAsync in initComponents, so all
        // map setup waits for it.
        this.map = googleMap;
        initMap();
    }

    public void onMyLocationButtonClick(View view) {
        // Passes the location from LocaleUtils and the default zoom level to the map; depends on
        // map being set, so it only works after onMapReady.
        map.b(com.google.android.gms.maps.CameraUpdateFactory.a(LocaleUtils.getUserLocation(), Whitelabel.getDefaultMapZoomLevel()));
    }

    public void onNearbyZoneListClick(View view) {
        // When this screen was opened from the nearby list, going back avoids stacking another
        // list on top; otherwise the list opens flagged as coming from the map.
        if (activityParams.getBoolean("fromNearbyZoneListActivity", false)) {
            Router.back();
        } else {
            Router.go(NearbyZoneListActivity.class, new HashMap<String, Object>() {
                {
                    put("fromMapActivity", true);
                }
            });
        }
    }

    public void onLocationFiltersClick(View view) {
        Router.go(MapFiltersActivity.class);
    }

    private void initComponents() {
        // The menu is enabled only when the map was not opened from the nearby list or home
        // screen, and the menu icon and back button are then shown as opposites.
        setMenuEnabled(!activityParams.getBoolean("fromNearbyZoneListActivity", false) && !activityParams.getBoolean("fromHomeActivity", false), 2);

        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
        setViewVisibility(findViewById(R.id.backButton), !menuEnabled);

        ((PMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView)).getMapAsync(this);

        // The list-mode icon appears only when the operator setting location_list_mode_enabled is
        // on.
        setViewVisibility(findViewById(R.id.locationListModeIcon), Whitelabel.getOperatorSettings().isEnabled("location_list_mode_enabled"));

        // Search-panel controls do not need the map, so they are set up here before the map is
        // ready.
        initMapComponents();
    }

    /**
     * Calls a() on any earlier user marker before building a new one, so repeated calls do not
     * pile markers up; the stored marker is what the info-window adapter and
     * ZoneClusterManager.onMarkerClick compare against.
     */
    private void setUserPositionMarker(LatLng latLng) {
        if (userPositionMarker != null) {
            userPositionMarker.a();
        }
        MarkerOptions markerOptions = new MarkerOptions();
        // Options are built from the given position, the float 1.0 and the user_position_marker
        // drawable.
        markerOptions.a(latLng);
        markerOptions.a(1.0F);
        markerOptions.a(com.google.android.gms.maps.model.BitmapDescriptorFactory.a(R.drawable.user_position_marker));
        userPositionMarker = map.a(markerOptions);
    }

    private void initMap() {
        // Registers listeners and the cluster manager first, then chooses the starting focus,
        // sends it to the map, and finally loads zones from mock data or the server.
        map.d(true);
        map.m().c(false);
        map.m().a(false);

        // Info Window
        map.a(new com.google.android.gms.maps.GoogleMap.b_2() {
            @Override
            public View getInfoWindow(com.google.android.gms.maps.model.Marker marker) {
                View layout = null;
                if (!marker.equals(userPositionMarker) && zoneMarkers.get(marker.b()) != null) {
                    layout = getLayoutInflater().inflate(R.layout.info_window, null);

                    PPTextView titleTextView = layout.findViewById(R.id.title);
                    titleTextView.setText(marker.e());

                    // Availability text and the action line appear only when the operator enables
                    // map_availability_enabled; otherwise only the title is set.
                    if (Whitelabel.getOperatorSettings().isEnabled("map_availability_enabled")) {
                        PPTextView availabilityText = layout.findViewById(R.id.availabilityText);
                        // A count above -1 is shown as available spaces; -1 or lower falls back to
                        // the total-spaces text.
                        if (zoneMarkers.get(marker.b()).getAvailableSpaces() > -1) {
                            availabilityText.setText(Strings.get(R.string.zi_available_spaces, zoneMarkers.get(marker.b()).getAvailableSpaces()));
                        } else {
                            availabilityText.setText(Strings.get(R.string.zi_total_spaces, zoneMarkers.get(marker.b()).getTotalSpaces()));
                        }
                        availabilityText.setVisibility(View.VISIBLE);

                        String zoneMoreDetails = Strings.get(R.string.zone_more_details);
                        String or = " " + Strings.get(R.string.or) + " ";
                        String payWithCurrency = Strings.get(R.string.pay_with, MobileApp.getOperatorSettings().getCurrencySymbol());

                        // Span offsets follow the string lengths: with a 12-character details
                        // label and a 4-character separator, 0 to 12 is bold, 12 to 16 italic, and
                        // 16 to the end bold.
                        SpannableStringBuilder actionText;
                        // Paid zones add a pay option using the operator's currency symbol; free
                        // zones show only the details label.
                        if (zoneMarkers.get(marker.b()).isPaid()) {
                            actionText = new SpannableStringBuilder(zoneMoreDetails + or + payWithCurrency);
                            actionText.setSpan(new StyleSpan(Typeface.BOLD), 0, zoneMoreDetails.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                            actionText.setSpan(new StyleSpan(Typeface.ITALIC), zoneMoreDetails.length(), zoneMoreDetails.length() + or.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                            actionText.setSpan(new StyleSpan(Typeface.BOLD), zoneMoreDetails.length() + or.length(), actionText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        } else {
                            actionText = new SpannableStringBuilder(zoneMoreDetails);
                            actionText.setSpan(new StyleSpan(Typeface.BOLD), 0, zoneMoreDetails.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        }
                        ((PPTextView) layout.findViewById(R.id.actionText)).setText(actionText);
                    }
                }
                return layout;
            }

            @Override
            public View getInfoContents(com.google.android.gms.maps.model.Marker marker) {
                return null;
            }
        });

        // Camera listener: ignored during tutorial flow and while the 500 ms guard is up, which
        // throttles reloads when events arrive in quick succession.
        map.a((com.google.android.gms.maps.GoogleMap.d) () -> {
            if (!cameraIdleGuard && (!activityParams.getBoolean("tutorialFlow", false))) {
                cameraIdleGuard = true;
                cameraIdleGuardHandler.postDelayed(() -> cameraIdleGuard = false, 500);

                // Stores the position, focus, zoom limit and bounds that getSearchRadius,
                // getNearZonesWithOccupancy and ZoneRenderer read later.
                cameraPosition = map.a();
                focusedMapCoordinates = cameraPosition.a;
                maxZoomLevel = map.b();
                mapBounds = map.n().a().e;
                // A move caused by opening an info window must not reload zones, since the reload
                // would clear the marker maps and cluster items.
                if (!showingInfoWindow) {
                    getNearZonesWithOccupancy();
                }
                showingInfoWindow = false;
            }
        });

        // Cluster markers and zone markers go to zoneClusterManager; for zone markers the marker's
        // c() value and the current position's b are passed to the map first. Any other marker
        // returns false.
        map.a((com.google.android.gms.maps.GoogleMap.q) marker -> {
            if (zoneClusterMarkers.containsKey(marker.b())) {
                return zoneClusterManager.onMarkerClick(marker);
            }

            if (zoneMarkers.containsKey(marker.b())) {
                map.b(com.google.android.gms.maps.CameraUpdateFactory.a(marker.c(), map.a().b));
                return zoneClusterManager.onMarkerClick(marker);
            }

            return false;
        });

        // Info-window taps are handed to ZoneClusterManager.onInfoWindowClick.
        map.a((com.google.android.gms.maps.GoogleMap.k) marker -> zoneClusterManager.onInfoWindowClick(marker));

        // The renderer is attached before any item is added, so every marker is drawn through
        // ZoneRenderer and recorded in the marker maps.
        zoneClusterManager = new ZoneClusterManager(this, map);
        zoneClusterManager.setRenderer(new ZoneRenderer(this, map, zoneClusterManager));
        // Gathers every item position in the cluster and passes the resulting bounds with a
        // padding of 100 to the map; returning true marks the tap handled.
        zoneClusterManager.setOnClusterClickListener(cluster -> {
            LatLngBounds.a_2 builder = LatLngBounds.b();
            for (ZoneItem item : cluster.b()) {
                builder.a(item.getPosition());
            }
            map.b(com.google.android.gms.maps.CameraUpdateFactory.a(builder.a(), 100));
            return true;
        });

        // Reads "lat,lng" from operator settings; "40.7,-74.0" splits into LatLng(40.7, -74.0).
        // Any parse failure is swallowed and focusedMapCoordinates keeps whatever it already held.
        if (activityParams.getBoolean("tutorialFlow", false)) {
            try {
                String defaultMapCoordinates = Whitelabel.getOperatorSettings().getString("default_map_coordinates");
                String[] defaultMapCoordinatesSplit = defaultMapCoordinates.split(",");
                focusedMapCoordinates = new LatLng(Double.parseDouble(defaultMapCoordinatesSplit[0]), Double.parseDouble(defaultMapCoordinatesSplit[1]));
            } catch (Exception ignored) {
            }

        } else {
            // Outside the tutorial the focus starts at the user's location and the user marker is
            // placed there.
            focusedMapCoordinates = LocaleUtils.getUserLocation();
            setUserPositionMarker(focusedMapCoordinates);
        }

        map.a(com.google.android.gms.maps.CameraUpdateFactory.a(focusedMapCoordinates, Whitelabel.getDefaultMapZoomLevel()));

        // Every branch below hides this spinner: the tutorial branch directly, the server path in
        // both getNearZonesWithOccupancy callbacks.
        showSpinner(Strings.get(R.string.fp_loading_zones));

        if (activityParams.getBoolean("tutorialFlow", false)) {
            try {
                // Tutorial zones come from a bundled raw JSON resource and are clustered once,
                // with no server call; a JSON failure leaves the map empty.
                JSONArray mockZones = new JSONArray(Utils.loadRawString(R.raw.park_right_tutorial_mock_locations));
                ArrayList<ZoneItem> clusterItems = Utils.parseZoneItems(mockZones);
                for (ZoneItem item : clusterItems) {
                    zoneClusterManager.addItem(item);
                }
                zoneClusterManager.cluster();
            } catch (JSONException ignored) {
            }
            hideSpinner();
        } else {
            getNearZonesWithOccupancy();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initMapComponents() {
        // Runs from initComponents before the map exists, so it only sets up views, adapters and
        // listeners.
        setViewVisibility(findViewById(R.id.filterButton), Whitelabel.getOperatorSettings().isEnabled("map_filters_enabled"));

        // The location button sits above the availability bar when that bar is shown, or at the
        // parent's bottom otherwise.
        RelativeLayout.LayoutParams myLocationButtonLayoutParams = (RelativeLayout.LayoutParams) ((RelativeLayout) findViewById(R.id.myLocationButton)).getLayoutParams();
        if (Whitelabel.getOperatorSettings().isEnabled("map_availability_enabled")) {
            LinearLayout parkingMapAvailabilityContainer = findViewById(R.id.parkingMapAvailabilityContainer);
            parkingMapAvailabilityContainer.setVisibility(View.VISIBLE);
            myLocationButtonLayoutParams.addRule(RelativeLayout.ABOVE, parkingMapAvailabilityContainer.getId());
        } else {
            myLocationButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }

        // Recent Zones List
        recentZonesScrollContainer = findViewById(R.id.recentZonesScrollContainer);
        recentZonesAdapter = new RecentZonesListAdapter(this, R.layout.places_zone_list_row);

        PPTextView recentZonesListHeader = findViewById(R.id.recentZonesListHeader);
        recentZonesListHeader.setText(Strings.get(R.string.fp_recent_zones));

        AutoSizeListView recentZonesList = findViewById(R.id.recentZonesList);
        recentZonesList.setAdapter(recentZonesAdapter);
        // Tapping a recent zone runs the same server check as typing its number.
        recentZonesList.setOnItemClickListener((adapterView, view, i, l) -> selectZone(((PRecentZone) adapterView.getItemAtPosition(i)).getNumber()));

        // Zone Number Help Button
        zoneNumberHelpButton = findViewById(R.id.zoneNumberHelpButton);

        // Map Search List
        mapSearchScrollContainer = findViewById(R.id.mapSearchScrollContainer);

        // Matching Zones
        mapSearchZoneListHeader = findViewById(R.id.mapSearchZoneListHeader);
        mapSearchZoneListHeader.setText(Strings.get(R.string.fp_matching_zone));
        mapSearchZoneList = findViewById(R.id.mapSearchZoneList);

        // Google Autocomplete
        placesAutoCompleteAdapter = new PlacesAutoCompleteAdapter(this, R.layout.places_list_row);
        AutoSizeListView mapSearchList = findViewById(R.id.mapSearchList);
        mapSearchList.setAdapter(placesAutoCompleteAdapter);
        mapSearchList.setOnItemClickListener(this);

        // Places Search History
        placesSearchHistoryAdapter = new PlacesAutoCompleteAdapter(this, R.layout.places_history_list_row);
        AutoSizeListView placesSearchHistoryList = findViewById(R.id.mapSearchHistoryList);
        placesSearchHistoryList.setAdapter(placesSearchHistoryAdapter);
        placesSearchHistoryList.setOnItemClickListener(this);

        mapSearchBarInput = findViewById(R.id.mapSearchBarInput);
        mapSearchBarInput.setHint(Strings.get(R.string.fp_map_search_field_hint));
        mapSearchBarInput.setLeftDrawable(ViewUtils.getDrawable(this, R.drawable.search_icon));
        mapSearchBarInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Under three trimmed characters the lists are cleared and recent zones shown; at
                // three or more recent zones are hidden. Any pending search is cancelled either
                // way, and a new one is posted only for three or more characters when goingToPlace
                // is not set. Typing "abc" then "abcd" within 500 ms searches only "abcd".
                mapSearchInput = editable.toString();

                String search = mapSearchInput.trim();
                if (search.length() < 3) {
                    clearSearchLists();
                    showRecentZones();
                } else {
                    hideRecentZones();
                }

                mapSearchHandler.removeCallbacks(mapSearchTask);
                // goingToPlace absorbs exactly one text change, the one onItemClick causes with
                // setText.
                if (goingToPlace) {
                    goingToPlace = false;
                } else if (search.length() >= 3) {
                    mapSearchHandler.postDelayed(mapSearchTask, 500);
                }
            }
        });

        mapSearchBarInput.setFocusTouchAction(() -> {
            // Runs only while the overlay is hidden, so the first tap opens the panel and later
            // taps inside it do nothing here.
            if (findViewById(R.id.mapSearchOverlay).getVisibility() == View.GONE) {
                findViewById(R.id.mapSearchOverlay).setVisibility(View.VISIBLE);
                if (!AppData.getBoolean("INFO_FIRST_ZONE_NUMBER_DISMISSED")) {
                    zoneNumberHelpButton.setVisibility(View.VISIBLE);
                }

                // While the panel is open, the left icon becomes a back arrow whose touch closes
                // the panel.
                mapSearchBarInput.setLeftDrawable(ViewUtils.getDrawable(this, R.drawable.back_arrow_icon));
                mapSearchBarInput.setLeftTouchAction(() -> {
                    hideSearchPanelAndShowMap();
                    return null;
                });

                // Text still in the bar is searched at once, skipping the debounce, so reopened
                // results match it.
                if (mapSearchBarInput.getText().length() > 0) {
                    hideRecentZones();
                    searchMap(mapSearchBarInput.getText().toString());
                } else {
                    showRecentZones();
                }
            }
            return null;
        });

        mapSearchBarInput.setOnEditorActionListener((textView, actionId, event) -> {
            // Handles the IME Done action and a key-down with action id 0. An all-digit input is
            // treated as a zone number; otherwise the first autocomplete row is clicked. Returning
            // true consumes the event in every case.
            if (actionId == EditorInfo.IME_ACTION_DONE || (actionId == 0 && event.getAction() == KeyEvent.ACTION_DOWN)) {
                // Select the zone number or the first item in the autocomplete list
                if (mapSearchInput.matches("[0-9]+")) {
                    selectZone(mapSearchInput);
                } else if (placesAutoCompleteAdapter.getCount() > 0) {
                    // performItemClick routes into onItemClick with position 0, as if the user
                    // tapped the first prediction.
                    mapSearchList.performItemClick(mapSearchList.getChildAt(0), 0, mapSearchList.getItemIdAtPosition(0));
                }
            }
            return true;
        });


        // Load recent zones
        if (AppData.has("RECENT_ZONES")) {
            loadRecentZones();
        }

        // The help chip is set up only until the user has dismissed it once.
        if (!AppData.getBoolean("INFO_FIRST_ZONE_NUMBER_DISMISSED")) {
            setZoneNumberHelpButton();
        }
    }

    private void hideSearchPanelAndShowMap() {
        // Posting to the UI thread lets selectZone call this from its response callback.
        this.runOnUiThread(() -> {
            hideKeyboard();

            findViewById(R.id.mapSearchOverlay).setVisibility(View.GONE);
            recentZonesScrollContainer.setVisibility(View.GONE);
            mapSearchScrollContainer.setVisibility(View.GONE);
            zoneNumberHelpButton.setVisibility(View.GONE);

            mapSearchBarInput.setLeftDrawable(ViewUtils.getDrawable(this, R.drawable.search_icon));
            // Clearing the left action and restoring the search icon returns the bar to its closed
            // state, so the next focus tap reopens the panel.
            mapSearchBarInput.setLeftTouchAction(null);
            mapSearchBarInput.hideClearButton();
        });
    }

    private void clearSearchLists() {
        // Resetting mapSearchInput stops the editor-action handler from acting on stale text.
        mapSearchInput = "";
        placesAutoCompleteAdapter.clear();
        placesSearchHistoryAdapter.clear();
    }

    private void showRecentZones() {
        findViewById(R.id.mapSearchListResultsHeader).setVisibility(View.GONE);
        mapSearchScrollContainer.setVisibility(View.GONE);
        // Recent zones are shown only when there are any, scrolled back to the top.
        if (recentZonesAdapter.getCount() > 0) {
            recentZonesScrollContainer.setVisibility(View.VISIBLE);
            recentZonesScrollContainer.scrollTo(0, 0);
        } else {
            recentZonesScrollContainer.setVisibility(View.GONE);
        }
    }

    private void hideRecentZones() {
        recentZonesScrollContainer.setVisibility(View.GONE);
        // Search results stay visible only while the bar holds text.
        if (mapSearchBarInput.getText().length() > 0) {
            mapSearchScrollContainer.setVisibility(View.VISIBLE);
        } else {
            mapSearchScrollContainer.setVisibility(View.GONE);
        }
    }

    private void searchMap(String search) {
        // All-digit input such as "123" also runs a zone check; other text clears any previous
        // matching-zone row. Place autocomplete and history run in both cases.
        search = search.trim();

        if (search.matches("[0-9]+")) {
            checkZone(search);
        } else {
            closeMatchingZoneList();
        }

        searchGooglePlacesAutocomplete(search);
        searchPlacesSearchHistory(search);

        mapSearchScrollContainer.scrollTo(0, 0);
    }

    private void searchGooglePlacesAutocomplete(String search) {
        // The query is biased by focusedMapCoordinates; each item of the response's data array
        // supplies place_id and description.
        PRestService.googlePlacesAutocomplete(new HashMap<String, String>() {
                                                  {
                                                      put("input", search);
                                                      put("latitude", "" + focusedMapCoordinates.latitude);
                                                      put("longitude", "" + focusedMapCoordinates.longitude);
                                                  }
                                              }, response -> {
                    // Old predictions are cleared first, so a failed parse leaves the list empty
                    // rather than stale.
                    runOnUiThread(() -> placesAutoCompleteAdapter.clear());
                    try {
                        ArrayList<GooglePlaceAutocompleteResult> predictions = new ArrayList<>();

                        JSONArray jsonPredictions = response.getJSONArray("data");
                        // A JSONException at any item drops the whole batch and skips the
                        // visibility updates below.
                        for (int i = 0; i < jsonPredictions.length(); i++) {
                            predictions.add(new GooglePlaceAutocompleteResult(
                                    jsonPredictions.getJSONObject(i).getString("place_id"),
                                    jsonPredictions.getJSONObject(i).getString("description")
                            ));
                        }
                        this.runOnUiThread(() -> placesAutoCompleteAdapter.addAll(predictions));

                        setViewVisibility(findViewById(R.id.mapSearchListResultsHeader), true);
                        setViewVisibility(findViewById(R.id.mapSearchList), predictions.size() > 0);
                        setViewVisibility(findViewById(R.id.mapSearchListNoResults), predictions.size() == 0);
                    } catch (JSONException ignored) {
                    }
                }, error -> {
                    // On a request error the results header and the no-results text appear and the
                    // list is hidden.
                    runOnUiThread(() -> placesAutoCompleteAdapter.clear());
                    setViewVisibility(findViewById(R.id.mapSearchListResultsHeader), true);
                    setViewVisibility(findViewById(R.id.mapSearchList), false);
                    setViewVisibility(findViewById(R.id.mapSearchListNoResults), true);
                }
        );
    }

    private void searchPlacesSearchHistory(String search) {
        runOnUiThread(() -> placesSearchHistoryAdapter.clear());

        // Both sides are lowercased and stripped to letters and digits, so "Main St." becomes
        // "mainst" and matches "12 Main Street". Input with no letters or digits, such as "---",
        // becomes empty and matches every entry.
        search = search.toLowerCase().trim().replaceAll("[^a-zA-Z0-9]", "");
        ArrayList<GooglePlaceAutocompleteResult> matching = new ArrayList<>();
        String finalSearch = search;
        com.annimon.stream.Stream.of(getPlacesSearchHistory()).filter(o -> o.getDescription().toLowerCase().trim().replaceAll("[^a-zA-Z0-9]", "").contains(finalSearch)).forEach(o -> matching.add(o));
        // The history header shows only when at least one stored entry matches.
        setViewVisibility(findViewById(R.id.mapSearchHistoryListHeader), matching.size() > 0);
        runOnUiThread(() -> placesSearchHistoryAdapter.addAll(matching));
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setZoneNumberHelpButton() {
        Drawable clearIcon = ViewUtils.getDrawable(this, R.drawable.delete_icon);
        zoneNumberHelpButton.setCompoundDrawablesWithIntrinsicBounds(
                ViewUtils.getDrawable(this, R.drawable.question_mark_circle_icon),
                null,
                clearIcon,
                null
        );

        zoneNumberHelpButton.setOnTouchListener((View view, MotionEvent motionEvent) -> {
            boolean consume = true;
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                // A release past width minus right padding minus icon width hits the delete icon:
                // with width 400, padding 16 and icon 48, any x above 336 dismisses the chip for
                // good. Other releases open help, and all non-dismiss events are consumed.
                if (motionEvent.getX() > (zoneNumberHelpButton.getWidth() - zoneNumberHelpButton.getPaddingRight() - clearIcon.getIntrinsicWidth())) {
                    zoneNumberHelpButton.setVisibility(View.GONE);
                    AppData.setBoolean("INFO_FIRST_ZONE_NUMBER_DISMISSED", true);
                    consume = false;
                } else {
                    hideKeyboard();
                    onHelpButtonClick(null);
                }
            }
            return consume;
        });
    }

    private void loadRecentZones() {
        try {
            ArrayList<PRecentZone> recentZones = new ArrayList<>();
            // RECENT_ZONES is a JSON array of objects with zonenumber and zonename; the list is
            // handed to the adapter only after the loop, so one bad entry adds none.
            for (JSONObject jsonRecentZone : JSONUtils.jsonArrayToList(new JSONArray(AppData.getString("RECENT_ZONES")))) {
                recentZones.add(new PRecentZone(jsonRecentZone.getString("zonenumber"), jsonRecentZone.getString("zonename")));
            }
            runOnUiThread(() -> recentZonesAdapter.addAll(recentZones));
        } catch (JSONException ignored) {
        }
    }

    private void checkZone(String zoneNumber) {
        // Replaces any previous matching-zone row with one row for the returned zone; the row
        // selects the zone number the server reports, not the typed text. On error the row is
        // removed.
        PRestService.zoneCheck(new HashMap<String, String>() {
            {
                put("zoneNumber", zoneNumber);
            }
        }, response -> {
            try {
                PZone zone = new PZone(response.getJSONObject("data"));
                String number = zone.getZoneNumber();
                this.runOnUiThread(() -> {
                    mapSearchZoneList.removeAllViews();
                    final View mapSearchZoneListRow = getLayoutInflater().inflate(R.layout.places_zone_list_row, mapSearchZoneList, false);
                    setViewText(mapSearchZoneListRow.findViewById(R.id.result_item), Strings.get(R.string.fp_parking_zone) + " " + number);
                    mapSearchZoneListRow.setOnClickListener(view -> {
                        if (number != null) {
                            selectZone(number);
                        }
                    });
                    mapSearchZoneList.addView(mapSearchZoneListRow);
                    mapSearchZoneListHeader.setVisibility(View.VISIBLE);
                });
            } catch (JSONException e) {
                // A malformed response leaves the previous row as it was.
                e.printStackTrace();
            }

        }, error -> closeMatchingZoneList());
    }

    private void selectZone(String zoneNumber) {
        // The number is checked with the server first, and the spinner is hidden before either
        // outcome.
        showSpinner(Strings.get(R.string.zw_verifying_zone));
        PRestService.zoneCheck(new HashMap<String, String>() {
            {
                put("zoneNumber", zoneNumber);
            }
        }, response -> {
            hideSpinner();
            try {
                PZone zone = new PZone(response.getJSONObject("data"));
                // With zone-search focus enabled, the panel closes, the zone id is saved and its
                // coordinates go to the map; the marker tap follows later in onClusterItemRendered
                // once that zone is drawn. Otherwise the zone is selected for a parking session
                // and navigation moves forward.
                if (MobileApp.getOperatorSettings().isZoneSearchFocusOnMap()) {
                    hideSearchPanelAndShowMap();
                    runOnUiThread(() -> {
                        zoneSearchFocusOnMapZoneId = zone.getZoneId();
                        map.b(com.google.android.gms.maps.CameraUpdateFactory.a(new LatLng(zone.getLatitude(), zone.getLongitude()), Whitelabel.getDefaultMapZoomLevel()));
                    });
                } else {
                    ParkingSessionUtils.selectZone(zone, () -> ParkingSessionUtils.navigateForwardAfterSelectZone());
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showAPIErrorDialog();
            }
        }, error -> {
            hideSpinner();
            // Any request failure shows the same zone error alert.
            ViewUtils.alert(this, Strings.get(R.string.zw_error_title), Strings.get(R.string.zw_error_message));
        });
    }

    private void closeMatchingZoneList() {
        this.runOnUiThread(() -> {
            mapSearchZoneListHeader.setVisibility(View.GONE);
            mapSearchZoneList.removeAllViews();
        });
    }

    @SuppressLint("UseSparseArrays")
    private void getNearZonesWithOccupancy() {
        // Sends the focus point and the radius from getSearchRadius. Cluster-manager calls are
        // posted to the UI thread in order, so clearItems runs before the additions and cluster()
        // runs last.
        PRestService.getNearZonesWithOccupancy(
                new HashMap<String, String>() {
                    {
                        put("latitude", String.valueOf(focusedMapCoordinates.latitude));
                        put("longitude", String.valueOf(focusedMapCoordinates.longitude));
                        put("searchRadiusInFeet", String.valueOf(getSearchRadius()));
                    }
                },
                response -> {
                    hideSpinner();

                    // Both marker maps are emptied before clustering, and the renderer refills
                    // them as markers are drawn.
                    zoneClusterMarkers.clear();
                    zoneMarkers.clear();
                    runOnUiThread(() -> zoneClusterManager.clearItems());

                    try {
                        // A malformed response leaves the map cleared with no zones.
                        ArrayList<ZoneItem> clusterItems = Utils.parseZoneItems(response.getJSONArray("data"));
                        for (ZoneItem item : clusterItems) {
                            runOnUiThread(() -> zoneClusterManager.addItem(item));
                        }
                        runOnUiThread(() -> zoneClusterManager.cluster());
                    } catch (JSONException ignored) {
                    }
                },
                error -> {
                    hideSpinner();
                    // On error the map is cleared and reclustered empty rather than keeping zones
                    // from another area.
                    zoneClusterMarkers.clear();
                    zoneMarkers.clear();
                    zoneClusterManager.clearItems();
                    runOnUiThread(() -> zoneClusterManager.cluster());
                }
        );
    }

    private int getSearchRadius() {
        // Distance from the focus to the mapBounds.b corner, converted from metres to feet: 1000 m
        // gives 3280.84, rounded to 3281. Without bounds the radius is 5280 feet.
        int radius = DEFAULT_SEARCH_RADIUS_IN_FEET;
        if (mapBounds != null) {
            float[] distance = new float[1];
            Location.distanceBetween(focusedMapCoordinates.latitude, focusedMapCoordinates.longitude, mapBounds.b.latitude, mapBounds.b.longitude, distance);
            radius = (int) Math.round(distance[0] * 3.28084);
        }
        return radius;
    }

    private String getInfoWindowTitle(ZoneItem clusterItem) {
        String title = clusterItem.getZoneName();
        // Method ids "4", "5" and "6" append the low, medium and high labels. "2" and "3" append a
        // truncated percentage: 7 of 20 occupied gives 35%, 1 of 3 gives 33%. Any other id leaves
        // the zone name alone.
        switch (clusterItem.getOccupancyInputMethodId()) {
            case "4":
                title += " " + Strings.get(R.string.fp_occupancy, " " + Strings.get(R.string.fp_occupancy_low));
                break;
            case "5":
                title += " " + Strings.get(R.string.fp_occupancy, " " + Strings.get(R.string.fp_occupancy_medium));
                break;
            case "6":
                title += " " + Strings.get(R.string.fp_occupancy, " " + Strings.get(R.string.fp_occupancy_high));
                break;
            case "2":
            case "3":
                // Skipped when total spaces is 0, which would divide by zero, or when occupied is
                // below 0.
                if (clusterItem.getTotalSpaces() > 0 && clusterItem.getOccupiedSpaces() > -1) {
                    int occupancyPercent = (clusterItem.getOccupiedSpaces() * 100) / clusterItem.getTotalSpaces();
                    title += " " + Strings.get(R.string.fp_occupancy, occupancyPercent + "%");
                }
                break;
        }
        return title;
    }

    private void showInfoWindow(com.google.android.gms.maps.model.Marker marker) {
        // The flag is set before posting, so the camera event following this tap skips the zone
        // reload.
        showingInfoWindow = true;
        runOnUiThread(() -> {
            // The title is rebuilt from the current item, then h() is called on the marker.
            marker.a(getInfoWindowTitle(zoneMarkers.get(marker.b())));
            marker.h();
        });
    }

    private class ZoneRenderer extends com.google.maps.android.clustering.view.DefaultClusterRenderer<ZoneItem> {
        ZoneRenderer(Context context, com.google.android.gms.maps.GoogleMap map, com.google.maps.android.clustering.ClusterManager<ZoneItem> clusterManager) {
            super(context, map, clusterManager);
        }

        @Override
        protected boolean shouldRenderAsCluster(com.google.maps.android.clustering.Cluster<ZoneItem> cluster) {
            // Grouped only when cluster.c() exceeds 1, the zoom (cameraPosition.b, or the default
            // level before any position is stored) is below maxZoomLevel, and the operator enables
            // grouping.
            return cluster.c() > 1 && (cameraPosition != null ? cameraPosition.b : Whitelabel.getDefaultMapZoomLevel()) < maxZoomLevel && MobileApp.getOperatorSettings().isMapGroupingEnabled();
        }

        @Override
        protected void onBeforeClusterItemRendered(ZoneItem item, MarkerOptions markerOptions) {
            // Items with occupancy method "0", or any item under a custom white-label marker, use
            // the item's own marker resource; the rest get a hue taken from the item's colour, so
            // a pure green colour gives hue 120.
            if ("0".equals(item.getOccupancyInputMethodId()) || Whitelabel.hasCustomMapMarker()) {
                markerOptions.a(com.google.android.gms.maps.model.BitmapDescriptorFactory.a(item.getMarkerResource()));
            } else {
                float[] hsv = new float[] { DEFAULT_ZONE_MARKER_HUE, 100, 100 };
                Color.colorToHSV(item.getColor(), hsv);
                markerOptions.a(com.google.android.gms.maps.model.BitmapDescriptorFactory.a(hsv[0]));
            }
        }

        @Override
        protected void onClusterItemRendered(ZoneItem item, com.google.android.gms.maps.model.Marker marker) {
            super.onClusterItemRendered(item, marker);

            // Recorded before the checks below, which look the item up through zoneMarkers.
            zoneMarkers.put(marker.b(), item);

            // In tutorial focus mode, the zone whose Parkopedia id is "394118" is brought into
            // view and clicked as soon as it is drawn.
            if (activityParams.getBoolean("tutorialFocusOnZone", false) && ((AvailabilityZoneItem) zoneMarkers.get(marker.b())).getParkopediaId().equals("394118")) {
                ParkingMapActivity.this.map.b(com.google.android.gms.maps.CameraUpdateFactory.a(marker.c(), ParkingMapActivity.this.map.a().b));
                zoneClusterManager.onMarkerClick(marker);
            }

            if (MobileApp.getOperatorSettings().isZoneSearchFocusOnMap()) {
                // The id is cleared before the click, so later redraws of the same zone do not
                // refocus it.
                if (item.getZoneId().equals(zoneSearchFocusOnMapZoneId)) {
                    zoneSearchFocusOnMapZoneId = null;
                    ParkingMapActivity.this.map.b(com.google.android.gms.maps.CameraUpdateFactory.a(marker.c(), ParkingMapActivity.this.map.a().b));
                    zoneClusterManager.onMarkerClick(marker);
                }
            }
        }

        @Override
        protected void onClusterRendered(com.google.maps.android.clustering.Cluster<ZoneItem> cluster, com.google.android.gms.maps.model.Marker marker) {
            // Lets the map's marker-click listener recognise this marker as a cluster.
            ParkingMapActivity.this.zoneClusterMarkers.put(marker.b(), cluster);
        }
    }

    private class ZoneClusterManager extends com.google.maps.android.clustering.ClusterManager<ZoneItem> {
        ZoneClusterManager(Context context, com.google.android.gms.maps.GoogleMap map) {
            super(context, map);
        }

        @Override
        public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
            // Taps on the user marker are consumed with no action.
            if (marker.equals(userPositionMarker)) {
                return true;
            }

            // Markers not listed as zones, such as cluster markers, are left to the library's
            // default handling.
            if (!zoneMarkers.containsKey(marker.b())) {
                return super.onMarkerClick(marker);
            }

            // Returning true consumes the tap after opening this zone's info window.
            showInfoWindow(marker);
            return true;
        }

        @Override
        public void onInfoWindowClick(com.google.android.gms.maps.model.Marker marker) {
            // An AvailabilityZoneItem is also kept for ZoneInfoActivity. Every zone is re-fetched
            // by zone id through selectZoneForDetails first.
            ZoneItem zoneItem = zoneMarkers.get(marker.b());
            if (zoneItem instanceof AvailabilityZoneItem) {
                Session.setZoneItem(zoneItem);
                selectZoneForDetails(zoneItem);
            } else {
                selectZoneForDetails(zoneMarkers.get(marker.b()));
            }
        }

        private void selectZoneForDetails(ZoneItem clusterItem) {
            // Unlike selectZone and checkZone, the lookup is by zoneId; the returned PZone goes
            // into Session before ZoneInfoActivity opens. Errors only hide the spinner.
            showSpinner(Strings.get(R.string.zw_verifying_zone));
            PRestService.zoneCheck(new HashMap<String, String>() {
                {
                    put("zoneId", clusterItem.getZoneId());
                }
            }, response -> {
                hideSpinner();
                try {
                    PZone zone = new PZone(response.getJSONObject("data"));
                    Session.setZone(zone);
                    Router.go(ZoneInfoActivity.class);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }, error -> {
                hideSpinner();
            });
        }
    }

    private static void addEntryToPlacesSearchHistory(String placeId, String placeDescription) {
        // An id already stored, compared after trimming the stored side, leaves history and its
        // order unchanged; a new place is inserted at the front.
        ArrayList<GooglePlaceAutocompleteResult> searchHistory = getPlacesSearchHistory();
        if (com.annimon.stream.Stream.of(searchHistory).filter(value -> value.getId().trim().equals(placeId)).count() <= 0) {
            searchHistory.add(0, new GooglePlaceAutocompleteResult(placeId, placeDescription));
            try {
                JSONArray json = new JSONArray();
                int i = 0;
                // Writes at most 30 entries, newest first.
                // For example, with 35 entries, indexes 0 to 29 are kept and 30 to 34 are
                // dropped.
                while (i < searchHistory.size() && json.length() < 30) {
                    JSONObject entry = new JSONObject();
                    entry.put("place_id", searchHistory.get(i).getId());
                    entry.put("description", searchHistory.get(i++).getDescription());
                    json.put(entry);
                }
                AppData.setString("MAP_SEARCH_HISTORY", json.toString());
            } catch (JSONException ignored) {
            }
        }
    }

    private static ArrayList<GooglePlaceAutocompleteResult> getPlacesSearchHistory() {
        // Entries parsed before a JSONException are kept, so damaged stored text can yield a
        // partial list; an unparsable array yields an empty one.
        ArrayList<GooglePlaceAutocompleteResult> searchHistory = new ArrayList<>();
        try {
            for (JSONObject jsonEntry : JSONUtils.jsonArrayToList(new JSONArray(AppData.getString("MAP_SEARCH_HISTORY")))) {
                searchHistory.add(new GooglePlaceAutocompleteResult(jsonEntry.getString("place_id"), jsonEntry.getString("description")));
            }
        } catch (JSONException ignored) {
        }
        return searchHistory;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, final View view, final int i, long id) {
        // Serves both place lists. goingToPlace is set before setText so the text change does not
        // start a search, and the left touch action closes the panel when it is open.
        final GooglePlaceAutocompleteResult selectedEntry = (GooglePlaceAutocompleteResult) adapterView.getItemAtPosition(i);

        goingToPlace = true;
        mapSearchBarInput.setText(selectedEntry.getDescription());
        mapSearchBarInput.callLeftTouchAction();

        PRestService.googlePlacesDetail(new HashMap<String, String>() {
            {
                put("placeId", selectedEntry.getId());
            }
        }, response -> {
            // History is saved only once the detail request succeeds.
            addEntryToPlacesSearchHistory(selectedEntry.getId(), selectedEntry.getDescription());

            this.runOnUiThread(() -> {
                try {
                    JSONObject location = response.getJSONObject("data").getJSONObject("geometry").getJSONObject("location");
                    // Missing lat or lng become 0; the user marker moves to the place and the
                    // point is sent to the map at the default zoom.
                    LatLng latLng = new LatLng(location.optDouble("lat", 0), location.optDouble("lng", 0));
                    setUserPositionMarker(latLng);
                    runOnUiThread(() -> map.b(com.google.android.gms.maps.CameraUpdateFactory.a(latLng, Whitelabel.getDefaultMapZoomLevel())));
                } catch (JSONException e) {
                    e.printStackTrace();
                    ViewUtils.showAPIErrorDialog();
                }
            });

        }, error -> {
            // A failed detail request shows the API error dialog and leaves the map where it was.
            ViewUtils.showAPIErrorDialog();
        });
    }
}
