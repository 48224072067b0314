/*
 * Shows the operator's zone-cash offer as two spinners, one for the purchase amount and one for
 * the auto-recharge amount, then routes the user on to a payment screen. onCreate wires both
 * spinners, and their listeners store the chosen amount as a string of cents. It then fetches the
 * offers and fills both adapters with amounts stepped from the offer's minimum to its maximum. All
 * adapter and view changes are posted through runOnUiThread, whichever thread delivers the
 * response. onOfferRechargeClick reads the stored offer and amounts, so it needs the load to have
 * succeeded and both spinners to have reported a selection.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.adapters.CustomArrayAdapter;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;
import com.veldavik.mobile.pplibrary.server.utils.StatusCallback;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.PRechargeOption;
import com.veldavik.mobile.pplibrary.utils.PZoneCashOffer;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ZoneCashPurchaseActivity extends PActivity {

    /**
     * Taken from the first element of the response's "data" array. It stays null until a load
     * succeeds, and onOfferRechargeClick dereferences it.
     */
    private PZoneCashOffer offer;

    /**
     * Backing lists for the two adapters. Both get every buy amount, and the recharge list first
     * gets an "off" entry of 0 cents when auto-recharge is not forced.
     */
    private final ArrayList<PRechargeOption> buyAmountOptions = new ArrayList<>();
    private final ArrayList<PRechargeOption> rechargeAmountOptions = new ArrayList<>();

    private ArrayAdapter<PRechargeOption> buyAmountListAdapter;
    private CustomArrayAdapter<PRechargeOption> rechargeAmountListAdapter;

    /**
     * Each holds the decimal string of the selected option's cents, for example "1500" for a
     * 1500-cent option. It is null until its spinner reports a selection, and it is forwarded
     * unchanged to the next screen.
     */
    private String buyAmountInCents;
    private String rechargeAmountInCents;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone_cash_purchase);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    private void initComponents() {

        TextView purchaseheadertext = (TextView)findViewById(R.id.purchaseheadertext);
        purchaseheadertext.setText(Strings.get(R.string.zcp_top_description, Strings.get(R.string.company_name)));

        Spinner buyAmountspinner = (Spinner)findViewById(R.id.purchaseAmountSpinner);
        buyAmountListAdapter = new CustomArrayAdapter<PRechargeOption>(this, R.layout.spinner_drop_down_row, R.layout.spinner_row, R.id.spinnerRow, buyAmountOptions);
        buyAmountspinner.setAdapter(buyAmountListAdapter);
        buyAmountspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                buyAmountInCents = String.valueOf(((PRechargeOption)parent.getItemAtPosition(position)).getValueInCents());
                PLog.i("selected buy option = " + buyAmountInCents);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        Spinner rechargeAmountspinner = (Spinner)findViewById(R.id.rechargeAmountSpinner);
        rechargeAmountListAdapter = new CustomArrayAdapter<PRechargeOption>(this, R.layout.spinner_drop_down_row, R.layout.spinner_row, R.id.spinnerRow, rechargeAmountOptions);
        rechargeAmountspinner.setAdapter(rechargeAmountListAdapter);
        rechargeAmountspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                rechargeAmountInCents = String.valueOf(((PRechargeOption)parent.getItemAtPosition(position)).getValueInCents());
                PLog.i("selected recharge option = " + rechargeAmountInCents); }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Called only after both adapters exist, because the response callback adds to them.
        loadOperatorZoneCashOffers();
    }

    private void loadOperatorZoneCashOffers() {
        showSpinner(Strings.get(R.string.loading));
        PRestService.getZoneCashOffers(new HashMap<>(), new JSONCallback() {
            @Override
            public void call(JSONObject response) {
                hideSpinner();
                // Clearing before adding keeps a repeated load from duplicating options. The
                // posted runnables run in the order they are posted, so the clear lands before the
                // new entries.
                clearAmountOptions();
                try {
                    // Only the first offer is used. A missing or empty "data" array throws
                    // JSONException and ends in the error dialog.
                    offer = new PZoneCashOffer(response.getJSONArray("data").getJSONObject(0));

                    // When recharge is optional, the recharge spinner is shown with "off" (0
                    // cents) at position 0 and the description text is hidden. When recharge is
                    // forced, the text shows the threshold in dollars and no visibility is changed
                    // here.
                    if(!offer.isForcedAutoRecharge()) {
                        runOnUiThread(() -> rechargeAmountListAdapter.add(new PRechargeOption(
                                Strings.get(R.string.off),
                                0
                        )));
                        setViewVisibility(findViewById(R.id.rechargeView), true);
                        setViewVisibility(findViewById(R.id.accountauto_recharge), false);
                    } else {
                        runOnUiThread(() -> ((TextView)findViewById(R.id.accountauto_recharge)).setText(
                                Strings.get(R.string.zcp_load_description,
                                        ViewUtils.getDollarsFromCents(offer.getRechargeThresholdInCents()))
                        ));
                    }

                    // Example: min 1000, max 5000, increment 1000 gives 1000, 2000, 3000, 4000 and
                    // 5000. The max is included only when min plus a whole number of increments
                    // equals it.
                    for(int buy = offer.getMinAmountInCents(); buy <= offer.getMaxAmountInCents(); buy += offer.getIncrementAmountInCents()) {
                        addAmountOption(new PRechargeOption(
                                ViewUtils.getDollarsFromCents(buy),
                                buy
                        ));
                    }
                    refreshAmountOptions();
                } catch (JSONException e) {
                    e.printStackTrace();
                    ViewUtils.showAPIErrorDialog();
                }

            }
        }, new StatusCallback() {
            @Override
            public void call(int status) {
                hideSpinner();
                ViewUtils.showAPIErrorDialog();
            }
        });
    }

    /**
     * The same option object goes into both spinners, so the buy and recharge lists share amounts.
     */
    private void addAmountOption(final PRechargeOption option) {
        runOnUiThread(() -> buyAmountListAdapter.add(option));
        runOnUiThread(() -> rechargeAmountListAdapter.add(option));
    }

    private void clearAmountOptions() {
        runOnUiThread(() -> {
            buyAmountListAdapter.clear();
            rechargeAmountListAdapter.clear();
            refreshAmountOptions();
        });
    }

    private void refreshAmountOptions() {
        runOnUiThread(() -> {
            buyAmountListAdapter.notifyDataSetChanged();
            rechargeAmountListAdapter.notifyDataSetChanged();
        });
    }

    /**
     * With PayPal wallet funding enabled, the user goes to the payment-method screen. Otherwise
     * card entry is chosen when no card is saved or during white-label signup, and the card list
     * in every other case.
     */
    public void onOfferRechargeClick(View v) {
        Class goToNextActivity;
        if (MobileApp.getOperatorSettings().isWalletFundingPaypalEnabled()) {
            goToNextActivity = PaymentMethodActivity.class;
        } else {
            if (!Session.parkerHasSetCard() || activityParams.getBoolean("whitelabelsignupzonecash", false)) {
                goToNextActivity = CardUpdateActivity.class;
            } else {
                goToNextActivity = CardListActivity.class;
            }
        }
        // The anonymous HashMap subclass fills the parameters in its initializer. The flags are
        // copied through so the next screen keeps the same flow.
        Router.go(goToNextActivity, new HashMap<String, Object>(){{
            put("whitelabelsignupzonecash", activityParams.getBoolean("whitelabelsignupzonecash", false));
            put("fastPassFlow", activityParams.getBoolean("fastPassFlow", false));
            put("offerid", offer.getId());
            put("buyamountincents", buyAmountInCents);
            put("rechargeamountincents", rechargeAmountInCents);
        }});
    }

}
