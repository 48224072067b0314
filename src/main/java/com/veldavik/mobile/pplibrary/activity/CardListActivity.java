/*
 * Lists the parker's saved cards and routes a tap to the flow set by intent extras and
 * activityParams. A tapped card can be returned as the activity result (payment or ZoneCash
 * purchase), used to buy a ZoneCash offer (fast pass), set as a ZoneCash funding source, or opened
 * in CardDetailActivity. getIntentData must run before initComponents, because the funding-source
 * flag and ZoneCash account decide the menu, title, accepted card types and tap filtering. The
 * list is refetched from getParkerStatus on every onResume, so it refreshes after the add and
 * detail screens close.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.adapters.PCardListAdapter;
import com.veldavik.mobile.pplibrary.i18n.AutoSizeListView;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.PCard;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.PParkerZoneCash;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.Utils;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardListActivity extends PActivity {

    private PCardListAdapter cardListAdapter;

    /**
     * Compared against each tapped card's lowercased type. It comes from the session zone, the
     * ZoneCash offer or the app-wide operator settings, in that order of preference.
     */
    private String[] acceptedCardTypes;

    /**
     * True only outside the payment, ZoneCash purchase, fast pass and funding-source flows; when
     * true, a tap is acted on whatever the card type.
     */
    private boolean allowAllCards;

    /**
     * Read from intent extras rather than activityParams, and it also decides which extras are
     * forwarded to CardUpdateActivity.
     */
    private boolean zcFundingSourceFlow = false;

    /**
     * Parsed from the "zoneCashData" JSON string. It stays null when that extra is absent or its
     * JSON fails to parse.
     */
    private PParkerZoneCash zoneCashAccount;
    /**
     * Forwarded unchanged to ZoneCashDetailActivity and CardUpdateActivity.
     */
    private boolean skipZoneCashList = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_list);
        setupUI(findViewById(R.id.parent));
        getIntentData();
        initComponents();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadData();
    }

    private void getIntentData() {
        if(getIntent().getExtras() != null ) {
            Bundle b = getIntent().getExtras();
            // skipZoneCashList and zoneCashData are only read when the zcFundingSourceFlow key is
            // present.
            if (b.containsKey("zcFundingSourceFlow")) {
                zcFundingSourceFlow = b.getBoolean("zcFundingSourceFlow");
                if (b.containsKey("skipZoneCashList")) {
                    skipZoneCashList = b.getBoolean("skipZoneCashList");
                }
                if (b.containsKey("zoneCashData")) {
                    try {
                        zoneCashAccount = new PParkerZoneCash(new JSONObject(b.getString("zoneCashData")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void initComponents() {
        // In any selection flow with no card on file, the add-card screen opens at once;
        // onActivityResult closes this screen if that screen comes back with result 0.
        if ((activityParams.getBoolean("paymentFlow", false) || activityParams.getBoolean("zcPurchaseFlow", false) || zcFundingSourceFlow) && !Session.parkerHasSetCard()) {
            launchCardAddActivity();
        }
        // The menu appears only on the plain card-management screen; every other flow shows a back
        // button instead.
        setMenuEnabled(!activityParams.getBoolean("fromCardPreviewActivity", false) && !activityParams.getBoolean("paymentFlow", false) && !activityParams.getBoolean("fastPassFlow", false) && !activityParams.getBoolean("zcPurchaseFlow", false) && !zcFundingSourceFlow);
        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
        setViewVisibility(findViewById(R.id.backButton), !menuEnabled);
        if (activityParams.getBoolean("zcPurchaseFlow", false) || zcFundingSourceFlow) {
            TextView title = findViewById(R.id.viewHeader);
            title.setText(Strings.get(R.string.zonecash_select_funding_page_title));
        } else {
            TextView title = findViewById(R.id.viewHeader);
            title.setText(Strings.get(R.string.pma_list_cards_title));
        }
        // The zone's operator settings win when a zone is set. Otherwise the funding-source flow
        // uses the offer's types and every other flow uses the app-wide settings.
        if (Session.getZone() != null && Session.getZone().getOperatorSettings() != null) {
            acceptedCardTypes = Session.getZone().getOperatorSettings().getAcceptedCardTypes();
        } else {
            if (zcFundingSourceFlow) {
                acceptedCardTypes = zoneCashAccount.getOfferAcceptedCardTypes();
            } else {
                // Fall back to the app-wide operator settings
                acceptedCardTypes = MobileApp.getOperatorSettings().getAcceptedCardTypes();
            }
        }
        // The ternary yields false for any selection or purchase flow and true only for plain card
        // management.
        allowAllCards = (activityParams.getBoolean("paymentFlow", false) || activityParams.getBoolean("zcPurchaseFlow", false) || activityParams.getBoolean("fastPassFlow", false) || zcFundingSourceFlow ? false : true);
        cardListAdapter = new PCardListAdapter(getApplicationContext(), acceptedCardTypes, allowAllCards);
        AutoSizeListView listView = findViewById(R.id.cardList);
        listView.setAdapter(cardListAdapter);
        listView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            PCard picked = cardListAdapter.getItem(position);
            // A tap is ignored unless the type matches or allowAllCards is set. With accepted
            // ["visa"], a card of type "VISA" passes as "visa", while "Amex" does nothing.
            if ((picked != null && Arrays.asList(acceptedCardTypes).contains(picked.getCardType().toLowerCase())) || allowAllCards) {
                // The branch order matters: payment and ZoneCash purchase are checked before fast
                // pass, which is checked before funding source.
                if (activityParams.getBoolean("paymentFlow", false) || activityParams.getBoolean("zcPurchaseFlow", false)) {
                    selectCard(picked);
                } else if (activityParams.getBoolean("fastPassFlow", false)) {
                    purchaseZoneCashOffer(picked);
                } else if (zcFundingSourceFlow) {
                    setWalletFundingSource(picked);
                } else {
                    launchCardDetailView(picked);
                }
            }
        });
    }

    private void selectCard(PCard card) {
        Intent data = new Intent();
        data.putExtra("card", card);
        // Result code 114 carries the picked card under "card" for the calling activity.
        setResult(114, data);
        finish();
    }

    private void setWalletFundingSource(PCard selectedCard) {
        showSpinner(Strings.get(R.string.loading));
        // billingTypeId is the literal "1", the same value purchaseZoneCashOffer passes for a card
        // payment.
        PRestService.changeZoneCashFundingSource(new HashMap<String, String>() {{
                put("zoneCashId", zoneCashAccount.getId());
                put("billingTypeId", "1");
                put("cardId", selectedCard.getId());
            }},
            (JSONObject response) -> {
                hideSpinner();
                openZoneCashDetailActivity();
            },
            (int statusCode) -> {
                hideSpinner();
                ViewUtils.showAPIErrorDialog();
            }
        );
    }

    private void openZoneCashDetailActivity() {
         Intent intent = new Intent(this, ZoneCashDetailActivity.class);
         intent.putExtra("zoneCashAccountId", zoneCashAccount.getId());
         // The detail screen's fastPassFlow extra is taken from the "fastPassFundingFlow"
         // parameter, not "fastPassFlow".
         intent.putExtra("fastPassFlow", activityParams.getBoolean("fastPassFundingFlow", false));
         if (skipZoneCashList) {
             intent.putExtra("skipZoneCashList", true);
         }
         startActivity(intent);
         // Finishing removes this list from the back stack, so Back from the detail screen skips
         // it.
         finish();
    }

    private void launchCardDetailView(PCard picked) {
        Router.go(CardDetailActivity.class, new HashMap<String, Object>() {{ put("card", picked);}});
    }

    private void loadData() {
        showSpinner(Strings.get(R.string.loading));
        PRestService.getParkerStatus(
                (JSONObject response) -> {
                    hideSpinner();
                    // clear and addAll are both posted to the main thread in order, so old rows
                    // are removed before new ones are added.
                    runOnUiThread(() -> cardListAdapter.clear());
                    try {
                        JSONArray cards = response.getJSONObject("data").getJSONObject("paymentmethods").getJSONArray("cards");
                        // The label is shown only in selection flows and only when at least one
                        // card exists.
                        setViewVisibility(findViewById(R.id.cardListLabel), (cards.length() > 0 && (activityParams.getBoolean("paymentFlow", false) || activityParams.getBoolean("zcPurchaseFlow", false) || zcFundingSourceFlow)));
                        ArrayList<PCard> cardsFound = new ArrayList<>();
                        for (int i = 0; i < cards.length(); i++) {
                            cardsFound.add(new PCard(cards.getJSONObject(i)));
                        }
                        runOnUiThread(() -> cardListAdapter.addAll(cardsFound));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ViewUtils.showAPIErrorDialog();
                    }
                },
                (int statusCode) -> {
                    hideSpinner();
                    ViewUtils.showAPIErrorDialog();
                }
        );
    }

    public void onNewCardButtonClick(View view) {
        launchCardAddActivity();
        Log.v( "Button Event", "New card button clicked" );
    }

    private void launchCardAddActivity() {
        Intent intent = new Intent(this, CardUpdateActivity.class);
        // The extras forwarded to the add screen depend on the flow. In the funding-source flow
        // the account is written back as JSON text under "zoneCashData", the same key
        // getIntentData parses.
        if (zcFundingSourceFlow) {
            intent.putExtra("zcFundingSourceFlow", true);
            intent.putExtra("fastPassFundingFlow", activityParams.getBoolean("fastPassFundingFlow", false));
            intent.putExtra("newOfferCardFlow", true);
            intent.putExtra("zoneCashData", zoneCashAccount.toString());
            if (skipZoneCashList) {
                intent.putExtra("skipZoneCashList", true);
            }
        } else if (activityParams.getBoolean("fastPassFlow", false)) {
            intent.putExtra("fastPassFlow", activityParams.getBoolean("fastPassFlow", false));
            intent.putExtra("offerid", activityParams.getString("offerid"));
            intent.putExtra("buyamountincents", activityParams.getString("buyamountincents"));
            intent.putExtra("rechargeamountincents", activityParams.getString("rechargeamountincents"));
        }
        // The result arrives in onActivityResult, which does not check request code 112.
        startActivityForResult(intent, 112);
    }

    private void purchaseZoneCashOffer(PCard card) {
        // Only a success handler is passed here.
        Utils.purchaseZoneCashOffer(
                activityParams.getString("offerid"),
                "1",
                card.getId(),
                activityParams.getString("buyamountincents"),
                activityParams.getString("rechargeamountincents"),
                (JSONObject response) -> {
                    try {
                        JSONArray zoneCashAccounts = response.getJSONObject("data").getJSONObject("paymentmethods").getJSONArray("zonecash");
                        for (int i = 0; i < zoneCashAccounts.length(); i++) {
                            // The purchase counts as confirmed when a ZoneCash account's offer id
                            // matches the requested offerid. The alert then reopens
                            // FastPassActivity from the root; with no match nothing is shown.
                            if (zoneCashAccounts.getJSONObject(i).getJSONObject("offer").getString("id").equals(activityParams.getString("offerid"))) {
                                ViewUtils.alert(
                                        CardListActivity.this,
                                        Strings.get(R.string.zcp_zone_cash_purchased_title),
                                        Strings.get(R.string.zcp_zone_cash_purchased_message, ViewUtils.getDollarsFromCents(activityParams.getString("buyamountincents"))),
                                        false,
                                        () -> Router.goFromRoot(FastPassActivity.class)
                                );
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ViewUtils.showAPIErrorDialog();
                    }
                }
        );
    }

    @Override
    public void navigateBack() {
        // Outside the funding-source flow, the screen always closes with result 0; in payment flow
        // the intent also carries an empty "cardId".
        if (!zcFundingSourceFlow) {
            Intent intent = new Intent();
            this.setResult(0, intent);
            if (activityParams.getBoolean("paymentFlow", false)) {
                intent.putExtra("cardId", "");
            }
            finish();
        } else {
            super.navigateBack();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        PLog.i("GOT A RESULT");
        PLog.i("REQUEST " + requestCode);
        PLog.i("RESULT " + resultCode);
        // This leaves a selection flow whose add-card step was cancelled without any card on file,
        // instead of showing an empty picker.
        if ((activityParams.getBoolean("paymentFlow", false) || activityParams.getBoolean("zcPurchaseFlow", false) || zcFundingSourceFlow) && !Session.parkerHasSetCard() && resultCode == 0) {
            finish();
        }
    }

}
