/*
 * Lets the user pick kilometres or miles for distances, stored as the Unit preference with 0 for
 * kilometres and 1 for miles, defaulting to 0. initView builds two rows whose ticks mirror the
 * stored value. A click writes the new value, moves the tick and posts A_MILEAGE_UPDATE only when
 * the choice changes. Every click, changed or not, then posts GOTO_SKATEBOARD to leave the screen.
 */
package com.evnotec.app;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evnotec.Base.BaseFragment;
import com.evnotec.bean.CommonSetting;
import com.evnotec.bean.Title;
import com.evnotec.library.event.BaseEvent.CommonEvent;
import com.evnotec.library.event.BaseEvent.GoToEvent;
import com.evnotec.library.utils.EvnotecLog;
import com.evnotec.library.utils.PreferenceCache;
import com.mcxtzhang.commonadapter.rv.CommonAdapter;
import com.mcxtzhang.commonadapter.rv.HeaderFooterAdapter;
import com.mcxtzhang.commonadapter.rv.OnItemClickListener;
import com.mcxtzhang.commonadapter.rv.ViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UnitSettingFragment extends BaseFragment {
    /**
     * Wrapper adapter kept as a field so the click handler can refresh both rows after changing
     * their checked flags.
     */
    private HeaderFooterAdapter adapter;

    public static UnitSettingFragment newInstance() {
        Bundle bundle = new Bundle();
        UnitSettingFragment fragment = new UnitSettingFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        EvnotecLog.debug("initData");
    }

    @Override
    public void initView(Bundle savedInstanceState, View view) {
        final Context context = view.getContext();
        Title title = new Title(R.color.c161616,
                getString(R.string.btn_back, getString(R.string.back)),
                getString(R.string.unit), "",
                0, 0, 0, View.GONE, View.GONE,
                0, View.GONE, 0, View.GONE, View.GONE);
        initTitleBar(view.getRootView(), title, this, null, null, null);

        RecyclerView recyclerView = view.findViewById(R.id.data_with_recycler_view);
        // Row order is fixed, with index 0 for kilometres and index 1 for miles, and the click
        // handler relies on this when it sets flags by index. A stored value other than 0 or 1
        // leaves neither row ticked.
        int unit = PreferenceCache.getInt(context, "Unit", 0);
        final List<CommonSetting> settings = new ArrayList<>();
        settings.add(new CommonSetting(getString(R.string.km), unit == 0));
        settings.add(new CommonSetting(getString(R.string.miles), unit == 1));

        CommonAdapter<CommonSetting> commonAdapter = new CommonAdapter<CommonSetting>(context, settings, R.layout.language_item) {
            @Override
            public void convert(ViewHolder holder, CommonSetting item) {
                holder.setText(R.id.item_name, item.getName());
                holder.setVisible(R.id.item_tick, item.isChecked());
            }
        };

        commonAdapter.setOnItemClickListener(new OnItemClickListener<CommonSetting>() {

            @Override
            public void onItemClick(ViewGroup parent, View view, CommonSetting item, int position) {
                // Rows are told apart by their text: only the km string means kilometres, and any
                // other row means miles. The preference is read again rather than taken from the
                // row flags.
                if (item.getName().equals(getString(R.string.km))) {
                    int unit = PreferenceCache.getInt(context, "Unit", 0);
                    // Nothing is written or posted when the choice is unchanged, e.g. tapping km
                    // while Unit is already 0.
                    if (unit != 0) {
                        PreferenceCache.putInt(context, "Unit", 0);
                        settings.get(0).setChecked(true);
                        settings.get(1).setChecked(false);
                        // Refreshes positions 0 and 1 so both tick marks are redrawn.
                        adapter.notifyItemRangeChanged(0, 2);
                        eventBus.post(CommonEvent.A_MILEAGE_UPDATE);
                    }
                } else {
                    int unit = PreferenceCache.getInt(context, "Unit", 0);
                    if (unit != 1) {
                        PreferenceCache.putInt(context, "Unit", 1);
                        settings.get(1).setChecked(true);
                        settings.get(0).setChecked(false);
                        adapter.notifyItemRangeChanged(0, 2);
                        eventBus.post(CommonEvent.A_MILEAGE_UPDATE);
                    }
                }
                // Posted on every click, after any A_MILEAGE_UPDATE from the branches above.
                eventBus.post(GoToEvent.GOTO_SKATEBOARD);
            }

            @Override
            public boolean onItemLongClick(ViewGroup parent, View view, CommonSetting item, int position) {
                return false;
            }

        });
        adapter = new HeaderFooterAdapter(commonAdapter);
        recyclerView.setAdapter(adapter);

    }

    @Override
    public void doBusiness() {
        EvnotecLog.debug("doBusiness");
    }

    @Override
    public void onWidgetClick(View view) {
        switch (view.getId()) {
            // Back pops the fragment back stack when the fragment is attached to an activity.
            case R.id.top_left_tv:
                if (getActivity() != null) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sticky BLE disconnect or failure events mark the app disconnected and are removed only while
     * this screen is visible; otherwise they stay in place.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    @Override
    public void onEvent(CommonEvent commonEvent) {
        if (commonEvent.equals(CommonEvent.A_BLE_DISCONNECTED)) {
            if (getUserVisibleHint() && isVisible()) {
                EvnotecLog.warn("BLE Disconnected");
                app.setIsConnected(false);
                eventBus.removeStickyEvent(commonEvent);
            }
        } else if (commonEvent.equals(CommonEvent.A_BLE_FAIL)) {
            if (getUserVisibleHint() && isVisible()) {
                EvnotecLog.warn("BLE Fail");
                app.setIsConnected(false);
                eventBus.removeStickyEvent(commonEvent);
            }
        }
    }

    @Override
    public int bindLayout() {
        // Reuses the fragment_language layout; initView looks up data_with_recycler_view in it and
        // fills rows from language_item.
        return R.layout.fragment_language;
    }

}
