/*
 * Shows a two-row language picker and switches the app language when the user taps a row. Each
 * row's tick reflects whether MultiLanguageUtil's current type matches that row; this is computed
 * once, while the view is built. Tapping the language that is not currently active updates it
 * through MultiLanguageUtil, posts an OnChangeLanguageEvent with the new type code and then a
 * navigation event to the skateboard screen. Tapping the active language does nothing. The back
 * button pops the fragment back stack.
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
import com.evnotec.library.event.BaseEvent;
import com.evnotec.library.utils.EvnotecLog;
import com.evnotec.utils.MultiLanguageUtil;
import com.evnotec.utils.OnChangeLanguageEvent;
import com.mcxtzhang.commonadapter.rv.CommonAdapter;
import com.mcxtzhang.commonadapter.rv.HeaderFooterAdapter;
import com.mcxtzhang.commonadapter.rv.OnItemClickListener;
import com.mcxtzhang.commonadapter.rv.ViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LanguageFragment extends BaseFragment {

    public static LanguageFragment newInstance() {
        Bundle args = new Bundle();
        LanguageFragment fragment = new LanguageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int bindLayout() {
        return R.layout.fragment_language;
    }

    @Override
    public void initView(Bundle savedInstanceState, View v) {
        Context context = v.getContext();
        Title title = new Title(R.color.c161616, getString(R.string.btn_back, getString(R.string.back)),
                getString(R.string.language), "", 0, 0,
                0, View.GONE, View.GONE, 0, View.GONE,
                0, View.GONE, View.GONE);
        initTitleBar(v.getRootView(), title, this, null, null, null);

        RecyclerView recyclerView = v.findViewById(R.id.data_with_recycler_view);
        // Holds two entries, so the first row is Chinese and the second is English.
        List<CommonSetting> settings = new ArrayList<>();
        // Language type 2 is simplified Chinese, 1 is English
        settings.add(new CommonSetting("简体中文",MultiLanguageUtil.getInstance().getLanguageType(context)==MultiLanguageUtil.SIMPLIFIED_CHINESE));
        settings.add(new CommonSetting("English",MultiLanguageUtil.getInstance().getLanguageType(context)==MultiLanguageUtil.ENGLISH));
        // Each row binds only its name and the visibility of its tick from the CommonSetting.
        CommonAdapter<CommonSetting> commonAdapter = new CommonAdapter<CommonSetting>(context, settings, R.layout.language_item) {
            @Override
            public void convert(ViewHolder holder, CommonSetting setting) {
                bindSetting(holder, setting);
            }

            public void bindSetting(ViewHolder holder, CommonSetting setting) {
                holder.setText(R.id.item_name, setting.getName());
                holder.setVisible(R.id.item_tick, setting.isChecked());
            }
        };
        commonAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(ViewGroup parent, View view, Object item, int position) {
                // A row is identified by its display name. Any row whose name is not the Chinese
                // label is treated as English.
                if(((CommonSetting) item).getName().equals("简体中文")){
                    // Checking the current type first means tapping the language already in use
                    // changes nothing and posts no events.
                    if(MultiLanguageUtil.getInstance().getLanguageType(context)!=MultiLanguageUtil.SIMPLIFIED_CHINESE){
                        // The language is updated before either event is posted, so handlers of
                        // the events run after the new language is stored.
                        MultiLanguageUtil.getInstance().updateLanguage(context, MultiLanguageUtil.SIMPLIFIED_CHINESE);
                        // The event carries the same numeric code as the type just set.
                        eventBus.post(new OnChangeLanguageEvent(2));
                        eventBus.post(BaseEvent.GoToEvent.GOTO_SKATEBOARD);
                    }
                }else{
                    // Uses the same guard as the Chinese branch: nothing happens unless English is
                    // not already active.
                    if(MultiLanguageUtil.getInstance().getLanguageType(context)!=MultiLanguageUtil.ENGLISH){
                        MultiLanguageUtil.getInstance().updateLanguage(context, MultiLanguageUtil.ENGLISH);
                        eventBus.post(new OnChangeLanguageEvent(1));
                        eventBus.post(BaseEvent.GoToEvent.GOTO_SKATEBOARD);
                    }
                }
            }

            @Override
            public boolean onItemLongClick(ViewGroup parent, View view, Object item, int position) {
                // Long clicks do nothing.
                return false;
            }
        });
        HeaderFooterAdapter headerFooterAdapter = new HeaderFooterAdapter(commonAdapter);
        recyclerView.setAdapter(headerFooterAdapter);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        EvnotecLog.debug("initData");
    }

    @Override
    public void doBusiness() {
        EvnotecLog.debug("doBusiness");
    }

    @Override
    public void onWidgetClick(View v) {
        switch (v.getId()) {
            case R.id.top_left_tv :
                // getActivity() returns null while the fragment is detached, and in that case the
                // back-stack pop is skipped.
                if (getActivity() != null) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                break;
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    @Override
    public void onEvent(BaseEvent.CommonEvent commonEvent) {
        // Uses the same visibility-gated pattern as the other fragments: a BLE loss marks the app
        // as disconnected and consumes the sticky event.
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
