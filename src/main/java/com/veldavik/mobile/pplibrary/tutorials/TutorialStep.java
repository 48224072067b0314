package com.veldavik.mobile.pplibrary.tutorials;

import android.app.Activity;
import android.view.View;

import java.util.HashMap;

/**
 * One screen of a tutorial: the activity it opens with its parameters, and what it draws over
 * that activity once its layout is done.
 */
abstract class TutorialStep {

    private final Class<?> activityClass;
    private final HashMap<String, Object> activityParams;
    private final boolean stepCounterEnabled;
    private View temporaryOverlayView;

    TutorialStep(Class<?> activityClass, HashMap<String, Object> activityParams, boolean stepCounterEnabled) {
        this.activityClass = activityClass;
        // Never null, so the manager can add its own flags to it.
        this.activityParams = activityParams != null ? activityParams : new HashMap<>();
        this.stepCounterEnabled = stepCounterEnabled;
    }

    Class<?> getActivityClass() {
        return activityClass;
    }

    HashMap<String, Object> getActivityParams() {
        return activityParams;
    }

    boolean isStepCounterEnabled() {
        return stepCounterEnabled;
    }

    /**
     * The cover shown while the step's activity lays out; null once the step is rendered.
     */
    View getTemporaryOverlayView() {
        return temporaryOverlayView;
    }

    void setTemporaryOverlayView(TutorialOverlayView temporaryOverlayView) {
        this.temporaryOverlayView = temporaryOverlayView;
    }

    /**
     * Draws the step's texts and highlights into the tutorial view, which is already attached.
     */
    abstract void onRender(Activity activity, ActivityTutorialView activityTutorialView);
}
