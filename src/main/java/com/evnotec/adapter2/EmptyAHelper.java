/*
 * Supplies an empty spacer row layout; binding sets nothing.
 */
package com.evnotec.adapter2;

import com.evnotec.app.R;
import com.mcxtzhang.commonadapter.rv.ViewHolder;
import com.mcxtzhang.commonadapter.rv.mul.IMulTypeHelper;

public class EmptyAHelper implements IMulTypeHelper {
    @Override
    public int getItemLayoutId() {
        return R.layout.multitype_empty_a;
    }

    @Override
    public void onBind(ViewHolder holder) {
    }
}
