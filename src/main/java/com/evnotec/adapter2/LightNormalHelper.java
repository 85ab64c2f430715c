/*
 * Binds one light row from the shared Datas.lightList into name and value texts, and makes only
 * the personality-taillight row clickable; a click posts a go-to-taillight event on the default
 * EventBus.
 */
package com.evnotec.adapter2;

import android.annotation.SuppressLint;
import android.view.View;

import com.evnotec.app.R;
import com.evnotec.bean.CommonSetting;
import com.evnotec.bean.Datas;
import com.evnotec.library.event.BaseEvent;
import com.mcxtzhang.commonadapter.rv.ViewHolder;
import com.mcxtzhang.commonadapter.rv.mul.IMulTypeHelper;

import org.greenrobot.eventbus.EventBus;

public class LightNormalHelper implements IMulTypeHelper {
    @Override
    public int getItemLayoutId() {
        return R.layout.multitype_light_normal;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBind(ViewHolder holder) {
        // Layout position is used directly as the list index.
        int position = holder.getLayoutPosition();

        if(Datas.getInstance().lightList.size() > 0){
            CommonSetting bean = Datas.getInstance().lightList.get(position);
            if (bean != null) {
                holder.setText(R.id.item_name,bean.getName());
                holder.setText(R.id.item_value, bean.getValue());
                if(bean.getName().equals("个性尾灯") || bean.getName().equals("Personality taillight")){
                    holder.setOnClickListener(R.id.light_item, v -> onTailLightClick(v));
                } else {
                    // Rows are recycled views, so a view that once showed the taillight row would
                    // keep its click listener without this reset.
                    holder.setOnClickListener(R.id.light_item, null);
                }
            }
        }
    }

    private static void onTailLightClick(View v) {
        EventBus.getDefault().post(BaseEvent.GoToEvent.GOTO_TAIL_LIGHT);
    }
}
