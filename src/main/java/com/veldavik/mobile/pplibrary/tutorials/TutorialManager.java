/*
 * Runs a tutorial that spans several screens. Moving forward navigates through Router to each
 * step's activity, adding two flags to that step's params. It then draws views on that activity as
 * it appears. Two MobileApp callbacks are registered for each step. One adds a temporary overlay
 * when the new activity starts. The other swaps that overlay for the full tutorial view once
 * layout completes. That view carries the counter, the close button, and back and swipe handling,
 * and the step then renders its own content. currentStepNumber is 1-based and currentStep is
 * always tutorialSteps at currentStepNumber - 1. onFinish is an empty hook that subclasses may
 * override.
 */
package com.veldavik.mobile.pplibrary.tutorials;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.annimon.stream.Stream;
import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.activity.PActivity;
import com.veldavik.mobile.pplibrary.activity.PFragmentActivity;
import com.veldavik.mobile.pplibrary.utils.OnSwipeTouchListener;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

abstract class TutorialManager {

    /**
     * Steps must be added before begin is called; the list order is the order the tutorial walks.
     */
    final ArrayList<TutorialStep> tutorialSteps = new ArrayList<TutorialStep>();
    /**
     * Zero means not started; after the first moveForward it stays in the range 1 to
     * tutorialSteps.size().
     */
    private int currentStepNumber = 0;
    private TutorialStep currentStep;

    public void begin() {
        moveForward();
    }

    public void onFinish() {

    }

    /**
     * Only steps back past the first step. For example, at step 3 the number becomes 2 and
     * currentStep becomes index 1, then Router.back returns to the previous activity.
     */
    final void moveBack() {
        if (currentStepNumber > 1) {
            this.currentStepNumber--;
            currentStep = tutorialSteps.get(currentStepNumber - 1);

            Router.back();
        }
    }

    private void moveForward() {
        // At the last step a further forward move does nothing; moveForward never calls onFinish
        // itself.
        if (currentStepNumber < tutorialSteps.size()) {
            this.currentStepNumber++;
            currentStep = tutorialSteps.get(currentStepNumber - 1);

            // Both callbacks are registered before Router.go, so they are already set when the
            // step's activity appears.
            MobileApp.notifyNewActivityStarted(activity -> {
                renderTemporaryOverlay(activity);
            });
            MobileApp.notifyActivityLayoutComplete(activity -> {
                renderTutorialStep(activity);
            });

            HashMap<String, Object> activityParams = currentStep.getActivityParams();

            activityParams.put("disableSpinner", true);
            activityParams.put("tutorialFlow", true);

            Router.go(currentStep.getActivityClass(), activityParams);
        }
    }

    /**
     * The overlay is kept on the step so renderTutorialStep can remove it later; the activity must
     * contain a ViewGroup with id parent.
     */
    final void renderTemporaryOverlay(Activity activity) {
        TutorialOverlayView temporaryOverlayView = new TutorialOverlayView(activity);

        currentStep.setTemporaryOverlayView(temporaryOverlayView);

        ViewGroup parent = (ViewGroup) activity.findViewById(R.id.parent);

        parent.addView(temporaryOverlayView);
    }

    final void renderTutorialStep(Activity activity) {
        ActivityTutorialView activityTutorialView = new ActivityTutorialView(activity);

        overrideBackButtonPress(activity);
        setLeftRightSwipeListener(activity, activityTutorialView);

        if (currentStep.isStepCounterEnabled()) {
            activityTutorialView.addView(buildStepCounter(activity));
        }

        activityTutorialView.addView(buildCloseButton(activity));

        ViewGroup parent = (ViewGroup) activity.findViewById(R.id.parent);

        // The temporary overlay is taken down before the real view is added, and the step's
        // reference is cleared.
        parent.removeView(currentStep.getTemporaryOverlayView());
        currentStep.setTemporaryOverlayView(null);
        parent.addView(activityTutorialView);
        // bringToFront keeps the tutorial view above the activity's own children.
        activityTutorialView.bringToFront();

        // onRender runs last, so the step draws into a view that is already attached and already
        // holds the counter and close button.
        currentStep.onRender(activity, activityTutorialView);
    }

    /**
     * On the first step, back ends the tutorial through onFinish; on later steps it goes one step
     * back. Activities of other types keep their normal back behaviour.
     */
    private void overrideBackButtonPress(Activity activity) {
        if (activity instanceof PActivity) {
            ((PActivity) activity).setOnBackPressedOverride(currentStepNumber == 1 ? () -> onFinish() : () -> moveBack());
        }
        else if (activity instanceof PFragmentActivity) {
            ((PFragmentActivity) activity).setOnBackPressedOverride(currentStepNumber == 1 ? () -> onFinish() : () -> moveBack());
        }
    }

    private void setLeftRightSwipeListener(Activity activity, ActivityTutorialView activityTutorialView) {
        // Swiping left advances a step and swiping right goes back one.
        activityTutorialView.setOnTouchListener(new OnSwipeTouchListener(activity) {
            @Override
            public void onSwipeLeft() {
                TutorialManager.this.moveForward();
            }

            @Override
            public void onSwipeRight() {
                TutorialManager.this.moveBack();
            }
        });
    }

    /**
     * For example, take five steps where steps 1, 3 and 4 are counted. At step 3, steps 1 and 3
     * fall below index 3, so the text reads 2/3.
     */
    private TextView buildStepCounter(Context context) {
        // Counted steps reached so far over all counted steps
        TextView stepCounterTextView = createTextView(context, Stream.of(tutorialSteps).filter(tutorialStep -> tutorialStep.isStepCounterEnabled() && tutorialSteps.indexOf(tutorialStep) < currentStepNumber).count() + "/" + Stream.of(tutorialSteps).filter(step -> step.isStepCounterEnabled()).count());
        stepCounterTextView.setId(R.id.tutorialStepCounter);
        stepCounterTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.form_font_size_extra_small));

        // The cast holds because createTextView always sets RelativeLayout.LayoutParams.
        RelativeLayout.LayoutParams stepCounterLayoutParams = (RelativeLayout.LayoutParams) stepCounterTextView.getLayoutParams();
        stepCounterLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        stepCounterLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        stepCounterLayoutParams.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.form_padding);

        return stepCounterTextView;
    }

    private TextView buildCloseButton(Context context) {
        TextView closeButtonTextView = createTextView(context, Strings.get(R.string.tutorial_close_button));
        closeButtonTextView.setId(R.id.tutorialCloseButton);

        // Places the close button at the bottom right with the same padding on every side.
        RelativeLayout.LayoutParams stepCounterLayoutParams = (RelativeLayout.LayoutParams) closeButtonTextView.getLayoutParams();
        stepCounterLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        stepCounterLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        int stepCounterMargin = context.getResources().getDimensionPixelSize(R.dimen.form_padding);
        stepCounterLayoutParams.setMargins(stepCounterMargin, stepCounterMargin, stepCounterMargin, stepCounterMargin);

        closeButtonTextView.setBackground(ViewUtils.getDrawable(context, R.drawable.tutorial_close_button));

        // Close ends the tutorial from any step.
        closeButtonTextView.setOnClickListener(v -> onFinish());

        return closeButtonTextView;
    }

    /**
     * Shared styling for tutorial text; it sets RelativeLayout params so callers can add
     * positioning rules to them.
     */
    TextView createTextView(Context context,  String text) {
        TextView textView = new TextView(context);
        textView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        textView.setTextColor(ViewUtils.getColor(context, R.color.tutorial_overlay_text_color));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.form_font_size));
        textView.setTypeface(ViewUtils.getDefaultBoldTypeFace(context));

        textView.setText(text);
        return textView;
    }

    /**
     * Builds a title-above-message block that steps can use in onRender, with side margins taken
     * from a dimension resource.
     */
    RelativeLayout createTutorialStepText(Context context, String title, String message) {
        RelativeLayout tutorialStepText = new RelativeLayout(context);
        RelativeLayout.LayoutParams trs = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        trs.leftMargin = trs.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.tutorial_step_text_margin_left_right);

        tutorialStepText.setLayoutParams(trs);

        TextView tutorialStepTitle = createTextView(context, title);
        tutorialStepTitle.setId(R.id.tutorialStepTitle);
        tutorialStepTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.form_font_size_large));

        tutorialStepText.addView(tutorialStepTitle);

        TextView tutorialStepMessage = createTextView(context, message);
        tutorialStepMessage.setId(R.id.tutorialStepMessage);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tutorialStepMessage.getLayoutParams();
        // The message is placed below the title by id, which is why the title's id is set before
        // this rule.
        layoutParams.addRule(RelativeLayout.BELOW, tutorialStepTitle.getId());
        layoutParams.topMargin = context.getResources().getDimensionPixelOffset(R.dimen.form_vertical_spacing);

        tutorialStepText.addView(tutorialStepMessage);

        return tutorialStepText;
    }
}
