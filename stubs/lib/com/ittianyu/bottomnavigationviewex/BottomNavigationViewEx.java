// Stands in for BottomNavigationViewEx (ittianyu), which no registry here serves.
package com.ittianyu.bottomnavigationviewex;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/** BottomNavigationView with the switches the app turns off, and selection by index. */
public class BottomNavigationViewEx extends BottomNavigationView {
    private int[] textAppearances;

    public BottomNavigationViewEx(Context context) {
        super(context);
    }

    public BottomNavigationViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomNavigationViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Off: selected and unselected labels share one text size, so nothing grows on selection. */
    public void enableAnimation(boolean enable) {
        if (textAppearances == null) {
            textAppearances = new int[]{getItemTextAppearanceActive(), getItemTextAppearanceInactive()};
        }
        int caption = android.R.style.TextAppearance_Material_Caption;
        if (!enable) {
            setItemTextAppearanceActive(caption);
            setItemTextAppearanceInactive(caption);
        } else if (textAppearances[0] != 0 && textAppearances[1] != 0) {
            setItemTextAppearanceActive(textAppearances[0]);
            setItemTextAppearanceInactive(textAppearances[1]);
        }
    }

    /** Off: every item shows its label, whatever the item count. */
    public void enableShiftingMode(boolean enable) {
        setLabelVisibilityMode(enable ? LABEL_VISIBILITY_AUTO : LABEL_VISIBILITY_LABELED);
    }

    /** Off: items keep their place instead of sliding sideways when selected. */
    public void enableItemShiftingMode(boolean enable) {
        setItemHorizontalTranslationEnabled(enable);
    }

    /** Selects the index-th menu item; the selection listener runs as on a tap. */
    public void setCurrentItem(int index) {
        setSelectedItemId(getMenu().getItem(index).getItemId());
    }
}
