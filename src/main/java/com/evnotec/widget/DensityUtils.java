package com.evnotec.widget;

import android.content.res.Resources;
import android.util.TypedValue;

/**
 * dp and sp to pixels, on the system display metrics, so no Context is needed.
 */
public class DensityUtils {

    /**
     * Rounded to the nearest pixel: at density 1.5, 5 dp is 7.5 and becomes 8 px.
     */
    public static int dp2px(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics()));
    }

    /**
     * Also scales with the user's font size setting.
     */
    public static int sp2px(int sp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().getDisplayMetrics()));
    }
}
