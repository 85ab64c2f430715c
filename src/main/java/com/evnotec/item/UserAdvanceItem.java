package com.evnotec.item;

import android.view.View;

import com.evnotec.app.R;
import com.mcxtzhang.commonadapter.rv.ViewHolder;

/**
 * Gear row outside developer mode: shows the board's four values, but they can't be changed.
 */
public class UserAdvanceItem extends AdvanceItem {
    private static final int[] SLIDERS = {R.id.item_seekbar1, R.id.item_seekbar2, R.id.item_seekbar3, R.id.item_seekbar4};

    @Override
    public void onBind(ViewHolder viewHolder) {
        // Runs first, so the disabling below overrides any enabled state the parent bind sets.
        super.onBind(viewHolder);
        for (int id : SLIDERS) {
            View slider = viewHolder.getView(id);
            slider.setClickable(false);
            slider.setEnabled(false);
        }
    }
}
