/*
 * Builds the light settings screen from two parallel five-entry lists. The settings go into the
 * shared Datas singleton's lightList, and matching helper items drive a BaseMulTypeAdapter.
 * Position by position, there is an empty entry paired with EmptyAHelper, two text-valued settings
 * paired with LightNormalHelper and two boolean settings paired with LightSwitchHelper. initData
 * must fetch the singleton before doBusiness fills it.
 */
package com.evnotec.app;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evnotec.Base.BaseFragment;
import com.evnotec.adapter2.EmptyAHelper;
import com.evnotec.adapter2.LightNormalHelper;
import com.evnotec.adapter2.LightSwitchHelper;
import com.evnotec.bean.CommonSetting;
import com.evnotec.bean.Datas;
import com.evnotec.bean.Title;
import com.evnotec.library.event.BaseEvent;
import com.evnotec.library.utils.EvnotecLog;
import com.mcxtzhang.commonadapter.rv.HeaderFooterAdapter;
import com.mcxtzhang.commonadapter.rv.mul.BaseMulTypeAdapter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LightFragment extends BaseFragment {

    private Context context;
    private RecyclerView recyclerView;
    /**
     * Shared singleton; its lightList is rewritten each time doBusiness runs.
     */
    private Datas datas;
    private HeaderFooterAdapter adapter;

    public static LightFragment newInstance() {
        Bundle args = new Bundle();
        LightFragment fragment = new LightFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int bindLayout() {
        return R.layout.fragment_light;
    }

    @Override
    public void initView(Bundle savedInstanceState, View v) {
        context = v.getContext();
        Title title = new Title(R.color.c161616, getString(R.string.btn_back, getString(R.string.back)),
                getString(R.string.light_setting), "", 0, 0,
                0, View.GONE, View.GONE, 0, View.GONE,
                0, View.GONE, View.GONE);
        initTitleBar(v.getRootView(), title, this, null, null, null);

        recyclerView = v.findViewById(R.id.data_with_recycler_view);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // doBusiness dereferences datas, so this must run before it.
        datas = Datas.getInstance();
    }

    @Override
    public void doBusiness() {
        List<CommonSetting> settings = new ArrayList<>();
        // This blank entry at index 0 lines up with the EmptyAHelper at index 0 of the helper
        // list.
        settings.add(new CommonSetting("",""));
        // The two-string settings show a value text, while the two settings built with a boolean
        // start as off.
        settings.add(new CommonSetting(getString(R.string.taillight),getString(R.string.close)));
        settings.add(new CommonSetting(getString(R.string.headlight),getString(R.string.not_opened)));
        settings.add(new CommonSetting(getString(R.string.steering),false));
        settings.add(new CommonSetting(getString(R.string.brake),false));
        // Clearing before addAll leaves exactly these five entries in the shared list, replacing
        // any from an earlier call.
        datas.lightList.clear();
        datas.lightList.addAll(settings);

        // The order of this raw list fixes each row's type, so it must stay aligned with the
        // settings order above.
        List items = new ArrayList<>();
        items.add(new EmptyAHelper());
        items.add(new LightNormalHelper());
        items.add(new LightNormalHelper());
        items.add(new LightSwitchHelper());
        items.add(new LightSwitchHelper());

        BaseMulTypeAdapter multiTypeAdapter = new BaseMulTypeAdapter(context, items);
        adapter = new HeaderFooterAdapter(multiTypeAdapter);
        // Unlike the other list screens, this one sets its own vertical layout manager here.
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        // Nested scrolling is turned off for this list.
        recyclerView.setNestedScrollingEnabled(false);
    }

    /**
     * Leads to the same destination as the title bar's back button.
     */
    public void goBack() {
        eventBus.post(BaseEvent.GoToEvent.GOTO_SKATEBOARD);
    }

    @Override
    public void onWidgetClick(View v) {
        switch (v.getId()) {
            case R.id.top_left_tv:
                eventBus.post(BaseEvent.GoToEvent.GOTO_SKATEBOARD);
                break;
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    @Override
    public void onEvent(BaseEvent.CommonEvent commonEvent) {
        // A BLE disconnect or failure, received while the fragment is visible, marks the app as
        // disconnected and removes the sticky event.
        if (commonEvent.equals(BaseEvent.CommonEvent.A_BLE_DISCONNECTED) && getUserVisibleHint() && isVisible()) {
            EvnotecLog.warn("BLE Disconnected");
            app.setIsConnected(false);
            eventBus.removeStickyEvent(commonEvent);
        } else if (commonEvent.equals(BaseEvent.CommonEvent.A_BLE_FAIL) && getUserVisibleHint() && isVisible()) {
            EvnotecLog.warn("BLE Fail");
            app.setIsConnected(false);
            eventBus.removeStickyEvent(commonEvent);
        }
    }
}
