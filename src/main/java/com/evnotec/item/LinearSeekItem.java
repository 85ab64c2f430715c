/*
 * Binds a two-choice row from Datas.beanList, reading the item one position before the layout
 * position, showing its name and description and hiding it when isDisplay is false. When the item
 * is enabled, the left and right areas stand for current 0 and 1, and tapping the unselected side
 * opens a confirmation dialog. Confirming stores the new value, updates both areas' activated
 * state and posts the shared S_CACHE_PARAMETER event with position + 2 and the value.
 */
package com.evnotec.item;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evnotec.app.R;
import com.evnotec.bean.Datas;
import com.evnotec.bean.SkateBoard;
import com.evnotec.library.event.BaseEvent;
import com.mcxtzhang.commonadapter.rv.ViewHolder;
import com.mcxtzhang.commonadapter.rv.mul.IMulTypeHelper;

import org.greenrobot.eventbus.EventBus;

public class LinearSeekItem implements IMulTypeHelper {
    /**
     * Overwritten on every bind, so they hold the areas of the row bound last; confirmSelection
     * updates these.
     */
    private ConstraintLayout leftLayout,   rightLayout;

    @Override
    public int getItemLayoutId() {
        return R.layout.multitype_bridge;
    }

    @Override
    public void onBind(ViewHolder holder) {
        int position = holder.getLayoutPosition()-1;
        // The click lambdas below capture this context to build the dialog.
        Context context = holder.getView(R.id.layout_left).getRootView().getContext();
        if(Datas.getInstance().beanList.size()>0) {
            SkateBoard bean = Datas.getInstance().beanList.get(position);
            if (bean != null) {
                ConstraintLayout layout = holder.getView(R.id.layout_bridge);
                if (bean.isDisplay()){
                    layout.setVisibility(View.VISIBLE);
                    layout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }else{
                    layout.setVisibility(View.GONE);
                    // GONE alone can still leave a recycled row's height in place; height 0 makes
                    // it take no space, and WRAP_CONTENT restores it.
                    layout.getLayoutParams().height = 0;
                }
                holder.setText(R.id.item_name, bean.getItemName());
                holder.setText(R.id.item_desc, bean.getItemDesc());

                leftLayout = holder.getView(R.id.layout_left);
                rightLayout = holder.getView(R.id.layout_right);

                // A disabled row shows no choice and drops the click listeners of an earlier bind.
                if (bean.isEnabled()) {
                    leftLayout.setActivated(bean.getCurrent() == 0);
                    rightLayout.setActivated(bean.getCurrent() == 1);

                    leftLayout.setOnClickListener(v -> onLeftClick(bean, context, position, v));
                    rightLayout.setOnClickListener(v -> onRightClick(bean, context, position, v));
                } else {
                    leftLayout.setActivated(false);
                    rightLayout.setActivated(false);
                    leftLayout.setOnClickListener(null);
                    rightLayout.setOnClickListener(null);
                }
            }
        }
    }

    private void onLeftClick(SkateBoard bean, Context context, int position, View v) {
        // Tapping the side that is already selected does nothing.
        if(bean.getCurrent() != 0){
            showConfirmDialog(context, bean, position, 0);
        }
    }

    private void onRightClick(SkateBoard bean, Context context, int position, View v) {
        if(bean.getCurrent() != 1){
            showConfirmDialog(context, bean, position,1);
        }
    }

    private void showConfirmDialog(Context context, SkateBoard bean, int position, int current) {
        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .customView(R.layout.dialog_warning,true)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .build();

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_round_white);
        }

        ImageView iv_warning =  (ImageView) dialog.findViewById(R.id.iv_warning);
        iv_warning.setImageResource(R.drawable.ic_warning);

        TextView tv_title = (TextView) dialog.findViewById(R.id.tv_title);
        tv_title.setText(R.string.please_note);

        TextView tv_version = (TextView) dialog.findViewById(R.id.tv_version);
        // The message depends on the target value: 0 shows is_not_x1pro, 1 shows is_not_riot.
        tv_version.setText(context.getString(current == 0 ? R.string.is_not_x1pro : R.string.is_not_riot));

        TextView btn_cancel =  (TextView) dialog.findViewById(R.id.btn_cancel);
        TextView btn_confirm =  (TextView) dialog.findViewById(R.id.btn_confirm);

        // Cancel only dismisses; the item and both areas stay unchanged.
        btn_cancel.setOnClickListener(v -> dismissDialog(dialog, v));
        btn_confirm.setOnClickListener(v -> confirmSelection(bean, current, position, dialog, v));

        dialog.show();
    }

    private static void dismissDialog(MaterialDialog dialog, View v) {
        dialog.dismiss();
    }

    private void confirmSelection(SkateBoard bean, int current, int position, MaterialDialog dialog, View v) {
        // Trace: current 1, left tapped, confirm gives setCurrent(0), left activated, right not,
        // and posts object position + 2 with datas 0f.
        bean.setCurrent(current);
        leftLayout.setActivated(bean.getCurrent() == 0);
        rightLayout.setActivated(bean.getCurrent() == 1);

        // The one static event object is filled then posted, as in the light switch rows.
        BaseEvent.CommonEvent.S_CACHE_PARAMETER.setObject(position+2);
        BaseEvent.CommonEvent.S_CACHE_PARAMETER.setDatas((float) current);
        EventBus.getDefault().post(BaseEvent.CommonEvent.S_CACHE_PARAMETER);

        dialog.dismiss();
    }
}
