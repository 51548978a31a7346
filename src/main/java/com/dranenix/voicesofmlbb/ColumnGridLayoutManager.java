package com.dranenix.voicesofmlbb;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * In portrait it picks a column count that keeps each cell close to screen width divided by the
 * desired span count. Landscape keeps the desired count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak reference to the {@link RecyclerView} this layout manager is
     * attached to.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;

    /**
     * The current column span count.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Calculates the target span count, based upon the RecyclerView's
     * current width and the screen width. If the
     * RecyclerView's width is zero, then it will not have been sized
     * yet, and we can't calculate the span count. In this case, we attach
     * ourselves as a view tree observer to the RecyclerView, and wait
     * to get it's callback that it's been laid out.
     *
     * @param desiredSpanCount desired span count
     *
     * @return the calculated span count
     */
    protected final int calculateSpanCount(int desiredSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            // With no attached view, or a width of 0 (checked below), the desired count is
            // returned unchanged.
            return desiredSpanCount;
        }
        if (recyclerView.getWidth() == 0) {
			/*
			 * We are not sized yet, so register as a listener
			 * that will get a callback when we are.
			 */
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            // Each call made while the width is still 0 adds a listener, and each listener removes
            // itself after the first layout.
            vto.addOnGlobalLayoutListener(new SpanLayoutListener(recyclerView));
            return desiredSpanCount;
        }

        Context context = recyclerView.getContext();
        boolean isPortrait = ScreenUtils.isPortrait(context);
        if (isPortrait) {
            int minArea = Integer.MAX_VALUE;
            int minSpanCount = desiredSpanCount;
            int lastDiff = Integer.MAX_VALUE;
            int rvWidth = recyclerView.getWidth();
            // desiredSpanCount must be above 0. For example, with a 1080 screen and 3 desired
            // columns the target is 360. A 1000 RecyclerView gives 333 (difference 27) at 3
            // columns and 250 (difference 110) at 4, so the answer is 3.
            int desiredSquareDimension = ScreenUtils.getScreenWidth(context) / desiredSpanCount;
            // At most nine counts are tried, from desiredSpanCount up to desiredSpanCount + 8.
            for (int spanCount = desiredSpanCount; spanCount < desiredSpanCount + 9; spanCount++) {
                int columnWidth = rvWidth / spanCount;
                int area = columnWidth - desiredSquareDimension;
                area = Math.abs(area);
                if (area < minArea) {
                    minArea = area;
                    minSpanCount = spanCount;
                } else if (area > lastDiff) {
                    //we've started to move away, so return the last one
                    return minSpanCount;
                }
                lastDiff = area;
            }
            return minSpanCount;
        } else {
            return desiredSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // Held weakly so the view is not kept alive after it is detached.
        recyclerViewRef = new WeakReference<>(recyclerView);
        int spanCount = calculateSpanCount(this.spanCount);
        setSpanCount(spanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }


    /**
     * Keeps the local spanCount equal to the applied one, so a recalculation starts from the last
     * count that was set.
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }


    protected final class SpanLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager glManager = (GridLayoutManager) recyclerView.getLayoutManager();
            glManager.setSpanCount(calculateSpanCount(spanCount));
        }
    }

}
