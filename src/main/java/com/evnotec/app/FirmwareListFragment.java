/*
 * Shows a list of four firmware targets and passes the chosen upgrade mode to the rest of the app
 * through the event bus. initView builds the title bar and the list. A row click calls
 * navigateToFirmware, which attaches the mode byte to the shared GOTO_FIRMWARE event and posts it.
 * The back icon posts GOTO_SKATEBOARD, and BLE disconnect or failure events clear the app's
 * connected flag.
 */
package com.evnotec.app;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evnotec.Base.BaseFragment;
import com.evnotec.adapter.GotoAdapter;
import com.evnotec.bean.Goto;
import com.evnotec.bean.Title;
import com.evnotec.library.event.BaseEvent;
import com.evnotec.library.help.Constant;
import com.evnotec.library.utils.EvnotecLog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FirmwareListFragment extends BaseFragment {

    public static FirmwareListFragment newInstance() {
        Bundle args = new Bundle();
        FirmwareListFragment fragment = new FirmwareListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        EvnotecLog.warn("initData");
    }

    @Override
    public int bindLayout() {
        EvnotecLog.warn("bindLayout");
        return R.layout.fragment_item_list;
    }

    @Override
    public void initView(Bundle savedInstanceState, View view) {
        EvnotecLog.warn("initView");

        // Only the back icon is set and every other element flag is GONE; onWidgetClick handles
        // the icon's top_left_iv id.
        Title title = new Title(R.color.c161616, "", "", "", R.mipmap.ic_back, 0, 0, 0, 0, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        initTitleBar(view.getRootView(), title, null, this, null, null);
        RecyclerView recyclerView = view.findViewById(R.id.data_with_recycler_view);

        // Row order here is the display order; each Goto pairs a mode constant with its label, and
        // that mode byte is what the click listener receives.
        List<Goto> firmwares = new ArrayList<>();
        firmwares.add(new Goto(Constant.MODE_RC_BOOT, getString(R.string.remote)));
        firmwares.add(new Goto(Constant.MODE_ESC_FIRST, getString(R.string.esc_1)));
        firmwares.add(new Goto(Constant.MODE_ESC_SECOND, getString(R.string.esc_2)));
        firmwares.add(new Goto(Constant.MODE_RCVR_BOOT, getString(R.string.receiver)));

        GotoAdapter myAdapter = new GotoAdapter(firmwares);
        myAdapter.setOnItemClickListener(mode -> navigateToFirmware(mode));

        recyclerView.setAdapter(myAdapter);
    }

    /**
     * 跳转升级固件界面
     *
     * @param mode 升级模式
     */
    private void navigateToFirmware(byte mode) {
        // The payload rides on the shared enum constant, so it must be set before posting; the
        // subscriber reads the mode back from that same constant.
        BaseEvent.GoToEvent.GOTO_FIRMWARE.setObject(mode);
        eventBus.post(BaseEvent.GoToEvent.GOTO_FIRMWARE);
    }

    @Override
    public void doBusiness() {
        EvnotecLog.warn("doBusiness");
    }

    @Override
    public void onWidgetClick(View view) {
        switch (view.getId()) {
            case R.id.top_left_iv:
                goBack();
                break;
        }
    }

    /**
     * 跳转至滑板主界面
     */
    public void goBack() {
        eventBus.post(BaseEvent.GoToEvent.GOTO_SKATEBOARD);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onEvent(BaseEvent.CommonEvent event) {
        // Acts only while this fragment is shown to the user; the sticky copy is then removed so
        // it is not delivered again on a later registration.
        if (event.equals(BaseEvent.CommonEvent.A_BLE_DISCONNECTED) && getUserVisibleHint() && isVisible()) {
            EvnotecLog.warn("BLE Disconnected");
            app.setIsConnected(false);
            eventBus.removeStickyEvent(event);
        } else if (event.equals(BaseEvent.CommonEvent.A_BLE_FAIL) && getUserVisibleHint() && isVisible()) {
            EvnotecLog.warn("BLE Fail");
            app.setIsConnected(false);
            eventBus.removeStickyEvent(event);
        }
    }
}
