package com.evnotec.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves space below each list item, and above the first one too when includeFirst is set.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private final int space;
    private final boolean includeFirst;

    public SpaceItemDecoration(int space, boolean includeFirst) {
        this.space = space;
        this.includeFirst = includeFirst;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Space on the bottom only keeps the gap between neighbours at one space, not two.
        outRect.bottom = space;
        // A view being removed has position NO_POSITION (-1), so it never gets the top space.
        if (includeFirst && parent.getChildAdapterPosition(view) == 0) outRect.top = space;
    }
}
