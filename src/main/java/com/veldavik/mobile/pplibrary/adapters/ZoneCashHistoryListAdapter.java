/*
 * Shows a ZoneCash account's history, with each entry's date, event, amount and new balance set in
 * column views. The event text and money strings are computed once per row and shared by the
 * columns and the expanded detail lines. The detail container is cleared and rebuilt on every
 * bind, and it only gets lines when the entry's isExpanded flag is set.
 */
package com.veldavik.mobile.pplibrary.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.utils.PZoneCashHistory;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.ArrayList;

/**
 * Rows of a ZoneCash account's history in four columns: date, event, amount and balance after
 * it. An expanded row repeats them as labelled lines, which fit where the columns are cut short.
 */
public class ZoneCashHistoryListAdapter extends ArrayAdapter<PZoneCashHistory>
{
    /**
     * This is the row layout passed in by the caller. It must hold the four column views and the
     * historyDetails container.
     */
    private final int resource;

    public ZoneCashHistoryListAdapter(Context context, int resource, ArrayList<PZoneCashHistory> history)
    {
        super(context, resource, history);
        this.resource = resource;
    }

    @NonNull
    @Override
    public View getView(int position, View itemView, @NonNull ViewGroup parent)
    {
        // A recycled row is reused as it is, and every view that changes between entries is set
        // again below.
        if( itemView == null )
        {
            itemView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }

        PZoneCashHistory history = getItem(position);
        // The value is computed once here and reused in the event column and its detail line, so
        // the two always match.
        String event = eventName(history.getType());
        String amount = ViewUtils.getDollarsFromCents(history.getAmountInCents());
        // The new balance goes through the same cents-to-dollars formatter as the amount.
        String balance = ViewUtils.getDollarsFromCents(history.getNewBalance());

        ((TextView) itemView.findViewById(R.id.date)).setText(history.getTransactionDate());
        ((TextView) itemView.findViewById(R.id.historyEvent)).setText(event);
        ((TextView) itemView.findViewById(R.id.historyAmount)).setText(amount);
        ((TextView) itemView.findViewById(R.id.historyBalance)).setText(balance);

        LinearLayout details = (LinearLayout) itemView.findViewById(R.id.historyDetails);
        // The rows are recycled, so without this clear an expanded row would keep the detail lines
        // of the entry it showed before, and lines would pile up on each rebind.
        details.removeAllViews();
        // Visibility is set on every bind, collapsed entries included, so a recycled row that was
        // expanded does not stay open.
        details.setVisibility(history.isExpanded ? View.VISIBLE : View.GONE);
        if( history.isExpanded )
        {
            addDetail(details, Strings.get(R.string.zch_date_label), history.getTransactionDate());
            addDetail(details, Strings.get(R.string.zch_column_event), event);
            addDetail(details, Strings.get(R.string.zch_transaction_amount_label), amount);
            addDetail(details, Strings.get(R.string.zch_post_balance_line_item), balance);
        }

        return itemView;
    }

    /**
     * The server's event type with a capital first letter, e.g. "purchase" gives "Purchase".
     */
    private static String eventName(String type)
    {
        // A null or empty type gives an empty string instead of failing on substring. A one-letter
        // type such as "r" gives "R".
        return type == null || type.isEmpty() ? "" : type.substring(0, 1).toUpperCase() + type.substring(1);
    }

    /**
     * Each detail line is inflated with the container as its parent, for layout params, but is not
     * attached until addView.
     */
    private void addDetail(LinearLayout details, String label, String value)
    {
        View detail = LayoutInflater.from(getContext()).inflate(R.layout.session_detail_item, details, false);
        ((TextView) detail.findViewById(R.id.label)).setText(label);
        ((TextView) detail.findViewById(R.id.value)).setText(value);
        details.addView(detail);
    }
}
