/*
 * Binds one battery row from the shared Datas.batteryList into its name and value texts.
 */
package com.evnotec.adapter2;

import android.annotation.SuppressLint;

import com.evnotec.app.R;
import com.evnotec.bean.CommonSetting;
import com.evnotec.bean.Datas;
import com.mcxtzhang.commonadapter.rv.ViewHolder;
import com.mcxtzhang.commonadapter.rv.mul.IMulTypeHelper;

public class BatteryHelper implements IMulTypeHelper {
    @Override
    public int getItemLayoutId() {
        return R.layout.multitype_battery;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBind(ViewHolder holder) {
        // Unlike the about rows, there is no header offset: layout position equals list index.
        int position = holder.getLayoutPosition();

        // An empty list leaves the row's texts as they were.
        if(Datas.getInstance().batteryList.size() > 0){
            CommonSetting bean = Datas.getInstance().batteryList.get(position);
            if (bean != null) {
                holder.setText(R.id.item_name, bean.getName());
                holder.setText(R.id.item_value, bean.getValue());
            }
        }
    }
}
