/*
 * Animated on/off switch: a click on the switch container flips the state, slides the slider and
 * crossfades the on and off containers, then reports the new value through an optional callback.
 * The private enabled flag holds the state and backs the overridden setEnabled and isEnabled.
 * toggle refuses to act while either slide animator runs or the shared crossfading flag is set.
 * setEnabled instead jumps straight to a state with no slide and no callback.
 */
package com.veldavik.mobile.pplibrary.i18n;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.veldavik.mobile.pplibrary.R;

public class ToggleSwitch extends RelativeLayout implements View.OnClickListener
{

    public interface OnToggleCallback
    {
        void onToggle(boolean toggle);
    }

    private View containerOn;
    private View containerOff;
    private View slider;
    /**
     * How far the slider travels: toggle switch width minus its height, so a switch 60dp wide and
     * 30dp high gives 30dp.
     */
    private float slideDistance;
    private ObjectAnimator toggleOn;
    private ObjectAnimator toggleOff;
    /**
     * Current switch state, returned by isEnabled in place of the View enabled flag.
     */
    private boolean enabled;
    private OnToggleCallback onToggleCallback;
    /**
     * True from the start of a crossfade until the outgoing view's fade ends, so toggle ignores
     * input in between.
     */
    private boolean crossfading;

    public ToggleSwitch(Context context)
    {
        super(context);
        build();
    }

    public ToggleSwitch(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        build();
    }

    public ToggleSwitch(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        build();
    }

    @TargetApi(21)
    public ToggleSwitch(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        build();
    }

    private void build()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.toggle_switch, this);

        findViewById(R.id.switchContainer).setOnClickListener(this);

        containerOn = findViewById(R.id.containerOn);
        containerOff = findViewById(R.id.containerOff);

        slider = findViewById(R.id.slider);
        slideDistance = getResources().getDimension(R.dimen.toggle_switch_width) - getResources().getDimension(R.dimen.toggle_switch_height);

        toggleOn = ObjectAnimator.ofFloat(slider, "x", slideDistance, 0).setDuration(150);
        toggleOff = ObjectAnimator.ofFloat(slider, "x", 0, slideDistance).setDuration(150);
    }

    public void toggle(boolean toggle)
    {
        toggle(toggle, false);
    }

    public void toggle(boolean toggle, boolean silent)
    {
        // Asking for the current state does nothing, and a request that arrives mid-animation is
        // dropped rather than queued.
        if( enabled != toggle )
        {
            if( !toggleOn.isRunning() && !toggleOff.isRunning() && !crossfading )
            {
                enabled = toggle;

                if( enabled )
                {
                    toggleOff.start();
                    crossfade(containerOn, containerOff, 80);
                }
                else
                {
                    toggleOn.start();
                    crossfade(containerOff, containerOn, 255);
                }

                // The callback runs right after the animations start, not when they finish; silent
                // calls skip it.
                if( !silent && onToggleCallback != null )
                {
                    onToggleCallback.onToggle(toggle);
                }
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // Sets the state directly, with no check for running animations and no callback; the 1 ms
        // crossfades make the visual change almost instant.
        this.enabled = enabled;

        if( enabled )
        {
            slider.setX(slideDistance);
            crossfade(containerOn, containerOff, 1);
        }
        else
        {
            slider.setX(0);
            crossfade(containerOff, containerOn, 1);
        }
    }

    private void crossfade(final View start, View end, int duration)
    {
        crossfading = true;

        // Resetting to alpha 0 and VISIBLE makes the incoming view fade in even if an earlier
        // crossfade left it GONE. setListener(null) clears any end listener left on this view's
        // animator, which would otherwise hide the view again.
        end.setAlpha(0f);
        end.setVisibility(View.VISIBLE);
        end.animate().alpha(1f).setDuration(duration).setListener(null);

        start.animate().alpha(0f).setDuration(duration).setListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                start.setVisibility(View.GONE);
                crossfading = false;
            }
        });
    }

    @Override
    public boolean isEnabled()
    {
        return enabled;
    }

    public void setOnToggleCallback(OnToggleCallback onToggleCallback)
    {
        this.onToggleCallback = onToggleCallback;
    }

    @Override
    public void onClick(View v)
    {
        toggle(!enabled);
    }
}
