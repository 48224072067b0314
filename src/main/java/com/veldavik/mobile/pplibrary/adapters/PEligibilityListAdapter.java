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
import com.veldavik.mobile.pplibrary.utils.PEligibility;

import java.util.ArrayList;

/**
 * Rows of eligibility deals under section titles. A deal row shows the partner's logo and name
 * with the parker's identifier, or the deal's description when the parker has not joined it.
 * With a click listener, a tap on a deal passes its tag: the identifier of a joined deal, or
 * partner name, verification id, logo URL and signup instructions joined by '<' for any other.
 */
public class PEligibilityListAdapter extends ArrayAdapter<PEligibility>
{
    private final View.OnClickListener onDealClickListener;

    public PEligibilityListAdapter(Context context, ArrayList<PEligibility> eligibilities, View.OnClickListener onDealClickListener)
    {
        super(context, R.layout.eligibility_list_item, eligibilities);
        this.onDealClickListener = onDealClickListener;
    }

    @NonNull
    @Override
    public View getView(int position, View itemView, @NonNull ViewGroup parent)
    {
        if( itemView == null )
        {
            itemView = LayoutInflater.from(getContext()).inflate(R.layout.eligibility_list_item, parent, false);
        }

        PEligibility eligibility = getItem(position);
        TextView headerView = (TextView) itemView.findViewById(R.id.eligibilityHeaderText);
        View dealView = itemView.findViewById(R.id.eligibilityDeal);

        // Rows made from a plain text are section titles and messages.
        if( eligibility.isHeader() )
        {
            headerView.setText(eligibility.getTitle());
            headerView.setVisibility(View.VISIBLE);
            dealView.setVisibility(View.GONE);
            itemView.setTag(null);
            itemView.setOnClickListener(null);
            itemView.setClickable(false);
            return itemView;
        }

        headerView.setVisibility(View.GONE);
        dealView.setVisibility(View.VISIBLE);

        ((ImageView) itemView.findViewById(R.id.eligibilityLogo)).setImageBitmap(eligibility.getLogo());
        ((TextView) itemView.findViewById(R.id.eligibilityPartnerName)).setText(eligibility.getPartnerName());

        boolean joined = !eligibility.getIdentifier().isEmpty();
        ((TextView) itemView.findViewById(R.id.eligibilityDetail)).setText(joined ? eligibility.getIdentifier() : eligibility.getVerificationDescription());

        itemView.setTag(joined ? eligibility.getIdentifier()
                : eligibility.getPartnerName() + "<" + eligibility.getVerification_id() + "<" + eligibility.getLogoUrl() + "<" + eligibility.getSignupInstruction());
        if( onDealClickListener != null )
        {
            itemView.setOnClickListener(onDealClickListener);
        }

        return itemView;
    }
}
