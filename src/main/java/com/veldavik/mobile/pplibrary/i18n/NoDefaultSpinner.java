package com.veldavik.mobile.pplibrary.i18n;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.lang.reflect.Method;

/**
 * A Spinner that selects no item when its adapter is set. Until an item is chosen it shows its
 * prompt, and no selection event fires for a default first item.
 */
public class NoDefaultSpinner extends Spinner
{
    public NoDefaultSpinner(Context context)
    {
        super(context);
    }

    public NoDefaultSpinner(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public NoDefaultSpinner(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter)
    {
        super.setAdapter(adapter == null ? null : new PromptAdapter(adapter));

        // AdapterView selects position 0 on a new adapter. Its position setters are hidden, so
        // they are reached by reflection; where they are missing the first item stays selected.
        try
        {
            Method setNextSelectedPositionInt = AdapterView.class.getDeclaredMethod("setNextSelectedPositionInt", int.class);
            Method setSelectedPositionInt = AdapterView.class.getDeclaredMethod("setSelectedPositionInt", int.class);
            setNextSelectedPositionInt.setAccessible(true);
            setSelectedPositionInt.setAccessible(true);
            setNextSelectedPositionInt.invoke(this, INVALID_POSITION);
            setSelectedPositionInt.invoke(this, INVALID_POSITION);
        }
        catch( ReflectiveOperationException | RuntimeException e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Passes everything to the wrapped adapter, except the view for no selection (position -1),
     * which shows the prompt.
     */
    private class PromptAdapter implements SpinnerAdapter
    {
        private final SpinnerAdapter adapter;

        PromptAdapter(SpinnerAdapter adapter)
        {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if( position < 0 )
            {
                TextView promptView = new TextView(getContext());
                promptView.setText(getPrompt());
                return promptView;
            }
            return adapter.getView(position, convertView, parent);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            return adapter.getDropDownView(position, convertView, parent);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer)
        {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer)
        {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount()
        {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position)
        {
            return position < 0 ? null : adapter.getItem(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position < 0 ? INVALID_ROW_ID : adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds()
        {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position)
        {
            // The prompt view is never recycled.
            return position < 0 ? IGNORE_ITEM_VIEW_TYPE : adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount()
        {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty()
        {
            return adapter.isEmpty();
        }
    }
}
