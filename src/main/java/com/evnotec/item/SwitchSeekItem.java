/*
 * Binds one list row that pairs an on/off switch with a stepped slider for one SkateBoard setting
 * from the shared Datas list. User changes become S_CACHE_PARAMETER events on the default
 * EventBus. Each bind reads the cached Mileage to set lowMileage, which caps the level at 2 and
 * makes turning safe mode off ask for confirmation. The switch's click listener posts the on/off
 * value. Its checked-change listener enables or disables the slider and attaches a new progress
 * listener, and a bind-time progress listener covers rows that start switched on. The board's
 * current value is 1-based while slider progress is 0-based, so each conversion shifts by one.
 */
package com.evnotec.item;

import android.content.Context;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evnotec.app.R;
import com.evnotec.bean.Datas;
import com.evnotec.bean.SkateBoard;
import com.evnotec.library.event.BaseEvent;
import com.evnotec.library.help.Mileage;
import com.evnotec.library.utils.PreferenceCache;
import com.evnotec.widget.SignSeekBar;
import com.mcxtzhang.commonadapter.rv.ViewHolder;
import com.mcxtzhang.commonadapter.rv.mul.IMulTypeHelper;

import org.greenrobot.eventbus.EventBus;

public class SwitchSeekItem implements IMulTypeHelper {
    /**
     * Kept on the instance and overwritten by every bind, so listeners from rows bound earlier
     * read whatever value the latest bind left here.
     */
    private boolean lowMileage = false;
    @Override
    public int getItemLayoutId() {
        // This layout must hold the item_name, item_desc, item_switch and item_seekbar views that
        // onBind looks up.
        return R.layout.multitype_sw_sb;
    }
    @Override
    public void onBind(final ViewHolder holder) {
        // Row positions are offset by one, so position 1 reads beanList index 0. The index is also
        // the base for the parameter slots posted below: itemPos, itemPos + 1 and itemPos + 2.
        final int itemPos = holder.getLayoutPosition() - 1;
        // Used only for reading PreferenceCache and building the warning dialog.
        final Context context = holder.getView(R.id.item_name).getRootView().getContext();
        // With an empty list nothing is bound, and the row's views keep whatever they showed
        // before.
        if (Datas.getInstance().beanList.size() > 0) {
            try {
                // The cached value is divided by 1000 and compared with 10. For example, 8500
                // gives 8.5 and counts as low, while 12000 gives 12 and does not. No cached object
                // counts as low. If reading throws, lowMileage keeps the value an earlier bind
                // left, which starts as false.
                Mileage mileage = (Mileage) PreferenceCache.getObject(context, "Mileage");
                if (mileage != null) {
                    float kilometres = mileage.getMileage();
                    kilometres = kilometres / 1000.0f;
                    lowMileage = kilometres < 10.0f;
                } else {
                    lowMileage = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            final SkateBoard skateBoard = Datas.getInstance().beanList.get(itemPos);
            // A null entry is skipped and leaves the row's views untouched.
            if (skateBoard != null) {
                holder.setText(R.id.item_name, skateBoard.getItemName());
                holder.setText(R.id.item_desc, skateBoard.getItemDesc());
                final SignSeekBar seekBar = holder.getView(R.id.item_seekbar);
                final Switch sw = holder.getView(R.id.item_switch);
                // A board that is not enabled leaves the switch inert, and the slider too, since
                // both take isEnabled.
                sw.setClickable(skateBoard.isEnabled());
                sw.setEnabled(skateBoard.isEnabled());
                // The last bind's listener goes first, so setting this item's state does not run
                // it for the item that the view showed before.
                sw.setOnCheckedChangeListener(null);
                holder.setChecked(R.id.item_switch, skateBoard.getItemSW());
                // On a tap, CompoundButton toggles its state and runs the checked-change listener
                // before this click listener, so sw.isChecked() already holds the new state here.
                // Safe mode posts to slot itemPos and standby time to itemPos + 1, with 1 for on
                // and 0 for off. Any other name is stored on the board but not posted.
                holder.setOnClickListener(R.id.item_switch, view -> {
                    skateBoard.setItemSW(sw.isChecked());
                    switch (skateBoard.getItemName()) {
                        case "安全模式"://安全模式 | Safe mode
                        case "Safe mode":
                            // S_CACHE_PARAMETER is one shared constant, so each branch fills in
                            // its slot and value immediately before posting it.
                            BaseEvent.CommonEvent.S_CACHE_PARAMETER.setObject(itemPos);
                            BaseEvent.CommonEvent.S_CACHE_PARAMETER.setDatas(sw.isChecked() ? 1.0f : 0f);
                            EventBus.getDefault().post(BaseEvent.CommonEvent.S_CACHE_PARAMETER);
                            break;
                        case "待机时长"://待机时长 | Standby Time
                        case "Standby Time":
                            BaseEvent.CommonEvent.S_CACHE_PARAMETER.setObject(itemPos + 1);
                            BaseEvent.CommonEvent.S_CACHE_PARAMETER.setDatas(sw.isChecked() ? 1.0f : 0f);
                            EventBus.getDefault().post(BaseEvent.CommonEvent.S_CACHE_PARAMETER);
                            break;
                    }
                });
                // Turning the switch on installs a fresh progress listener, which replaces the one
                // set on bind below. Like that one, it caps safe mode at 2 on a low-mileage board.
                sw.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (isChecked) {
                        seekBar.setClickable(skateBoard.isEnabled());
                        seekBar.setEnabled(skateBoard.isEnabled());

                        // A current of 0 or below maps to progress 0. For example, current 3 puts
                        // the slider at progress 2.
                        seekBar.setProgress(skateBoard.getCurrent() - 1 >= 0 ? skateBoard.getCurrent() - 1 : 0);
                        seekBar.setSidesLabels(skateBoard.getStrArray());
                        seekBar.setOnProgressChangedListener(new SignSeekBar.ProgressListener() {
                            @Override
                            public void onProgressPicked(SignSeekBar signSeekBar, int progress, float progressFloat) {
                                skateBoard.setCurrent(progress + 1);
                                switch (skateBoard.getItemName()) {
                                    case "安全模式"://安全模式 | Safe mode
                                    case "Safe mode":
                                        // With lowMileage, picking progress 4 stores current 2 and
                                        // posts 2.0 to slot itemPos + 1. Without low mileage the
                                        // same pick stores and posts 5.
                                        if (lowMileage && progress > 1) {
                                            progress = 1;
                                            skateBoard.setCurrent(2);
                                        }
                                        BaseEvent.CommonEvent.S_CACHE_PARAMETER.setObject(itemPos + 1);
                                        BaseEvent.CommonEvent.S_CACHE_PARAMETER.setDatas((float) (progress + 1));
                                        EventBus.getDefault().post(BaseEvent.CommonEvent.S_CACHE_PARAMETER);
                                        break;
                                    case "待机时长"://待机时长 | Standby Time
                                    case "Standby Time":
                                        // Standby time posts its value one slot past its switch
                                        // slot, and it is never capped.
                                        BaseEvent.CommonEvent.S_CACHE_PARAMETER.setObject(itemPos + 2);
                                        BaseEvent.CommonEvent.S_CACHE_PARAMETER.setDatas((float) (progress + 1));
                                        EventBus.getDefault().post(BaseEvent.CommonEvent.S_CACHE_PARAMETER);
                                        break;
                                }
                            }

                            @Override
                            public void onProgressFinished(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUserTouch) {

                            }

                            @Override
                            public void onProgressChanged(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUserTouch) {

                            }
                        });
                    } else {
                        // Turning off safe mode on a board with little mileage asks for confirmation first
                        if (lowMileage && (skateBoard.getItemName().equals("安全模式") || skateBoard.getItemName().equals("Safe mode"))
                                && Datas.getInstance().currentInformation != null) {
                            // Back presses and outside touches cannot close the dialog, so it
                            // closes only through its two buttons.
                            MaterialDialog materialDialog = new MaterialDialog.Builder(context)
                                    .customView(R.layout.dialog_warning, true)
                                    .cancelable(false)
                                    .canceledOnTouchOutside(false)
                                    .build();
                            // getWindow can return null, and the rounded background is applied
                            // only when a window exists.
                            if (materialDialog.getWindow() != null) {
                                materialDialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_round_white);
                            }
                            // The custom dialog_warning layout must contain btn_cancel and
                            // btn_confirm, because both are dereferenced right away.
                            TextView cancel = (TextView) materialDialog.findViewById(R.id.btn_cancel);
                            TextView confirm = (TextView) materialDialog.findViewById(R.id.btn_confirm);
                            cancel.setOnClickListener(v -> {
                                // Re-checking the switch fires the checked-change listener with
                                // true. That re-enables the slider and restores its progress.
                                // The off that the click stored and cached goes back to on.
                                sw.setChecked(true);
                                skateBoard.setItemSW(true);
                                // Posts 1 to slot itemPos, the same slot the click listener uses
                                // for safe mode's switch.
                                BaseEvent.CommonEvent.S_CACHE_PARAMETER.setObject(itemPos);
                                BaseEvent.CommonEvent.S_CACHE_PARAMETER.setDatas(1.0f);
                                EventBus.getDefault().post(BaseEvent.CommonEvent.S_CACHE_PARAMETER);
                                materialDialog.dismiss();
                            });
                            confirm.setOnClickListener(v -> {
                                // Confirming applies the same disabled state as a plain
                                // switch-off. The board's current is left unchanged, so turning
                                // the switch back on restores the slider's earlier position.
                                seekBar.setClickable(false);
                                seekBar.setEnabled(false);
                                seekBar.setProgress(0);
                                seekBar.setSidesLabels(skateBoard.getStrArray());
                                materialDialog.dismiss();
                            });
                            materialDialog.show();
                        } else {
                            // Without low mileage, for standby time, or when currentInformation is
                            // null, switching off disables the slider at once with no dialog.
                            seekBar.setClickable(false);
                            seekBar.setEnabled(false);
                            seekBar.setProgress(0);
                            seekBar.setSidesLabels(skateBoard.getStrArray());
                        }
                    }
                });
                // The initial slider state follows the board's stored switch value, using the same
                // steps the checked-change listener runs when the switch turns on.
                if (skateBoard.getItemSW()) {
                    seekBar.setClickable(skateBoard.isEnabled());
                    seekBar.setEnabled(skateBoard.isEnabled());
                    seekBar.setProgress(skateBoard.getCurrent()-1 >= 0 ? skateBoard.getCurrent()-1 : 0);
                    seekBar.setSidesLabels(skateBoard.getStrArray());
                    // This listener is in place only while the switch is still on from bind. After
                    // toggling off and back on, the one set by the checked-change listener takes over.
                    seekBar.setOnProgressChangedListener(new SignSeekBar.ProgressListener() {
                        @Override
                        public void onProgressPicked(SignSeekBar signSeekBar, int progress, float progressFloat) {
                            // Every name other than standby time takes the capped branch here, not
                            // only safe mode, unlike the listener attached by the checked-change
                            // path.
                            if (!(skateBoard.getItemName().equals("待机时长") || skateBoard.getItemName().equals("Standby Time"))) {
                                // With little mileage the value is capped at 2
                                if (lowMileage) {
                                    // With the switch off, a pick on a low-mileage row is dropped,
                                    // and nothing is stored or posted.
                                    if (skateBoard.getItemSW()) {
                                        // Progress 0 or 1 stores and posts 1 or 2. Progress 3 or
                                        // more falls to the else branch and stores and posts 2.
                                        if (progress < 2) {
                                            skateBoard.setCurrent(progress + 1);
                                            BaseEvent.CommonEvent.S_CACHE_PARAMETER.setObject(itemPos + 1);
                                            BaseEvent.CommonEvent.S_CACHE_PARAMETER.setDatas((float) (progress + 1));
                                            EventBus.getDefault().post(BaseEvent.CommonEvent.S_CACHE_PARAMETER);
                                        }else{
                                            skateBoard.setCurrent(2);
                                            BaseEvent.CommonEvent.S_CACHE_PARAMETER.setObject(itemPos + 1);
                                            BaseEvent.CommonEvent.S_CACHE_PARAMETER.setDatas(2f);
                                            EventBus.getDefault().post(BaseEvent.CommonEvent.S_CACHE_PARAMETER);
                                        }
                                    }
                                }else {
                                    // Without low mileage there is no cap: progress p stores and
                                    // posts p + 1 to slot itemPos + 1.
                                    skateBoard.setCurrent(progress + 1);
                                    BaseEvent.CommonEvent.S_CACHE_PARAMETER.setObject(itemPos + 1);
                                    BaseEvent.CommonEvent.S_CACHE_PARAMETER.setDatas((float) (progress + 1));
                                    EventBus.getDefault().post(BaseEvent.CommonEvent.S_CACHE_PARAMETER);
                                }
                            } else {
                                // Standby time goes to slot itemPos + 2 with no cap, whatever the
                                // mileage.
                                skateBoard.setCurrent(progress + 1);
                                BaseEvent.CommonEvent.S_CACHE_PARAMETER.setObject(itemPos + 2);
                                BaseEvent.CommonEvent.S_CACHE_PARAMETER.setDatas((float) (progress + 1));
                                EventBus.getDefault().post(BaseEvent.CommonEvent.S_CACHE_PARAMETER);
                            }
                        }

                        @Override
                        public void onProgressFinished(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUserTouch) {
                        }

                        @Override
                        public void onProgressChanged(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUserTouch) {
                        }
                    });
                } else {
                    // A row bound as off gets a disabled slider at progress 0, and no progress
                    // listener is attached in this bind. The checked-change listener adds one when
                    // the switch is turned on.
                    seekBar.setClickable(false);
                    seekBar.setEnabled(false);
                    seekBar.setProgress(0);
                    seekBar.setSidesLabels(skateBoard.getStrArray());
                }
            }
        }

    }
}
