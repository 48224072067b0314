/*
 * Fills merchant rows from the list the adapter wraps, reusing recycled rows. Each row carries its
 * PMerchant as its tag, so a tap handler can read the merchant straight from the tapped view.
 */
package com.veldavik.mobile.pplibrary.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.utils.PMerchant;

import java.util.ArrayList;

/**
 * Rows of nearby merchants: picture, name, parking deal, address and distance. Each row's tag is
 * its PMerchant, which the screens read on a tap.
 */
public class PMerchantListAdapter extends ArrayAdapter<PMerchant>
{
    public PMerchantListAdapter(Context context, ArrayList<PMerchant> merchants)
    {
        super(context, R.layout.merchant_list_item, merchants);
    }

    @NonNull
    @Override
    public View getView(int position, View itemView, @NonNull ViewGroup parent)
    {
        if( itemView == null )
        {
            // Inflated without attaching to the parent; the list view adds the row itself.
            itemView = LayoutInflater.from(getContext()).inflate(R.layout.merchant_list_item, parent, false);
        }

        PMerchant merchant = getItem(position);
        // The tag is set again on every bind, so a recycled row always carries the merchant it now
        // shows, not the one it was made for.
        itemView.setTag(merchant);

        ((ImageView) itemView.findViewById(R.id.merchantImage)).setImageBitmap(merchant.getMerchantLogo());
        ((TextView) itemView.findViewById(R.id.merchantName)).setText(merchant.getMerchantName());
        ((TextView) itemView.findViewById(R.id.merchantDeal)).setText(merchant.getMerchantDeal());
        ((TextView) itemView.findViewById(R.id.merchantAddress)).setText(merchant.getMerchantAddress());
        ((TextView) itemView.findViewById(R.id.merchantDistance)).setText(merchant.getMerchantDistance());

        return itemView;
    }
}
