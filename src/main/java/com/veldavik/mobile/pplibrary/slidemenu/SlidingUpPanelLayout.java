package com.veldavik.mobile.pplibrary.slidemenu;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Holds two children: the main content and, below it, a panel that slides up over the content.
 * Collapsed, only the panel's dragger (its top part) shows at the bottom; expanded, the whole
 * panel shows, at most maxContentHeightRatio of this layout's height. The panel follows a drag on
 * the dragger and settles open or shut.
 */
public class SlidingUpPanelLayout extends ViewGroup
{
    private static final int ANIMATION_DURATION = 250;

    private View draggerView;
    private int collapsedHeight = 0;
    private float maxContentHeightRatio = 1f;
    private boolean interceptingPanelEvents = false;
    private boolean expanded = false;

    private final int touchSlop;
    private float downY;
    private float downTranslation;
    private boolean dragging = false;

    public SlidingUpPanelLayout(Context context)
    {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * The view whose drags move the panel, and the height of the panel left showing when
     * collapsed.
     */
    public void setDraggerView(View draggerView, int collapsedHeight)
    {
        this.draggerView = draggerView;
        this.collapsedHeight = collapsedHeight;
        requestLayout();
    }

    public void setMaxContentHeightRatio(float ratio)
    {
        this.maxContentHeightRatio = ratio;
        requestLayout();
    }

    /**
     * When set, drags that start on the dragger move the panel instead of reaching its children.
     */
    public void setInterceptingPanelEvents(boolean intercepting)
    {
        this.interceptingPanelEvents = intercepting;
    }

    public boolean isExpanded()
    {
        return expanded;
    }

    public void expand()
    {
        expanded = true;
        settle();
    }

    public void collapse()
    {
        expanded = false;
        settle();
    }

    private View getPanel()
    {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    private float getCollapsedTranslation()
    {
        View panel = getPanel();
        return panel == null ? 0 : Math.max(0, panel.getMeasuredHeight() - collapsedHeight);
    }

    private void settle()
    {
        View panel = getPanel();
        if( panel != null )
        {
            panel.animate().translationY(expanded ? 0 : getCollapsedTranslation()).setDuration(ANIMATION_DURATION);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        View panel = getPanel();
        View content = getChildAt(0);
        if( content != null )
        {
            // The content ends where the collapsed panel starts, or at the bottom without a panel.
            int panelSpace = panel != null && panel.getVisibility() != GONE ? collapsedHeight : 0;
            content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, height - panelSpace), MeasureSpec.EXACTLY));
        }

        if( panel != null )
        {
            int maxPanelHeight = Math.max(collapsedHeight, (int) (height * maxContentHeightRatio));
            panel.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(maxPanelHeight, MeasureSpec.AT_MOST));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        View content = getChildAt(0);
        if( content != null )
        {
            content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
        }

        View panel = getPanel();
        if( panel != null )
        {
            int height = b - t;
            panel.layout(0, height - panel.getMeasuredHeight(), panel.getMeasuredWidth(), height);
            // A new layout puts the panel straight at its resting place.
            if( !dragging )
            {
                panel.animate().cancel();
                panel.setTranslationY(expanded ? 0 : getCollapsedTranslation());
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        View panel = getPanel();
        if( !interceptingPanelEvents || panel == null )
        {
            return false;
        }

        switch( event.getActionMasked() )
        {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                downY = event.getRawY();
                downTranslation = panel.getTranslationY();
                // Only drags that start on the dragger are followed.
                return false;
            case MotionEvent.ACTION_MOVE:
                if( !dragging && Math.abs(event.getRawY() - downY) > touchSlop && isOnDraggerAt(downY) )
                {
                    dragging = true;
                    panel.animate().cancel();
                }
                return dragging;
            default:
                return false;
        }
    }

    private boolean isOnDraggerAt(float rawY)
    {
        if( draggerView == null || !draggerView.isShown() )
        {
            return false;
        }
        Rect bounds = new Rect();
        draggerView.getGlobalVisibleRect(bounds);
        return rawY >= bounds.top && rawY <= bounds.bottom;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        View panel = getPanel();
        if( !dragging || panel == null )
        {
            return super.onTouchEvent(event);
        }

        switch( event.getActionMasked() )
        {
            case MotionEvent.ACTION_MOVE:
                float translation = downTranslation + event.getRawY() - downY;
                panel.setTranslationY(Math.max(0, Math.min(translation, getCollapsedTranslation())));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // The panel settles on the side it was dragged towards.
                expanded = event.getRawY() < downY;
                settle();
                return true;
            default:
                return true;
        }
    }
}
