/*
 * Lists the zone cash offers held in the session, leaving out any whose id appears in the optional
 * unbuyableOffers extra, and starts the payment method flow for the tapped offer. onCreate sets up
 * the adapter, then loads the offers from Session. A tap opens PaymentMethodActivity for a result,
 * and any non-zero result closes this list. A help overlay can be shown over the list and
 * dismissed again.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.adapters.ZoneCashOfferListAdapter;
import com.veldavik.mobile.pplibrary.i18n.AutoSizeListView;
import com.veldavik.mobile.pplibrary.utils.PZoneCashOffer;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.ArrayList;

public class ZoneCashOfferListActivity extends PActivity {
    private ZoneCashOfferListAdapter offerListAdapter;
    /**
     * Ids of offers to hide; it stays null when the extra is absent, which keeps every offer.
     */
    private ArrayList<String> unbuyableOffers;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_zone_cash_offer_list);
        super.setupUI(findViewById(R.id.parent));
        this.initComponents();
        this.loadOperatorZoneCashOffers();
    }

    private void initComponents() {
        // The activity must be started with extras, because containsKey is called on the bundle
        // without a null check.
        Bundle bundle = getIntent().getExtras();

        if (bundle.containsKey("unbuyableOffers")) {
            this.unbuyableOffers = bundle.getStringArrayList("unbuyableOffers");
        }

        this.offerListAdapter = new ZoneCashOfferListAdapter(this, (View view) -> {
            // Each row view carries its adapter position as an Integer tag, which maps the click
            // back to its offer.
            PZoneCashOffer selectedOffer = this.offerListAdapter.getItem((Integer) view.getTag());
            chooseFundingSource(selectedOffer);
        });

        ((AutoSizeListView) findViewById(R.id.offer_list)).setAdapter(this.offerListAdapter);
        Typeface font = ViewUtils.getHelpTypeFace(this.getApplicationContext());
        ((TextView) findViewById(R.id.overlay_text)).setTypeface(font);

    }


    private void loadOperatorZoneCashOffers() {
        // Both adapter changes go through runOnUiThread, so the clear is applied before the new
        // offers are added.
        runOnUiThread(() -> offerListAdapter.clear());
        ArrayList<PZoneCashOffer> offerList = Stream.of(Session.getCurrentZoneCashOffers())
                .filter((PZoneCashOffer offer) -> this.unbuyableOffers == null || !this.unbuyableOffers.contains(offer.getId()))
                .collect(Collectors.toCollection(ArrayList<PZoneCashOffer>::new));
        runOnUiThread(() -> offerListAdapter.addAll(offerList));

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_CANCELED is 0, so only a cancelled payment flow keeps the list open, and any
        // other result closes it.
        if (resultCode != 0) {
            finish();
        }
    }

    private void chooseFundingSource(PZoneCashOffer selectedOffer) {

        Intent intent = new Intent(this, PaymentMethodActivity.class);
        // The flag and the amounts in cents tell PaymentMethodActivity that it is handling a zone
        // cash purchase.
        intent.putExtra("zcPurchaseFlow", true);
        intent.putExtra("offerBuyAmount", selectedOffer.getBuyAmountInCents());
        intent.putExtra("offerValue", selectedOffer.getValueIncents());
        intent.putExtra("offerId", selectedOffer.getId());
        startActivityForResult(intent, 114);
    }


    @Override
    public void navigateBack() {
        // Going back reports RESULT_CANCELED to the activity that started this one.
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    public void onHelpClick(View view) {
        super.setViewVisibility(super.findViewById(R.id.swipe_overlay), true);
        // bringToFront puts the overlay above the list so it covers it until the overlay is
        // tapped.
        runOnUiThread(() -> findViewById(R.id.swipe_overlay).bringToFront());
    }

    public void onOverlayClicked(View view) {
        // Hides the view that was tapped, which is expected to be the overlay itself.
        super.setViewVisibility(view, false);
    }
}
