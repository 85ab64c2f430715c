// Stands in for all-base-adapter's (mcxtzhang) rv.IHeaderHelper, which no registry here serves.
package com.mcxtzhang.commonadapter.rv;

/** A header row of a HeaderFooterAdapter: its layout, and how to fill it. */
public interface IHeaderHelper {
    int getItemLayoutId();

    void onBind(ViewHolder holder);
}
