/*
 * Shows live riding readings on a dark dashboard: speed, a charge bar, output, voltage,
 * temperatures, trip and remaining range. doBusiness reads the unit preference and a
 * motor-temperature flag, blanks the readings and posts S_START_MONITORING. Each A_GET_MONITORING
 * event then carries a float array that onEvent converts and writes into the views, and onDetach
 * posts S_STOP_MONITORING to end the stream. Clicks and Bluetooth failure events become navigation
 * or connection-state events on the shared event bus. The isMetric and hideMotorTemp fields, set
 * in doBusiness, decide how every later sample is shown.
 */
package com.evnotec.app;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.evnotec.Base.BaseFragment;
import com.evnotec.bean.Datas;
import com.evnotec.bean.Title;
import com.evnotec.library.event.BaseEvent;
import com.evnotec.library.utils.EvnotecLog;
import com.evnotec.library.utils.PreferenceCache;
import com.evnotec.widget.MyProgressBar;
import com.evnotec.widget.MyTextView;
import com.evnotec.widget.RoundIndicatorView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DashboardNightFragment extends BaseFragment{

    private Context context;

    private RoundIndicatorView speedIndicator;
    private MyProgressBar chargeBar;
    private MyTextView powerOutputText, voltageText, motorTempText, escTempText, tripText, remainMileageText,batteryTempText;

    /**
     * True when the stored Unit preference is 0; selects km or miles for speed, trip and remaining
     * range.
     */
    private boolean isMetric;
    /**
     * Taken from entry 31 of the shared SkateBoardData array; when true the motor temperature is
     * shown as a dash whatever the sample holds.
     */
    private boolean hideMotorTemp;
    public DashboardNightFragment(){}

    /**
     * Factory that returns a fragment with an empty arguments bundle.
     */
    public static DashboardNightFragment newInstance(){
        Bundle args = new Bundle();
        DashboardNightFragment fragment = new DashboardNightFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int bindLayout() {
        return R.layout.fragment_dashboard_night;
    }

    @Override
    public void initView(Bundle savedInstanceState, View v) {
        // Kept for the preference reads in doBusiness and onWidgetClick, so both need initView to
        // have run first.
        context = v.getContext();
        // Views are looked up from the window root, so the navigation bar and toolbar outside this
        // fragment's own layout can be reached as well as the gauges.
        View rootView = v.getRootView();

        initTitleBar(rootView,new Title(R.color.c161616,"",getString(R.string.menu_dash),"",R.mipmap.ic_menu,0,0,0,0
                ,View.GONE,View.GONE,0,View.GONE,View.GONE),null,this,null,null);

        BottomNavigationView bottomNavigationView = rootView.findViewById(R.id.navigation);

        // The bottom navigation is made visible if it was hidden, then given a dark background.
        if (bottomNavigationView.getVisibility() != View.VISIBLE) {
            bottomNavigationView.setVisibility(View.VISIBLE);
        }
        bottomNavigationView.setBackgroundColor(Color.parseColor("#161616"));

        //控制Toolbar显示
        Toolbar toolbar = rootView.findViewById(R.id.top_title);
        if (toolbar.getVisibility() != View.VISIBLE) {
            toolbar.setVisibility(View.VISIBLE);
        }

        speedIndicator = rootView.findViewById(R.id.RiSpeed);
        chargeBar = rootView.findViewById(R.id.PbCharge);
        powerOutputText = rootView.findViewById(R.id.tv_power_output);
        voltageText = rootView.findViewById(R.id.tv_voltage);
        motorTempText = rootView.findViewById(R.id.tv_motor_temp);
        escTempText = rootView.findViewById(R.id.tv_esc_temp);
        tripText = rootView.findViewById(R.id.tv_trip);
        remainMileageText = rootView.findViewById(R.id.tv_remain_mileage);
        batteryTempText = rootView.findViewById(R.id.tv_battery_temp);

        // Taps on the connection status, the day/night toggle and the charge bar are all routed to
        // onWidgetClick.
        setClickById(R.id.top_connect_status, this);
        setClickById(R.id.top_day_night,this);
        setClickById(R.id.PbCharge, this);
    }

    @Override
    public void initData(Bundle savedInstanceState) {

    }

    @Override
    public void doBusiness() {

        // A missing Unit preference defaults to 0, so metric is used unless another value was
        // saved.
        isMetric = PreferenceCache.getInt(context, "Unit", 0) == 0;

        if (isMetric) {
            speedIndicator.setUnit(getString(R.string.km));
        } else {
            speedIndicator.setUnit(getString(R.string.miles));
        }

        // Zeroes the text readings so no stale values show before the first monitoring sample
        // arrives.
        resetReadings();

        setTextById(R.id.top_right_tv, app.getDeviceName());

        // The flag is read only when the array has at least 32 entries; otherwise hideMotorTemp
        // keeps its current value, false on a new instance.
        if(Datas.getInstance().SkateBoardData != null && Datas.getInstance().SkateBoardData.length > 31) {
            hideMotorTemp = Datas.getInstance().SkateBoardData[31] == 1.0f;
        }

        // Requests the stream that onEvent receives as A_GET_MONITORING; it is matched by
        // S_STOP_MONITORING in onDetach.
        eventBus.post(BaseEvent.CommonEvent.S_START_MONITORING);
    }

    @Override
    public void onWidgetClick(View v) {

        switch (v.getId()) {
            case R.id.top_day_night:
                // The day-mode preference is written before the dashboard navigation event is
                // posted.
                PreferenceCache.putBoolean(context,"IsDayMode",true);
                eventBus.post(BaseEvent.GoToEvent.GOTO_DASHBOARD);
                break;
            case R.id.PbCharge:
                eventBus.post(BaseEvent.GoToEvent.GOTO_BATTERY);
                break;
            case R.id.top_left_iv:
                // The event object is set to 2 and posted sticky, so a subscriber that registers
                // later still receives it.
                BaseEvent.GoToEvent.DRAG_LAYOUT.setObject(2);
                eventBus.postSticky(BaseEvent.GoToEvent.DRAG_LAYOUT);
                break;
            case R.id.top_connect_status:
                // Tapping the connection status posts a disconnect request.
                eventBus.post(BaseEvent.CommonEvent.S_BLE_DISCONNECTED);
                break;
        }
    }


    /**
     * Marks the app disconnected, closes any connecting dialog, and shows a failure notice whose
     * OK button closes it and posts GOTO_DASHBOARD.
     */
    private void showConnectFailDialog() {
        app.setIsConnected(false);
        dismissConnectingDialog();
        showConfirmDialog(getString(R.string.warm_tips),getString(R.string.ble_connect_fail),getString(R.string.ok),(dialog,which) -> {
            dismissConfirmDialog();
            eventBus.post(BaseEvent.GoToEvent.GOTO_DASHBOARD);
        });
    }

    @Override
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(BaseEvent.CommonEvent commonEvent) {
        // The subscription is sticky on the main thread, so the last posted event of this type is
        // also delivered on registration. Each branch acts only while this fragment is visible; a
        // hidden instance leaves the sticky event on the bus.
        if (commonEvent.equals(BaseEvent.CommonEvent.A_BLE_DISCONNECTED)) {
            if (getUserVisibleHint() && isVisible()) {
                EvnotecLog.warn("BLE Disconnected");
                app.setIsConnected(false);
                eventBus.removeStickyEvent(commonEvent);
                // The sticky event is removed before navigating so it is not delivered again.
                eventBus.post(BaseEvent.GoToEvent.GOTO_DASHBOARD);
            }
        } else if (commonEvent.equals(BaseEvent.CommonEvent.A_BLE_FAIL)) {
            if (getUserVisibleHint() && isVisible()) {
                EvnotecLog.warn("BLE Fail");
                app.setIsConnected(false);
                eventBus.removeStickyEvent(commonEvent);
                showConnectFailDialog();
            }
        } else if (commonEvent.equals(BaseEvent.CommonEvent.A_GET_MONITORING)) {
            if (getUserVisibleHint() && isVisible()) {

                // Indexes 0 to 8 are read, so the array needs at least nine values. Index 8 > 0 is
                // passed as a flag to both the speed gauge and the charge bar. Index 7 feeds the
                // bar as an int, with its fraction truncated, and the remaining range. Output
                // power is index 1 / 26 × 100, so 13 shows 50.0%.
                float[] data = commonEvent.getDatas();
                if (data != null) {
                    //Speed
                    if (isMetric) {
                        speedIndicator.setCurrentValue(data[0], data[8] > 0);
                    } else {
                        // Imperial speed multiplies index 0 by the km-to-mile factor 0.6214, e.g.
                        // 30 becomes 18.642.
                        speedIndicator.setCurrentValue(data[0] * 0.6214f, data[8] > 0);
                    }
                    //BAR
                    chargeBar.setProgress((int) data[7], false, data[8] > 0);
                    //MOTOR OUTPUT POWER
                    powerOutputText.setValue(String.format(Locale.getDefault(), "%.1f%%", data[1] / 26f * 100));

                    //MOTOR VOLTAGE
                    voltageText.setValue(String.format(Locale.getDefault(), "%.1fV", data[6]));

                    //MOTOR TEMP
                    if (hideMotorTemp) {
                        // The hide flag wins over any temperature in the sample.
                        motorTempText.setValue("-");
                    } else {
                        // Readings below -10 show a dash; -10 itself is still printed as a number.
                        if (data[3] < -10) {
                            motorTempText.setValue("-");
                        } else {
                            motorTempText.setValue(String.format(Locale.getDefault(), "%.1f°C", data[3]));
                        }
                    }

                    //ESC TEMP
                    if (data[2] < -10) {
                        // Index 2 uses the same -10 cut-off.
                        escTempText.setValue("-");
                    } else {
                        escTempText.setValue(String.format(Locale.getDefault(), "%.1f°C", data[2]));
                    }

                    //TRIP
                    //REMAIN MILEAGE
                    if (isMetric) {
                        // Trip is index 4 with the same -10 cut-off; the imperial branch scales it
                        // by 0.6214.
                        if (data[4] < -10) {
                            tripText.setValue("-");
                        } else {
                            tripText.setValue(String.format(Locale.getDefault(), "%.1fkm", data[4]));
                        }
                        // Remaining range comes from index 7 alone as value / 100 × 26, so 80
                        // gives 20.8km.
                        remainMileageText.setValue(String.format(Locale.getDefault(), "%.1fkm", data[7] / 100.0f * 26.0f));
                    } else {
                        if (data[4] < -10) {
                            tripText.setValue("-");
                        } else {
                            tripText.setValue(String.format(Locale.getDefault(), "%.1fmiles", data[4] * 0.6214));
                        }
                        // Imperial applies 0.6214 to the same figure: 80 gives 20.8 × 0.6214 =
                        // 12.925, shown as 12.9miles.
                        remainMileageText.setValue(String.format(Locale.getDefault(), "%.1fmiles", data[7] / 100.0f * 26.0f * 0.6214));
                    }
                }
            }
        }
    }

    /**
     * Writes zero into the six numeric text readings; the speed gauge and charge bar are left
     * untouched.
     */
    private void resetReadings(){
        powerOutputText.setValue(String.format(Locale.getDefault(), "%.1f%%", 0.0));
        voltageText.setValue(String.format(Locale.getDefault(),"%.1fV", 0.0));
        motorTempText.setValue(String.format(Locale.getDefault(),"%.1f°C", 0.0));
        escTempText.setValue(String.format(Locale.getDefault(),"%.1f°C", 0.0));
        tripText.setValue(String.format(Locale.getDefault(),"%.1fkm", 0.0));
        remainMileageText.setValue(String.format(Locale.getDefault(),"%.1fkm", 0.0));
    }

    @Override
    public void onDetach(){
        // The stop request is posted before the base detach runs, ending the stream started in
        // doBusiness.
        eventBus.post(BaseEvent.CommonEvent.S_STOP_MONITORING);
        super.onDetach();
    }

}
