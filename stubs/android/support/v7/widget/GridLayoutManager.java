/*
 * Stand-in for the support library's GridLayoutManager, which no registry serves here. Only the members the app
 * and its tests call: it keeps the span count (the stand-in RecyclerView lays its items out itself).
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {
    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    public void setSpanCount(int spanCount) {
        // The library throws below 1; not here.
        this.spanCount = spanCount;
    }

    public int getSpanCount() {
        return spanCount;
    }
}
