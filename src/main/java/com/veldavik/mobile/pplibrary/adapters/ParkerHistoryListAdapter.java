package com.veldavik.mobile.pplibrary.adapters;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.annimon.stream.Stream;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.activity.ParkerHistoryActivity;
import com.veldavik.mobile.pplibrary.utils.PConfirmationItem;
import com.veldavik.mobile.pplibrary.utils.PParkerHistory;
import com.veldavik.mobile.pplibrary.utils.PSubItem;
import com.veldavik.mobile.pplibrary.utils.Strings;

import java.util.ArrayList;

/**
 * Rows of the parker's past sessions: zone, start time and fee. An expanded row also lists the
 * session's details and sub-items and offers the receipt, dispute and pay buttons; the cancel
 * button stays hidden until the screen shows it for a session still in its grace time.
 */
public class ParkerHistoryListAdapter extends ArrayAdapter<PParkerHistory>
{
    private final ParkerHistoryActivity activity;
    private final int resource;
    private LinearLayout detailsContainer;

    public ParkerHistoryListAdapter(ParkerHistoryActivity activity, int resource, ArrayList<PParkerHistory> history)
    {
        super(activity, resource, history);
        this.activity = activity;
        this.resource = resource;
    }

    /**
     * Position of the row with this entry id, or -1.
     */
    public int getPositionByEntryId(String entryId)
    {
        for( int i = 0; i < getCount(); i++ )
        {
            if( getItem(i).getId().equals(entryId) )
            {
                return i;
            }
        }
        return -1;
    }

    @NonNull
    @Override
    public View getView(int position, View itemView, @NonNull ViewGroup parent)
    {
        if( itemView == null )
        {
            itemView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
            wireButtons(itemView);
        }

        PParkerHistory history = getItem(position);

        ((TextView) itemView.findViewById(R.id.zoneName)).setText(history.getZoneName());
        ((TextView) itemView.findViewById(R.id.zoneNumber)).setText(history.getZoneNumber());
        ((TextView) itemView.findViewById(R.id.date)).setText(history.getFormattedEntryTime());
        ((TextView) itemView.findViewById(R.id.historyFee)).setText(history.getFormattedTotalFeeInCents());

        TextView activeLabel = (TextView) itemView.findViewById(R.id.historyActiveLabel);
        activeLabel.setText(Strings.get(history.isTransit() ? R.string.transit_sm_active_session : R.string.sm_active_session));
        activeLabel.setVisibility(history.getIsActive() ? View.VISIBLE : View.GONE);

        View expandedView = itemView.findViewById(R.id.historyExpandedView);
        expandedView.setVisibility(history.isExpanded ? View.VISIBLE : View.GONE);
        if( !history.isExpanded )
        {
            itemView.findViewById(R.id.cancel_session).setVisibility(View.GONE);
            return itemView;
        }

        detailsContainer = (LinearLayout) itemView.findViewById(R.id.sessionDetails);
        detailsContainer.removeAllViews();
        for( PConfirmationItem item : history.getConfirmationItems() )
        {
            addDetail(item.getLabel(), item.getValue());
        }
        Stream.of(history.getSubItems()).forEach(ParkerHistoryListAdapterConsumer.create(this));

        // Disputes and ticket payments are for parking sessions whose operator allows them.
        itemView.findViewById(R.id.disputeTicketView).setVisibility(!history.isTransit() && history.getOperatorSettings().isDisputeTicketEnabled() ? View.VISIBLE : View.GONE);
        itemView.findViewById(R.id.payButton).setVisibility(!history.isTransit() && history.getOperatorSettings().isPayTicketEnabled() ? View.VISIBLE : View.GONE);

        return itemView;
    }

    /**
     * Adds a sub-item to the details of the row being drawn: its name, then its own detail lines.
     */
    void createSubItems(PSubItem subItem)
    {
        addDetail(subItem.getName(), "");
        for( PConfirmationItem item : subItem.getItems() )
        {
            addDetail(item.getLabel(), item.getValue());
        }
    }

    private void addDetail(String label, String value)
    {
        View detail = LayoutInflater.from(getContext()).inflate(R.layout.session_detail_item, detailsContainer, false);
        ((TextView) detail.findViewById(R.id.label)).setText(label);
        ((TextView) detail.findViewById(R.id.value)).setText(value);
        detailsContainer.addView(detail);
    }

    private void wireButtons(View itemView)
    {
        // Buttons in a list row must not take focus, or the row itself stops getting taps.
        setButton(itemView.findViewById(R.id.emailReceiptButton), activity::onEmailReceptClick);
        setButton(itemView.findViewById(R.id.disputeTicketView), activity::onDisputeTicketClick);
        setButton(itemView.findViewById(R.id.payButton), activity::onPayTicketClick);
        setButton(itemView.findViewById(R.id.cancel_session), activity::onCancelSession);
    }

    private static void setButton(View button, View.OnClickListener listener)
    {
        button.setFocusable(false);
        button.setOnClickListener(listener);
    }
}
