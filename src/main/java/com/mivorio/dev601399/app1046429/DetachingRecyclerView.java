/*
 * Drops the adapter once the view leaves the window; the constructors only pass through to the
 * framework ones used for code and XML inflation.
 */
package com.mivorio.dev601399.app1046429;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that releases its adapter when it is detached from the window.
 */

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after the framework's own detach handling; true removes and recycles the current
        // item views rather than keeping them.
        swapAdapter(null, true);
    }
}
