// Stands in for all-base-adapter's (mcxtzhang) rv.mul.IMulTypeHelper, which no registry here serves.
package com.mcxtzhang.commonadapter.rv.mul;

import com.mcxtzhang.commonadapter.rv.ViewHolder;

/** One row of a BaseMulTypeAdapter: its layout (also its view type), and how to fill it. */
public interface IMulTypeHelper {
    int getItemLayoutId();

    void onBind(ViewHolder holder);
}
