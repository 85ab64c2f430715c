/*
 * Binds an on/off light row from Datas.lightList to a Switch, and on a user click copies the
 * switch state into the item and posts it through the shared S_CACHE_PARAMETER event.
 */
package com.evnotec.adapter2;

import android.view.View;
import android.widget.Switch;

import com.evnotec.app.R;
import com.evnotec.bean.CommonSetting;
import com.evnotec.bean.Datas;
import com.evnotec.library.event.BaseEvent;
import com.mcxtzhang.commonadapter.rv.ViewHolder;
import com.mcxtzhang.commonadapter.rv.mul.IMulTypeHelper;

import org.greenrobot.eventbus.EventBus;

/**
 * Light on/off row; the switch shows the item's checked state and turns it on or off.
 */
public class LightSwitchHelper implements IMulTypeHelper {
    @Override
    public int getItemLayoutId() {
        return R.layout.multitype_light_sw;
    }

    @Override
    public void onBind(ViewHolder holder) {
        int position = holder.getLayoutPosition();
        if(Datas.getInstance().lightList.size()>0) {
            CommonSetting bean = Datas.getInstance().lightList.get(position);
            if (bean != null) {
                holder.setText(R.id.item_name, bean.getName());
                Switch sw = holder.getView(R.id.item_switch);
                sw.setChecked(bean.isChecked());
                // A click listener, not a checked-change listener, so the setChecked call above
                // posts nothing during binding.
                sw.setOnClickListener(v -> onSwitchChanged(bean, sw, position,v));
            }
        }
    }

    private static void onSwitchChanged(CommonSetting bean, Switch sw, int position, View v) {
        // CompoundButton toggles before calling the click listener, so isChecked already holds the
        // new state.
        bean.setChecked(sw.isChecked());
        // The one static event object is filled then posted; e.g. position 0 switched on posts
        // object 2 and datas 1f.
        BaseEvent.CommonEvent.S_CACHE_PARAMETER.setObject(position + 2);
        BaseEvent.CommonEvent.S_CACHE_PARAMETER.setDatas(sw.isChecked() ? 1f : 0f);
        EventBus.getDefault().post(BaseEvent.CommonEvent.S_CACHE_PARAMETER);
    }
}
