/*
 * Shows live controller readings on a day-themed dashboard: a speed dial, a charge bar and text
 * fields for power, voltage, temperatures, trip and remaining range. initView looks up the widgets
 * and wires the clicks. doBusiness then picks kilometres or miles from the stored "Unit"
 * preference, zeroes the fields, reads the motor flag from the shared SkateBoardData and starts
 * monitoring; onDetach stops it. Each A_GET_MONITORING event carries a float array that onEvent
 * converts and writes to the widgets. Disconnect and failure events clear the connected flag and
 * lead back to GOTO_DASHBOARD.
 */
package com.evnotec.app;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evnotec.Base.BaseFragment;
import com.evnotec.bean.Datas;
import com.evnotec.bean.Title;
import com.evnotec.library.event.BaseEvent.CommonEvent;
import com.evnotec.library.event.BaseEvent.GoToEvent;
import com.evnotec.library.utils.EvnotecLog;
import com.evnotec.library.utils.PreferenceCache;
import com.evnotec.widget.MyProgressBar;
import com.evnotec.widget.MyTextView;
import com.evnotec.widget.RoundIndicatorView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DashboardDayFragment extends BaseFragment {

    private Context context;
    private RoundIndicatorView speedIndicator;
    private MyProgressBar chargeBar;
    private MyTextView powerOutput, voltage, motorTemp, escTemp, trip, remainMileage, batteryTemp;

    /**
     * motorTempHidden makes the motor temperature show "-" whatever the reading, and isKilometers
     * selects the unit for speed, trip and range; doBusiness sets isKilometers each time, but sets
     * motorTempHidden only when SkateBoardData holds index 31, otherwise it keeps its previous
     * value (false at first).
     */
    private boolean motorTempHidden, isKilometers;

    /**
     * The arguments bundle is left empty because the fragment reads no parameters from it.
     */
    public static DashboardDayFragment newInstance() {
        Bundle args = new Bundle();
        DashboardDayFragment fragment = new DashboardDayFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int bindLayout() {
        return R.layout.fragment_dashboard_day;
    }

    @Override
    public void initView(Bundle savedInstanceState, View v) {
        context = v.getContext();

        // The title bar, bottom navigation and toolbar are looked up from the root of the view
        // hierarchy rather than from this fragment's own view, and so are the dashboard widgets.
        View parentV = v.getRootView();
        initTitleBar(parentV,
                new Title(R.color.c161616, "", getString(R.string.menu_dash), "", R.mipmap.ic_menu, 0, 0, 0, 0, View.GONE, View.GONE, 0, View.GONE, View.GONE),
                null,
                this,
                null,
                null);

        // Both bars are forced visible because this screen needs them, whatever visibility the
        // hierarchy was left in.
        BottomNavigationView mBottomNavigationView = parentV.findViewById(R.id.navigation);
        if (mBottomNavigationView.getVisibility() != View.VISIBLE)
            mBottomNavigationView.setVisibility(View.VISIBLE);

        Toolbar mToolbar = parentV.findViewById(R.id.top_title);
        if (mToolbar.getVisibility() != View.VISIBLE)
            mToolbar.setVisibility(View.VISIBLE);

        speedIndicator = parentV.findViewById(R.id.RiSpeed);
        chargeBar = parentV.findViewById(R.id.PbCharge);

        powerOutput = parentV.findViewById(R.id.tv_power_output);
        voltage = parentV.findViewById(R.id.tv_voltage);
        motorTemp = parentV.findViewById(R.id.tv_motor_temp);
        escTemp = parentV.findViewById(R.id.tv_esc_temp);
        trip = parentV.findViewById(R.id.tv_trip);
        remainMileage = parentV.findViewById(R.id.tv_remain_mileage);
        batteryTemp = parentV.findViewById(R.id.tv_battery_temp);

        // The charge bar also acts as a button that opens the battery screen; all three clicks are
        // handled in onWidgetClick.
        setClickById(R.id.top_connect_status, this);
        setClickById(R.id.top_day_night, this);
        setClickById(R.id.PbCharge, this);
    }

    /**
     * Uses the widget fields assigned in initView, so it must run after initView or those
     * references are still null.
     */
    @Override
    public void doBusiness() {
        //获取单位:
        int unit = PreferenceCache.getInt(context, "Unit", 0);
        // A stored 0, which is also the default when nothing is stored, means kilometres; any
        // other value is treated as miles.
        isKilometers = unit == 0;

        //设置单位：
        if (isKilometers) {
            speedIndicator.setUnit(getString(R.string.km));
        } else {
            speedIndicator.setUnit(getString(R.string.miles));
        }

        // Fields show zero until the first monitoring event overwrites them in the selected unit.
        resetValues();

        setTextById(R.id.top_right_tv, app.getDeviceName());

        // SkateBoardData index 31 (motor mode) is read only when the array holds it.
        if (Datas.getInstance().SkateBoardData != null)
            if (Datas.getInstance().SkateBoardData.length > 31)
                motorTempHidden = Datas.getInstance().SkateBoardData[31] == 1.0f;

        // Paired with S_STOP_MONITORING in onDetach.
        eventBus.post(CommonEvent.S_START_MONITORING); //开始监测控制板数据
    }

    @Override
    public void initData(Bundle savedInstanceState) {

    }

    @Override
    public void onWidgetClick(View v) {
        switch (v.getId()) {
            case R.id.top_left_iv:
                // The payload 2 is stored on the shared DRAG_LAYOUT event object itself before
                // posting, and postSticky keeps the event for subscribers that register later.
                GoToEvent.DRAG_LAYOUT.setObject(2);
                eventBus.postSticky(GoToEvent.DRAG_LAYOUT);
                break;
            case R.id.PbCharge:
                eventBus.post(GoToEvent.GOTO_BATTERY);
                break;
            case R.id.top_connect_status:
                // Tapping the connection status asks for the BLE link to be dropped.
                eventBus.post(CommonEvent.S_BLE_DISCONNECTED);
                break;
            case R.id.top_day_night:
                // IsDayMode is written as false before GOTO_DASHBOARD is posted, so the flag is
                // already stored when the navigation event is handled.
                PreferenceCache.putBoolean(context, "IsDayMode", false);
                eventBus.post(GoToEvent.GOTO_DASHBOARD);
                break;
        }
    }

    /**
     * Marks the app disconnected and swaps the connecting dialog for a confirm dialog; confirming
     * it posts GOTO_DASHBOARD.
     */
    private void showConnectFailDialog() {
        app.setIsConnected(false);
        dismissConnectingDialog();
        showConfirmDialog(getString(R.string.warm_tips), getString(R.string.ble_connect_fail), getString(R.string.ok), this::onConnectFailConfirm);
    }

    private void onConnectFailConfirm(MaterialDialog dialog, DialogAction which) {
        dismissConfirmDialog();
        eventBus.post(GoToEvent.GOTO_DASHBOARD);
    }

    /**
     * Because the subscription is sticky, the last CommonEvent posted sticky is delivered as soon
     * as this fragment registers. Every branch also requires the fragment to be visible to the
     * user, so events that arrive while it is hidden are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    @Override
    public void onEvent(CommonEvent event) {
        if (event.equals(CommonEvent.A_BLE_DISCONNECTED) && getUserVisibleHint() && isVisible()) {
            EvnotecLog.warn("BLE Disconnected");

            app.setIsConnected(false);
            // Removing the sticky event stops it from being delivered again to the next subscriber
            // that registers.
            eventBus.removeStickyEvent(event);
            eventBus.post(GoToEvent.GOTO_DASHBOARD);

        } else if (event.equals(CommonEvent.A_BLE_FAIL) && getUserVisibleHint() && isVisible()) {
            EvnotecLog.warn("BLE Fail");

            app.setIsConnected(false);
            eventBus.removeStickyEvent(event);

            showConnectFailDialog();
        } else if (event.equals(CommonEvent.A_GET_MONITORING) && getUserVisibleHint() && isVisible()) {
            // Indices used below: 0 speed, 1 power, 2 ESC temperature, 3 motor temperature, 4
            // trip, 6 voltage and 7 charge, while 8 is only tested for > 0 as a flag; the array
            // must hold at least nine entries.
            float[] values = event.getDatas();

            // A null array leaves every widget unchanged. In miles mode speed is multiplied by
            // 0.6214, so 40 shows about 24.9. Power is values[1] / 26 * 100, so 13 shows "50.0%".
            if (values != null) {
                //更新速度
                if (isKilometers)
                    speedIndicator.setCurrentValue(values[0], values[8] > 0);
                else
                    speedIndicator.setCurrentValue(values[0] * 0.6214f, values[8] > 0);

                //更新电池圆周:
                chargeBar.setProgress((int) values[7], true, values[8] > 0);

                //更新输出功率
                powerOutput.setValue(String.format(Locale.getDefault(), "%.1f%%", values[1] / 26 * 100));

                //更新电压
                voltage.setValue(String.format(Locale.getDefault(), "%.1fV", values[6]));

                //更新马达温度
                if (motorTempHidden || values[3] < -10) {
                    // A reading below -10 counts as no value and is shown as "-". The same happens
                    // to any reading while motorTempHidden is set from SkateBoardData index 31.
                    motorTemp.setValue("-");
                } else {
                    motorTemp.setValue(String.format(Locale.getDefault(), "%.1f°C", values[3]));
                }

                //更新ESC温度：
                if (values[2] < -10) {
                    // Uses the same -10 cut-off as the motor temperature, but no mode flag.
                    escTemp.setValue("-");
                } else {
                    escTemp.setValue(String.format(Locale.getDefault(), "%.1f°C", values[2]));
                }

                // Remaining range scales the charge to 26: a charge of 50 gives 50 / 100 * 26 =
                // 13.0km, or 13 * 0.6214, shown as 8.1miles, in the miles branch.
                if (isKilometers) {
                    //更新Trip
                    if (values[4] < -10) {
                        trip.setValue("-");
                    } else {
                        trip.setValue(String.format(Locale.getDefault(), "%.1fkm", values[4]));
                    }

                    //更新剩余里程
                    remainMileage.setValue(String.format(Locale.getDefault(), "%.1fkm", values[7] / 100.0f * 26.0f));
                } else {
                    //更新Trip
                    if (values[4] < -10) {
                        trip.setValue("-");
                    } else {
                        // Trip uses the same 0.6214 factor as speed, so 10.0 becomes "6.2miles".
                        trip.setValue(String.format(Locale.getDefault(), "%.1fmiles", values[4] * 0.6214));
                    }

                    //更新剩余里程
                    remainMileage.setValue(String.format(Locale.getDefault(), "%.1fmiles", values[7] / 100.0f * 26.0f * 0.6214));
                }
            }
        }
    }

    private void resetValues() {
        powerOutput.setValue(String.format(Locale.getDefault(), "%.1f%%", 0.0));
        voltage.setValue(String.format(Locale.getDefault(), "%.1fV", 0.0));
        motorTemp.setValue(String.format(Locale.getDefault(), "%.1f°C", 0.0));
        escTemp.setValue(String.format(Locale.getDefault(), "%.1f°C", 0.0));
        trip.setValue(String.format(Locale.getDefault(), "%.1fkm", 0.0));
        remainMileage.setValue(String.format(Locale.getDefault(), "%.1fkm", 0.0));
    }

    @Override
    public void onDetach() {
        // Stops the monitoring started in doBusiness. It is posted before super.onDetach() so it
        // goes out while the fragment is still attached.
        eventBus.post(CommonEvent.S_STOP_MONITORING);//结束监测控制板数据
        super.onDetach();
    }
}
