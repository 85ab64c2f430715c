/*
 * Runs a single-module firmware upgrade as an event-bus exchange with the device layer. doBusiness
 * builds seven info rows and, when connected, either asks the device to enter the chosen mode or,
 * for MODE_RCVR_FAIL, goes straight to reading info. onEvent then follows the replies
 * A_CHANGE_MODE, A_OBT_INFO and A_GET_INFO, fills the rows from the device's Infomation and looks
 * up candidate versions in BootloaderDatabase. The update button posts the info and mode.
 * Progress, module-name, success and failure events then drive the updating dialog and the status
 * row.
 */
package com.evnotec.app;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evnotec.Base.BaseFragment;
import com.evnotec.adapter.UpdateInfoAdapter;
import com.evnotec.bean.CommonSetting;
import com.evnotec.bean.Title;
import com.evnotec.library.bean.Infomation;
import com.evnotec.library.event.BaseEvent;
import com.evnotec.library.help.Common;
import com.evnotec.library.help.Constant;
import com.evnotec.library.utils.BootloaderDatabase;
import com.evnotec.library.utils.EvnotecLog;
import com.evnotec.library.utils.PreferenceCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SingleFirmwareUpgradeFragment extends BaseFragment {
    /**
     * Upgrade target mode read in initData. It decides how the event sequence starts, what back
     * posts, and which success message and exit follow.
     */
    private byte mode;

    private RecyclerView infoList;
    private TextView updateButton;

    private Context context;
    private UpdateInfoAdapter infoAdapter;
    /**
     * Seven rows in fixed order, 0 for device type through 6 for status. onEvent and the choice
     * listener write rows by index, 5 for the chosen version and 6 for status, so these indices
     * must match fillInfoItems.
     */
    private List<CommonSetting> infoItems = new ArrayList<>();

    /**
     * 所有硬件信息
     * 供升级前写入固件及固件版本查询
     */
    private Infomation info;

    /**
     * 可选升级固件版本
     */
    private ArrayList<String> firmwareVersions = new ArrayList<>();
    /**
     * Starts at 0, which matches the first version that the A_GET_INFO handler preselects.
     */
    private int selectedVersionIndex = 0; // 选中最终版本


    public static SingleFirmwareUpgradeFragment newInstance() {
        Bundle args = new Bundle();
        SingleFirmwareUpgradeFragment fragment = new SingleFirmwareUpgradeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void fillInfoItems() {
        // Clearing first keeps the list at exactly seven rows. Values start empty until A_GET_INFO
        // fills rows 0 to 4 and 6, and row 5 shows the chosen version.
        infoItems.clear();
        infoItems.add(new CommonSetting(getString(R.string.device_type), "")); // controller
        infoItems.add(new CommonSetting(getString(R.string.hardware_ver), "")); // hardware
        infoItems.add(new CommonSetting(getString(R.string.boot_ver), "")); // boot
        infoItems.add(new CommonSetting(getString(R.string.app_ver), "")); // firmware
        infoItems.add(new CommonSetting(getString(R.string.unique_code), "")); // only code
        infoItems.add(new CommonSetting(getString(R.string.update_ver), "")); // update version
        infoItems.add(new CommonSetting(getString(R.string.status), "")); // update status
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // Reads the mode byte stored under the key type in the bundle passed in.
        mode = savedInstanceState.getByte("type");
    }

    @Override
    public int bindLayout() {
        return R.layout.fragment_firmware;
    }

    @Override
    public void initView(Bundle savedInstanceState, View view) {
        context = view.getContext();

        // Here the back control is the title text, top_left_tv, which onWidgetClick handles.
        Title title = new Title(R.color.c161616, getString(R.string.btn_back, getString(R.string.back)),
                getString(R.string.firmware_upgrade), "", 0, 0, 0, View.GONE, View.GONE, 0, View.GONE, 0, View.GONE, View.GONE);
        initTitleBar(view.getRootView(), title, this, null, null, null);

        infoList = view.findViewById(R.id.layout_update_info);
        updateButton = view.findViewById(R.id.btn_update);
        // Stays disabled until A_GET_INFO finds at least one version for this controller and
        // hardware.
        updateButton.setEnabled(false);
        updateButton.setOnClickListener(this);
    }

    @Override
    public void doBusiness() {
        fillInfoItems();
        infoAdapter = new UpdateInfoAdapter(context, infoItems);
        infoAdapter.setOnItemClickListener((view, position) -> showVersionDialog(view, position));
        infoList.setAdapter(infoAdapter);

        // With no connection nothing is requested and the rows stay empty. MODE_RCVR_FAIL asks for
        // info directly. Any other mode first asks the device to enter that mode, with the mode
        // set on the shared event before posting.
        if (app.isConnected()) {
            if (mode == Constant.MODE_RCVR_FAIL) {
                eventBus.post(BaseEvent.CommonEvent.S_OBT_INFO); // 获取信息
            } else {
                BaseEvent.CommonEvent.S_CHANGE_MODE.setObject(mode);
                eventBus.post(BaseEvent.CommonEvent.S_CHANGE_MODE);
            }
        }
    }

    /**
     * 显示选择版本弹窗
     *
     * @param v        点击的视图
     * @param position 数据位置
     */
    private void showVersionDialog(View v, int position) {
        if (firmwareVersions != null) {
            // Single-choice list of the queried versions, with the current choice checked; the
            // Cancel button only closes the dialog.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(
                    context,
                    R.layout.simple_list_item_single_choice,
                    firmwareVersions);
            AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.myDialogWhite);
            dialog.setTitle(R.string.select_target);

            DialogChoiceListener listener = new DialogChoiceListener();
            dialog.setSingleChoiceItems(adapter, selectedVersionIndex, listener);
            dialog.setPositiveButton(R.string.cancel, SingleFirmwareUpgradeFragment::cancelDialog);
            dialog.create().show();
        }
    }

    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * A pick updates the remembered index, the row 5 text and the version written into info
     * together; that version is what S_UPDATE_FIRMWARE_SINGLE later carries.
     */
    private class DialogChoiceListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            selectedVersionIndex = which;
            String version = firmwareVersions.get(which);
            infoItems.get(5).setValue(version);
            infoAdapter.notifyDataSetChanged();

            info.setFIRMWAREU(version); // 更新选择固件版本
            dialog.dismiss();
        }
    }

    @Override
    public void onWidgetClick(View view) {
        switch (view.getId()) {
            case R.id.top_left_tv:
                goBack();
                break;
            case R.id.btn_update:
                // MODE_RCVR_FAIL may start an update even when the app reports no connection.
                if (app.isConnected() || mode == Constant.MODE_RCVR_FAIL) {
                    // 显示更新中遮罩
                    showUpdatingDialog();

                    infoItems.get(6).setValue(getString(R.string.updating));
                    infoAdapter.notifyDataSetChanged();
                    // The info, with its chosen FIRMWAREU, and the mode both travel on the shared
                    // event, so they must be set before posting.
                    BaseEvent.CommonEvent.S_UPDATE_FIRMWARE_SINGLE.setObjects(info, mode); // 更新单个模块
                    eventBus.post(BaseEvent.CommonEvent.S_UPDATE_FIRMWARE_SINGLE); // 更新单个模块
                } else {
                    com.blankj.utilcode.util.ToastUtils.showShort(R.string.connect_skateboard);
                }
                break;
        }
    }

    /**
     * 跳转至固件列表
     */
    public void goBack() {
        if (getActivity() != null) {
            // Only the two ESC modes send S_SET_MODE with the mode before the list screen is
            // requested; nothing is posted when the fragment has no activity.
            if (mode == Constant.MODE_ESC_FIRST
                    || mode == Constant.MODE_ESC_SECOND) {
                BaseEvent.CommonEvent.S_SET_MODE.setObject(mode);
                eventBus.post(BaseEvent.CommonEvent.S_SET_MODE);
            }

            eventBus.post(BaseEvent.GoToEvent.GOTO_FIRMWARE_LIST);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    @Override
    public void onEvent(BaseEvent.CommonEvent event) {
        // Each branch applies only while this fragment is visible to the user. The BLE, success,
        // failure and module-name branches also remove the sticky copy.
        if (event.equals(BaseEvent.CommonEvent.A_BLE_DISCONNECTED) && getUserVisibleHint() && isVisible()) {
            EvnotecLog.warn("BLE Disconnected");
            app.setIsConnected(false);
            eventBus.removeStickyEvent(event);
        } else if (event.equals(BaseEvent.CommonEvent.A_BLE_FAIL) && getUserVisibleHint() && isVisible()) {
            EvnotecLog.warn("BLE Fail");
            app.setIsConnected(false);
            eventBus.removeStickyEvent(event);
        } else if (event.equals(BaseEvent.CommonEvent.A_UPDATE_FIRMWARE_FAIL) && getUserVisibleHint() && isVisible()) {
            // The sticky copy is removed first so this failure is not handled again after a later
            // registration.
            eventBus.removeStickyEvent(event);
            dismissUpdatingDialog();
            infoItems.get(6).setValue(getString(R.string.upgrade_fail));
            infoAdapter.notifyDataSetChanged();
            showConfirmDialog(
                    getString(R.string.warm_tips),
                    getString(R.string.upgrade_fail),
                    context.getString(R.string.ok),
                    (dialog, which) -> onUpgradeFailConfirmed(dialog, which));
        } else if (event.equals(BaseEvent.CommonEvent.A_UPDATE_FIRMWARE_SUCCESS) && getUserVisibleHint() && isVisible()) {
            eventBus.removeStickyEvent(event);
            dismissUpdatingDialog();
            infoItems.get(6).setValue(getString(R.string.upgrade_success));
            String message = "";
            // Only the remote and receiver modes get a notice telling the user that the device
            // will power off and must be switched on again before reconnecting; the other modes
            // show an empty message.
            switch (mode) {
                case Constant.MODE_RC_BOOT:
                    message = "遥控器即将关机，请重新开机后再连接";
                    break;
                case Constant.MODE_RCVR_BOOT:
                case Constant.MODE_RCVR_FAIL:
                    message = "接收机即将关机，请重新开机后再连接";
                    break;
            }
            infoAdapter.notifyDataSetChanged();
            showConfirmDialog(
                    getString(R.string.upgrade_success),
                    message,
                    context.getString(R.string.ok),
                    (dialog, which) -> onUpgradeSuccessConfirmed(dialog, which)
            );
        } else if (event.equals(BaseEvent.CommonEvent.A_UPDATE_FIRMWARE_PERCENT) && getUserVisibleHint() && isVisible()) {

            // Progress arrives as a Float payload and goes to the updating dialog.
            setProgress((Float) event.getObject());

        } else if (event.equals(BaseEvent.CommonEvent.A_CHANGE_MODE) && getUserVisibleHint() && isVisible()) {
            boolean isSuccess = (Boolean) event.getObject();
            EvnotecLog.warn(String.format(Locale.getDefault(), "ACT_MODE_CHANGE: %s", isSuccess ? "SUCCESS" : "FAIL"));
            // After a successful mode change, the mode's name is cached under SkateBoardMode and
            // info is requested. Each failed change sends the same mode request again.
            if (isSuccess) {
                PreferenceCache.putString(context, "SkateBoardMode", Common.getModeName(mode));
                eventBus.post(BaseEvent.CommonEvent.S_OBT_INFO); // 获取信息
            } else {
                BaseEvent.CommonEvent.S_CHANGE_MODE.setObject(mode);
                eventBus.post(BaseEvent.CommonEvent.S_CHANGE_MODE); // 重新发送进入模式指令
            }
        } else if (event.equals(BaseEvent.CommonEvent.A_GET_INFO) && getUserVisibleHint() && isVisible()) {
            // The payload replaces info, which the version picker and the update request then use.
            info = (Infomation) event.getObject();

            infoItems.get(0).setValue(info.getCONTROLLER()); // controller
            infoItems.get(1).setValue(info.getHARDWARE()); // hardware
            infoItems.get(2).setValue(info.getBOOT()); // boot
            infoItems.get(3).setValue(info.getFIRMWARE()); // firmware
            infoItems.get(4).setValue(info.getONLYCODE()); // only code
            infoItems.get(6).setValue(getString(R.string.is_readying)); // update status
            infoAdapter.notifyDataSetChanged();

            // 查询设备可更新版本数据库
            firmwareVersions = BootloaderDatabase.getInstance(context).queryVersions("final", info.getCONTROLLER(), info.getHARDWARE());
            // 默认选中第一个版本
            if (firmwareVersions != null && firmwareVersions.size() > 0) {
                // The versions come from the BootloaderDatabase query for final builds of this
                // controller and hardware. The first one is preselected in row 5 and written into
                // info, so an update made without opening the picker uses it.
                updateButton.setEnabled(true);

                EvnotecLog.warn(String.format(Locale.getDefault(),
                        "l size:%d    v size:%d",
                        infoItems.size(), firmwareVersions.size()));

                infoItems.get(5).setValue(firmwareVersions.get(0));
                info.setFIRMWAREU(firmwareVersions.get(0)); // 更新选择固件版本
            } else {
                // With no versions found, the button is disabled and row 5 is blanked.
                updateButton.setEnabled(false);
                infoItems.get(5).setValue("");
            }

        } else if (event.equals(BaseEvent.CommonEvent.A_OBT_INFO) && getUserVisibleHint() && isVisible()) {
            // A successful reply posts S_GET_INFO, whose answer arrives as A_GET_INFO; a failure
            // is only logged.
            boolean isSuccess = (Boolean) event.getObject();
            EvnotecLog.warn(String.format(Locale.getDefault(), "ACT_OBT_INFO: %s", isSuccess ? "SUCCESS" : "FAIL"));
            if (isSuccess) {
                eventBus.post(BaseEvent.CommonEvent.S_GET_INFO); // 更新硬件信息
            }
        } else if (event.equals(BaseEvent.CommonEvent.A_UPDATE_NAME) && getUserVisibleHint() && isVisible()) {
            // Module numbers 0 to 3 map to the receiver, remote, ESC 1 and ESC 2 labels in the
            // updating text; any other number leaves the text unchanged.
            int module = (int) event.getObject();
            eventBus.removeStickyEvent(event);
            switch (module) {
                case 0:
                    setUpdatingText(getString(R.string.s_updating, getString(R.string.receiver)));
                    break;
                case 1:
                    setUpdatingText(getString(R.string.s_updating, getString(R.string.remote)));
                    break;
                case 2:
                    setUpdatingText(getString(R.string.s_updating, getString(R.string.esc_1)));
                    break;
                case 3:
                    setUpdatingText(getString(R.string.s_updating, getString(R.string.esc_2)));
                    break;
            }
        }
    }

    private void onUpgradeFailConfirmed(MaterialDialog dialog, DialogAction which) {
        dismissConfirmDialog();
    }

    private void onUpgradeSuccessConfirmed(MaterialDialog dialog, DialogAction which) {
        // For the receiver modes, once the user confirms, the app posts a BLE disconnect and
        // returns to the skateboard screen; the other modes stay on this screen.
        dismissConfirmDialog();
        if (mode == Constant.MODE_RCVR_BOOT
                || mode == Constant.MODE_RCVR_FAIL
                || mode == Constant.MODE_RCVR_SETTING) {
            eventBus.post(BaseEvent.CommonEvent.S_BLE_DISCONNECTED);
            eventBus.post(BaseEvent.GoToEvent.GOTO_SKATEBOARD);
        }
    }
}
