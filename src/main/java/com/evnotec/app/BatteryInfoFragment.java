/*
 * Shows battery readings as a list of label and value rows. doBusiness fills the shared
 * Datas.batteryList with placeholder rows, binds them to a RecyclerView through a multi-type
 * adapter, then posts a request event. The sticky onEvent handler later receives the reply, writes
 * formatted readings into the matching rows by name and refreshes the list once. The same handler
 * marks the app disconnected on a BLE disconnect or failure, and the back button posts a dashboard
 * navigation event.
 */
package com.evnotec.app;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evnotec.Base.BaseFragment;
import com.evnotec.adapter2.BatteryHelper;
import com.evnotec.adapter2.EmptyAHelper;
import com.evnotec.bean.CommonSetting;
import com.evnotec.bean.Datas;
import com.evnotec.bean.Title;
import com.evnotec.library.event.BaseEvent;
import com.evnotec.library.utils.LocaleFormat;
import com.evnotec.library.utils.EvnotecLog;
import com.mcxtzhang.commonadapter.rv.HeaderFooterAdapter;
import com.mcxtzhang.commonadapter.rv.mul.BaseMulTypeAdapter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BatteryInfoFragment extends BaseFragment{
    private Context context;
    /**
     * Singleton from Datas.getInstance(); its batteryList holds the rows this screen rewrites, so
     * every holder of that instance sees the same rows.
     */
    private Datas datas;
    private RecyclerView recyclerView;
    /**
     * Wraps the multi-type adapter and is kept as a field so onEvent can refresh the list after
     * updating row values.
     */
    private HeaderFooterAdapter adapter;

    /**
     * Attaches an empty argument bundle, so later getArguments() calls return a bundle rather than
     * null.
     */
    public static BatteryInfoFragment newInstance(){
        Bundle args = new Bundle();
        BatteryInfoFragment fragment = new BatteryInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void initData(Bundle args){
        datas = Datas.getInstance();
    }

    @Override
    public void initView(Bundle savedInstanceState, View parentView){
        context = parentView.getContext();
        initTitleBar(parentView.getRootView(), new Title(R.color.c161616,
                getString(R.string.btn_back, getString(R.string.back)),
                getString(R.string.battery_info), "",
                0, 0, 0, View.GONE, View.GONE, 0, View.GONE, 0, View.GONE, View.GONE), this, null, null, null);
        recyclerView = parentView.findViewById(R.id.data_with_recycler_view);
    }

    @Override
    public void doBusiness(){
        // Twelve rows: three blank separators, with empty name and value, split the list into a
        // status section, an electrical section and the serial number, and every data row shows
        // "-" until a reading arrives.
        List<CommonSetting> settingList = new ArrayList<>();
        settingList.add(new CommonSetting("", ""));
        settingList.add(new CommonSetting(getString(R.string.battery_status), "-"));
        settingList.add(new CommonSetting(getString(R.string.soc), "-"));
        settingList.add(new CommonSetting(getString(R.string.residual_percentage), "-"));
        settingList.add(new CommonSetting(getString(R.string.loops_used), "-"));
        settingList.add(new CommonSetting("", ""));
        settingList.add(new CommonSetting(getString(R.string.volt), "-"));
        settingList.add(new CommonSetting(getString(R.string.current), "-"));
        settingList.add(new CommonSetting(getString(R.string.power), "-"));
        settingList.add(new CommonSetting(getString(R.string.battery_temperature), "-"));
        settingList.add(new CommonSetting("", ""));
        settingList.add(new CommonSetting(getString(R.string.battery_serial_number), "-"));
        // Clearing first keeps the shared list at exactly these twelve rows when doBusiness runs
        // again, instead of appending a second copy.
        datas.batteryList.clear();
        datas.batteryList.addAll(settingList);

        // One helper per row, in the same order as settingList: EmptyAHelper at the blank
        // positions 0, 5 and 10, and BatteryHelper everywhere else.
        List helperList = new ArrayList<>();
        helperList.add(new EmptyAHelper());
        helperList.add(new BatteryHelper());
        helperList.add(new BatteryHelper());
        helperList.add(new BatteryHelper());
        helperList.add(new BatteryHelper());
        helperList.add(new EmptyAHelper());
        helperList.add(new BatteryHelper());
        helperList.add(new BatteryHelper());
        helperList.add(new BatteryHelper());
        helperList.add(new BatteryHelper());
        helperList.add(new EmptyAHelper());
        helperList.add(new BatteryHelper());
        BaseMulTypeAdapter mulTypeAdapter = new BaseMulTypeAdapter<>(context, helperList);
        adapter = new HeaderFooterAdapter(mulTypeAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        recyclerView.setNestedScrollingEnabled(false);
        // Posted only after the adapter is attached, so the A_GET_BATTERY_INFO reply handled in
        // onEvent calls notifyDataSetChanged on a non-null adapter.
        eventBus.post(BaseEvent.CommonEvent.S_GET_BATTERY_INFO);
    }

    /**
     * Posts the same dashboard navigation event as the title bar's top-left button.
     */
    public void goBack(){
        eventBus.post(BaseEvent.GoToEvent.GOTO_DASHBOARD);
    }

    @Override
    public int bindLayout(){
        return R.layout.fragment_battery;
    }

    @Override
    public void onWidgetClick(View v){
        // Only the title bar's top-left view is handled; any other id falls through with no
        // action.
        switch(v.getId()){
            case R.id.top_left_tv:
                eventBus.post(BaseEvent.GoToEvent.GOTO_DASHBOARD);
                break;
        }
    }

    /**
     * Runs on the main thread and receives events posted before this fragment registered. Each
     * branch acts only while the fragment is visible to the user, so a hidden fragment leaves the
     * sticky event in place.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(BaseEvent.CommonEvent event){
        if(event.equals(BaseEvent.CommonEvent.A_BLE_DISCONNECTED) && getUserVisibleHint() && isVisible()){
            EvnotecLog.warn("BLE Disconnected");
            app.setIsConnected(false);
            // Removing the sticky event stops it from being delivered again to later subscribers
            // once the connection flag has been cleared.
            eventBus.removeStickyEvent(event);
        }else if(event.equals(BaseEvent.CommonEvent.A_BLE_FAIL) && getUserVisibleHint() && isVisible()){
            EvnotecLog.warn("BLE Fail");
            app.setIsConnected(false);
            eventBus.removeStickyEvent(event);
        }else if(event.equals(BaseEvent.CommonEvent.A_GET_BATTERY_INFO) && getUserVisibleHint() && isVisible()){
            // Readings are read by position, indexes 0 through 8. Index 1 feeds both the
            // percentage row and the status label.
            Object[] values = event.getObjects();
            if(values != null){
                // Each row's name text is compared with these literal labels. A row that matches
                // none of them, such as a blank separator, keeps its current value.
                for(CommonSetting data : datas.batteryList){
                    switch(data.getName()){
                        case "剩余电量":
                            data.setValue(LocaleFormat.formatArg("%dmAh", values[0]));
                            break;
                        case "剩余百分比":
                            data.setValue(LocaleFormat.formatArg("%d%%", values[1]));
                            break;
                        case "已使用循环数":
                            data.setValue(values[2].toString());
                            break;
                        case "电压":
                            data.setValue(LocaleFormat.formatArg("%.1fV", values[3]));
                            break;
                        case "电流":
                            data.setValue(LocaleFormat.formatArg("%.2fA", values[4]));
                            break;
                        case "功率":
                            data.setValue(LocaleFormat.formatArg("%.2fW", values[5]));
                            break;
                        case "电池温度":
                            // Two readings go into one value, each with one decimal place, joined
                            // by a slash.
                            data.setValue(LocaleFormat.formatArgs("%.1f°C/%.1f°C", values[6], values[7]));
                            break;
                        case "电池序列号":
                            data.setValue(values[8].toString());
                            break;
                        case "电池状态":
                            // Health label derived from the remaining percentage
                            double soc = Double.valueOf(values[1].toString());
                            if(soc >= 90){
                                data.setValue("健康");
                            }else if(soc <= 89 && soc >= 80){
                                data.setValue("良好");
                            }else if(soc <= 79 && soc >= 60){
                                data.setValue("合格");
                            }else{
                                data.setValue("不健康");
                            }
                            break;
                    }
                }
                // One refresh after all rows are updated, and only when the reply carried values.
                adapter.notifyDataSetChanged();
            }
        }
    }
}
