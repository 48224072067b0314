/*
 * Lists the parker's zone cash wallets from the parker status call and sends a tapped wallet to
 * one of three places, chosen by the payment and family flags read from the launch extras.
 * onCreate reads the extras before building the list, so the flags are set when the tap handler
 * and header are configured. onResume reloads the data on every return to the screen, rebuilding
 * the adapter and the per-offer wallet counts. offersBuyable uses those counts and the session's
 * current offers to decide whether the add-offer button appears, and it fills the list of capped
 * offers that buyNewOffer passes on.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.adapters.ParkerZoneCashListAdapter;
import com.veldavik.mobile.pplibrary.i18n.AutoSizeListView;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;
import com.veldavik.mobile.pplibrary.server.utils.StatusCallback;
import com.veldavik.mobile.pplibrary.utils.PParkerZoneCash;
import com.veldavik.mobile.pplibrary.utils.PZoneCashOffer;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.SessionHelper;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZoneCashAccountListActivity extends PActivity {
    private TextView mNoBalancesLabel;
    private TextView mOfferListLabel;
    private ParkerZoneCashListAdapter mZoneCashAdapter;
    private boolean mPaymentFlow = false;
    private boolean mFamilyFlow = false;
    private String mFamilyName;
    private String mFamilyEmail;
    /**
     * Number of listed wallets per offer id, filled only by loadUserData and read by the two
     * buyability checks.
     */
    private final Map<String, Integer> offerCounts = new HashMap<>();
    /**
     * Offer ids whose wallet count has reached the offer's nonzero maxBuyable, handed to the offer
     * list screen.
     */
    private final ArrayList<String> unbuyableOffers = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone_cash_account_list);
        setupUI(findViewById(R.id.parent));
        getIntentData();
        this.initComponents();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadUserData();
    }

    private void getIntentData() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("paymentFlow")) {
                mPaymentFlow = extras.getBoolean("paymentFlow");
            }
            if (extras.containsKey("familyName")) {
                mFamilyName = extras.getString("familyName");
            }
            if (extras.containsKey("familyEmail")) {
                mFamilyEmail = extras.getString("familyEmail");
            }
            // The header title switches to the family title whenever the key is present, even if
            // its boolean value is false.
            if (extras.containsKey("familyFlow")) {
                final View view = findViewById(R.id.viewHeader);
                setViewText(view, Strings.get(R.string.zcl_fund_family_account_title));

                mFamilyFlow = extras.getBoolean("familyFlow");
            }
        }
    }

    @Override
    public void navigateBack() {
        // In the payment flow this screen was opened for a result, so it reports result code 0 and
        // closes instead of using the default back navigation.
        if (mPaymentFlow) {
            Intent intent = new Intent(this, PaymentMethodActivity.class);
            setResult(0, intent);
            finish();
        } else {
            super.navigateBack();
        }
    }

    private void initComponents() {
        // Only one of the menu icon and the back button is shown, chosen by menuEnabled after it
        // has been set from the payment flag.
        this.setMenuEnabled(!mPaymentFlow);
        setViewVisibility(findViewById(R.id.menuImageView), this.menuEnabled);
        setViewVisibility(findViewById(R.id.backButton), !this.menuEnabled);

        mNoBalancesLabel = (TextView) findViewById(R.id.zoneCashNoBalances);
        mOfferListLabel = (TextView) findViewById(R.id.zonecashListLabel);

        AutoSizeListView zoneCashListView = (AutoSizeListView) findViewById(R.id.parker_zonecash_list);
        mZoneCashAdapter = new ParkerZoneCashListAdapter(this);
        zoneCashListView.setAdapter(mZoneCashAdapter);

        zoneCashListView.setOnItemClickListener((parent, view, position, id) -> {
            PParkerZoneCash zoneCashAccount = mZoneCashAdapter.getItem(position);
            // The family flow is checked first, so it wins if both flags are set; the payment flow
            // returns the choice to the caller and otherwise the wallet's detail screen opens.
            if (mFamilyFlow) {
                navigateToFamilyCreate(zoneCashAccount);
            } else {
                if (mPaymentFlow) {
                    SessionHelper.setPickedOffer(zoneCashAccount);
                    selectZoneCashAccount(zoneCashAccount.getId(), zoneCashAccount.getOfferId());
                } else {
                    launchZoneCashDetailActivity(zoneCashAccount, false);
                }
            }
        });
    }

    private void loadUserData() {
        showSpinner(Strings.get(R.string.loading));
        PRestService.getParkerStatus(new JSONCallback() {
            @Override
            public void call(JSONObject json) {
                // The spinner is hidden before parsing, so a JSON failure below still leaves it
                // hidden.
                hideSpinner();
                // Adapter changes are posted to the UI thread because this callback may run
                // elsewhere.
                runOnUiThread(() -> mZoneCashAdapter.clear());
                try {
                    // counts are rebuilt on every load
                    offerCounts.clear();
                    unbuyableOffers.clear();
                    JSONArray zcJSON = json.getJSONObject("data").getJSONObject("paymentmethods").getJSONArray("zonecash");
                    if (zcJSON.length() > 0) {
                        // With exactly one wallet outside both flows the list is skipped: its
                        // detail screen opens and this screen finishes, and the return also skips
                        // the add-offer button step.
                        if (zcJSON.length() == 1 && !mPaymentFlow && !mFamilyFlow) { //direct them straight to the 1 offer.
                            PParkerZoneCash zoneCashAccount = new PParkerZoneCash(zcJSON.getJSONObject(0));
                            launchZoneCashDetailActivity(zoneCashAccount, true);
                            return;
                        } else {
                            final ArrayList<PParkerZoneCash> list = new ArrayList<>();
                            for (int i = 0; i < zcJSON.length(); i++) {
                                PParkerZoneCash item = new PParkerZoneCash(zcJSON.getJSONObject(i));
                                // In the payment flow a wallet is kept only if its offer id
                                // matches one of the session's current zone offers; otherwise
                                // every wallet is listed.
                                if (!mPaymentFlow || offerBelongsToZone(item.getOfferId())) {
                                    list.add(item);
                                    // Tallies kept wallets per offer: three wallets for offer "A"
                                    // give offerCounts "A" = 3.
                                    final int count = offerCounts.containsKey(item.getOfferId()) ? offerCounts.get(item.getOfferId()) + 1 : 1;
                                    offerCounts.put(item.getOfferId(), count);
                                }
                            }
                            runOnUiThread(() -> mZoneCashAdapter.addAll(list));
                            setViewVisibility(mOfferListLabel, mPaymentFlow);
                            setViewText(mOfferListLabel, Strings.get(R.string.zcl_choose_offer));
                        }
                    } else {
                        showNoOffersView();
                    }
                    // The add-offer button appears only in the payment flow, and only when
                    // offersBuyable finds something the parker can still buy.
                    setViewVisibility(findViewById(R.id.addOfferBtn), mPaymentFlow && offersBuyable());

                } catch (JSONException e) {
                    e.printStackTrace();
                    showNoOffersView();
                    ViewUtils.showAPIErrorDialog();
                }
            }
        }, new StatusCallback() {
            @Override
            public void call(final int statusCode) {
                hideSpinner();
                showNoOffersView();
                ViewUtils.showAPIErrorDialog();
            }
        });
    }

    private void navigateToFamilyCreate(PParkerZoneCash zoneCashAccount) {
        // The wallet travels as its toString form; card type and family details are added only
        // when present.
        Intent intent = new Intent(this, FamilyAccountCreateActivity.class).putExtra("wallet", zoneCashAccount.toString());
        if (zoneCashAccount.getOfferCard() != null) {
            intent.putExtra("cardType", zoneCashAccount.getOfferCard().getCardType());
        }
        if (mFamilyName != null) {
            intent.putExtra("familyName", mFamilyName);
        }
        if (mFamilyEmail != null) {
            intent.putExtra("familyEmail", mFamilyEmail);
        }
        startActivity(intent);
        // This screen finishes so going back from the create screen skips it.
        finish();
    }

    private Boolean moreOffersAvailable() {
        for (PZoneCashOffer offer : Session.getCurrentZoneCashOffers()) {
            // True as soon as any current offer has no cap (maxBuyable 0) or has no listed wallet
            // yet, since either one can still be bought.
            if (offer.getMaxBuyable() == 0 || !offerCounts.containsKey(offer.getId())) {
                return true;
            }
        }
        return false;
    }

    private Boolean offersBuyable() {
        boolean oneTimeOffer = false;
        for (PParkerZoneCash offer : mZoneCashAdapter.getObjects()) {
            // A wallet's offer is capped when maxBuyable is nonzero and its count has reached it:
            // maxBuyable 2 with two wallets gives 2 >= 2, so its id is added to unbuyableOffers.
            // Any wallet below its cap, or uncapped, sets oneTimeOffer.
            if (offer.getMaxBuyable() != 0 && (offerCounts.get(offer.getOfferId()) >= offer.getMaxBuyable())) {
                unbuyableOffers.add(offer.getOfferId());
            } else {
                // oneTimeOffer ends true if at least one listed wallet's offer is still under its
                // cap.
                oneTimeOffer = true;
            }
        }

        //if there are more options available, then we can make a selection.  otherwise, we have to see if one is buyable.
        if (moreOffersAvailable()) return true;
        // The loop above always runs first, so unbuyableOffers is filled even when
        // moreOffersAvailable returns true.
        return oneTimeOffer;
    }

    /**
     * Matches by exact offer id against the session's current zone offers; no offers means no
     * match.
     */
    private boolean offerBelongsToZone(String offerId) {
        for (PZoneCashOffer offer : Session.getCurrentZoneCashOffers()) {
            if (offer.getId().equals(offerId)) {
                return true;
            }
        }
        return false;
    }

    private void showNoOffersView() {
        setViewVisibility(mOfferListLabel, mPaymentFlow);
        setViewText(mOfferListLabel, Strings.get(R.string.zcl_no_offers_on_file));
        // The list label shows only in the payment flow and the no-balances label only outside
        // both flows, so the family flow shows neither.
        setViewVisibility(mNoBalancesLabel, !mPaymentFlow && !mFamilyFlow);
    }

    private void selectZoneCashAccount(String zoneCashId, String offerId) {
        Intent intent = new Intent();
        intent.putExtra("zoneCashId", zoneCashId);
        intent.putExtra("offerId", offerId);
        // Result code 115 with the wallet and offer ids hands the chosen wallet back to the screen
        // that opened this one.
        setResult(115, intent);
        finish();
    }

    private void launchZoneCashDetailActivity(PParkerZoneCash zoneCashAccount, boolean skipList) {
        Intent intent = new Intent(this, ZoneCashDetailActivity.class);
        intent.putExtra("zoneCashAccountId", zoneCashAccount.getId());
        // The skipZoneCashList extra and finish go together, so the detail screen replaces this
        // one only when the list was skipped.
        if (skipList) {
            intent.putExtra("skipZoneCashList", true);
        }
        startActivity(intent);
        if (skipList) {
            finish();
        }
    }

    public void buyNewOffer(View v) {
        final Intent i = new Intent(this, ZoneCashOfferListActivity.class);
        // Passes the capped offer ids gathered by the last offersBuyable call so the offer list
        // screen can tell which offers are no longer buyable.
        i.putStringArrayListExtra("unbuyableOffers", unbuyableOffers);
        startActivity(i);
    }
}
