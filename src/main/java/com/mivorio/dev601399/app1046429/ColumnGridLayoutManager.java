/*
 * A grid layout manager that may replace the requested span count with one that suits the
 * RecyclerView's width. columns keeps the count last passed to setSpanCount, while adjusted counts
 * go through super.setSpanCount so they never overwrite it. Attaching to a window runs
 * computeSpanCount. If the view has no width yet, a one-shot layout listener reruns it after
 * layout. With adaptive columns on, it picks the count whose column width is closest to a
 * reference width.
 */
package com.mivorio.dev601399.app1046429;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak, so the manager never keeps a detached view alive; cleared again on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    protected int columns;

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // Starts from the requested columns, not the current span count, so repeated attaches do
        // not compound.
        int newSpanCount = computeSpanCount(columns);
        super.setSpanCount(newSpanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        columns = spanCount;
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public final void onGlobalLayout()
        {
            RecyclerView view = recyclerView;
            // Removes itself first so the span count is recomputed only once per listener.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            int newSpanCount = computeSpanCount( columns);
            ColumnGridLayoutManager.super.setSpanCount(newSpanCount);
        }
    }

    protected final int computeSpanCount( int spanCount) {
        RecyclerView view = recyclerViewRef.get();
        // While detached, the requested count is used unchanged.
        if ( view == null)
            return spanCount;

        // Width not known yet: recompute once the view has been laid out.
        if (view.getWidth() == 0) {
            ViewTreeObserver observer = view.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ColumnLayoutListener(view));
            return spanCount;
        }

        Context context = view.getContext();
        if (LayoutUtils.useAdaptiveColumns(context)) {
            int newSpanCount = spanCount;
            int bestDiff = Integer.MAX_VALUE;
            int lastDiff = Integer.MAX_VALUE;
            int innerWidth = view.getWidth();
            // Target column width; for example, a reference width of 1200 with 3 requested columns
            // gives 400.
            int useWidth = LayoutUtils.getReferenceWidth(context) / spanCount;

            // Try up to 9 span counts, keeping the one whose column width is closest to the reference.
            int testSpanCount = spanCount;
            // Counts never go below the requested one. With an inner width of 1600 and a target of
            // 400, 3 gives 533 (off by 133), 4 gives 400 (off by 0) and 5 gives 320 (off by 80),
            // so 4 is returned.
            for( int i = 0; i < 9; i++, testSpanCount++) {
                int testWidth = innerWidth / testSpanCount;
                int diff = Math.abs(testWidth - useWidth);
                if ( diff < bestDiff ) {
                    bestDiff = diff;
                    newSpanCount = testSpanCount;
                }
                else if ( diff > lastDiff )
                    return newSpanCount;

                lastDiff = diff;
            }

            return newSpanCount;
        }
        return spanCount;
    }
}
