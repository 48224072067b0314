// Stand-in for the SlidingMenu side-menu library's SlidingMenu (the library is not served here): a
// small working replacement. One FrameLayout holds the activity's content and, above it, the menu
// ("behind" view), which toggle() shows and hides; the menu is as wide as the screen minus the
// behind offset and sits on the left.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    private final FrameLayout above;
    private final FrameLayout behind;
    private boolean slidingEnabled = true;
    private int mode = LEFT;
    private int touchModeAbove = TOUCHMODE_NONE;

    public SlidingMenu(Context context) {
        super(context);
        above = new FrameLayout(context);
        behind = new FrameLayout(context);
        // The open menu takes the taps over its own area.
        behind.setClickable(true);
        behind.setVisibility(View.GONE);
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.START));
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
        if (!enabled) {
            showContent();
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setTouchModeAbove(int touchMode) {
        touchModeAbove = touchMode;
    }

    public void setBehindOffset(int offset) {
        int width = getResources().getDisplayMetrics().widthPixels - offset;
        behind.setLayoutParams(new LayoutParams(Math.max(0, width), LayoutParams.MATCH_PARENT, Gravity.START));
    }

    public void showContent() {
        behind.setVisibility(View.GONE);
    }

    public void toggle() {
        if (isMenuShowing()) {
            showContent();
        } else if (slidingEnabled) {
            behind.setVisibility(View.VISIBLE);
            behind.bringToFront();
        }
    }

    public boolean isMenuShowing() {
        return behind.getVisibility() == View.VISIBLE;
    }

    // ----- used by the stand-in's activities -----

    public void setContent(View content) {
        above.removeAllViews();
        above.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setContent(View content, android.view.ViewGroup.LayoutParams params) {
        above.removeAllViews();
        above.addView(content, params);
    }

    public void setContent(int layoutResId) {
        above.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, above, true);
    }

    public void setMenu(int layoutResId) {
        behind.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, behind, true);
    }
}
