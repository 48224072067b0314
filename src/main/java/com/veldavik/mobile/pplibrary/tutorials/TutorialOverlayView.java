package com.veldavik.mobile.pplibrary.tutorials;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Covers the activity with the tutorial shade while it lays out, so it never shows uncovered
 * before the step is drawn.
 */
class TutorialOverlayView extends View {

    static final int SHADE_COLOR = 0xCC000000;

    TutorialOverlayView(Activity activity) {
        super(activity);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setBackgroundColor(SHADE_COLOR);
        // Touches are taken so the activity below cannot be used meanwhile.
        setClickable(true);
    }
}
