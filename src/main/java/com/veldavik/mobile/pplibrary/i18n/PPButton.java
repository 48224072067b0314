package com.veldavik.mobile.pplibrary.i18n;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button that shows the server text for the string resource named in its android:text.
 */
public class PPButton extends Button
{
    public PPButton(Context context)
    {
        super(context);
    }

    public PPButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        PPTextView.translate(this, attrs);
    }

    public PPButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        PPTextView.translate(this, attrs);
    }
}
