package com.pellemex.pdf;

import android.content.Context;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Vertical strip of PDF pages, each as tall as this view. The displayed page fills the view;
 * when continuous, the pages before and after it are laid out above and below, so a scroll
 * offset past the page's end shows the top of the next page. Page views come from the adapter.
 */
public class PageFlipper extends ViewGroup {
    /**
     * When false only the displayed page gets a view; no neighbours are laid out.
     */
    private final boolean continuous;
    private PageAdapter adapter;
    private int current;
    /**
     * Scroll inside the displayed page in pixels, from scrollTo(int); a page change resets it.
     */
    private int offset;
    /**
     * Keyed by page index; after each layout it holds only the pages from first to last, at most
     * three.
     */
    private final SparseArray<View> pageViews = new SparseArray<View>();

    public PageFlipper(Context context, boolean continuous) {
        super(context);
        this.continuous = continuous;
    }

    /**
     * Drops every page view and starts again at page 0, scrolled to the top.
     */
    public void setAdapter(PageAdapter adapter) {
        removeAllViews();
        pageViews.clear();
        this.adapter = adapter;
        current = 0;
        offset = 0;
        requestLayout();
    }

    /**
     * Out-of-range indexes are ignored. A new index reaches onPageChanged.
     */
    public void setDisplayedViewIndex(int index) {
        // The same index returns early, so the scroll offset is kept and onPageChanged does not
        // fire.
        if (adapter == null || index < 0 || index >= adapter.getCount() || index == current) {
            return;
        }
        current = index;
        offset = 0;
        requestLayout();
        onPageChanged(current);
    }

    /**
     * Scrolls to y pixels below the top of the displayed page.
     */
    public void scrollTo(int y) {
        // Not range-checked; it takes effect at the next layout.
        offset = y;
        requestLayout();
    }

    /**
     * Children come in the order they were added, which need not be page order.
     */
    public void forEachChild(ViewUtils.ViewVisitor visitor) {
        for (int i = 0; i < getChildCount(); i++) {
            visitor.visit(getChildAt(i));
        }
    }

    /**
     * Called after the displayed page changed; nothing to do here.
     */
    protected void onPageChanged(int page) {
    }

    /**
     * Runs from onLayout only when the bounds changed, after the pages are placed and scrolled.
     */
    protected void onLayoutChanged() {
    }

    protected void onDetach() {
    }

    protected void onHit(HitType what) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Every child is forced to exactly this view's size, so each page is one view tall.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(w, h);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;
        // With h of 0 every page would start at 0, so nothing is built until the size is known.
        if (adapter == null || adapter.getCount() == 0 || w == 0 || h == 0) {
            return;
        }
        // E.g. current 0 of 5 pages gives pages 0..1, current 4 gives 3..4.
        int first = continuous ? Math.max(0, current - 1) : current;
        int last = continuous ? Math.min(adapter.getCount() - 1, current + 1) : current;

        // Pages that left the range are dropped and their images freed.
        for (int i = pageViews.size() - 1; i >= 0; i--) {
            // Walking from the end keeps removeAt from shifting entries not yet visited.
            int page = pageViews.keyAt(i);
            if (page < first || page > last) {
                // Every page view must be a PdfPageItem, or this cast fails.
                View view = pageViews.valueAt(i);
                removeViewInLayout(view);
                ((PdfPageItem) view).release();
                pageViews.removeAt(i);
            }
        }
        for (int page = first; page <= last; page++) {
            View view = pageViews.get(page);
            if (view == null) {
                // A null convertView means a page view is always new, never reused from another
                // page.
                view = adapter.getView(page, null, this);
                pageViews.put(page, view);
                // The final true stops an add made during layout from asking for another layout.
                addViewInLayout(view, -1, new LayoutParams(w, h), true);
            }
            // Measured on every pass because w or h may differ from when the view was added.
            view.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            // A page's position depends only on its index, not on which neighbours exist.
            view.layout(0, page * h, w, page * h + h);
        }
        // Page n starts at n view heights, e.g. page 2 with offset 100 in a 900 tall view scrolls
        // to 1900.
        scrollTo(0, current * h + offset);
        if (changed) {
            onLayoutChanged();
        }
    }

    /**
     * A tap is reported to onHit; nothing on a page can be hit.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the lift is reported; returning true keeps the rest of the gesture coming here.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            onHit(HitType.Nothing);
        }
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        onDetach();
    }
}
