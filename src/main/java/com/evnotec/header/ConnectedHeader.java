/*
 * Binds the list header shown while a device is connected: device name, firmware version, a model
 * logo and label chosen from the shared Datas controller name, and a Lottie save-and-exit button.
 * Tapping the name posts A_SHOW_EDIT_DIALOG carrying the device name. Tapping the button posts a
 * sticky S_SAVE_PARAMETERS event and plays the animation, with a one-second guard against repeated
 * taps.
 */
package com.evnotec.header;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.airbnb.lottie.LottieAnimationView;
import com.evnotec.app.R;
import com.evnotec.bean.Datas;
import com.evnotec.library.event.BaseEvent;
import com.evnotec.utils.MultiLanguageUtil;
import com.mcxtzhang.commonadapter.rv.IHeaderHelper;
import com.mcxtzhang.commonadapter.rv.ViewHolder;

import org.greenrobot.eventbus.EventBus;

public class ConnectedHeader implements IHeaderHelper {

    private String deviceName;
    private String deviceVersion;
    /**
     * True for one second after a disconnect tap, which stops the save event from being posted
     * twice by fast taps.
     */
    private boolean saving = false;

    public ConnectedHeader(String deviceName, String deviceVersion) {
        this.deviceName = deviceName;
        this.deviceVersion = deviceVersion;
    }

    @Override
    public void onBind(ViewHolder holder) {
        Context context = holder.getView(R.id.connect_name).getRootView().getContext();

        holder.setText(R.id.connect_name, deviceName);
        // With a null or empty version, the version text stays as the layout had it.
        if (deviceVersion != null && deviceVersion.length() > 0) {
            String firmVersion;
            // Text before the first "V" is dropped, so "FW-V1.2.3" shows "V1.2.3"; with no "V",
            // the whole string is shown.
            if (!deviceVersion.contains("V")) {
                firmVersion = deviceVersion.substring(0);
            } else {
                int firmwareIndex = deviceVersion.indexOf("V");
                firmVersion = deviceVersion.substring(firmwareIndex);
            }
            holder.setText(R.id.connect_version, firmVersion);
        }
        // Missing information or a missing controller name falls back to the X1 logo and label.
        if (Datas.getInstance().currentInformation == null || Datas.getInstance().currentInformation.getCONTROLLER() == null) {
            holder.setImageResource(R.id.equipment_logo, R.drawable.ic_x1);
            holder.setText(R.id.connect_type, "Glide X1");
        } else {
            // A controller name that matches no case changes neither the logo nor the label.
            switch (Datas.getInstance().currentInformation.getCONTROLLER()) {
                case "evnotec X1 Skate":
                    holder.setImageResource(R.id.equipment_logo, R.drawable.ic_x1);
                    holder.setText(R.id.connect_type, "Glide X1");
                    break;
                case "evnotec X1 Pro":
                    holder.setImageResource(R.id.equipment_logo, R.drawable.ic_x1_pro);
                    holder.setText(R.id.connect_type, "Glide X1 Pro");
                    break;
                case "evnotec Wave":
                    holder.setImageResource(R.id.equipment_logo, R.drawable.ic_wave);
                    holder.setText(R.id.connect_type, "Glide Wave");
                    break;
            }
        }

        LottieAnimationView disconnectButton = holder.getView(R.id.btn_disconnect);
        // The animation file follows the app language: simplified Chinese gets the cn file, and
        // every other language gets the en file.
        if (MultiLanguageUtil.getInstance().getLanguageType(context) == MultiLanguageUtil.SIMPLIFIED_CHINESE) {
            disconnectButton.setAnimation("save_exit_cn.json");
        } else {
            disconnectButton.setAnimation("save_exit_en.json");
        }

        // 重复次数
        disconnectButton.setRepeatCount(0);
        // Stopped at bind, so the animation plays only after the disconnect button is clicked.
        disconnectButton.cancelAnimation();

        holder.setOnClickListener(R.id.layout_name, this::showEditDialog);
        holder.setOnClickListener(R.id.btn_disconnect, v -> onDisconnectClick(disconnectButton, v));
    }

    private void showEditDialog(View v) {
        // The device name travels on the shared enum constant, and the receiver reads it from the
        // event's object.
        BaseEvent.CommonEvent.A_SHOW_EDIT_DIALOG.setObject(deviceName);
        EventBus.getDefault().post(BaseEvent.CommonEvent.A_SHOW_EDIT_DIALOG);
    }

    private void onDisconnectClick(LottieAnimationView disconnectButton, View v) {
        if (!saving) {
            saving = true;
            EventBus.getDefault().postSticky(BaseEvent.CommonEvent.S_SAVE_PARAMETERS);
            // The Handler uses the looper of the thread that handles the click, and it clears the
            // flag one second later.
            Handler handler = new Handler();
            handler.postDelayed(this::resetSaving, 1000);
            disconnectButton.playAnimation();
        }
    }

    private void resetSaving() {
        saving = false;
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.list_header_connected;
    }
}
