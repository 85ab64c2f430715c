/*
 * A Spinner that reports programmatic selections to an item-click listener it holds itself.
 * setSelection with one argument always notifies, while the two-argument form notifies only when
 * animate is true.
 */
package com.evnotec.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

public class MySpinner extends AppCompatSpinner {

    /**
     * Stored here instead of being passed to super, because Spinner's own setOnItemClickListener
     * throws an exception.
     */
    private OnItemClickListener itemClickListener;

    public MySpinner(Context context) {
        super(context);
    }

    public MySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MySpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setSelection(int position, boolean animate) {
        super.setSelection(position, animate);
        if (animate) {
            // Runs after super so the listener receives the newly selected view, position and id.
            notifyItemClick();
        }
    }

    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        notifyItemClick();
    }

    private void notifyItemClick() {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(this, getSelectedView(), getSelectedItemPosition(), getSelectedItemId());
        }
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }
}
