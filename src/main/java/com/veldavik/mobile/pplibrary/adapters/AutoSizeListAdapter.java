package com.veldavik.mobile.pplibrary.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

/**
 * Base of the adapters shown in an AutoSizeListView. Rows are inflated from the layout given to
 * the constructor; recycled rows are reused.
 */
public abstract class AutoSizeListAdapter<T> extends ArrayAdapter<T>
{
    private final int resource;

    public AutoSizeListAdapter(Context context, int resource)
    {
        super(context, resource);
        this.resource = resource;
    }

    View inflateRow(View itemView, ViewGroup parent)
    {
        return itemView != null ? itemView : LayoutInflater.from(getContext()).inflate(resource, parent, false);
    }
}
