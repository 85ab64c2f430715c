/*
 * Scans for BLE devices, lists them and drives the multi-step handshake after the user picks one.
 * doBusiness starts a spinning animation and a scan, and tapping a row posts S_BLE_CONNECT. From
 * then on onEvent answers each reply event by posting the next request: change mode, obtain info,
 * get info, obtain parameters, get parameters. The connecting flag and the static timeoutTask set
 * a 10-second limit on reaching a confirmed connection. Received parameters go into the shared
 * Datas singleton, then the screen moves to the dashboard or, for one controller name, to the
 * skateboard screen.
 */
package com.evnotec.app;

import android.animation.ObjectAnimator;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evnotec.Base.BaseFragment;
import com.evnotec.bean.Datas;
import com.evnotec.bean.Title;
import com.evnotec.bean.Version;
import com.evnotec.library.bean.Infomation;
import com.evnotec.library.data.BleDevice;
import com.evnotec.library.event.BaseEvent.CommonEvent;
import com.evnotec.library.event.BaseEvent.GoToEvent;
import com.evnotec.library.help.Constant;
import com.evnotec.library.help.StaticDatas;
import com.evnotec.library.utils.EvnotecLog;
import com.evnotec.library.utils.PreferenceCache;
import com.evnotec.utils.LocationDisabledEvent;
import com.evnotec.utils.SpaceItemDecoration;
import com.evnotec.widget.ShadowRotate;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mcxtzhang.commonadapter.rv.CommonAdapter;
import com.mcxtzhang.commonadapter.rv.OnItemClickListener;
import com.mcxtzhang.commonadapter.rv.ViewHolder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 蓝牙扫描页面
 */
public class SearchFragment extends BaseFragment {

    /**
     * Static, so the pending timeout is shared by every instance of this fragment, and a later
     * instance can still cancel a task posted by an earlier one.
     */
    private static ConnectTimeoutTask timeoutTask;

    private Context context;
    private RecyclerView recyclerView;
    private CommonAdapter adapter;
    private ShadowRotate rotateView;
    /**
     * Mode byte delivered with A_BLE_CONNECTED. It is kept so it can be sent with S_GET_INFO
     * further down the chain.
     */
    private byte deviceMode;
    /**
     * True from A_BLE_CONNECTING until the link is confirmed, fails or times out; the timeout task
     * acts only while it is still true.
     */
    private boolean connecting = false;

    public static SearchFragment newInstance() {
        Bundle args = new Bundle();
        SearchFragment fragment = new SearchFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public int bindLayout() {
        return R.layout.fragment_search;
    }

    @Override
    public void initView(Bundle savedInstanceState, View v) {
        context = v.getContext();

        View parentV = v.getRootView();
        initTitleBar(parentV,
                new Title(R.color.c161616, "", getString(R.string.menu_dash), "", R.mipmap.ic_menu, 0, 0, 0, 0, View.GONE, View.GONE, 0, View.GONE, View.GONE),
                null,
                this,
                null, null);

        BottomNavigationView mBottomNavigationView = parentV.findViewById(R.id.navigation);
        if (mBottomNavigationView.getVisibility() != View.VISIBLE)
            mBottomNavigationView.setVisibility(View.VISIBLE);

        Toolbar mToolbar = parentV.findViewById(R.id.top_title);
        if (mToolbar.getVisibility() != View.VISIBLE)
            mToolbar.setVisibility(View.VISIBLE);

        setClickById(R.id.btn_research, this);

        rotateView = parentV.findViewById(R.id.circle);

        recyclerView = v.findViewById(R.id.data_with_recycler_view);

        // The adapter is built on the shared scanDeviceList object itself, so entries added to
        // that list elsewhere appear once notifyDataSetChanged runs, and clearing the list empties
        // the view.
        adapter = new CommonAdapter(context, StaticDatas.getInstance().scanDeviceList, R.layout.search_list_item) {
            @Override
            public void convert(ViewHolder holder, Object o) {
                bindDevice(holder, (BleDevice) o);
            }

            public void bindDevice(ViewHolder holder, BleDevice device) {
                holder.setText(R.id.tv_name, device.getName());
            }
        };

        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(ViewGroup parent, View view, Object o, int position) {
                // The chosen device is stored on the shared S_BLE_CONNECT event object before
                // posting. Progress is then followed through the A_BLE_* events handled in
                // onEvent.
                BleDevice device = (BleDevice) o;
                CommonEvent.S_BLE_CONNECT.setObject(device);
                EventBus.getDefault().post(CommonEvent.S_BLE_CONNECT);
            }

            @Override
            public boolean onItemLongClick(ViewGroup parent, View view, Object o, int position) {
                // Returning false leaves long presses unconsumed.
                return false;
            }
        });

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);

        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.dp_10);
        recyclerView.addItemDecoration(new SpaceItemDecoration(spacingInPixels, false));

    }

    @Override
    public void doBusiness() {
        // 设立旋转动画
        ObjectAnimator anim = ObjectAnimator.ofFloat(rotateView, "rotation", 0f, 360f);
        anim.setRepeatCount(ObjectAnimator.INFINITE);//动画无限次数重复
        anim.setRepeatMode(ObjectAnimator.RESTART);//动画重新从头开始执行
        anim.setInterpolator(new LinearInterpolator());//匀速执行
        anim.setDuration(5000);//动画周期5s
        anim.start();

        // Scanning starts at once; btn_research repeats the same call later.
        startScan();

    }

    @Override
    public void initData(Bundle savedInstanceState) {

    }

    /**
     * Scans only when Bluetooth is on or can be switched on, and when both the GPS and network
     * location providers are enabled. If either provider is off, a LocationDisabledEvent is posted
     * instead and no scan starts.
     */
    private void startScan() {
        LocationManager locationService = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A disabled adapter is switched on with enable(), and if that call returns false the user
        // only sees a dialog. A null adapter falls through to the else branch, the same path as an
        // enabled one.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            if (bluetoothAdapter.enable()) {
                if (locationService != null && (!locationService.isProviderEnabled(LocationManager.GPS_PROVIDER) || !locationService.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
                    EventBus.getDefault().post(new LocationDisabledEvent());
                } else {
                    // Clearing the shared list and redrawing first drops results from an earlier
                    // scan before S_BLE_SCAN is posted with true.
                    StaticDatas.getInstance().scanDeviceList.clear();
                    adapter.notifyDataSetChanged();
                    CommonEvent.S_BLE_SCAN.setObject(true);
                    eventBus.post(CommonEvent.S_BLE_SCAN);
                }
            } else {
                MaterialDialog dialog = new MaterialDialog.Builder(context)
                        .title(R.string.ble_not_activated)
                        .content("")
                        .positiveText(R.string.confirm)
                        .onAny(SearchFragment::dismissDialog)
                        .cancelable(false)
                        .canceledOnTouchOutside(false)
                        .build();
                // getWindow() may return null, so the rounded background is applied only when a
                // window exists.
                if (dialog.getWindow() != null)
                    dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_round_white);
                dialog.show();
            }
        } else {
            if (locationService != null && (!locationService.isProviderEnabled(LocationManager.GPS_PROVIDER) || !locationService.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
                EventBus.getDefault().post(new LocationDisabledEvent());
            } else {
                StaticDatas.getInstance().scanDeviceList.clear();
                adapter.notifyDataSetChanged();
                CommonEvent.S_BLE_SCAN.setObject(true);
                eventBus.post(CommonEvent.S_BLE_SCAN);
            }
        }
    }

    /**
     * Static because it uses no fragment state; it closes the dialog whichever button is pressed.
     */
    private static void dismissDialog(MaterialDialog dialog, DialogAction which) {
        dialog.dismiss();
    }

    @Override
    public void onWidgetClick(View v) {
        switch (v.getId()) {
            case R.id.top_left_iv:
                GoToEvent.DRAG_LAYOUT.setObject(2);
                eventBus.postSticky(GoToEvent.DRAG_LAYOUT);
                break;
            case R.id.btn_research:
                startScan();
                break;
        }

    }

    /**
     * Also resets connecting, so a timeout task that runs afterwards does nothing.
     */
    private void showConnectFailDialog() {
        connecting = false;
        app.setIsConnected(false);
        dismissConnectingDialog();
        showConfirmDialog(getString(R.string.warm_tips), getString(R.string.ble_connect_fail), getString(R.string.ok), this::onConnectFailConfirm);
    }

    /**
     * Unlike the dashboard screen, confirming here only closes the dialog and stays on the scan
     * screen.
     */
    private void onConnectFailConfirm(MaterialDialog dialog, DialogAction which) {
        dismissConfirmDialog();
    }

    /**
     * Each handshake step arrives as a separate event, and each branch also requires this fragment
     * to be visible. A reply that arrives while it is hidden is dropped, and the chain does not
     * advance past it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    @Override
    public void onEvent(CommonEvent event) {
        if (event.equals(CommonEvent.A_BLE_CONNECTED) && getUserVisibleHint() && isVisible()) {

            // The link is marked connected even when the mode byte reports MODE_RCVR_FAIL.
            app.setIsConnected(true);

            deviceMode = (byte) event.getObject();

            // A mode of MODE_RCVR_FAIL marks the link as connected but does not start the read
            // chain or cancel the timeout.
            if (connecting && deviceMode != Constant.MODE_RCVR_FAIL) {
                connecting = false;
                // Once the timeout is cancelled here, the 10-second limit covers only reaching
                // this point and not the reading steps that follow.
                handler.removeCallbacks(timeoutTask);

                CommonEvent.S_CHANGE_MODE.setObject(Constant.MODE_RCVR_SETTING);//开始读取连接设备的SkateBoard
                eventBus.post(CommonEvent.S_CHANGE_MODE);
            }

        } else if (event.equals(CommonEvent.A_BLE_DISCONNECTED) && getUserVisibleHint() && isVisible()) {
            EvnotecLog.warn("BLE Disconnected");

            app.setIsConnected(false);
            // Unlike A_BLE_FAIL, this branch does not reset connecting or cancel the timeout, so a
            // pending timeout still runs and shows the fail dialog if connecting is still true.
            eventBus.removeStickyEvent(event);

        } else if (event.equals(CommonEvent.A_BLE_FAIL) && getUserVisibleHint() && isVisible()) {
            EvnotecLog.warn("BLE Fail");

            dismissConnectingDialog();

            connecting = false;
            app.setIsConnected(false);
            eventBus.removeStickyEvent(event);
            // Cancelling here keeps the timeout task from reporting the same failure again.
            handler.removeCallbacks(timeoutTask);

            showConnectFailDialog();

        } else if (event.equals(CommonEvent.A_BLE_FOUND) && getUserVisibleHint() && isVisible()) {
            // Only a redraw is done here; the rows come from the shared scanDeviceList the adapter
            // was built on.
            adapter.notifyDataSetChanged();

        } else if (event.equals(CommonEvent.A_BLE_CONNECTING) && getUserVisibleHint() && isVisible()) {
            EvnotecLog.warn("ACT_BLE_CONNECTING");

            String name = (String) event.getObject();

            // The name is stored on the app object, and DashboardDayFragment later shows it in the
            // title bar through getDeviceName.
            app.setDeviceName(name);
            connecting = true;
            showConnectingDialog();
            // The earlier attempt's timeout is cancelled before the static reference is replaced.
            handler.removeCallbacks(timeoutTask);
            // The new task is both stored in the static field and posted, so the next cancel call
            // finds it.
            timeoutTask = new ConnectTimeoutTask();
            // If no A_BLE_CONNECTED with a mode other than MODE_RCVR_FAIL arrives within 10 s, the
            // attempt is treated as failed.
            handler.postDelayed(timeoutTask, 10000);

        } else if (event.equals(CommonEvent.A_CONNECT_TIPS) && getUserVisibleHint() && isVisible()) {

            int type = (int) event.getObject();
            // Types 1 to 5 pick a specific progress message; any other value, including 0, shows
            // the skateboard-reading message.
            switch (type) {
                case 1:
                    setConnectTips(getString(R.string.move_zero));
                    break;
                case 2:
                    setConnectTips(getString(R.string.read_remote));
                    break;
                case 3:
                    setConnectTips(getString(R.string.read_esc1));
                    break;
                case 4:
                    setConnectTips(getString(R.string.read_esc2));
                    break;
                case 5:
                    setConnectTips(getString(R.string.read_receiver));
                    break;
                default:
                    setConnectTips(getString(R.string.read_skateboard));
                    break;
            }

        } else if (event.equals(CommonEvent.A_CHANGE_MODE) && getUserVisibleHint() && isVisible()) {
            boolean ret = (boolean) event.getObject();
            EvnotecLog.warn(String.format(Locale.getDefault(), "ACT_MODE_CHANGE: %s", ret ? "SUCCESS" : "FAIL"));

            // On success the mode name is saved under SkateBoardMode and device info is requested
            // next. On failure the same mode change is requested again straight away.
            if (ret) {
                PreferenceCache.putString(context, "SkateBoardMode", "MODE_RCVR_SETTING");
                EvnotecLog.debug("Start Date:" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(Calendar.getInstance().getTime()));
                eventBus.post(CommonEvent.S_OBT_INFO);//开始读取连接设备的类型、硬件、软件及版本号
            } else {
                CommonEvent.S_CHANGE_MODE.setObject(Constant.MODE_RCVR_SETTING);//重新请求改变控制板状态
                eventBus.post(CommonEvent.S_CHANGE_MODE);
            }

        } else if (event.equals(CommonEvent.A_OBT_INFO) && getUserVisibleHint() && isVisible()) {

            boolean ret = (boolean) event.getObject();
            EvnotecLog.warn(String.format(Locale.getDefault(), "ACT_OBT_INFO: %s", ret ? "SUCCESS" : "FAIL"));

            // Only a successful result moves on, and the deviceMode saved from A_BLE_CONNECTED is
            // passed along with S_GET_INFO.
            if (ret) {
                CommonEvent.S_GET_INFO.setObject(deviceMode);
                eventBus.post(CommonEvent.S_GET_INFO);
            }

        } else if (event.equals(CommonEvent.A_GET_INFO) && getUserVisibleHint() && isVisible()) {

            Datas.getInstance().currentInformation = (Infomation) event.getObject();

            try {
                // The version comes from the cached "Version" preference rather than from the
                // device, and a missing entry yields a new bean. Any exception is printed and
                // skipped, so S_OBT_PARAMETER is still posted.
                Version.DataBean.VersionBean version = (Version.DataBean.VersionBean) PreferenceCache.getObject(context, "Version");
                if (version == null) version = new Version.DataBean.VersionBean();
                app.setDeviceVersion(version.getVersion());
            } catch (Exception e) {
                e.printStackTrace();
            }

            eventBus.post(CommonEvent.S_OBT_PARAMETER);

        } else if (event.equals(CommonEvent.A_OBT_PARAMETER) && getUserVisibleHint() && isVisible()) {

            boolean ret = (boolean) event.getObject();
            EvnotecLog.warn(String.format(Locale.getDefault(), "ACT_OBT_PARAMETER: %s", ret ? "SUCCESS" : "FAIL"));

            // Only success continues to reading the parameters.
            if (ret) {
                eventBus.post(CommonEvent.S_GET_PARAMETER);//开始读取连接设备的设置参数
            }

        } else if (event.equals(CommonEvent.A_GET_PARAMETER) && getUserVisibleHint() && isVisible()) {
            EvnotecLog.debug("End Date:" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(Calendar.getInstance().getTime()));

            EvnotecLog.warn("ACT_GET_PARAMETER");
            // This float array becomes the shared SkateBoardData that DashboardDayFragment reads
            // at index 31.
            Datas.getInstance().SkateBoardData = event.getDatas();

            dismissConnectingDialog();
            dismissLoading();

            // A controller whose reported name equals this exact string gets a notice and, once it
            // is confirmed, the skateboard screen instead of the dashboard. Any other name goes
            // straight to the dashboard.
            if (Datas.getInstance().currentInformation.getCONTROLLER().equals("evnotec X1 Skate")) {
                showConfirmDialog(getString(R.string.please_note), getString(R.string.not_support_dash), getString(R.string.ok), this::onNotSupportConfirm);
            } else
                eventBus.post(GoToEvent.GOTO_DASHBOARD);
        }
    }

    private void onNotSupportConfirm(MaterialDialog dialog, DialogAction which) {
        eventBus.post(GoToEvent.GOTO_SKATEBOARD);
    }

    /**
     * Inner class, so it sees this fragment's connecting flag. It fails the attempt only if
     * connecting is still true when it runs, then posts S_BLE_DISCONNECTED to drop the link.
     */
    private class ConnectTimeoutTask implements Runnable {
        @Override
        public void run() {
            if (connecting) {
                connecting = false;

                EvnotecLog.error("Fail");

                showConnectFailDialog();

                eventBus.post(CommonEvent.S_BLE_DISCONNECTED);
            }
        }
    }
}
