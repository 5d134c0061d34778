package com.ixlerel.dev863890.app957254;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that adapts its span count to the width of the
 * attached RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Holds the span count given to the constructor, and computeSpanCount is called with it as the
     * minimum; the counts computed from it don't replace it.
     */
    protected int spanCount;

    /**
     * Weak, so the layout manager does not keep the view alive. Cleared on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        recyclerViewRef = new WeakReference<>(recyclerView);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);

        recyclerViewRef = new WeakReference<>(null);
    }

    protected final int computeSpanCount(final int minSpanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return minSpanCount;
        }

        // Width 0 registers a one-shot listener and returns the minimum for now.
        if (recyclerView.getWidth() == 0) {
            // not laid out yet, compute again once the layout is done
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return minSpanCount;
        }

        final Context context = recyclerView.getContext();
        if (LayoutUtils.isWideScreen(context)) {
            // increase span count until recyclerView width / span count is closest to the ideal
            // thumbnail width

            // recycler view pixel width
            final int displayWidth = recyclerView.getWidth();

            // ideal thumbnail width
            final int idealThumbnailWidth = LayoutUtils.getIdealGridWidth(context) / minSpanCount;

            int targetSpanCount = minSpanCount, minDiff = Integer.MAX_VALUE, prevDiff = Integer.MAX_VALUE;

            // Tries at most nine counts, from minSpanCount to minSpanCount + 8.
            for (int i = 0; i < 9; i++) {
                // number of columns for the current loop
                final int currentSpanCount = minSpanCount + i;

                // thumbnail pixel width for the current number of columns
                final int achievedThumbnailWidth = displayWidth / currentSpanCount;

                // difference between actual and ideal thumb sizes
                final int diff = Math.abs(achievedThumbnailWidth - idealThumbnailWidth);

                // Strictly less, so a tie keeps the smaller column count.
                if (diff < minDiff) {
                    // found a new minimum diff, update targetSpanCount
                    minDiff = diff;
                    targetSpanCount = currentSpanCount;
                }
                else if (diff <= prevDiff) {
                    // continue looping until we find a higher than previous diff
                }
                else {
                    // current achieved width is farther away from ideal than previously, so bail out
                    break;
                }
                // update previous diff
                prevDiff = diff;
            }
            return targetSpanCount;
        }
        return minSpanCount;
    }

    /**
     * Recomputes the span count once the RecyclerView has been laid out.
     */
    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < 16) {
                // removeGlobalOnLayoutListener is the name before API 16. Removing the listener
                // first makes this run once per registration.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Assumes the view still uses a GridLayoutManager.
            final GridLayoutManager glm = (GridLayoutManager) recyclerView.getLayoutManager();
            glm.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
