package com.veldavik.mobile.pplibrary.transit;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.transit.utils.PTTicket;
import com.veldavik.mobile.pplibrary.utils.PLog;

import java.util.Locale;

/**
 * A special touch of how Number Picker changes values is implemented.
 * Actually, this component tries to mimic Number picker.
 *
 */
public class TicketItem extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

    /**
     * The Step to increment or decrement the values
     */
    private int step;
    /**
     * The maximum value of this number picker.
     */
    private int maxValue = 10;
    /**
     * The minimum value of this number picker.
     */
    private int minValue;
    /**
     * The value of this number picker.
     */
    private int mValue;

    /**
     * Shows the current value.
     */
    private TextView inputText;
    /**
     * Optional values displayed instead of the formatted number.
     */
    private String[] mDisplayedValues;

    /**
     * Created on the first long press and reused afterwards.
     */
    private ChangeCurrentByOneFromLongPressCommand mChangeCurrentByOneFromLongPressCommand;

    /**
     * The default update interval during long press.
     */
    private static final long DEFAULT_LONG_PRESS_UPDATE_INTERVAL = 300;
    /**
     * Helper class for managing pressed state of the virtual (arrow) buttons.
     */
    private PressedStateHelper mPressedStateHelper;
    /**
     * Flag whether the increment virtual button is pressed.
     */
    private boolean mIncrementVirtualButtonPressed;
    /**
     * Flag whether the decrement virtual button is pressed.
     */
    private boolean mDecrementVirtualButtonPressed;

    private final Context context;

    /**
     * One listener serves both arrow buttons.
     */
    private final OnTouchListener buttonOnTouchListener = this::onButtonTouch;

    private TextView ticketType;

    private PTTicket ticket;

    public TicketItem(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public TicketItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    /**
     * Initialize the number picker.
     */
    private void init() {
        LinearLayout.LayoutParams mPlainlayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        setOrientation(LinearLayout.VERTICAL);

        setLayoutParams(mPlainlayout);

        LayoutInflater layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Attaching to this layout is what lets the findViewById calls below find the buttons and
        // text views.
        layoutinflater.inflate(R.layout.transit_ticket_item, this, true);

        mPressedStateHelper = new PressedStateHelper();

        final Button increment = (Button) findViewById(R.id.incrementButton);
        final Button decrement = (Button) findViewById(R.id.decrementButton);
        increment.setOnClickListener(this);
        decrement.setOnClickListener(this);
        increment.setOnLongClickListener(this);
        decrement.setOnLongClickListener(this);
        increment.setOnTouchListener(buttonOnTouchListener);
        decrement.setOnTouchListener(buttonOnTouchListener);

        inputText = (TextView) findViewById(R.id.ticket);
        ticketType = (TextView) findViewById(R.id.ticketType);

        // No setter has run yet, so this shows 0.
        inputText.setText(minValue + "");

    }

    public void setTicket(PTTicket ticket){
        this.ticket = ticket;

        setTicketType();
    }

    /**
     * Set the maximum value of this input text view.
     *
     * @param maxValue The maximum value.
     */
    public void setMaxValue(int maxValue) {
        // The current value is not re-clamped here; the new bound applies from the next step.
        this.maxValue = maxValue;
    }

    /**
     * Set the minimum value of this input text view.
     *
     * @param minValue The minimum value.
     */
    public void setMinValue(int minValue) {
        // Only the text changes; mValue keeps its value until setDefaultValue or a step changes
        // it.
        this.minValue = minValue;
        inputText.setText(minValue + "");
    }

    /**
     * Set the default value.
     *
     * @param value The default value.
     */
    public void setDefaultValue(final int value) {
        // Stored and shown as given, with no clamping; the range applies from the next step on.
        inputText.setText(value + "");
        this.mValue = value;
    }

    /**
     * Get the current value.
     *
     * @return The value currently.
     */
    public int getValue() {
        return mValue;
    }

    private void setTicketType(){
        if(ticket != null){
            ticketType.setText(ticket.getName());
        }
    }

    public String getTicketId(){
        // "0" when no ticket has been set.
        return this.ticket != null ? this.ticket.getId() : "0";
    }

    /**
     * Set the steps of incrementing and decrementing the values on each tap.
     *
     * @param step The step value.
     */
    public void setStep(final int step) {
        // step starts at 0, so the buttons change nothing until this is called.
        this.step = step;
    }

    /**
     * Change the current value by one which is increment or
     * decrement based on the passed argument.
     *
     * @param increment True increment the value, false decrement the value.
     */
    private void changeValueByOne(final boolean increment) {
        if (increment) {
            // Example: mValue 9, step 2, maxValue 10 gives 11, which is clamped to 10.
            setValueInternal(mValue + step);
        } else {
            setValueInternal(mValue - step);
        }
    }

    private void setValueInternal(final int current) {
        // The check is against the unclamped target, so at a bound the clamp can leave mValue
        // unchanged; updateInputTextView then skips the identical text.
        if (mValue != current) {
            // Clamp the value to the allowed range
            mValue = Math.min(Math.max(current, this.minValue), this.maxValue);
            updateInputTextView();
            invalidate();
        }
    }

    /**
     * Updates the view of this NumberPicker
     */
    private void updateInputTextView() {
        /*
         * If we don't have displayed values then use the
         * current number else find the correct value in the
         * displayed values for the current number.
         */
        final String text = (mDisplayedValues == null) ? formatNumber(mValue)
                : mDisplayedValues[mValue - this.minValue];
        // Empty or unchanged text leaves the view untouched.
        if (!TextUtils.isEmpty(text) && !text.equals(inputText.getText().toString())) {
            inputText.setText(text);
        }
    }

    private String formatNumber(final int value) {
        return formatNumberWithLocale(value);
    }

    private static String formatNumberWithLocale(final int value){
        // Digits follow the device's default locale.
        return String.format(Locale.getDefault(), "%d", value);
    }

    @Override
    public void onClick(final View v) {
        /* remove the focus of the text view */
        inputText.clearFocus();
        // now perform the increment/decrement
        if (R.id.incrementButton == v.getId()) {
            changeValueByOne(true);
        } else if (R.id.decrementButton == v.getId()) {
            changeValueByOne(false);
        }
    }

    @Override
    public boolean onLongClick(final View v) {
        /* remove the focus of the text view */
        inputText.clearFocus();
        // perform the appropriate method
        if (R.id.incrementButton == v.getId()) {
            // A delay of 0 applies the first repeated step at once, then every 300 ms.
            postChangeCurrentByOneFromLongPress(true, 0);
        } else {
            postChangeCurrentByOneFromLongPress(false, 0);
        }
        // Consuming the long click stops onClick from also firing on release.
        return true;
    }

    private void postChangeCurrentByOneFromLongPress(final boolean increment, final long delayMillis) {
        if (mChangeCurrentByOneFromLongPressCommand == null) {
            mChangeCurrentByOneFromLongPressCommand = new ChangeCurrentByOneFromLongPressCommand();
        } else {
            // Removing the pending run before posting again keeps only one repeating chain alive.
            removeCallbacks(mChangeCurrentByOneFromLongPressCommand);
        }
        mChangeCurrentByOneFromLongPressCommand.setStep(increment);
        postDelayed(mChangeCurrentByOneFromLongPressCommand, delayMillis);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        PLog.i("Inside touchevent()");
        if (!isEnabled()) {
            PLog.i("not enabled");
            return false;
        }
        // The mask strips the pointer index, so only the kind of action is compared.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_UP:
                PLog.i("Action up");
                removeChangeCurrentByOneFromLongPress();
                mPressedStateHelper.cancel();
                break;
            default:
                break;
        }

        // Every touch is consumed while the view is enabled.
        return true;
    }

    private void removeChangeCurrentByOneFromLongPress() {
        if (mChangeCurrentByOneFromLongPressCommand != null) {
            removeCallbacks(mChangeCurrentByOneFromLongPressCommand);
        }
    }

    private void removeAllCallbacks() {
        if (mChangeCurrentByOneFromLongPressCommand != null) {
            removeCallbacks(mChangeCurrentByOneFromLongPressCommand);
        }
        mPressedStateHelper.cancel();
    }

    /**
     * Stops any long-press updates when an arrow button is released.
     *
     * @return {@code false}
     */
    boolean onButtonTouch(final View v, final MotionEvent event) {
        final int action = event.getAction();
        switch (action) {
            // Releasing either arrow button, or a cancelled gesture, stops the repeat chain and
            // resets the pressed state.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (v.getId() == R.id.incrementButton) {
                    removeAllCallbacks();
                } else {
                    removeAllCallbacks();
                }
                break;
            default:
                break;
        }
        /* Do not consume the event. Listeners should be
         * notified about touch on arrow buttons
         */
        return false;
    }

    /**
     * Command for changing the current value from a long press by one.
     */
    class ChangeCurrentByOneFromLongPressCommand implements Runnable {
        private boolean mIncrement;

        private void setStep(final boolean increment) {
            mIncrement = increment;
        }

        @Override
        public void run() {
            // Reposts itself every 300 ms until an ACTION_UP or ACTION_CANCEL removes the callback.
            changeValueByOne(mIncrement);
            postDelayed(this, DEFAULT_LONG_PRESS_UPDATE_INTERVAL);
        }
    }

    /**
     * With mMode at 0, run does nothing.
     */
    class PressedStateHelper implements Runnable {
        public static final int BUTTON_INCREMENT = 1;
        public static final int BUTTON_DECREMENT = 2;
        private final int MODE_PRESS = 1;
        private final int MODE_TAPPED = 2;
        private int mManagedButton;
        private int mMode;

        public void cancel() {
            // Returns to idle, drops any pending run and clears both pressed flags.
            mMode = 0;
            mManagedButton = 0;
            removeCallbacks(this);
            if (mIncrementVirtualButtonPressed) {
                mIncrementVirtualButtonPressed = false;
            }
            mDecrementVirtualButtonPressed = false;
        }

        @Override
        public void run() {
            switch (mMode) {
                case MODE_PRESS: {
                    switch (mManagedButton) {
                        case BUTTON_INCREMENT: {
                            mIncrementVirtualButtonPressed = true;
                        }
                        break;
                        case BUTTON_DECREMENT: {
                            mDecrementVirtualButtonPressed = true;
                        }
                        break;
                    }
                }
                break;
                case MODE_TAPPED: {
                    switch (mManagedButton) {
                        case BUTTON_INCREMENT: {
                            if (!mIncrementVirtualButtonPressed) {
                                // In tapped mode the first run sets the pressed flag and schedules
                                // a second run, which clears it after the pressed-state duration.
                                postDelayed(this, ViewConfiguration.getPressedStateDuration());
                            }
                            mIncrementVirtualButtonPressed = !mIncrementVirtualButtonPressed;
                        }
                        break;
                        case BUTTON_DECREMENT: {
                            if (!mDecrementVirtualButtonPressed) {
                                postDelayed(this, ViewConfiguration.getPressedStateDuration());
                            }
                            mDecrementVirtualButtonPressed = !mDecrementVirtualButtonPressed;
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

}
