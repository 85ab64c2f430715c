/*
 * Supplies a second empty spacer row layout; binding sets nothing.
 */
package com.evnotec.item;

import com.evnotec.app.R;
import com.mcxtzhang.commonadapter.rv.ViewHolder;
import com.mcxtzhang.commonadapter.rv.mul.IMulTypeHelper;

public class DividerItem implements IMulTypeHelper {
    @Override
    public int getItemLayoutId() {
        return R.layout.multitype_empty_b;
    }

    @Override
    public void onBind(ViewHolder holder) {
    }
}
