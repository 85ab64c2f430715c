/*
 * Shows a dialog listing Bluetooth LE devices from a scan and turns user actions into events on
 * the default EventBus. The Builder constructor inflates the layout and sizes the window. build()
 * then wires up the RecyclerView, its adapter and the pull-to-refresh view, and returns the
 * dialog. Row positions index into the shared scanDeviceList held by the StaticDatas singleton.
 * Pulling down clears that list and posts S_BLE_SCAN with true, tapping a row posts S_BLE_CONNECT
 * with that device and dismisses, and cancelling posts S_BLE_SCAN with false.
 */
package com.evnotec.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.evnotec.adapter.BleDeviceAdapter;
import com.evnotec.app.R;
import com.evnotec.library.data.BleDevice;
import com.evnotec.library.event.BaseEvent;
import com.evnotec.library.help.StaticDatas;
import com.liaoinstan.springview.widget.SpringView;

import org.greenrobot.eventbus.EventBus;

public class DeviceListDialog extends Dialog {

    /**
     * Package-private, so callers get instances through Builder, which passes R.style.myDialog.
     */
    DeviceListDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder {
        private DeviceListDialog dialog;
        private Context context;
        private StaticDatas staticDatas;

        private BleDeviceAdapter adapter;
        private RecyclerView recyclerView;
        private ConstraintLayout emptyView,detailView;
        private SpringView refreshView;
        private View contentView;
        private ViewGroup parentView = null;

        /**
         * The two percentages are fractions of the default display's pixel size, truncated by the
         * int cast. For example, 0.8 on a 1080-pixel-wide screen gives an 864-pixel window width.
         */
        public Builder(Context context, double dialogWidthPercent, double dialogHeightPercent) {
            this.context = context;
            this.staticDatas = StaticDatas.getInstance();
            dialog = new DeviceListDialog(context, R.style.myDialog);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                // With a null parent the layout root is returned unattached, so it can be given to
                // addContentView here and to setContentView in build().
                contentView = inflater.inflate(R.layout.dialog_list, parentView);
                dialog.addContentView(contentView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                DisplayMetrics dm = new DisplayMetrics();
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                if (wm != null) {
                    wm.getDefaultDisplay().getMetrics(dm);
                    Window dialogWindow = dialog.getWindow();
                    if (dialogWindow != null) {
                        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                        lp.height = (int) (dm.heightPixels * dialogHeightPercent);
                        lp.width = (int) (dm.widthPixels * dialogWidthPercent);
                        dialogWindow.setAttributes(lp);
                    }
                }
            }
        }

        /**
         * Does nothing until build() has created the adapter. After that it hides the empty
         * placeholder, shows the list and redraws it. It never switches back to the placeholder,
         * even when the list is empty.
         */
        public void refreshState(){
            if (adapter != null) {
                this.emptyView.setVisibility(View.INVISIBLE);
                this.detailView.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * 创建对话框实例
         */

        public DeviceListDialog build() {

            // Call once, after the constructor: it looks up views in contentView and adds a new
            // divider decoration on every call.
            recyclerView = contentView.findViewById(R.id.data_with_recycler_view);
            recyclerView.setHasFixedSize(true);
            recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
            /**给RecyclerView设置适配器*/
            adapter = new BleDeviceAdapter(context);
            recyclerView.setAdapter(adapter);
            // Taps arrive as adapter positions and go to connectDevice, which checks them against
            // the shared list.
            adapter.setOnItemClickListener((v, position) -> connectDevice(v,position));
            this.emptyView = contentView.findViewById(R.id.list_empty);
            this.detailView = contentView.findViewById(R.id.list_detail);

            refreshView = contentView.findViewById(R.id.RefreshLayout);
            refreshView.setType(SpringView.Type.FOLLOW);
            refreshView.setListener(new SpringView.OnFreshListener() {
                @Override
                public void onRefresh() {
                    // The shared list is emptied before the new scan request is posted. The
                    // event's object is true here and false in onDialogCancel.
                    clearDevices();
                    // The object is stored on the shared event constant, so it must be set before
                    // posting; the last setObject call is what listeners read.
                    BaseEvent.CommonEvent.S_BLE_SCAN.setObject(true);
                    EventBus.getDefault().post(BaseEvent.CommonEvent.S_BLE_SCAN);

                    // The refresh header is closed after a fixed 500 ms, whether or not any device
                    // has been found yet. Handler() with no argument uses the current thread's
                    // Looper.
                    new Handler().postDelayed(this::stopRefresh, 500);
                }

                @Override
                public void onLoadmore() {

                }

                private void stopRefresh() {
                    refreshView.onFinishFreshAndLoad();
                }
            });

            refreshView.setHeader(new com.liaoinstan.springview.container.DefaultHeader(context));
            // The dialog opens on the placeholder with the spinner running; refreshState()
            // switches it to the list.
            this.emptyView.setVisibility(View.VISIBLE);
            this.detailView.setVisibility(View.INVISIBLE);

            AroundCircleBall pbLoading = contentView.findViewById(R.id.pb_loading);
            pbLoading.startSpin();

            dialog.setContentView(contentView);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            // Only cancellation, by back press or a touch outside, reaches onDialogCancel. The
            // dismiss() call in connectDevice does not fire the cancel listener.
            dialog.setOnCancelListener(Builder::onDialogCancel);
            return dialog;
        }

        private void connectDevice(View v, int position) {
            // Taps on positions past the end are ignored, as after clearDevices has emptied the
            // list. With size 3, only positions 0 to 2 pass.
            if (staticDatas.scanDeviceList.size() != 0 && staticDatas.scanDeviceList.size() > position) {
                BleDevice device = staticDatas.scanDeviceList.get(position);
                BaseEvent.CommonEvent.S_BLE_CONNECT.setObject(device);
                EventBus.getDefault().post(BaseEvent.CommonEvent.S_BLE_CONNECT);
                // dismiss rather than cancel, so picking a device posts no stop-scan event.
                dialog.dismiss();
            }
        }

        /**
         * Static and independent of builder state; it only posts the stop-scan event.
         */
        private static void onDialogCancel(DialogInterface dialog) {
            BaseEvent.CommonEvent.S_BLE_SCAN.setObject(false);
            EventBus.getDefault().post(BaseEvent.CommonEvent.S_BLE_SCAN);
        }

        /**
         * Clears the shared singleton list itself, so every other reader of scanDeviceList sees it
         * empty too. It relies on build() having created the adapter.
         */
        public void clearDevices() {
            staticDatas.scanDeviceList.clear();
            adapter.notifyDataSetChanged();
        }
    }
}
