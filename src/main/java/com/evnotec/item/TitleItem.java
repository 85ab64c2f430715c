/*
 * Binds a plain clickable row whose label comes from the board at the layout position minus 1.
 * Clicks are dispatched by that label text. Each recognised label, in its Chinese or English form,
 * leads to one EventBus post. The firmware entry also reads the developer-mode preference, and the
 * close-developer-mode entry clears it. Labels not listed do nothing.
 */
package com.evnotec.item;

import android.view.View;

import com.evnotec.app.R;
import com.evnotec.bean.Datas;
import com.evnotec.bean.SkateBoard;
import com.evnotec.library.event.BaseEvent.CommonEvent;
import com.evnotec.library.event.BaseEvent.GoToEvent;
import com.evnotec.library.utils.PreferenceCache;
import com.evnotec.utils.OnChangeModeEvent;
import com.mcxtzhang.commonadapter.rv.ViewHolder;
import com.mcxtzhang.commonadapter.rv.mul.IMulTypeHelper;

import org.greenrobot.eventbus.EventBus;

public class TitleItem implements IMulTypeHelper {
    /**
     * The default EventBus, taken once at construction and used by every click.
     */
    private EventBus eventBus;

    public TitleItem() {
        eventBus = EventBus.getDefault();
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.multitype_normal;
    }

    @Override
    public void onBind(ViewHolder viewHolder) {
        int position = viewHolder.getLayoutPosition() - 1;

        int length = Datas.getInstance().beanList.size();
        // This row also checks the upper bound, so a position past the end of beanList binds
        // nothing.
        if (length > 0 && position < length) {
            SkateBoard skateBoard = Datas.getInstance().beanList.get(position);
            if (skateBoard != null) {
                // 设置文本名称
                viewHolder.setText(R.id.name, skateBoard.getItemName());

                // 设置点击事件
                viewHolder.setOnClickListener(R.id.normal_item, v -> onItemClick(skateBoard, v));
            }
        }
    }

    /**
     * 各项的点击事件
     *
     * @param skateBoard 点击项
     * @param v          当前显示的View
     */
    private void onItemClick(SkateBoard skateBoard, View v) {
        // Labels are matched exactly, so the item name must equal one of the cases, including case
        // and spacing.
        switch (skateBoard.getItemName()) {
            case "\u56fa\u4ef6\u5347\u7ea7": // 固件升级
            case "Firmware upgrade":
                // The developer-mode preference chooses between the two firmware destinations; it
                // counts as off when it is not set.
                if (PreferenceCache.getBoolean(v.getContext(), "Developer Mode", false)) { // 开发者模式
                    eventBus.post(GoToEvent.GOTO_FIRMWARE_LIST);
                } else {
                    eventBus.post(GoToEvent.GOTO_FIRMWARE_ALL);
                }
                break;

            case "\u89e3\u9664\u65b0\u624b": // 解除新手
            case "Unnovice":
                eventBus.post(CommonEvent.S_SET_UNLOCK_LIMIT);
                break;

            case "\u6062\u590d\u9ed8\u8ba4": // 恢复默认
            case "Restore default":
                eventBus.post(CommonEvent.S_SET_LOCK_LIMIT);
                break;

            case "\u5173\u95ed\u5f00\u53d1\u8005\u6a21\u5f0f": // 关闭开发者模式
            case "Close developer mode":
                // The preference is written before the event is posted, so developer mode is
                // already off when OnChangeModeEvent(false) goes out.
                PreferenceCache.putBoolean(v.getContext(), "Developer Mode", false);
                eventBus.post(new OnChangeModeEvent(false));
                break;

            case "\u706f\u5149\u8bbe\u7f6e": // 灯光设置
            case "Light Setting":
                eventBus.post(GoToEvent.GOTO_LIGHT_SETTING);
                break;

            case "\u81ea\u9009\u6570\u636e\u5e93": // 自选数据库
            case "Optional database":
                eventBus.post(CommonEvent.A_SHOW_FILE_DIALOG);
                break;
        }
    }
}
