// Stands in for all-base-adapter's (mcxtzhang) rv.OnItemClickListener, which no registry here serves.
package com.mcxtzhang.commonadapter.rv;

import android.view.View;
import android.view.ViewGroup;

/** Row taps of a CommonAdapter: parent is the RecyclerView, position the item's index in the list. */
public interface OnItemClickListener<T> {
    void onItemClick(ViewGroup parent, View view, T item, int position);

    boolean onItemLongClick(ViewGroup parent, View view, T item, int position);
}
