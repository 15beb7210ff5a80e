package com.mivorio.dev601399.app1046429;

import android.content.Context;

final class LayoutUtils {
    private LayoutUtils() {
    }

    static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }

    // Width in pixels that the columns of a row share at the layout's own span count
    static int getReferenceWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
    }
}
