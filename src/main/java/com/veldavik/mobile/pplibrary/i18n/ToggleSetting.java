/*
 * Compound setting row that inflates the toggle_setting layout into itself and exposes its
 * container, label and ToggleSwitch through getters. Every constructor funnels into build, which
 * looks up the child views once. Outside layout preview, build also sets the label from the
 * android:text attribute.
 */
package com.veldavik.mobile.pplibrary.i18n;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.annimon.stream.Optional;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.utils.Strings;

public class ToggleSetting extends RelativeLayout
{
    private LinearLayout containerView;
    private PPTextView labelView;
    private ToggleSwitch toggleSwitch;

    public ToggleSetting(Context context)
    {
        super(context);
        // No attributes exist on this path, so the label keeps whatever text the layout gives it.
        build(Optional.<AttributeSet>empty());
    }

    public ToggleSetting(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        build(Optional.ofNullable(attrs));
    }

    public ToggleSetting(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        build(Optional.ofNullable(attrs));
    }

    @TargetApi(21)
    public ToggleSetting(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        build(Optional.ofNullable(attrs));
    }

    private void build(Optional<AttributeSet> attrs)
    {
        LayoutInflater.from(getContext()).inflate(R.layout.toggle_setting, this);

        containerView = (LinearLayout)findViewById(R.id.settingContainer);

        labelView = (PPTextView)findViewById(R.id.label);
        // The layout editor preview skips the string lookup, and a view created in code has no
        // attributes to read.
        if( !isInEditMode() && attrs.isPresent() )
        {
            // Only a resource reference such as @string/name yields an id; literal text or a
            // missing attribute yields the default 0.
            int textResId = attrs.get().getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0);
            labelView.setText(Strings.get(textResId));
        }

        toggleSwitch = (ToggleSwitch)findViewById(R.id.toggleSwitch);
    }

    public LinearLayout getContainerView()
    {
        return containerView;
    }

    public PPTextView getLabelView()
    {
        return labelView;
    }

    public ToggleSwitch getToggleSwitch()
    {
        return toggleSwitch;
    }
}
