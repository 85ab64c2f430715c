/*
 * Supplies the FAQ list header layout; binding does nothing, so the header shows the layout as
 * inflated.
 */
package com.evnotec.header;

import com.evnotec.app.R;
import com.mcxtzhang.commonadapter.rv.IHeaderHelper;
import com.mcxtzhang.commonadapter.rv.ViewHolder;

public class FaqHeader implements IHeaderHelper {
    @Override
    public int getItemLayoutId() {
        return R.layout.layout_faq_header;
    }

    @Override
    public void onBind(ViewHolder holder) {
    }

}
