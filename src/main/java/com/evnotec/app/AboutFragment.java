/*
 * Builds the About screen from the shared Datas singleton. initData takes the singleton and
 * initView sets the title bar and finds the list. doBusiness then refills the singleton's
 * aboutList with one version row before it attaches a RecyclerView whose header is the developer
 * gesture view and whose body rows come from AboutHelper. The list is filled before the adapter is
 * attached. The only click handled is the back text in the title bar.
 */
package com.evnotec.app;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evnotec.Base.BaseFragment;
import com.evnotec.adapter2.AboutHelper;
import com.evnotec.bean.CommonSetting;
import com.evnotec.bean.Datas;
import com.evnotec.bean.Title;
import com.evnotec.header.DeveloperGestureHelper;
import com.evnotec.library.help.Common;
import com.mcxtzhang.commonadapter.rv.HeaderFooterAdapter;
import com.mcxtzhang.commonadapter.rv.mul.BaseMulTypeAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * About screen: the app version under the gesture header. Both the header (a gesture sequence)
 * and the version row (a tap sequence) switch on developer mode.
 */
public class AboutFragment extends BaseFragment {
    private Context context;
    private Datas datas;
    private RecyclerView recyclerView;
    private HeaderFooterAdapter adapter;

    /**
     * Factory with an empty argument bundle, since the screen reads no arguments.
     */
    public static AboutFragment newInstance() {
        Bundle args = new Bundle();
        AboutFragment fragment = new AboutFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int bindLayout() {
        return R.layout.fragment_about;
    }

    @Override
    public void initData(Bundle args) {
        datas = Datas.getInstance();
    }

    @Override
    public void initView(Bundle savedInstanceState, View view) {
        context = view.getContext();
        Title title = new Title(R.color.c161616, getString(R.string.btn_back, getString(R.string.back)),
                getString(R.string.about), "", 0, 0, 0, View.GONE, View.GONE, 0, View.GONE, 0, View.GONE, View.GONE);
        // The root view is passed because the title bar is looked up from the window root, not
        // from this fragment's own layout.
        initTitleBar(view.getRootView(), title, this, null, null, null);
        recyclerView = view.findViewById(R.id.data_with_recycler_view);
    }

    @Override
    public void doBusiness() {
        // AboutHelper reads aboutList[position - 1] (the header is row 0) and unlocks developer
        // mode on the row whose name is "Current Version" / "当前版本".
        datas.aboutList.clear();
        // Clearing first means a second pass through doBusiness still leaves a single version row,
        // because the list lives in the singleton and outlives this fragment.
        datas.aboutList.add(new CommonSetting(getString(R.string.about_current_version), Common.getVerName(context)));

        // Raw list holding one row type only, so every body row is rendered by AboutHelper.
        List items = new ArrayList<>();
        items.add(new AboutHelper());
        BaseMulTypeAdapter multiTypeAdapter = new BaseMulTypeAdapter<>(context, items);
        // HeaderFooterAdapter wraps the body adapter, so position 0 is the header and body rows
        // start at position 1.
        adapter = new HeaderFooterAdapter(multiTypeAdapter);
        adapter.setHeaderView(0, new DeveloperGestureHelper());
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        recyclerView.setNestedScrollingEnabled(false);
    }

    @Override
    public void onWidgetClick(View v) {
        // getActivity() is null once the fragment is detached, so the back stack is popped only
        // while it is attached.
        if (v.getId() == R.id.top_left_tv) {
            // Back to Settings, which opened this screen.
            if (getActivity() != null) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
    }
}
