/*
 * Builds one text line per recent zone: the localized parking zone label, then the zone number,
 * then the name when the zone has a usable one.
 */
package com.veldavik.mobile.pplibrary.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.utils.PRecentZone;
import com.veldavik.mobile.pplibrary.utils.Strings;

/**
 * Rows of the recently used zones, worded like the map search's matching zone row, with the
 * zone's name when it has one.
 */
public class RecentZonesListAdapter extends AutoSizeListAdapter<PRecentZone>
{
    public RecentZonesListAdapter(Context context, int resource)
    {
        super(context, resource);
    }

    @NonNull
    @Override
    public View getView(int position, View itemView, @NonNull ViewGroup parent)
    {
        itemView = inflateRow(itemView, parent);

        PRecentZone zone = getItem(position);
        // For example, number 42 with the name "Harbor" gives the label text, then " 42 - Harbor".
        String text = Strings.get(R.string.fp_parking_zone) + " " + zone.getNumber();
        // A null name, or one made only of spaces, adds nothing, so the row then ends with the
        // number.
        if( zone.getName() != null && !zone.getName().trim().isEmpty() )
        {
            text += " - " + zone.getName();
        }
        ((TextView) itemView.findViewById(R.id.result_item)).setText(text);

        return itemView;
    }
}
