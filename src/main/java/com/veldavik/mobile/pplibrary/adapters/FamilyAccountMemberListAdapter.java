package com.veldavik.mobile.pplibrary.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.utils.PFamilyAccountMember;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a family account's members: the name, and the e-mail address or else the phone number.
 */
public class FamilyAccountMemberListAdapter extends ArrayAdapter<PFamilyAccountMember>
{
    /**
     * Told after every change of the rows, with the full list, so the screen can size the list.
     */
    public interface FamilyAccountNotifyDataSetChangedCallback
    {
        void onNotifyDataSetChanged(List<?> list);
    }

    private final int resource;
    private final ArrayList<PFamilyAccountMember> members;
    private FamilyAccountNotifyDataSetChangedCallback notifyDataSetChangedCallback;

    public FamilyAccountMemberListAdapter(Context context, int resource, ArrayList<PFamilyAccountMember> members)
    {
        super(context, resource, members);
        this.resource = resource;
        this.members = members;
    }

    public void setNotifyDataSetChangedCallback(FamilyAccountNotifyDataSetChangedCallback callback)
    {
        this.notifyDataSetChangedCallback = callback;
    }

    @Override
    public void notifyDataSetChanged()
    {
        super.notifyDataSetChanged();
        if( notifyDataSetChangedCallback != null )
        {
            notifyDataSetChangedCallback.onNotifyDataSetChanged(members);
        }
    }

    @NonNull
    @Override
    public View getView(int position, View itemView, @NonNull ViewGroup parent)
    {
        if( itemView == null )
        {
            itemView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }

        PFamilyAccountMember member = getItem(position);
        ((TextView) itemView.findViewById(R.id.familyMemberName)).setText(member.getName());
        ((TextView) itemView.findViewById(R.id.familyMemberContact)).setText(contactOf(member.getEmailAddress(), member.getPhoneNumber()));

        return itemView;
    }

    /**
     * The e-mail address unless it is blank or "null", then the phone number.
     */
    static String contactOf(String email, String phone)
    {
        return email != null && !email.trim().isEmpty() && !"null".equals(email) ? email : phone;
    }
}
