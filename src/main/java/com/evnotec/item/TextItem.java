/*
 * Binds a row with a NiceSpinner of four choices. The labels come from the board's string array
 * and are paired in order with four fixed drawables. A chosen index is stored back in the board
 * and posted on S_CACHE_PARAMETER.
 */
package com.evnotec.item;

import android.view.View;
import android.widget.AdapterView;

import com.evnotec.app.R;
import com.evnotec.bean.Datas;
import com.evnotec.bean.SkateBoard;
import com.evnotec.bean.Spinner;
import com.evnotec.library.event.BaseEvent.CommonEvent;
import com.evnotec.widget.NiceSpinner;
import com.mcxtzhang.commonadapter.rv.ViewHolder;
import com.mcxtzhang.commonadapter.rv.mul.IMulTypeHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class TextItem implements IMulTypeHelper {
    @Override
    public int getItemLayoutId() {
        return R.layout.multitype_ns;
    }

    @Override
    public void onBind(ViewHolder viewHolder) {
        // 获取位置
        int position = viewHolder.getLayoutPosition() - 1;

        if (Datas.getInstance().beanList.size() > 0) {
            SkateBoard skateBoard = Datas.getInstance().beanList.get(position);
            if (skateBoard != null) {
                // 设置名称
                viewHolder.setText(R.id.item_name, skateBoard.getItemName());

                List<Spinner> dataset = new ArrayList<>();
                // The string array must have at least four entries. Entry order decides which icon
                // each label gets, from default through custom.
                dataset.add(new Spinner(skateBoard.getStrArray()[0], R.drawable.ic_adv_default));
                dataset.add(new Spinner(skateBoard.getStrArray()[1], R.drawable.ic_adv_novice));
                dataset.add(new Spinner(skateBoard.getStrArray()[2], R.drawable.ic_adv_race));
                dataset.add(new Spinner(skateBoard.getStrArray()[3], R.drawable.ic_adv_custom));

                // 显示菜单
                NiceSpinner spinner = viewHolder.getView(R.id.item_ns);
                // 状态
                spinner.setClickable(skateBoard.isEnabled());
                spinner.setEnabled(skateBoard.isEnabled());
                spinner.attachDataSource(dataset);

                // A stored index past the list falls back to the first choice, so 5 shows choice 0
                // and 2 shows choice 2.
                spinner.setSelectedIndex(skateBoard.getCurrent() < dataset.size() ? skateBoard.getCurrent() : 0);
                // The lambda captures this bind's board and data index, so clicks update the entry
                // the row currently shows.
                spinner.addOnItemClickListener((parent, view, itemIndex, id) -> onSpinnerSelected(skateBoard, position, parent, view, itemIndex, id));
            }
        }
    }

    /**
     * 下拉选择
     */
    private static void onSpinnerSelected(SkateBoard skateBoard, int position, AdapterView parent, View view, int itemIndex, long id) {
        skateBoard.setCurrent(itemIndex);
        // 存储更改
        CommonEvent.S_CACHE_PARAMETER.setObject(position + 2);
        // The chosen index is posted as a float, with the object set to the data index plus 2, as
        // the other setting rows do.
        CommonEvent.S_CACHE_PARAMETER.setDatas((float) itemIndex);

        EventBus.getDefault().post(CommonEvent.S_CACHE_PARAMETER);
    }
}
