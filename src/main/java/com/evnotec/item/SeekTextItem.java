/*
 * Binds a row with one SignSeekBar for a board setting taken from beanList at the layout position
 * minus 1. When the user picks a value, it is stored in the board and posted on S_CACHE_PARAMETER
 * with the data index plus 2 as the object.
 */
package com.evnotec.item;

import com.evnotec.app.R;
import com.evnotec.bean.Datas;
import com.evnotec.bean.SkateBoard;
import com.evnotec.library.event.BaseEvent.CommonEvent;
import com.evnotec.widget.SignSeekBar;
import com.mcxtzhang.commonadapter.rv.ViewHolder;
import com.mcxtzhang.commonadapter.rv.mul.IMulTypeHelper;

import org.greenrobot.eventbus.EventBus;

public class SeekTextItem implements IMulTypeHelper {
    @Override
    public int getItemLayoutId() {
        return R.layout.multitype_sb;
    }

    @Override
    public void onBind(ViewHolder viewHolder) {
        // 设置位置信息
        int position = viewHolder.getLayoutPosition() - 1;

        if (Datas.getInstance().beanList.size() > 0) {
            SkateBoard skateBoard = Datas.getInstance().beanList.get(position);
            if (skateBoard != null) {
                // 设置名称
                viewHolder.setText(R.id.item_name, skateBoard.getItemName());
                // 滑动条介绍
                viewHolder.setText(R.id.item_desc, skateBoard.getItemDesc());
                // 滑动的滑动条
                SignSeekBar signSeekBar = viewHolder.getView(R.id.item_seekbar);

                signSeekBar.setClickable(skateBoard.isEnabled());
                signSeekBar.setEnabled(skateBoard.isEnabled());
                // A stored value below 1 or above the bar's max is shown as 0. For example,
                // current 0 shows 0, current 6 with max 5 shows 0, and current 3 shows 3.
                if (skateBoard.getCurrent() - 1 < 0 || skateBoard.getCurrent() > signSeekBar.getMax()) {
                    signSeekBar.setProgress(0);
                } else {
                    signSeekBar.setProgress(skateBoard.getCurrent());
                }
                // The side labels come from the board's string array, so they change with each
                // bound board.
                signSeekBar.setSidesLabels(skateBoard.getStrArray());
                signSeekBar.setOnProgressChangedListener(new SignSeekBar.ProgressListener() {
                    @Override
                    public void onProgressChanged(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUserTouch) {

                    }

                    @Override
                    public void onProgressFinished(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUserTouch) {
                    }

                    // Only the pick callback stores anything; the changed and finished callbacks
                    // are empty. The int progress is stored as is and sent as a float, with the
                    // object set to position + 2 (layout position 4 gives 5).
                    @Override
                    public void onProgressPicked(SignSeekBar signSeekBar, int progress, float progressFloat) {
                        skateBoard.setCurrent(progress);

                        // 存储参数
                        CommonEvent.S_CACHE_PARAMETER.setObject(position + 2);
                        CommonEvent.S_CACHE_PARAMETER.setDatas((float) progress);
                        EventBus.getDefault().post(CommonEvent.S_CACHE_PARAMETER);
                    }
                });
            }
        }
    }
}
