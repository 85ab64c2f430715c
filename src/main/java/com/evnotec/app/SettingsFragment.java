/*
 * Shows the settings menu: a list of language, unit and about entries whose clicks post navigation
 * events, with a back button that pops the fragment back stack. Sticky BLE failure events are
 * handled the same way as on the other screens.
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
import com.evnotec.library.utils.EvnotecLog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsFragment extends BaseFragment {

    public static SettingsFragment newInstance() {
        // Instantiate a new fragment.
        Bundle args = new Bundle();
        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // Only logs; all setup happens in initView.
        EvnotecLog.debug("initData");
    }

    @Override
    public void initView(Bundle savedInstanceState, View view) {
        Title title = new Title(R.color.c161616, getString(R.string.btn_back, getString(R.string.back)), getString(R.string.settings),
                "", 0, 0, 0, View.GONE, View.GONE, 0, View.GONE, 0, View.GONE, View.GONE);
        initTitleBar(view.getRootView(), title, this, null, null, null);
        RecyclerView dataWithRecyclerView = view.findViewById(R.id.data_with_recycler_view);
        // Each entry carries a byte code that onMenuItemClick maps to an event: 2 for language, 4
        // for unit, 3 for about. The list order is independent of the codes.
        List<Goto> datas = new ArrayList<>();
        datas.add(new Goto((byte) 2, getString(R.string.language)));
        datas.add(new Goto((byte) 4, getString(R.string.unit)));
        datas.add(new Goto((byte) 3, getString(R.string.about)));
        GotoAdapter adapter = new GotoAdapter(datas);
        adapter.setOnItemClickListener(this::onMenuItemClick);
        dataWithRecyclerView.setAdapter(adapter);

    }

    private void onMenuItemClick(byte type) {

        // Any code other than 2, 3 or 4 is ignored.
        switch (type) {
            case 3:
                eventBus.post(BaseEvent.GoToEvent.GOTO_ABOUT);
                break;
            case 4:
                eventBus.post(BaseEvent.GoToEvent.GOTO_UNIT);
                break;
            case 2:
                eventBus.post(BaseEvent.GoToEvent.GOTO_LANGUAGE);
                break;
            default:
                break;
        }
    }

    @Override
    public void doBusiness() {
        // Only logs; the menu is already built in initView.
        EvnotecLog.debug("doBusiness");
    }

    @Override
    public void onWidgetClick(View v) {
        if (v.getId()== R.id.top_left_tv){
            // getActivity is null once the fragment is detached, so the pop is skipped then.
            if (getActivity() != null) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    @Override
    public void onEvent(BaseEvent.CommonEvent event) {
        // BLE disconnect or failure marks the app disconnected and removes the sticky event, but
        // only while this fragment is visible.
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

    @Override
    public int bindLayout() {
        return R.layout.fragment_settings;
    }
}
