/*
 * Fills each suggestion row with the description of the place result at that position, using a row
 * layout chosen by the caller.
 */
package com.veldavik.mobile.pplibrary.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.utils.GooglePlaceAutocompleteResult;

/**
 * Rows of place suggestions and of earlier place searches, showing each place's description.
 */
public class PlacesAutoCompleteAdapter extends AutoSizeListAdapter<GooglePlaceAutocompleteResult>
{
    public PlacesAutoCompleteAdapter(Context context, int resource)
    {
        super(context, resource);
    }

    @NonNull
    @Override
    public View getView(int position, View itemView, @NonNull ViewGroup parent)
    {
        // The row layout is the resource passed to the constructor. That layout must contain a
        // result_item text view, or the lookup below fails.
        itemView = inflateRow(itemView, parent);

        ((TextView) itemView.findViewById(R.id.result_item)).setText(getItem(position).getDescription());

        return itemView;
    }
}
