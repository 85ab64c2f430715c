/*
 * Shows one label and value row for the tail light. initView sets the title bar and finds the two
 * text views. doBusiness then writes the localized tail-light name and looks that same name up in
 * the shared Datas.lightList to fill in the value. Leaving goes through an event, not the back
 * stack: the back text posts GOTO_LIGHT_SETTING for whichever subscriber handles navigation.
 */
package com.evnotec.app;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evnotec.Base.BaseFragment;
import com.evnotec.bean.CommonSetting;
import com.evnotec.bean.Datas;
import com.evnotec.bean.Title;
import com.evnotec.library.event.BaseEvent;

/**
 * Tail-light screen, opened from the "Personality taillight" row of the light settings; shows the
 * tail light's state as that list holds it.
 */
public class LightSettingFragment extends BaseFragment {
    private TextView nameView;
    private TextView valueView;

    public static LightSettingFragment newInstance() {
        Bundle args = new Bundle();
        LightSettingFragment fragment = new LightSettingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int bindLayout() {
        return R.layout.fragment_tail_light;
    }

    @Override
    public void initData(Bundle args) {
    }

    @Override
    public void initView(Bundle savedInstanceState, View view) {
        Title title = new Title(R.color.c161616, getString(R.string.btn_back, getString(R.string.back)),
                getString(R.string.taillight), "", 0, 0, 0, View.GONE, View.GONE, 0, View.GONE, 0, View.GONE, View.GONE);
        initTitleBar(view.getRootView(), title, this, null, null, null);
        nameView = view.findViewById(R.id.item_name);
        valueView = view.findViewById(R.id.item_value);
    }

    @Override
    public void doBusiness() {
        String name = getString(R.string.taillight);
        nameView.setText(name);
        // The match is on the localized display name, so it works only if lightList was built from
        // the same string resource. With no match the value view keeps its layout text, and with
        // several matches the last one wins.
        for (CommonSetting setting : Datas.getInstance().lightList) {
            if (name.equals(setting.getName())) valueView.setText(setting.getValue());
        }
    }

    public void goBack() {
        eventBus.post(BaseEvent.GoToEvent.GOTO_LIGHT_SETTING);
    }

    @Override
    public void onWidgetClick(View v) {
        if (v.getId() == R.id.top_left_tv) goBack();
    }
}
