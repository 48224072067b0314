/*
 * Draws a rounded horizontal bar in three layers: the track across the padded width, then the
 * secondary mark, then the progress on top, each as wide as its share of max. The value setters
 * clamp what they store and call invalidate, so the next onDraw picks up the change. setStalled
 * only swaps the colour of both filled layers through updateColors and leaves the values alone.
 */
package com.veldavik.mobile.pplibrary.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

/**
 * A flat horizontal progress bar with a secondary mark. A stalled bar keeps its values but is
 * drawn in the disabled colour.
 */
public class PPProgressView extends View
{
    /**
     * Set once in build and never touched by stalled, so the track looks the same in both states.
     */
    private static final int TRACK_COLOR = 0xFFE0E0E0;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint secondaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused for all three layers of each frame; onDraw resets it with set before only moving its
     * right edge.
     */
    private final RectF bar = new RectF();

    /**
     * setMax never lets this fall below 1, so the divisions in onDraw always have a non-zero
     * divisor.
     */
    private int max = 100;
    private int progress = 0;
    private int secondaryProgress = 0;
    private boolean stalled = false;

    public PPProgressView(Context context)
    {
        super(context);
        build();
    }

    public PPProgressView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        build();
    }

    public PPProgressView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        build();
    }

    private void build()
    {
        trackPaint.setColor(TRACK_COLOR);
        updateColors();
    }

    private void updateColors()
    {
        // Both filled layers take the same base colour, chosen again on every setStalled call.
        int color = ViewUtils.getColor(getContext(), stalled ? R.color.disabled : R.color.button_color);
        progressPaint.setColor(color);
        // setColor also replaces the alpha, so the reduced alpha must be applied after it on every
        // call, not once in build.
        secondaryPaint.setColor(color);
        // The secondary mark is the same colour at a third of the opacity.
        secondaryPaint.setAlpha(85);
    }

    public void setMax(int max)
    {
        // For example, setMax(0) stores 1, and a progress of 50 is then lowered to 1 by the next
        // line.
        this.max = Math.max(max, 1);
        // These lines only lower values; they cannot go negative because setProgress and
        // setSecondaryProgress already clamp at 0.
        this.progress = Math.min(progress, this.max);
        this.secondaryProgress = Math.min(secondaryProgress, this.max);
        invalidate();
    }

    public int getProgress()
    {
        return progress;
    }

    /**
     * Values are clamped to 0..max.
     */
    public void setProgress(int progress)
    {
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    public void setSecondaryProgress(int secondaryProgress)
    {
        this.secondaryProgress = Math.max(0, Math.min(secondaryProgress, max));
        invalidate();
    }

    public void setStalled(boolean stalled)
    {
        this.stalled = stalled;
        updateColors();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        float left = getPaddingLeft();
        float top = getPaddingTop();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        // Half the bar height as corner radius gives fully rounded ends.
        float radius = (bottom - top) / 2;

        bar.set(left, top, left + width, bottom);
        canvas.drawRoundRect(bar, radius, radius, trackPaint);

        // Float arithmetic, since width is a float: with width 200, secondaryProgress 30 and max
        // 100, the mark ends 60 px from left.
        bar.right = left + width * secondaryProgress / max;
        canvas.drawRoundRect(bar, radius, radius, secondaryPaint);

        // Drawn last so the progress covers the secondary mark wherever the two overlap.
        bar.right = left + width * progress / max;
        canvas.drawRoundRect(bar, radius, radius, progressPaint);
    }
}
