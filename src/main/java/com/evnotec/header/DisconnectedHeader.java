/*
 * Binds the header shown when no device is connected; its connect button prepares Bluetooth and
 * location before asking for a scan. A click either enables a disabled adapter, shows a dialog
 * when enabling fails, or posts LocationDisabledEvent or A_BLE_SCAN on the default event bus.
 */
package com.evnotec.header;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evnotec.app.R;
import com.evnotec.library.event.BaseEvent;
import com.evnotec.utils.LocationDisabledEvent;
import com.mcxtzhang.commonadapter.rv.IHeaderHelper;
import com.mcxtzhang.commonadapter.rv.ViewHolder;

import org.greenrobot.eventbus.EventBus;

public class DisconnectedHeader implements IHeaderHelper {

    @Override
    public void onBind(ViewHolder holder) {
        Context context = holder.getView(R.id.btn_connect).getRootView().getContext();
        holder.setOnClickListener(R.id.btn_connect, v -> connectDevice(context, v));
    }

    /**
     * With no adapter, or with an adapter that is already on, the method goes straight to the
     * location check.
     */
    private static void connectDevice(Context context, View v) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            // A true result only means the platform accepted the request to turn the adapter on,
            // and the location check follows right away.
            if (bluetoothAdapter.enable()) {
                // A scan is requested only when both the GPS and network providers are on. For
                // example, GPS on with network off posts LocationDisabledEvent, and a null
                // LocationManager skips the check and scans.
                if (locationManager != null && (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
                    EventBus.getDefault().post(new LocationDisabledEvent());
                } else
                    EventBus.getDefault().post(BaseEvent.CommonEvent.A_BLE_SCAN);
            } else {
                // The dialog can be closed only through its button, because back and outside
                // touches are turned off.
                MaterialDialog dialog = new MaterialDialog.Builder(context)
                        .title(R.string.ble_not_activated)
                        .content("")
                        .positiveText(R.string.confirm)
                        .onAny((dialog1, which) -> dismissDialog(dialog1, which))
                        .cancelable(false)
                        .canceledOnTouchOutside(false).build();
                // The window can be null, so the rounded background is set only when a window
                // exists.
                if (dialog.getWindow() != null)
                    dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_round_white);
                dialog.show();
            }
        } else {
            if (locationManager != null && (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
                EventBus.getDefault().post(new LocationDisabledEvent());
            } else
                EventBus.getDefault().post(BaseEvent.CommonEvent.A_BLE_SCAN);
        }
    }

    private static void dismissDialog(MaterialDialog dialog, DialogAction which) {
        dialog.dismiss();
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.list_header_disconnect;
    }

}
