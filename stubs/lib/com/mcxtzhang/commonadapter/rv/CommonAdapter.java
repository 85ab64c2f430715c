// Stands in for all-base-adapter's (mcxtzhang) rv.CommonAdapter, which no registry here serves.
package com.mcxtzhang.commonadapter.rv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/** Rows of one layout over a list the caller owns; subclasses fill each row in convert. */
public abstract class CommonAdapter<T> extends RecyclerView.Adapter<ViewHolder> {
    protected Context mContext;
    protected List<T> mDatas;
    protected int mLayoutId;
    private OnItemClickListener<T> listener;

    public CommonAdapter(Context context, List<T> datas, int layoutId) {
        mContext = context;
        mDatas = datas;
        mLayoutId = layoutId;
    }

    public abstract void convert(ViewHolder holder, T item);

    public CommonAdapter<T> setOnItemClickListener(OnItemClickListener<T> listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder = new ViewHolder(LayoutInflater.from(mContext).inflate(mLayoutId, parent, false));
        holder.itemView.setOnClickListener(v -> {
            int pos = listPosition(parent, holder);
            if (listener != null && pos >= 0) listener.onItemClick(parent, v, mDatas.get(pos), pos);
        });
        holder.itemView.setOnLongClickListener(v -> {
            int pos = listPosition(parent, holder);
            return listener != null && pos >= 0 && listener.onItemLongClick(parent, v, mDatas.get(pos), pos);
        });
        return holder;
    }

    /** The row's index in mDatas: its place in the RecyclerView less any header rows before it. */
    private int listPosition(ViewGroup parent, ViewHolder holder) {
        int pos = holder.getAdapterPosition();
        RecyclerView.Adapter<?> outer = parent instanceof RecyclerView ? ((RecyclerView) parent).getAdapter() : null;
        if (pos >= 0 && outer instanceof HeaderFooterAdapter) {
            pos -= ((HeaderFooterAdapter) outer).getHeadersCount();
        }
        return pos < getItemCount() ? pos : -1;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        convert(holder, mDatas.get(position));
    }

    @Override
    public int getItemCount() {
        return mDatas == null ? 0 : mDatas.size();
    }
}
