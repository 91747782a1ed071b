/*
 * Stateless dp-to-pixel helper; dp2px only widens its int argument and defers to toPx.
 */
package com.elrovan.qiumiwu.widget;

import android.content.Context;

/**
 * Converts density-independent pixels to pixels of the device's screen.
 */
public class DensityConverter {

    public int dp2px(Context context, int dp) {
        return toPx(context, dp);
    }

    public int toPx(Context context, float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel for non-negative values: 55 dp at
        // density 1.5 gives 82.5 + 0.5 = 83.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
