package com.veldavik.mobile.pplibrary.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Spinner adapter with separate row layouts for the open list and the closed spinner. The texts
 * come from the GetValueCallbacks when given (one for each), otherwise from the items' toString.
 */
public class CustomArrayAdapter<T> extends ArrayAdapter<T>
{
    public interface GetValueCallback<T>
    {
        String getValue(T object);
    }

    private final int textViewResourceId;
    private final GetValueCallback<T> dropDownValueCallback;
    private final GetValueCallback<T> valueCallback;

    public CustomArrayAdapter(Context context, int dropDownResource, int resource, int textViewResourceId, List<T> objects)
    {
        this(context, dropDownResource, resource, textViewResourceId, objects, null, null);
    }

    public CustomArrayAdapter(Context context, int dropDownResource, int resource, int textViewResourceId, List<T> objects,
                              GetValueCallback<T> dropDownValueCallback, GetValueCallback<T> valueCallback)
    {
        // The list is used as it is, so later changes to it show after notifyDataSetChanged.
        super(context, resource, textViewResourceId, objects);
        setDropDownViewResource(dropDownResource);
        this.textViewResourceId = textViewResourceId;
        this.dropDownValueCallback = dropDownValueCallback;
        this.valueCallback = valueCallback;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent)
    {
        return setText(super.getView(position, convertView, parent), position, valueCallback);
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent)
    {
        return setText(super.getDropDownView(position, convertView, parent), position, dropDownValueCallback);
    }

    private View setText(View view, int position, GetValueCallback<T> callback)
    {
        if( callback != null )
        {
            ((TextView) view.findViewById(textViewResourceId)).setText(callback.getValue(getItem(position)));
        }
        return view;
    }
}
