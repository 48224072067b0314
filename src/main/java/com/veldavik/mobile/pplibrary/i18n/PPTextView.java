package com.veldavik.mobile.pplibrary.i18n;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.utils.Strings;

/**
 * A TextView that shows the server text for the string resource named in its android:text and
 * android:hint. The fontType attribute ("bold") tells the screens which typeface to give it.
 */
public class PPTextView extends TextView
{
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private String fontType;

    public PPTextView(Context context)
    {
        super(context);
    }

    public PPTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        build(attrs);
    }

    public PPTextView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        build(attrs);
    }

    private void build(AttributeSet attrs)
    {
        fontType = attrs.getAttributeValue(null, "fontType");
        translate(this, attrs);
    }

    /**
     * Replaces the text and hint with the server text of the same resource, where the server has
     * one. Otherwise the bundled text stays.
     */
    static void translate(TextView view, AttributeSet attrs)
    {
        if( view.isInEditMode() )
        {
            return;
        }

        // 0 when the attribute is absent or is not a resource reference
        int textResId = attrs.getAttributeResourceValue(ANDROID_NS, "text", 0);
        if( textResId != 0 && Strings.isPresent(textResId) )
        {
            view.setText(Strings.get(textResId));
        }

        int hintResId = attrs.getAttributeResourceValue(ANDROID_NS, "hint", 0);
        if( hintResId != 0 && Strings.isPresent(hintResId) )
        {
            view.setHint(Strings.get(hintResId));
        }
    }

    public String getFontType()
    {
        return fontType;
    }
}
