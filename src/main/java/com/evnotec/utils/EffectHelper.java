package com.evnotec.utils;

import android.animation.TimeInterpolator;
import android.graphics.BlurMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.evnotec.library.help.Common;

/**
 * Drawing helpers shared by the custom views.
 */
public class EffectHelper {

    /** Style attribute value: 0 fill, 1 stroke, 2 fill and stroke. */
    public static Paint.Style toPaintStyle(int style) {
        switch (style) {
            case 1:
                return Paint.Style.STROKE;
            case 2:
                return Paint.Style.FILL_AND_STROKE;
            // Any other value, 0 included, gives FILL.
            default:
                return Paint.Style.FILL;
        }
    }

    /** blurName is a BlurMaskFilter.Blur name: NORMAL, SOLID, OUTER or INNER. */
    public static MaskFilter blurFilter(float radius, String blurName) {
        // valueOf is case-sensitive and throws IllegalArgumentException for any other name,
        // NullPointerException for null.
        return new BlurMaskFilter(radius, BlurMaskFilter.Blur.valueOf(blurName));
    }

    /** Codes as in Common: 1 accelerate-decelerate, 2 linear, 3 accelerate, 4 decelerate. */
    public static TimeInterpolator interpolatorFor(int type) {
        switch (type) {
            case Common.ACCELERATE_DECELERATE_INTERPOLATOR:
                return new AccelerateDecelerateInterpolator();
            case Common.ACCELERATE:
                return new AccelerateInterpolator();
            case Common.DECELERATE:
                return new DecelerateInterpolator();
            // Code 2 and any unknown code give a linear interpolator.
            default:
                return new LinearInterpolator();
        }
    }

    public static int measureText(Paint paint, String text) {
        // Truncates the float width, so 12.7 becomes 12.
        return (int) paint.measureText(text);
    }
}
