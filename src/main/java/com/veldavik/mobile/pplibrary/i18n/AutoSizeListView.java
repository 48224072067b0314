package com.veldavik.mobile.pplibrary.i18n;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that is as tall as all its rows, for lists placed inside a ScrollView.
 */
public class AutoSizeListView extends ListView
{
    public AutoSizeListView(Context context)
    {
        super(context);
    }

    public AutoSizeListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public AutoSizeListView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The largest AT_MOST size makes the list measure every row instead of one screenful.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
