/*
 * Shows a single integer from 0 to 10 with up and down buttons that move it by one, wrapping at
 * both ends. The constructor inflates the layout and wires the buttons, and the value starts at 0.
 * There is no public getter or setter for the value.
 */
package com.veldavik.mobile.pplibrary.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.R;

public class NumberPicker extends LinearLayout {

    private final int minValue = 0;
    private final int maxValue = 10;
    private int value = 0;
    private final int step = 1;
    private TextView valueLabel;

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.picker_layout, this);
        initComponents();

    }

    /**
     * The value wraps within 0 to 10. Up from 10 gives 0. Down from 0 gives 10.
     */
    private void setValue(int newValue){
        if (newValue >= minValue && newValue <= maxValue){
            value = newValue;
            valueLabel.setText("" + newValue);
        } else if (newValue >= maxValue) {
            // The recursive call receives a bound that is already in range, so it recurses at most
            // once.
            setValue(minValue);
        } else {
            setValue(maxValue);
        }
    }

    private void initComponents(){
        View upButton = findViewById(R.id.spinner_up_button);
        View downButton = findViewById(R.id.spinner_down_button);

        upButton.setOnClickListener(view -> {
            increment();
        });

        downButton.setOnClickListener(view -> {
            decrement();
        });

        // The constructor never calls setValue, so the label shows the layout's own text until the
        // first press.
        valueLabel = findViewById(R.id.spinner_text);
    }

    private void increment(){
        setValue(value + step);
    }

    private void decrement(){
        setValue(value - step);
    }

}
