/*
 * Binds one about-screen row from the shared Datas.aboutList into name and value texts, reading
 * the item one position before the layout position. On the row named as the current version
 * (Chinese or English label), both texts get touch listeners that record the touched side and feed
 * events to a shared GestureDetector. The nested listener advances tapCount only for a fixed order
 * of sides and gestures, and after eight correct steps the next tap stores the developer-mode
 * preference and posts a mode-change event. A wrong step parks the counter at 99 until a long
 * press resets it.
 */
package com.evnotec.adapter2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.evnotec.app.R;
import com.evnotec.bean.CommonSetting;
import com.evnotec.bean.Datas;
import com.evnotec.library.utils.EvnotecLog;
import com.evnotec.library.utils.PreferenceCache;
import com.evnotec.utils.OnChangeModeEvent;
import com.mcxtzhang.commonadapter.rv.ViewHolder;
import com.mcxtzhang.commonadapter.rv.mul.IMulTypeHelper;

import org.greenrobot.eventbus.EventBus;

public class AboutHelper implements IMulTypeHelper {
    private static final String TAG = "AboutHelper";
    /**
     * Step of the sequence: 0 to 8 while correct, 99 after a mistake.
     */
    private int tapCount = 0;//记录点击的总次数
    /**
     * 1 for the name text, 2 for the value text; set just before each event reaches the detector,
     * so the callbacks see the side of the current gesture.
     */
    private int touchSide = 0;//记录点击的位置
    private GestureDetector gestureDetector;
    private Context context;

    @Override
    public int getItemLayoutId() {
        return R.layout.multitype_about;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBind(ViewHolder holder) {
        int position = holder.getLayoutPosition() - 1;//表头占一个位置

        // Kept for the preference write in the gesture listener.
        context = holder.itemView.getContext();

        if (Datas.getInstance().aboutList.size() > 0) {
            CommonSetting bean = Datas.getInstance().aboutList.get(position);
            if (bean != null) {
                holder.setText(R.id.item_name, bean.getName());
                holder.setText(R.id.item_value, bean.getValue());

                if (bean.getName().equals("当前版本") || bean.getName().equals("Current Version")) {
                    //按顺序点击名称和数值区域，开启开发者模式
                    ConstraintLayout layout = holder.getView(R.id.about_item);
                    // Each bind of this row replaces the detector, but tapCount and touchSide are
                    // fields, so progress survives a rebind.
                    gestureDetector = new GestureDetector(layout.getContext(), new SecretTapListener());
                    holder.setOnTouchListener(R.id.item_name, (v, event) -> onItemNameTouch(v, event));
                    holder.setOnTouchListener(R.id.item_value, (v, event) -> onItemValueTouch(v, event));
                }
            }
        }
    }

    //版本号手势检测监听器
    class SecretTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override//单击确定
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Order traced: name single 0→1, value single 1→2, name double 2→3, value double 3→4,
            // then the same four steps again up to 8.
            if (touchSide == 1 && (tapCount == 0 || tapCount == 4))//item_name,第一次，第五次
            {
                EvnotecLog.debug("左1下");
                tapCount++;
            } else if (touchSide == 2 && (tapCount == 1 || tapCount == 5))//item_value,第二次，第六次
            {
                EvnotecLog.debug("右1下");
                tapCount++;
            } else if (tapCount == 8) {
                EvnotecLog.debug("成功按照顺序点击10次");
                PreferenceCache.putBoolean(context, "Developer Mode", true);
                EventBus.getDefault().post(new OnChangeModeEvent(true));
            } else {
                EvnotecLog.debug("顺序错误" + touchSide);
                // 99 matches no branch, so every later tap returns here until onLongPress.
                tapCount = 99;
            }
            return super.onSingleTapConfirmed(e);
        }

        @Override//双击
        public boolean onDoubleTap(MotionEvent e) {
            if (touchSide == 1 && (tapCount == 2 || tapCount == 6))//第三次，第七次
            {
                EvnotecLog.debug("左2下");
                tapCount++;
            } else if (touchSide == 2 && (tapCount == 3 || tapCount == 7))//第四次，第8次
            {
                EvnotecLog.debug("右2下");
                tapCount++;
            } else if (tapCount == 8) {
                EvnotecLog.debug("成功按照顺序点击10次");
                PreferenceCache.putBoolean(context, "Developer Mode", true);
                EventBus.getDefault().post(new OnChangeModeEvent(true));
            } else {
                EvnotecLog.debug("顺序错误" + touchSide);
                tapCount = 99;
            }
            return super.onDoubleTap(e);
        }

        @Override//长按
        public void onLongPress(MotionEvent e) {
            // A long press is the only way back to 0, both after a mistake and after success.
            if (tapCount != 0) {
                EvnotecLog.debug("重置点击次数");
                tapCount = 0;
            }
        }
    }

    private boolean onItemNameTouch(View v, MotionEvent event) {
        touchSide = 1;//点击item_name区域
        // Returning true keeps the view receiving the whole event stream that the detector needs
        // to tell single, double and long taps apart.
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private boolean onItemValueTouch(View v, MotionEvent event) {
        touchSide = 2;//点击item_value区域
        gestureDetector.onTouchEvent(event);
        return true;
    }
}
