package com.sothree.slidinguppanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for umano's SlidingUpPanelLayout (com.sothree.slidinguppanel:library 3.4.0 is served, but it is
 * built on the old support library, whose support-v4 / recyclerview-v7 26.0.2 are not). It keeps the panel
 * collapsed and does not drag: of its two children, the first fills the height above the panel, the second
 * starts panelHeight above the bottom. No umano* XML attributes.
 */
public class SlidingUpPanelLayout extends ViewGroup {
    private int panelHeight;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        panelHeight = (int) (68 * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public int getPanelHeight() {
        return panelHeight;
    }

    public void setPanelHeight(int panelHeight) {
        this.panelHeight = panelHeight;
        requestLayout();
    }

    /** The panel does not drag here, so the view scrolling inside it is not needed. */
    public void setScrollableView(View scrollableView) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getChildCount() != 2) throw new IllegalStateException("Sliding up panel layout must have exactly 2 children!");
        int width = MeasureSpec.getSize(widthMeasureSpec), height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int exactWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        getChildAt(0).measure(exactWidth, MeasureSpec.makeMeasureSpec(Math.max(0, height - panelHeight), MeasureSpec.EXACTLY));
        int panel = getChildAt(1).getLayoutParams().height;
        getChildAt(1).measure(exactWidth, panel == LayoutParams.WRAP_CONTENT ? MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST)
                : MeasureSpec.makeMeasureSpec(panel == LayoutParams.MATCH_PARENT ? height : panel, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = b - t - panelHeight;
        getChildAt(0).layout(0, 0, r - l, top);
        getChildAt(1).layout(0, top, r - l, top + getChildAt(1).getMeasuredHeight());
    }
}
