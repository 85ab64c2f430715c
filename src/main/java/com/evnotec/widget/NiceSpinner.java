package com.evnotec.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.AdapterView;
import android.widget.ListPopupWindow;

import androidx.appcompat.widget.AppCompatTextView;

import com.evnotec.adapter.SkipFirstSpinnerAdapter;
import com.evnotec.adapter.SpinnerAdapter;
import com.evnotec.app.R;
import com.evnotec.bean.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * Drop-down on a TextView: shows the selected item (icon and name); a tap opens a list of the
 * other items, and picking one selects it and tells the listener its index in the data source.
 */
public class NiceSpinner extends AppCompatTextView {

    private List<Spinner> items = new ArrayList<>();
    private SkipFirstSpinnerAdapter<Spinner> adapter;
    private int selectedIndex;
    private AdapterView.OnItemClickListener listener;

    public NiceSpinner(Context context) {
        super(context);
        init();
    }

    public NiceSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NiceSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setGravity(Gravity.CENTER_VERTICAL);
        setCompoundDrawablePadding(DensityUtils.dp2px(8));
        setOnClickListener(v -> showDropDown());
    }

    /**
     * The list is kept by reference and must not be empty, since index 0 is selected at once.
     */
    public void attachDataSource(List<Spinner> dataset) {
        items = dataset;
        // the text background is cleared again by the adapter on every row
        adapter = new SkipFirstSpinnerAdapter<>(getContext(), dataset, R.layout.spinner_list_item,
                android.R.drawable.list_selector_background, new SpinnerAdapter.DefaultSpannableConverter());
        setSelectedIndex(0);
    }

    /**
     * Needs attachDataSource first. index must lie within the data list.
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
        // The drop-down leaves out the selected item.
        adapter.setSkipPosition(index);
        setText(items.get(index).getName());
        setCompoundDrawablesWithIntrinsicBounds(items.get(index).getResId(), 0, 0, 0);
    }

    /** The latest listener replaces the one before, as list rows are bound again and again. */
    public void addOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.listener = listener;
    }

    private void showDropDown() {
        if (adapter == null) {
            return;
        }
        // A new popup on each tap, so it always reflects the current skip position.
        ListPopupWindow popup = new ListPopupWindow(getContext());
        popup.setAnchorView(this);
        popup.setAdapter(adapter);
        popup.setModal(true);
        popup.setOnItemClickListener((parent, view, position, id) -> {
            // the list hides the selected item: positions from it on are one further in the data
            int index = position >= selectedIndex ? position + 1 : position;
            // With selectedIndex 2, list positions 0 and 1 stay 0 and 1, and position 2 becomes
            // item 3.
            setSelectedIndex(index);
            popup.dismiss();
            if (listener != null) {
                // The listener gets the data index, not the list position, while view and id come
                // from the popup row.
                listener.onItemClick(parent, view, index, id);
            }
        });
        popup.show();
    }
}
