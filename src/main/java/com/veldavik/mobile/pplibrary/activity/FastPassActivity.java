/*
 * Shows the fast-pass setup screen. Each onResume fetches the parker status, keeps the first
 * zonecash payment method and only the vehicles enrolled in fast pass, then rebuilds the status
 * texts from those two results. loadUserData sets fastPassZoneCashAccount, hasVehicles and the
 * adapter contents, and refreshFastPassSetUpStatus reads them, so the refresh must be queued after
 * the adapter is filled. The wallet and vehicle buttons choose their target screen from that same
 * state, and both pass fastPassFlow=true.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.os.Bundle;
import android.view.View;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.adapters.PVehicleListAdapter;
import com.veldavik.mobile.pplibrary.i18n.AutoSizeListView;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.PParkerZoneCash;
import com.veldavik.mobile.pplibrary.utils.PVehicle;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FastPassActivity extends PActivity {
    /**
     * Holds only vehicles enrolled in fast pass; the status logic tests whether this adapter is
     * empty, not hasVehicles.
     */
    private PVehicleListAdapter vehicleListAdapter;

    /**
     * First entry of the parker's zonecash list, or null when that list is empty; null selects the
     * set-up texts and the purchase screen.
     */
    private PParkerZoneCash fastPassZoneCashAccount;
    /**
     * True when the parker has any vehicle at all, enrolled or not; it only decides between the
     * vehicle list and the add-vehicle screen.
     */
    private boolean hasVehicles;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fast_pass);

        setupUI(findViewById(R.id.parent));

        initComponents();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume refetches the state after returning from the wallet or vehicle
        // screens this one opens.
        loadUserData();
    }

    private void initComponents() {
        setMenuEnabled(true);

        AutoSizeListView vehicleList = (AutoSizeListView) findViewById(R.id.vehicleList);
        vehicleListAdapter = new PVehicleListAdapter(this, R.layout.fast_pass_vehicle_list_item);
        vehicleList.setAdapter(vehicleListAdapter);

        showHelpOverlay();
    }

    private void loadUserData() {
        showSpinner(Strings.get(R.string.loading));
        PRestService.getParkerStatus(json -> {
                    hideSpinner();
                    // Clearing before parsing means a parse error leaves the list empty rather
                    // than showing the previous load's vehicles.
                    runOnUiThread(() -> vehicleListAdapter.clear());
                    try {
                        // A missing data, paymentmethods or zonecash key throws JSONException and
                        // jumps to the catch, which keeps the account and hasVehicles from the
                        // previous load.
                        JSONArray zoneCashJsonArray = json.getJSONObject("data").getJSONObject("paymentmethods").getJSONArray("zonecash");
                        // An empty zonecash array clears the field.
                        if (zoneCashJsonArray.length() > 0) {
                            fastPassZoneCashAccount = new PParkerZoneCash(zoneCashJsonArray.getJSONObject(0));
                        } else {
                            fastPassZoneCashAccount = null;
                        }
                        JSONArray vehicleJsonArray = json.getJSONObject("data").getJSONArray("vehicles");
                        hasVehicles = vehicleJsonArray.length() > 0;
                        ArrayList<PVehicle> vehicles = new ArrayList<>();

                        for (int i = 0; i < vehicleJsonArray.length(); i++) {
                            PVehicle vehicle = new PVehicle(vehicleJsonArray.getJSONObject(i));
                            // Example: three vehicles with one enrolled gives hasVehicles true but
                            // a single list row.
                            if (vehicle.isEnrolledInFastPass()) {
                                vehicles.add(vehicle);
                            }
                        }
                        runOnUiThread(() -> vehicleListAdapter.addAll(vehicles));

                        // Called after the addAll task is queued on the UI thread, so the refresh
                        // task sees the filled adapter.
                        refreshFastPassSetUpStatus();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ViewUtils.showAPIErrorDialog();
                    }
                },
                error -> {
                    hideSpinner();
                    ViewUtils.showAPIErrorDialog();
                });
    }

    private void refreshFastPassSetUpStatus() {
        runOnUiThread(() -> {
            // The register hint is shown only when there is neither a wallet nor an enrolled
            // vehicle.
            setViewVisibility(findViewById(R.id.fastPassRegisterText),
                    fastPassZoneCashAccount == null && vehicleListAdapter.isEmpty());

            // Neither part set gives the start text, both give the complete text, and exactly one
            // of the two gives the incomplete text.
            String statusText = Strings.get(R.string.fpa_set_up_start_text);
            if (fastPassZoneCashAccount != null && !vehicleListAdapter.isEmpty()) {
                statusText = Strings.get(R.string.fpa_set_up_complete_text);
            } else if (fastPassZoneCashAccount != null || !vehicleListAdapter.isEmpty()) {
                statusText = Strings.get(R.string.fpa_set_up_incomplete_text);
            }
            setViewText(findViewById(R.id.fastPassRegistrationStatus), statusText);

            if (fastPassZoneCashAccount != null) {
                String walletText = Strings.get(R.string.fpa_wallet_not_funded_text);
                // A card is checked before PayPal; with neither, the not-funded text is used
                // whatever the balance.
                if (fastPassZoneCashAccount.getOfferCard() != null) {
                    walletText = Strings.get(R.string.fpa_wallet_funded_text,
                            Strings.get(R.string.ph_card_info, fastPassZoneCashAccount.getOfferCard().getCardType(),
                                    fastPassZoneCashAccount.getOfferCard().getCardTail()),
                            ViewUtils.getDollarsFromCents(fastPassZoneCashAccount.getBalanceInCents()));
                } else if (fastPassZoneCashAccount.getPaypalId() != null) {
                    walletText = Strings.get(R.string.fpa_wallet_funded_text,
                            Strings.get(R.string.payment_method_paypal),
                            ViewUtils.getDollarsFromCents(fastPassZoneCashAccount.getBalanceInCents()));
                }
                setViewText(findViewById(R.id.fastPassWalletStatus), walletText);
                setViewText(findViewById(R.id.fastPassWalletButton), Strings.get(R.string.fpa_manage_wallet_button));
            } else {
                setViewText(findViewById(R.id.fastPassWalletStatus), Strings.get(R.string.fpa_set_up_wallet_text));
                setViewText(findViewById(R.id.fastPassWalletButton), Strings.get(R.string.fpa_set_up_wallet_button));
            }

            if (!vehicleListAdapter.isEmpty()) {
                setViewText(findViewById(R.id.fastPassVehiclesStatus), Strings.get(R.string.fpa_registered_vehicles_text));
            } else {
                setViewText(findViewById(R.id.fastPassVehiclesStatus), Strings.get(R.string.fpa_no_registered_vehicles_text));
            }
        });
    }

    public void onFastPassWalletButtonClick(View view) {
        // An existing account opens its detail screen with its id; with no account, the purchase
        // screen opens without an id.
        Router.go(fastPassZoneCashAccount != null ? ZoneCashDetailActivity.class : ZoneCashPurchaseActivity.class,
                new HashMap<String, Object>() {{
                    put("fastPassFlow", true);
                    if (fastPassZoneCashAccount != null) {
                        put("zoneCashAccountId", fastPassZoneCashAccount.getId());
                    }
                }});
    }

    public void onFastPassVehiclesButtonClick(View view) {
        // Uses hasVehicles rather than the adapter, so a parker whose vehicles are all unenrolled
        // goes to the vehicle list, not the add screen.
        Router.go(hasVehicles ? VehicleListActivity.class : VehicleAddActivity.class,
                new HashMap<String, Object>() {{
                    put("fastPassFlow", true);
                }});
    }

    public void onFaqClick(View view) {
        Router.go(FAQActivity.class);
    }

    public void onTermsClick(View view) {
        Router.go(TermsActivity.class);
    }

    public void onPolicyClick(View view) {
        Router.go(PrivacyActivity.class);
    }
}
