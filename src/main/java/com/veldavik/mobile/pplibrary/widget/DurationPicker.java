/*
 * Keeps one duration in whole minutes and shows it split across day, hour and minute spinners
 * inflated from a layout. Each spinner's up and down listener changes currentDuration by its own
 * unit, or by incrementalMinutes when that is larger. It then clamps the value to the bounds and
 * calls updateDurationDisplay, which rewrites all three text fields and notifies every registered
 * listener. setDurationDefaults sets the bounds, step and start value, and hides spinners that the
 * step or the cap make unneeded. It must run after construction, since the constructor leaves
 * every limit at 0.
 */
package com.veldavik.mobile.pplibrary.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.Strings;

import java.util.ArrayList;

/**
 * A widget used to allow the user to choose a duration of time
 */
public class DurationPicker extends LinearLayout {

    private static final String TAG = "Duration Picker";
    private static final int MINUTES_IN_AN_HOUR = 60;
    private static final int MINUTES_IN_A_DAY = MINUTES_IN_AN_HOUR * 24;
    private static final int MINUTE_STEP = 1;

    private View dayPicker,
            hourPicker,
            minutePicker;
    private TextView dayText,
            hourText,
            minuteText;

    /**
     * All values are in minutes. A maxDuration of 0 means no upper cap, and an incrementalMinutes
     * of 0 makes each spinner move by its own unit.
     */
    private int currentDuration = 0,
            maxDuration = 0,
            minDuration = 0,
            incrementalMinutes = 0;

    /**
     * Adds the larger of incrementalMinutes and one minute, then caps at maxDuration when a cap is
     * set; with a step of 15 and a max of 100, 95 becomes 100.
     */
    private   final View.OnClickListener minutesUp = view -> {
        PLog.i(TAG, "minutes up");
        if (incrementalMinutes > MINUTE_STEP) {
            currentDuration += incrementalMinutes;
        } else {
            currentDuration += MINUTE_STEP;
        }
        if (currentDuration > maxDuration && maxDuration > 0) {
            currentDuration = maxDuration;
        }
        updateDurationDisplay();
    };

    private   final View.OnClickListener minutesDown = view -> {
        Log.i(TAG, "minutes down");
        // When the value sits above the cap, which setDurationDefaults can leave it at, this
        // rounds it down to a multiple of incrementalMinutes instead of stepping, so 47 with a
        // step of 15 becomes 45, even if that is still above the cap.
        if (currentDuration > maxDuration && maxDuration > 0) {
            currentDuration = (currentDuration / incrementalMinutes) * incrementalMinutes;
        } else {
            // A step below one minute falls back to a single minute, and the result never drops
            // below minDuration.
            if (incrementalMinutes < 1) {
                currentDuration -= MINUTE_STEP;
            } else {
                currentDuration -= incrementalMinutes;
            }
            if (currentDuration < minDuration) {
                currentDuration = minDuration;
            }
        }
        updateDurationDisplay();
    };

    private   final View.OnClickListener hoursUp = view -> {
        Log.i(TAG, "hours up");
        // Hours use the step only when it exceeds an hour, so a 90-minute step adds 90 while a
        // 30-minute step adds 60.
        if (incrementalMinutes > MINUTES_IN_AN_HOUR) {
            currentDuration += incrementalMinutes;
        } else {
            currentDuration += MINUTES_IN_AN_HOUR;
        }
        if (currentDuration > maxDuration && maxDuration > 0) {
            currentDuration = maxDuration;
        }
        updateDurationDisplay();
    };

    private   final View.OnClickListener hoursDown = view -> {
        Log.i(TAG, "hours down");
        // With an hour or more, subtract an hour or the larger step and clamp to minDuration;
        // under an hour the value drops straight to minDuration, so 45 with a min of 10 becomes
        // 10.
        if (currentDuration >= MINUTES_IN_AN_HOUR) {
            if (incrementalMinutes < MINUTES_IN_AN_HOUR) {
                currentDuration -= MINUTES_IN_AN_HOUR;
            } else {
                currentDuration -= incrementalMinutes;
            }
            if (currentDuration < minDuration) {
                currentDuration = minDuration;
            }
            PLog.i("Update duration display hours down");
        } else {
            currentDuration = minDuration;
        }
        updateDurationDisplay();
    };

    private   final View.OnClickListener daysUp = view -> {
        Log.i(TAG, "days up");
        // Same rule as hours with a day as the unit: a step of 2880 adds 2880, any step of a day
        // or less adds 1440, and then the cap applies.
        if (incrementalMinutes > MINUTES_IN_A_DAY) {
            currentDuration += incrementalMinutes;
        } else {
            currentDuration += MINUTES_IN_A_DAY;
        }
        if (currentDuration > maxDuration && maxDuration > 0) {
            currentDuration = maxDuration;
        }
        updateDurationDisplay();
    };

    private   final View.OnClickListener daysDown = view -> {
        Log.i(TAG, "days down");
        // Under a day nothing is subtracted, so the press only redisplays the value and notifies
        // listeners again.
        if (currentDuration >= MINUTES_IN_A_DAY) {
            if (incrementalMinutes < MINUTES_IN_A_DAY) {
                currentDuration -= MINUTES_IN_A_DAY;
            } else {
                currentDuration -= incrementalMinutes;
            }
            if (currentDuration < minDuration) {
                currentDuration = minDuration;
            }
        }
        updateDurationDisplay();
    };

    /**
     * Listeners are called in the order they were added; the same listener added twice is called
     * twice.
     */
    private final ArrayList<DurationChangeListener> listeners = new ArrayList<>();

    /**
     * The layout is inflated into this view before the setup methods run, because they find their
     * children by id; the first display refresh happens before any listener can be added, so it
     * notifies no one.
     */
    public DurationPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(LinearLayout.HORIZONTAL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.duration_picker, this);

        initComponents();
        updateDurationDisplay();
    }

    private void initComponents() {
        setupDayPicker();
        setupHourPicker();
        setupMinutePicker();
    }

    /**
     * Every spinner holds children with the same ids, so each lookup goes through that spinner's
     * own container to reach its own text, label and buttons.
     */
    private void setupMinutePicker() {
        minutePicker = findViewById(R.id.minutePicker);
        minuteText = minutePicker.findViewById(R.id.spinner_text);

        TextView minuteLabelText = minutePicker.findViewById(R.id.spinner_label);
        minuteLabelText.setText(Strings.get(R.string.minutes));

        ImageButton minuteUpButton = minutePicker.findViewById(R.id.spinner_up_button),
                minuteDownButton = minutePicker.findViewById(R.id.spinner_down_button);

        minuteDownButton.setOnClickListener(minutesDown);
        minuteUpButton.setOnClickListener(minutesUp);
    }

    private void setupHourPicker(){
        hourPicker = findViewById(R.id.hourPicker);
        hourText = hourPicker.findViewById(R.id.spinner_text);

        TextView hourLabelText = hourPicker.findViewById(R.id.spinner_label);
        hourLabelText.setText(Strings.get(R.string.hours));

        ImageButton hourUpButton = hourPicker.findViewById(R.id.spinner_up_button),
                hourDownButton = hourPicker.findViewById(R.id.spinner_down_button);

        hourDownButton.setOnClickListener(hoursDown);
        hourUpButton.setOnClickListener(hoursUp);
    }

    private void setupDayPicker(){
        dayPicker = findViewById(R.id.dayPicker);
        dayText = dayPicker.findViewById(R.id.spinner_text);

        TextView dayLabelText = dayPicker.findViewById(R.id.spinner_label);
        dayLabelText.setText(Strings.get(R.string.days));

        ImageButton dayUpButton = dayPicker.findViewById(R.id.spinner_up_button),
                dayDownButton = dayPicker.findViewById(R.id.spinner_down_button);

        dayDownButton.setOnClickListener(daysDown);
        dayUpButton.setOnClickListener(daysUp);
    }

    /**
     * Splits the minutes into days, hours and leftover minutes: 1565 gives 1565 / 1440 = 1 day,
     * (1565 % 1440) / 60 = 2 hours, and 1565 - 1440 - 120 = 5 minutes.
     */
    private void updateDurationDisplay() {
        int days, hours, minutes;
        // Set days length and fill day text field.
        days = currentDuration / MINUTES_IN_A_DAY;
        dayText.setText("" + days);
        // Reduce duration by removing days converted to minutes and reduce to hours.
        hours = (currentDuration % MINUTES_IN_A_DAY) / MINUTES_IN_AN_HOUR;
        hourText.setText("" + hours);
        // Reduce duration by removing days and hours converted to minutes.
        minutes = currentDuration - (days * MINUTES_IN_A_DAY) - (hours * MINUTES_IN_AN_HOUR);
        minuteText.setText("" + minutes);
        PLog.i("Calling duration changed - currentDuration = " + currentDuration);
        // This runs on every refresh, so listeners also fire from setDurationDefaults and from
        // presses that leave the value unchanged.
        durationChanged(currentDuration);
    }

    /**
     * min and max are divided by 60 and rounded up, so a max of 90 becomes 2 and a max of 120 also
     * becomes 2. currentDuration and incrementalMin are stored unchanged, and currentDuration is
     * not clamped to the new bounds.
     */
    public void setDurationDefaults(final int min, final int max, final int incrementalMin,
                                    final int currentDuration){
        if (max % 60 != 0) {
            maxDuration = (max / 60) + 1;
        } else {
            maxDuration = max / 60;
        }
        if (min % 60 != 0) {
            minDuration = (min / 60) + 1;
        } else {
            minDuration = min / 60;
        }
        this.currentDuration = currentDuration;
        this.incrementalMinutes = incrementalMin;
        // A step that is a whole number of days, including 0, hides the hour spinner; the test
        // below likewise hides the minute spinner for any whole number of hours, including 0.
        if (this.incrementalMinutes % MINUTES_IN_A_DAY == 0){
            hourPicker.setVisibility(View.GONE);
        } else {
            hourPicker.setVisibility(View.VISIBLE);
        }
        // The day spinner is hidden only when a cap is set and it is below one day's worth of
        // minutes.
        if (maxDuration > 0 && maxDuration < MINUTES_IN_A_DAY) {
            dayPicker.setVisibility(View.GONE);
        } else {
            dayPicker.setVisibility(View.VISIBLE);
        }

        if (this.incrementalMinutes % MINUTES_IN_AN_HOUR == 0) {
            minutePicker.setVisibility(View.GONE);
        } else {
            minutePicker.setVisibility(View.VISIBLE);
        }
        // A max of 0 means there is no cap, so min is kept as given.
        if (maxDuration > 0 && maxDuration < minDuration) {
            minDuration = maxDuration;
        }

        updateDurationDisplay();
    }

    public void addDurationChangeListener(DurationChangeListener listener) {
        listeners.add(listener);
    }

    private void durationChanged(int currentDuration) {
        for (DurationChangeListener listener : listeners) {
            listener.onDurationChange(currentDuration);
        }
    }

    public interface DurationChangeListener {
        void onDurationChange(int newDuration);
    }

    /**
     * Returns the duration in minutes, as last displayed.
     */
    public int getValue() {
        return currentDuration;
    }

    /**
     * Visibility is changed only by setDurationDefaults, so before it runs these report whatever
     * the layout declares.
     */
    public boolean minutesEnabled() {
        return minutePicker.getVisibility() == View.VISIBLE;
    }

    public boolean hoursEnabled() {
        return hourPicker.getVisibility() == View.VISIBLE;
    }

    public boolean daysEnabled() {
        return dayPicker.getVisibility() == View.VISIBLE;
    }
}
