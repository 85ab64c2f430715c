// Stands in for all-base-adapter's (mcxtzhang) rv.mul.BaseMulTypeAdapter, which no registry here serves.
package com.mcxtzhang.commonadapter.rv.mul;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mcxtzhang.commonadapter.rv.ViewHolder;

import java.util.List;

/** Rows of several layouts: each item names its layout, which is also its view type, and binds itself. */
public class BaseMulTypeAdapter<T extends IMulTypeHelper> extends RecyclerView.Adapter<ViewHolder> {
    protected Context mContext;
    protected List<T> mDatas;

    public BaseMulTypeAdapter(Context context, List<T> datas) {
        mContext = context;
        mDatas = datas;
    }

    @Override
    public int getItemViewType(int position) {
        return mDatas.get(position).getItemLayoutId();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(viewType, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        mDatas.get(position).onBind(holder);
    }

    @Override
    public int getItemCount() {
        return mDatas == null ? 0 : mDatas.size();
    }
}
