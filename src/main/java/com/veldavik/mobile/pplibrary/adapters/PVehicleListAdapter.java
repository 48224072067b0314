/*
 * Fills one vehicle row per list position, with the vehicle's name in the top text and its full
 * name in the second.
 */
package com.veldavik.mobile.pplibrary.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.utils.PVehicle;

/**
 * Vehicle rows: the friendly name above the plate and state.
 */
public class PVehicleListAdapter extends AutoSizeListAdapter<PVehicle>
{
    public PVehicleListAdapter(Context context, int resource)
    {
        super(context, resource);
    }

    @NonNull
    @Override
    public View getView(int position, View itemView, @NonNull ViewGroup parent)
    {
        // inflateRow from AutoSizeListAdapter takes the recycled view and parent and returns the
        // row to fill, so this adapter only sets the two texts.
        itemView = inflateRow(itemView, parent);

        PVehicle vehicle = getItem(position);
        ((TextView) itemView.findViewById(R.id.vehicleFriendlyName)).setText(vehicle.getName());
        ((TextView) itemView.findViewById(R.id.vehicleName)).setText(vehicle.getFullName());

        return itemView;
    }
}
