/*
 * Binds each invite row from the list passed to the constructor. That same list backs the
 * ArrayAdapter, so add, remove and clear on the adapter change it. Every notifyDataSetChanged also
 * hands the list to the optional callback, which the screen can use to resize the list after a
 * change.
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
import com.veldavik.mobile.pplibrary.utils.PFamilyAccountInvite;

import java.util.ArrayList;

/**
 * Rows of a family account's pending invites: the invitee's name and the address or number the
 * invite went to. A tap on a row offers to cancel that invite.
 */
public class FamilyAccountInviteListAdapter extends ArrayAdapter<PFamilyAccountInvite>
{
    private final int resource;
    /**
     * The same list given to super, so the callback always receives the rows as they are now.
     */
    private final ArrayList<PFamilyAccountInvite> invites;
    /**
     * Reuses the member adapter's callback type; it stays null until set, and then no callback is
     * made.
     */
    private FamilyAccountMemberListAdapter.FamilyAccountNotifyDataSetChangedCallback notifyDataSetChangedCallback;

    public FamilyAccountInviteListAdapter(Context context, int resource, ArrayList<PFamilyAccountInvite> invites)
    {
        super(context, resource, invites);
        this.resource = resource;
        this.invites = invites;
    }

    public void setNotifyDataSetChangedCallback(FamilyAccountMemberListAdapter.FamilyAccountNotifyDataSetChangedCallback callback)
    {
        this.notifyDataSetChangedCallback = callback;
    }

    @Override
    public void notifyDataSetChanged()
    {
        // The rows are refreshed before the callback sees the list.
        super.notifyDataSetChanged();
        if( notifyDataSetChangedCallback != null )
        {
            notifyDataSetChangedCallback.onNotifyDataSetChanged(invites);
        }
    }

    @NonNull
    @Override
    public View getView(int position, View itemView, @NonNull ViewGroup parent)
    {
        if( itemView == null )
        {
            // Rows are inflated only when no recycled view is passed in, without attaching to the
            // parent.
            itemView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }

        // Every recycled row gets both texts set again, so no text is left over from an earlier
        // invite.
        PFamilyAccountInvite invite = getItem(position);
        ((TextView) itemView.findViewById(R.id.familyInviteName)).setText(invite.getName());
        ((TextView) itemView.findViewById(R.id.familyInviteContact)).setText(invite.getContactInfo());

        return itemView;
    }
}
