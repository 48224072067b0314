/*
 * Builds the rows of a list of family accounts, with each row showing the account's name and a
 * status line. The deleted and removed flags are fixed for the whole list, so every row carries
 * the same status. Each notifyDataSetChanged also passes the account list to a registered
 * callback.
 */
package com.veldavik.mobile.pplibrary.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.utils.PParkerFamilyAccount;
import com.veldavik.mobile.pplibrary.utils.Strings;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the parker's family accounts. Accounts of the deleted or the removed list say so under
 * their name.
 */
public class ParkerFamilyAccountListAdapter extends ArrayAdapter<PParkerFamilyAccount>
{
    /**
     * Told after every change of the rows, with the full list, so the screen can size the list.
     */
    public interface FamilyAccountNotifyDataSetChangedCallback
    {
        /**
         * The list is the same one given to the adapter's constructor, not a copy made for the
         * call.
         */
        void onNotifyDataSetChanged(List<?> list);
    }

    private final ArrayList<PParkerFamilyAccount> accounts;
    /**
     * Set once for the whole adapter, so one instance shows either deleted, removed or active
     * accounts, never a mix.
     */
    private final boolean deleted;
    private final boolean removed;
    private FamilyAccountNotifyDataSetChangedCallback notifyDataSetChangedCallback;

    public ParkerFamilyAccountListAdapter(Context context, ArrayList<PParkerFamilyAccount> accounts, boolean deleted, boolean removed)
    {
        super(context, R.layout.parker_family_account_list_item, accounts);
        this.accounts = accounts;
        this.deleted = deleted;
        this.removed = removed;
    }

    public void setNotifyDataSetChangedCallback(FamilyAccountNotifyDataSetChangedCallback callback)
    {
        this.notifyDataSetChangedCallback = callback;
    }

    @Override
    public void notifyDataSetChanged()
    {
        // The base adapter is told of the change before the callback runs, so the callback sees
        // rows that are already up to date.
        super.notifyDataSetChanged();
        if( notifyDataSetChangedCallback != null )
        {
            notifyDataSetChangedCallback.onNotifyDataSetChanged(accounts);
        }
    }

    @NonNull
    @Override
    public View getView(int position, View itemView, @NonNull ViewGroup parent)
    {
        // A null view means no row can be recycled, so a new row is inflated. A recycled row keeps
        // its old texts until they are set below.
        if( itemView == null )
        {
            itemView = LayoutInflater.from(getContext()).inflate(R.layout.parker_family_account_list_item, parent, false);
        }

        ((TextView) itemView.findViewById(R.id.familyAccountName)).setText(getItem(position).getName());

        TextView statusView = (TextView) itemView.findViewById(R.id.familyAccountStatus);
        // When both flags are true the deleted title wins. The status view must be hidden again in
        // the else branch, because a recycled row may still show it.
        if( deleted || removed )
        {
            statusView.setText(Strings.get(deleted ? R.string.fas_family_deleted_dialog_title : R.string.fas_family_removed_dialog_title));
            statusView.setVisibility(View.VISIBLE);
        }
        else
        {
            statusView.setVisibility(View.GONE);
        }

        return itemView;
    }
}
