/*
 * Binds a row with four IndicatorSeekBars, each showing a percentage from one of the first four
 * entries of the board's bean list. When the user releases any bar, adjustSeekBars pulls bars down
 * so that bar 1 ≤ bar 2 ≤ bar 3 ≤ bar 4, refreshes the labels and writes all four values back into
 * the board. saveParameters then posts them on the shared S_CACHE_PARAMETER event. onBind stores
 * the board and views in fields, and the listeners and both helpers read those fields, so they act
 * on the row this helper instance bound most recently.
 */
package com.evnotec.item;

import android.widget.TextView;

import com.evnotec.app.R;
import com.evnotec.bean.Datas;
import com.evnotec.bean.SkateBoard;
import com.evnotec.library.event.BaseEvent.CommonEvent;
import com.evnotec.library.utils.EvnotecLog;
import com.mcxtzhang.commonadapter.rv.ViewHolder;
import com.mcxtzhang.commonadapter.rv.mul.IMulTypeHelper;
import com.warkiz.widget.IndicatorSeekBar;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class AdvanceItem implements IMulTypeHelper {
    /**
     * Set on each bind and read later by the touch listeners, adjustSeekBars and saveParameters,
     * together with the view fields below.
     */
    private SkateBoard board;
    private TextView value1Text;
    private TextView value2Text;
    private TextView value3Text;
    private TextView value4Text;
    private IndicatorSeekBar seekBar1;
    private IndicatorSeekBar seekBar2;
    private IndicatorSeekBar seekBar3;
    private IndicatorSeekBar seekBar4;
    /**
     * The data index, which is the layout position minus 1 because the first row is not in
     * beanList; saveParameters sends it plus 2.
     */
    private int position;

    @Override
    public int getItemLayoutId() {
        return R.layout.multitype_four_sb;
    }

    @Override
    public void onBind(ViewHolder viewHolder) {
        // 条目位置（减去第一项）
        position = viewHolder.getLayoutPosition() - 1;

        // Only emptiness is checked, so the position minus 1 must still fall inside beanList.
        if (Datas.getInstance().beanList.size() > 0) {
            // The board must hold at least four beans, since entries 0 to 3 are read without a
            // size check.
            board = Datas.getInstance().beanList.get(position);

            if (board != null) {
                // 设置名称
                viewHolder.setText(R.id.item_name, board.getItemName());

                // 获取Value文本框
                value1Text = viewHolder.getView(R.id.item_value1);
                value2Text = viewHolder.getView(R.id.item_value2);
                value3Text = viewHolder.getView(R.id.item_value3);
                value4Text = viewHolder.getView(R.id.item_value4);

                // 滑动条
                seekBar1 = viewHolder.getView(R.id.item_seekbar1);
                seekBar2 = viewHolder.getView(R.id.item_seekbar2);
                seekBar3 = viewHolder.getView(R.id.item_seekbar3);
                seekBar4 = viewHolder.getView(R.id.item_seekbar4);

                // 初始值
                value1Text.setText(String.format(Locale.getDefault(), "%d%%",
                        (int) board.getBeanList().get(0).getPercent()));
                value2Text.setText(String.format(Locale.getDefault(), "%d%%",
                        (int) board.getBeanList().get(1).getPercent()));
                value3Text.setText(String.format(Locale.getDefault(), "%d%%",
                        (int) board.getBeanList().get(2).getPercent()));
                value4Text.setText(String.format(Locale.getDefault(), "%d%%",
                        (int) board.getBeanList().get(3).getPercent()));
                // 启用状态
                seekBar1.setClickable(board.isEnabled());
                seekBar1.setEnabled(board.isEnabled());
                seekBar2.setClickable(board.isEnabled());
                seekBar2.setEnabled(board.isEnabled());
                seekBar3.setClickable(board.isEnabled());
                seekBar3.setEnabled(board.isEnabled());
                seekBar4.setClickable(board.isEnabled());
                seekBar4.setEnabled(board.isEnabled());
                // 初始值
                seekBar1.setProgress(board.getBeanList().get(0).getPercent());
                seekBar2.setProgress(board.getBeanList().get(1).getPercent());
                seekBar3.setProgress(board.getBeanList().get(2).getPercent());
                seekBar4.setProgress(board.getBeanList().get(3).getPercent());
                // 拖动事件
                seekBar1.setOnSeekChangeListener(new IndicatorSeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(IndicatorSeekBar seekBar, int progress, float progressFloat, boolean fromUserTouch) {

                    }

                    @Override
                    public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                        // adjustSeekBars runs before saveParameters, so the posted values are the
                        // ones after the ordering rule is applied.
                        adjustSeekBars(); // 调整其他进度条
                        saveParameters();
                    }

                    @Override
                    public void onStartTrackingTouch(IndicatorSeekBar seekBar, int progress) {

                    }

                    @Override
                    public void onSectionChanged(IndicatorSeekBar seekBar, int progress, String progressString, boolean fromUserTouch) {

                    }
                });

                seekBar2.setOnSeekChangeListener(new IndicatorSeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(IndicatorSeekBar seekBar, int progress, float progressFloat, boolean fromUserTouch) {

                    }

                    @Override
                    public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                        adjustSeekBars();
                        board.getBeanList().get(1).setPercent(seekBar.getProgressFloat());
                        saveParameters();
                    }

                    @Override
                    public void onStartTrackingTouch(IndicatorSeekBar seekBar, int progress) {

                    }

                    @Override
                    public void onSectionChanged(IndicatorSeekBar seekBar, int progress, String progressString, boolean fromUserTouch) {

                    }
                });

                seekBar3.setOnSeekChangeListener(new IndicatorSeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(IndicatorSeekBar seekBar, int progress, float progressFloat, boolean fromUserTouch) {

                    }

                    @Override
                    public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                        adjustSeekBars();
                        board.getBeanList().get(2).setPercent(seekBar.getProgressFloat());
                        saveParameters();
                    }

                    @Override
                    public void onStartTrackingTouch(IndicatorSeekBar seekBar, int progress) {

                    }

                    @Override
                    public void onSectionChanged(IndicatorSeekBar seekBar, int progress, String progressString, boolean fromUserTouch) {

                    }
                });

                seekBar4.setOnSeekChangeListener(new IndicatorSeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(IndicatorSeekBar seekBar, int progress, float progressFloat, boolean fromUserTouch) {

                    }

                    @Override
                    public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                        adjustSeekBars();
                        saveParameters();
                    }

                    @Override
                    public void onStartTrackingTouch(IndicatorSeekBar seekBar, int progress) {

                    }

                    @Override
                    public void onSectionChanged(IndicatorSeekBar seekBar, int progress, String progressString, boolean fromUserTouch) {

                    }
                });
            }
        }
    }

    /**
     * 调整各进度条之间的关系
     */
    private void adjustSeekBars() {
        // The checks run from the top bar down and only ever lower a bar, so one change can
        // cascade. With 50, 60, 70 and bar 4 dragged to 40, bars 3, 2 and 1 all become 40. With
        // 10, 20, 30, 40 and bar 1 dragged to 35, bar 1 is pulled back to 20.
        if (seekBar4.getProgressFloat() < seekBar3.getProgressFloat()) {
            seekBar3.setProgress(seekBar4.getProgressFloat());
        }

        if (seekBar3.getProgressFloat() < seekBar2.getProgressFloat()) {
            seekBar2.setProgress(seekBar3.getProgressFloat());
        }

        if (seekBar2.getProgressFloat() < seekBar1.getProgressFloat()) {
            seekBar1.setProgress(seekBar2.getProgressFloat());
        }

        // Labels use the integer progress of the bars after the adjustment above.
        value1Text.setText(String.format(Locale.getDefault(), "%d%%", seekBar1.getProgress()));
        value2Text.setText(String.format(Locale.getDefault(), "%d%%", seekBar2.getProgress()));
        value3Text.setText(String.format(Locale.getDefault(), "%d%%", seekBar3.getProgress()));
        value4Text.setText(String.format(Locale.getDefault(), "%d%%", seekBar4.getProgress()));

        // Writing the adjusted values into the board lets the next bind of this row restore them.
        board.getBeanList().get(0).setPercent(seekBar1.getProgressFloat());
        board.getBeanList().get(1).setPercent(seekBar2.getProgressFloat());
        board.getBeanList().get(2).setPercent(seekBar3.getProgressFloat());
        board.getBeanList().get(3).setPercent(seekBar4.getProgressFloat());

        EvnotecLog.error("seekbar 1 value: " + seekBar1.getProgress());
        EvnotecLog.error("seekbar 2 value: " + seekBar2.getProgress());
        EvnotecLog.error("seekbar 3 value: " + seekBar3.getProgress());
        EvnotecLog.error("seekbar 4 value: " + seekBar4.getProgress());
    }

    /**
     * 保存数据更改
     */
    private void saveParameters() {
        EvnotecLog.error("保存参数");
        // 存储更改
        CommonEvent.S_CACHE_PARAMETER.setObject(position + 2);
        CommonEvent.S_CACHE_PARAMETER.setDatas(
                seekBar1.getProgressFloat(),
                seekBar2.getProgressFloat(),
                seekBar3.getProgressFloat(),
                seekBar4.getProgressFloat());

        EventBus.getDefault().post(CommonEvent.S_CACHE_PARAMETER);
    }
}
