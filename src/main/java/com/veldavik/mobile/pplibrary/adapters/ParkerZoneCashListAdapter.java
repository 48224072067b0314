/*
 * Shows the parker's ZoneCash accounts, one row per account, with the offer name and the balance
 * formatted from cents as dollars. getObjects rebuilds the shown accounts into a new list by
 * walking the adapter's positions.
 */
package com.veldavik.mobile.pplibrary.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.utils.PParkerZoneCash;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.ArrayList;

/**
 * Rows of the parker's ZoneCash accounts: the offer name and the balance.
 */
public class ParkerZoneCashListAdapter extends AutoSizeListAdapter<PParkerZoneCash>
{
    public ParkerZoneCashListAdapter(Context context)
    {
        super(context, R.layout.zone_cash_list_item);
    }

    /**
     * A copy of the accounts shown now.
     */
    public ArrayList<PParkerZoneCash> getObjects()
    {
        // Built from getCount and getItem, so adding or removing items in the returned list leaves
        // the adapter's rows unchanged.
        ArrayList<PParkerZoneCash> objects = new ArrayList<>();
        for( int i = 0; i < getCount(); i++ )
        {
            objects.add(getItem(i));
        }
        return objects;
    }

    @NonNull
    @Override
    public View getView(int position, View itemView, @NonNull ViewGroup parent)
    {
        itemView = inflateRow(itemView, parent);

        // The balance is held in cents and is only turned into dollar text for display.
        PParkerZoneCash account = getItem(position);
        ((TextView) itemView.findViewById(R.id.zoneCashName)).setText(account.getName());
        ((TextView) itemView.findViewById(R.id.zoneCashBalance)).setText(ViewUtils.getDollarsFromCents(account.getBalanceInCents()));

        return itemView;
    }
}
