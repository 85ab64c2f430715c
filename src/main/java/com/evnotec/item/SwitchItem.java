/*
 * Binds a row with a Switch for an on/off board setting taken from beanList at the layout position
 * minus 1. A row whose board is not marked for display is collapsed. A click copies the switch
 * state into the board and posts it on S_CACHE_PARAMETER as 1.0 or 0.0.
 */
package com.evnotec.item;

import android.view.View;
import android.widget.Switch;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.evnotec.app.R;
import com.evnotec.bean.Datas;
import com.evnotec.bean.SkateBoard;
import com.evnotec.library.event.BaseEvent.CommonEvent;
import com.mcxtzhang.commonadapter.rv.ViewHolder;
import com.mcxtzhang.commonadapter.rv.mul.IMulTypeHelper;

import org.greenrobot.eventbus.EventBus;

public class SwitchItem implements IMulTypeHelper {
    @Override
    public int getItemLayoutId() {
        return R.layout.multitype_sw;
    }

    @Override
    public void onBind(ViewHolder viewHolder) {
        int position = viewHolder.getLayoutPosition() - 1;
        if (Datas.getInstance().beanList.size() > 0) {
            SkateBoard skateBoard = Datas.getInstance().beanList.get(position); // 获得数据
            if (skateBoard != null) {
                ConstraintLayout layout = viewHolder.getView(R.id.layout_sw);
                // Each branch sets both visibility and height because row views are recycled: a
                // view collapsed by an earlier bind returns to wrap-content when it shows a
                // displayed board again.
                if (skateBoard.isDisplay()) {
                    layout.setVisibility(View.VISIBLE);
                    layout.getLayoutParams().height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
                } else {
                    layout.setVisibility(View.GONE);
                    layout.getLayoutParams().height = 0;
                }

                // 设置名称
                viewHolder.setText(R.id.item_name, skateBoard.getItemName());
                // 介绍
                viewHolder.setText(R.id.item_desc, skateBoard.getItemDesc());
                // Switch按钮
                Switch aSwitch = viewHolder.getView(R.id.item_switch);
                // 状态
                aSwitch.setClickable(skateBoard.isEnabled());
                aSwitch.setEnabled(skateBoard.isEnabled());
                // 初始状态
                viewHolder.setChecked(R.id.item_switch, skateBoard.getItemSW());
                // 监听切换
                viewHolder.setOnClickListener(R.id.item_switch, v -> onSwitchToggled(skateBoard, aSwitch, position, v));
            }
        }
    }

    /**
     * 监听按钮状态变化
     */
    private static void onSwitchToggled(SkateBoard skateBoard, Switch aSwitch, int position, View v) {
        skateBoard.setItemSW(aSwitch.isChecked());

        // 存储更改
        CommonEvent.S_CACHE_PARAMETER.setObject(position + 2);
        CommonEvent.S_CACHE_PARAMETER.setDatas(aSwitch.isChecked() ? 1.0f : 0.0f);

        EventBus.getDefault().post(CommonEvent.S_CACHE_PARAMETER);
    }
}
