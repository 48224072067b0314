/*
 * Shows one stored-value wallet account and lets the user change its auto-recharge amount and
 * funding source. It fetches the parker status, picks the wallet whose id matches the
 * zoneCashAccountId activity parameter, fills the header, and then shows either a simple offer (a
 * stepped list of amounts) or a complex offer (Off or one fixed amount). Choosing an amount in the
 * dropdown sends an update on a background thread. The local model changes only when the server
 * reports success, so later choices are compared against the confirmed values. Other buttons open
 * history, card or payment screens, and back navigation picks its target from how the screen was
 * entered.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.adapters.CustomArrayAdapter;
import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;
import com.veldavik.mobile.pplibrary.server.utils.StatusCallback;
import com.veldavik.mobile.pplibrary.utils.PCard;
import com.veldavik.mobile.pplibrary.utils.PParkerZoneCash;
import com.veldavik.mobile.pplibrary.utils.PRechargeOption;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZoneCashDetailActivity extends PActivity
{
    /**
     * Set only once the status response has a matching wallet. Every method reading it after
     * loading assumes that match was found.
     */
    private PParkerZoneCash zoneCashAccount;
    /**
     * True in whitelabel mode or when the caller passes it. It enables the menu instead of the
     * back button, is forwarded to card screens, and makes back navigation use the default
     * behaviour.
     */
    private boolean skipZoneCashList;
    /**
     * Position selected in the recharge dropdown without firing a user change. It stays 0 when no
     * option matches the stored refill amount.
     */
    private int rechargeDefaultIndex = 0;
    /**
     * Filled once per dropdown setup, in display order. The adapter is built over this list.
     */
    private final List<PRechargeOption> rechargeOptions = new ArrayList<>();
    private String walletId;
    /**
     * Kept only to be passed back to the family account and history screens.
     */
    private String invites, members;
    /**
     * True only when the launching intent carried a walletId. It sends back navigation to the
     * family account screen.
     */
    private boolean navigateToFamilyDetails = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone_cash_detail);
        setupUI(findViewById(R.id.parent));


        // In whitelabel mode the wallet comes from the session and the intent extras are not read,
        // so the family fields stay unset.
        if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod() == 1) {
            activityParams.putString("zoneCashAccountId", Session.getWhitelabelZoneCashAccount().getId());
            skipZoneCashList = true;
        } else {
            getJsonDataFromBundle();
        }

        initComponents();
    }

    private void getJsonDataFromBundle()
    {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Keys are read independently: skipZoneCashList and the family trio (walletId,
            // invites, members) may each be present or absent.
            if(bundle.containsKey("skipZoneCashList")) {
                skipZoneCashList = bundle.getBoolean("skipZoneCashList");
            }if(bundle.containsKey("walletId")) {
                this.walletId = bundle.getString("walletId");
                this.invites = bundle.getString("invites");
                this.members = bundle.getString("members");
                this.navigateToFamilyDetails = true;
            }
        }
    }

    private void initComponents()
    {

        // Menu and back button are mutually exclusive; exactly one of the two views is made
        // visible.
        setMenuEnabled(skipZoneCashList);

        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
        setViewVisibility(findViewById(R.id.backButton), !menuEnabled);
        loadZoneCashAccount();

    }

    private void loadZoneCashAccount()
    {
        showSpinner(Strings.get(R.string.loading));
        PRestService.getParkerStatus(
                new JSONCallback()
                {
                    @Override
                    public void call(JSONObject response)
                    {
                        ZoneCashDetailActivity.this.hideSpinner();
                        JSONArray zoneCashArray;
                        try {
                            // Expects data.paymentmethods.zonecash to be an array of wallet
                            // objects. Any missing key goes to the catch block and the API error
                            // dialog.
                            zoneCashArray = response.getJSONObject("data").getJSONObject("paymentmethods").getJSONArray("zonecash");
                            for (int i = 0;  i < zoneCashArray.length();  ++i) {
                                // Matches on the string id. If no entry matches, the loop ends
                                // with the spinner hidden and the main container still hidden.
                                if (zoneCashArray.getJSONObject(i).getString("id").equals(activityParams.getString("zoneCashAccountId"))) {
                                    zoneCashAccount = new PParkerZoneCash(zoneCashArray.getJSONObject(i));
                                    // The header and offer views are filled before the funding
                                    // source, and the container is shown only after both.
                                    configureOfferView();
                                    runOnUiThread(() -> displayFundingSource());
                                    setViewVisibility(findViewById(R.id.mainContainer), true);
                                    return;
                                }
                            }
                        }
                        catch (JSONException jex) {
                            jex.printStackTrace();
                            ViewUtils.showAPIErrorDialog();
                        }
                    }
                },
                new StatusCallback()
                {
                    @Override
                    public void call(int status)
                    {
                        ZoneCashDetailActivity.this.hideSpinner();
                        ViewUtils.showAPIErrorDialog();
                    }
                });
    }

    final void displayFundingSource()
    {
        ImageView cardTypeIcon = (ImageView) findViewById(R.id.fundingSourceImage);
        TextView cardTextView = (TextView) findViewById(R.id.zcdFundingSource);
        // Priority is an offer card, then a PayPal id, then the no-card placeholder.
        if (zoneCashAccount.getOfferCard() != null) {
            cardTypeIcon.setImageResource(PCard.getResourceForCardType(zoneCashAccount.getOfferCard()));
            cardTextView.setText(Strings.get(R.string.ph_card_info,
                    zoneCashAccount.getOfferCard().getCardType(),
                    zoneCashAccount.getOfferCard().getCardTail()));
        }
        else if (zoneCashAccount.getPaypalId() != null) {
            cardTypeIcon.setImageResource(R.drawable.paypal_logo);
            ViewGroup.MarginLayoutParams imlp = (ViewGroup.MarginLayoutParams) cardTypeIcon.getLayoutParams();
            // Only the PayPal branch adds vertical margins to the icon, using
            // form_vertical_spacing for both top and bottom.
            imlp.topMargin = imlp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.form_vertical_spacing);
            cardTextView.setText(Strings.get(R.string.payment_method_paypal));
        }
        else {
            cardTypeIcon.setImageResource(R.drawable.nocard);
            cardTextView.setText(Strings.get(R.string.zonecash_nocard_label));
        }
    }

    public void onFundingSourceBtnClick(View view)
    {
        // In whitelabel mode the button always opens card entry instead of the card or payment
        // method list.
        if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod() == 1){
            launchCardUpdateActivity();
            return;
        }
        launchCardListActivity();
    }

    private void configureOfferView()
    {

        setViewText(findViewById(R.id.zcdWalletTitle), zoneCashAccount.getName());
        setViewText(findViewById(R.id.zcdWalletBalance), ViewUtils.getDollarsFromCents(Integer.valueOf(zoneCashAccount.getBalanceInCents())));

        String description = zoneCashAccount.getDescription().trim();
        // Hides blank descriptions and the literal text null in any letter case, e.g. " NULL "
        // after trimming.
        if (!"".equals(description) && !"null".equals(description.toLowerCase())) {
            setViewText(findViewById(R.id.offer_description), description);
            setViewVisibility(findViewById(R.id.offer_description), true);
        }

        if (zoneCashAccount.isUpgrade()) {
            // Only upgrade offers get recharge controls. Offer types other than 1 and 2 show just
            // the header.
            switch(zoneCashAccount.getOffertTypeId()) {
                case 1:
                    setupSimpleOffer();
                    break;
                case 2:
                    setupComplexOffer();
                    break;
            }
        }
    }

    private void setupSimpleOffer()
    {
        setupRechargeDropdown(false);
        setViewText(findViewById(R.id.auto_recharge), Strings.get(R.string.zcp_load_description, ViewUtils.getDollarsFromCents(zoneCashAccount.getRechargeThreshold())));
        setViewVisibility(findViewById(R.id.autorefill_layout_simple), true);
    }

    private void setupComplexOffer()
    {
        // The complex-offer message is built by concatenating the text and the threshold amount.
        // The simple offer instead passes the amount into a format string.
        setViewText(findViewById(R.id.auto_recharge), Strings.get(R.string.zcp_offer_recharge_message) + " " + ViewUtils.getDollarsFromCents(zoneCashAccount.getRechargeThreshold()));

        // When recharge is forced on a complex offer, no dropdown is shown and the recharge cannot
        // be turned off here.
        if (!zoneCashAccount.isForcedAutoRecharge()) {
            setupRechargeDropdown(true);
            setViewVisibility(findViewById(R.id.autorefill_layout_simple), true);
        }
    }

    private void setupRechargeDropdown(boolean complexOffer)
    {
        if (!complexOffer) {
            setupRechargeOptions(Integer.parseInt(zoneCashAccount.getMinAmtInCents()), Integer.parseInt(zoneCashAccount.getMaxAmtInCents()), Integer.parseInt(zoneCashAccount.getIncrementAmtInCents()));
        }
        else {
            // Complex offers have exactly two options, Off and the stored refill amount. The
            // default is 1 when auto refill is on, otherwise 0.
            rechargeDefaultIndex = zoneCashAccount.getAutoRefill() ? 1 : 0;
            rechargeOptions.add(new PRechargeOption(Strings.get(R.string.off), 0));
            rechargeOptions.add(new PRechargeOption(ViewUtils.getDollarsFromCents(zoneCashAccount.getRefillAmtInCents()), zoneCashAccount.getRefillAmtInCents()));
        }

        Spinner rechargeSpinner = (Spinner) findViewById(R.id.zcdRechargeSpinner);
        rechargeSpinner.setAdapter(new CustomArrayAdapter(this, R.layout.spinner_drop_down_row, R.layout.spinner_row, R.id.spinnerRow, rechargeOptions));

        // The wallet is stored as the spinner tag and read back in the listener. It is the same
        // object that parseUpdateResponse updates.
        findViewById(R.id.zcdRechargeSpinner).setTag(zoneCashAccount);
        ((Spinner) findViewById(R.id.zcdRechargeSpinner)).setSelection(rechargeDefaultIndex, false);
        ((Spinner) findViewById(R.id.zcdRechargeSpinner)).setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
                    {
                        PRechargeOption po = (PRechargeOption) parent.getItemAtPosition(pos);
                        onAutoRechargeUpdate((PParkerZoneCash) parent.getTag(), po.getValueInCents());
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent)
                    {
                        Log.v("ZoneCashDetailActivity", "No recharge amount selected");
                    }
                }
        );
    }

    /**
     * Builds options from min to max inclusive in steps of step cents. For example, 500, 2000 and
     * 500 give Off, 500, 1000, 1500 and 2000.
     */
    private void setupRechargeOptions(int min, int max, int step)
    {
        // Forced auto recharge drops Off, which shifts every amount's index down by one.
        if (!zoneCashAccount.isForcedAutoRecharge()) {
            PRechargeOption aro = new PRechargeOption(Strings.get(R.string.off), 0);
            rechargeOptions.add(aro);
        }

        for (; min <= max; min += step) {
            PRechargeOption aro = new PRechargeOption(ViewUtils.getDollarsFromCents(min), min);
            rechargeOptions.add(aro);
            System.out.println("Zonecash Auto Refill " + zoneCashAccount.getAutoRefill());
            // With auto refill on and a stored 1000 in the example above, the index is 2 when Off
            // is present and 1 when it is not.
            if (zoneCashAccount.getAutoRefill() && min == zoneCashAccount.getRefillAmtInCents()) {
                rechargeDefaultIndex = rechargeOptions.size() - 1;
            }
        }
    }

    private void onAutoRechargeUpdate(PParkerZoneCash offerCard, final int rechargeAmtInCents)
    {
        // Selecting the amount and on/off state already stored sends nothing. This also absorbs the
        // selection event a Spinner can deliver after its first layout.
        if (offerCard.getRefillAmtInCents() != rechargeAmtInCents || offerCard.getAutoRefill() != (rechargeAmtInCents != 0)) {
            // An amount of 0 means Off, so the flag is "0"; any other amount sends "1" with that
            // amount.
            final String autoRefill = rechargeAmtInCents == 0 ? "0" : "1", cardId = offerCard.getId();
            showSpinner(Strings.get(R.string.saving));
            // The REST call runs on a new thread, and its response is handled by
            // parseUpdateResponse on that same thread.
            new Thread(() -> { parseUpdateResponse(PRestService.updateZoneCashSettings(cardId, autoRefill, Integer.toString(rechargeAmtInCents)), autoRefill.equals("1"), rechargeAmtInCents); }).start();
        }
    }

    /**
     * Called from the background thread. The response handling and the toasts are posted to the UI
     * thread.
     */
    private void parseUpdateResponse(final PResponse response, final boolean autoRefillEnabled, final int refillAmountInCents)
    {
        hideSpinner();
        runOnUiThread(() -> {
            JSONObject ziResponse = response.response;
            if (ziResponse != null) {
                try {
                    // The model is updated only on status 200. After a failure, the spinner still
                    // shows the chosen item while the stored values stay unchanged.
                    if (ziResponse.getInt("status") == 200) {
                        zoneCashAccount.setAutoRefill(autoRefillEnabled);
                        zoneCashAccount.setRefillAmtInCents(refillAmountInCents);
                        ViewUtils.toast(ZoneCashDetailActivity.this, Strings.get(R.string.zcl_update_success), Toast.LENGTH_SHORT);
                    }
                    else {
                        ViewUtils.toast(ZoneCashDetailActivity.this, Strings.get(R.string.zcl_update_failed), Toast.LENGTH_SHORT);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    ViewUtils.toast(ZoneCashDetailActivity.this, Strings.get(R.string.zcl_update_failed), Toast.LENGTH_SHORT);
                }
            }
            else {
                // A null response body, as opposed to a non-200 status, shows the API error dialog
                // instead of a toast.
                ViewUtils.showAPIErrorDialog(ZoneCashDetailActivity.this);
            }
        });
    }

    private void launchCardListActivity()
    {
        // Wallets that can be funded by PayPal go to the payment method screen. Otherwise, a
        // parker without a saved card goes straight to card entry.
        if (!zoneCashAccount.isOfferWalletFundingPaypalEnabled()) {
            if (!Session.parkerHasSetCard()) {
                launchCardUpdateActivity();
            }
            else {
                Intent intent = new Intent(this, CardListActivity.class);
                // The wallet is passed as its toString form under zoneCashData, as in the other
                // funding screens.
                intent.putExtra("zoneCashData", zoneCashAccount.toString());
                intent.putExtra("zcFundingSourceFlow", true);
                // The fast pass flag defaults to false when the activity parameter is absent.
                intent.putExtra("fastPassFundingFlow", activityParams.getBoolean("fastPassFlow", false));

                if(skipZoneCashList){
                    intent.putExtra("skipZoneCashList", true);
                }

                startActivity(intent);
            }
        } else {
            Intent intent = new Intent(this, PaymentMethodActivity.class);
            intent.putExtra("zoneCashData", zoneCashAccount.toString());
            intent.putExtra("zcFundingSourceFlow", true);
            intent.putExtra("fastPassFundingFlow", activityParams.getBoolean("fastPassFlow", false));
            if(skipZoneCashList){
                intent.putExtra("skipZoneCashList", true);
            }
            startActivity(intent);
        }
    }

    public void onRechargeHistoryBtnClick(View view) {
        Intent intent = new Intent(this, ZoneCashHistoryActivity.class);
        intent.putExtra("offerName", zoneCashAccount.getName());
        intent.putExtra("offerCurrentBalance", zoneCashAccount.getBalanceInCents());
        intent.putExtra("zoneCashId", zoneCashAccount.getId());
        // The family fields are forwarded only when this screen was opened from a family wallet.
        if(navigateToFamilyDetails == true){
                intent.putExtra("walletId", this.walletId);
                intent.putExtra("invites", this.invites);
                intent.putExtra("members", this.members);
            }
        startActivity(intent);
    }

    private void launchCardUpdateActivity()
    {
        Intent intent = new Intent(this, CardUpdateActivity.class);
        intent.putExtra("newOfferCardFlow", true);
        intent.putExtra("zcFundingSourceFlow", true);
        intent.putExtra("fastPassFundingFlow", activityParams.getBoolean("fastPassFlow", false));
        intent.putExtra("zoneCashData", zoneCashAccount.toString());
        // This extra is set only when the session reports that no card has been saved yet.
        if (!Session.parkerHasSetCard()) {
                    intent.putExtra("fromZoneCashDetailActivity", true);
        }
        if (skipZoneCashList) {
                    intent.putExtra("skipZoneCashList", true);
        }
        startActivity(intent);
    }
    @Override
    public void navigateBack() {
        // The fast pass flow takes priority over the family wallet, which takes priority over the
        // skipZoneCashList choice.
        boolean isFastPass = activityParams.getBoolean("fastPassFlow", false);
        if (isFastPass) {
            Router.goFromRoot(FastPassActivity.class);
        } else if (navigateToFamilyDetails == true){
            Intent intent = new Intent(this, FamilyAccountManageActivity.class);
            intent.putExtra("walletId", this.walletId);
            intent.putExtra("invites", this.invites);
            intent.putExtra("members", this.members);
            startActivity(intent);
            // The family screen is started with fresh extras and this activity is finished rather
            // than left on the stack.
            finish();
        } else {
            // if skip zone cash list only not fast pass
            if (!skipZoneCashList) {
                Router.goFromRoot(ZoneCashAccountListActivity.class);
            } else {
                super.navigateBack();
            }
        }
    }
}
