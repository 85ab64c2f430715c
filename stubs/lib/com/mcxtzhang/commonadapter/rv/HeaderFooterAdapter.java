// Stands in for all-base-adapter's (mcxtzhang) rv.HeaderFooterAdapter, which no registry here serves.
package com.mcxtzhang.commonadapter.rv;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps an adapter and puts header rows before its rows: header i sits at position i, and inner
 * row n at position n + header count. Inner rows are bound here, so their holders'
 * getAdapterPosition() counts the headers too.
 */
public class HeaderFooterAdapter extends RecyclerView.Adapter<ViewHolder> {
    /**
     * This stub keeps header rows only. The library's adapter also has footer rows.
     */
    @SuppressWarnings("rawtypes")
    private final RecyclerView.Adapter inner;
    private final List<IHeaderHelper> headers = new ArrayList<>();

    @SuppressWarnings("rawtypes")
    public HeaderFooterAdapter(RecyclerView.Adapter inner) {
        this.inner = inner;
        inner.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int start, int count) {
                notifyItemRangeChanged(start + headers.size(), count);
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                notifyItemRangeInserted(start + headers.size(), count);
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                notifyItemRangeRemoved(start + headers.size(), count);
            }

            @Override
            public void onItemRangeMoved(int from, int to, int count) {
                notifyDataSetChanged();
            }
        });
    }

    /** Puts (or replaces) the header at headerPos; the caller notifies the change. */
    public void setHeaderView(int headerPos, IHeaderHelper header) {
        if (headerPos < headers.size()) {
            headers.set(headerPos, header);
        } else {
            headers.add(header);
        }
    }

    int getHeadersCount() {
        return headers.size();
    }

    @Override
    public int getItemCount() {
        return headers.size() + inner.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        // A header's type is its layout id; the inner adapter's own types never collide with it.
        return position < headers.size()
                ? headers.get(position).getItemLayoutId()
                : inner.getItemViewType(position - headers.size());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        for (IHeaderHelper header : headers) {
            if (header.getItemLayoutId() == viewType) {
                return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
            }
        }
        return (ViewHolder) inner.onCreateViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (position < headers.size()) {
            headers.get(position).onBind(holder);
        } else {
            inner.onBindViewHolder(holder, position - headers.size());
        }
    }
}
