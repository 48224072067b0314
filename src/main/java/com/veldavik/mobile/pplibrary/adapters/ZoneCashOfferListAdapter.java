/*
 * Shows the ZoneCash offers for sale, with each row's name, description and price formatted from
 * cents. Every row shares one click listener given at construction, and the row's position is
 * stored as its tag so the listener can find which offer was tapped.
 */
package com.veldavik.mobile.pplibrary.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.utils.PZoneCashOffer;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

/**
 * Rows of the ZoneCash offers on sale: name, description and price. A tap on a row goes to the
 * listener with the row's position as the view's tag.
 */
public class ZoneCashOfferListAdapter extends AutoSizeListAdapter<PZoneCashOffer>
{
    /**
     * One listener serves all rows, so it tells them apart only by the Integer tag set on each
     * row.
     */
    private final View.OnClickListener onOfferClickListener;

    public ZoneCashOfferListAdapter(Context context, View.OnClickListener onOfferClickListener)
    {
        super(context, R.layout.zone_cash_offer_list_item);
        this.onOfferClickListener = onOfferClickListener;
    }

    @NonNull
    @Override
    public View getView(int position, View itemView, @NonNull ViewGroup parent)
    {
        itemView = inflateRow(itemView, parent);

        PZoneCashOffer offer = getItem(position);
        ((TextView) itemView.findViewById(R.id.zoneCashOfferName)).setText(offer.getName());
        ((TextView) itemView.findViewById(R.id.zoneCashOfferDescription)).setText(offer.getDescription());
        ((TextView) itemView.findViewById(R.id.zoneCashOfferPrice)).setText(ViewUtils.getDollarsFromCents(offer.getBuyAmountInCents()));

        // The tag is set again on each bind, because a recycled row would otherwise keep the
        // position of the offer it showed before and a tap would pick the wrong offer.
        itemView.setTag(position);
        // The listener gets the row view itself, so it reads the position back with getTag and can
        // look up the offer with getItem.
        itemView.setOnClickListener(onOfferClickListener);

        return itemView;
    }
}
