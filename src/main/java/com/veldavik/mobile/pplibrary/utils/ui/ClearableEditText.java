/*
 * An EditText that shows a clear icon in the right compound-drawable slot while it holds text, and
 * an optional left drawable that runs its own action when tapped. Every constructor calls build(),
 * which loads the icon and wires the touch, text-change and focus listeners, except in the layout
 * editor. A touch-up is checked first against the left drawable zone, then against the clear icon
 * zone, and otherwise runs the focus action without consuming the event. Each drawable update
 * passes leftDrawable again so that showing or hiding the clear icon leaves the left icon in
 * place.
 */
package com.veldavik.mobile.pplibrary.utils.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.concurrent.Callable;

/**
 * A text input view with a clear button and optional touch actions.
 */
public class ClearableEditText extends EditText {

    /**
     * Loaded in build(); it stays null in edit mode, where no listeners are attached that read it.
     */
    private Drawable imgClearButton;
    /**
     * Runs on any touch-up not consumed by the left drawable or the clear icon.
     */
    private Callable<Void> focusTouchAction = null;
    private Callable<Void> leftTouchAction = null;
    private Drawable leftDrawable = null;

    public ClearableEditText(Context context) {
        super(context);
        build();
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        build();
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        build();
    }

    @TargetApi(21)
    public ClearableEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        build();
    }

    private void build() {
        if (isInEditMode()) return;

        imgClearButton = ViewUtils.getDrawable(getContext(), R.drawable.clear_input_icon);

        hideClearButton();

        setOnTouchListener((v, event) -> {
            if (leftTouchAction != null && leftDrawable != null && event.getAction() == MotionEvent.ACTION_UP) {
                // The left hit zone spans the icon width plus left padding; with a 48px icon and
                // 16px padding, a touch-up at x below 64 runs the action and consumes the event.
                if (event.getX() < leftDrawable.getIntrinsicWidth() + getPaddingLeft()) {
                    try {
                        leftTouchAction.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            }

            // Index 2 is the right drawable, so this zone is only live while the clear icon is
            // shown; with a width of 600, right padding 16 and a 48px icon, a touch-up at x above
            // 536 clears the text.
            if (getCompoundDrawables()[2] != null && event.getAction() == MotionEvent.ACTION_UP
                    && event.getX() > getWidth() - getPaddingRight() - imgClearButton.getIntrinsicWidth()) {
                setText("");
                hideClearButton();
                return true;
            }

            // the 'X' icon was not touched, so we'll let the touch-focus action occur
            if (focusTouchAction != null && event.getAction() == MotionEvent.ACTION_UP) {
                try {
                    focusTouchAction.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Returning false lets EditText handle the touch as usual, so focus and cursor
            // placement still happen.
            return false;
        });

        addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This runs even without focus, so setting text in code shows the icon.
                if (s.length() > 0) {
                    showClearButton();
                } else {
                    hideClearButton();
                }
            }
        });

        this.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                if (getText().length() > 0) {
                    showClearButton();
                } else {
                    hideClearButton();
                }
            } else {
                // Losing focus also dismisses the soft keyboard for this view's window.
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // hide the "X" regardless of content...
                hideClearButton();
            }
        });
    }

    public void setLeftDrawable(Drawable drawable) {
        leftDrawable = drawable;

        this.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, null, null);

        // The right slot is resynced to the current text so that replacing the left icon does not
        // drop or wrongly add the clear icon.
        if (getText().length() > 0) {
            this.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, imgClearButton, null);
        } else {
            this.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, null, null);
        }
    }


    public void setFocusTouchAction(Callable<Void> callable) {
        this.focusTouchAction = callable;
    }

    public void setLeftTouchAction(Callable<Void> callable) {
        this.leftTouchAction = callable;
    }

    /**
     * Runs the left action with no touch-zone check; any exception, including the one from an
     * unset action, is printed rather than thrown.
     */
    public void callLeftTouchAction() {
        try {
            leftTouchAction.call();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideClearButton() {
        this.setCompoundDrawables(leftDrawable, null, null, null);
    }

    private void showClearButton() {
        this.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, imgClearButton, null);
    }
}
