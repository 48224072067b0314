package com.veldavik.mobile.pplibrary.tutorials;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * The shaded layer over a tutorial step's activity that holds the step's texts, the step counter
 * and the close button. It takes every touch, so swipes move through the steps and the activity
 * below stays untouched.
 */
class ActivityTutorialView extends RelativeLayout {

    ActivityTutorialView(Activity activity) {
        super(activity);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setBackgroundColor(TutorialOverlayView.SHADE_COLOR);
        setClickable(true);
    }
}
