package com.evnotec.app;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evnotec.Base.BaseFragment;
import com.evnotec.adapter.TutorialAdapter;
import com.evnotec.bean.Title;
import com.evnotec.library.event.BaseEvent;
import com.evnotec.utils.TutorialItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Tutorial tab: a grid of tiles to the quick guide, the manuals, the FAQ and the monitor; each of
 * those screens comes back here through GOTO_TUTORIAL.
 */
public class TutorialFragment extends BaseFragment {
    // Where each tile leads, in the order of the tiles.
    private static final BaseEvent.GoToEvent[] TARGETS = {BaseEvent.GoToEvent.GOTO_QUICK_GUIDE,
            BaseEvent.GoToEvent.GOTO_MANUAL_LIST, BaseEvent.GoToEvent.GOTO_FAQ, BaseEvent.GoToEvent.GOTO_MONITOR};

    private Context context;
    private RecyclerView recyclerView;
    private List<TutorialItem> items = new ArrayList<>();

    public static TutorialFragment newInstance() {
        Bundle args = new Bundle();
        TutorialFragment fragment = new TutorialFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int bindLayout() {
        return R.layout.fragment_tutorial;
    }

    @Override
    public void initData(Bundle args) {
    }

    @Override
    public void initView(Bundle savedInstanceState, View view) {
        context = view.getContext();
        Title title = new Title(R.color.c161616, "", getString(R.string.menu_tutorial), "", R.mipmap.ic_menu,
                0, 0, 0, 0, View.GONE, View.GONE, 0, View.GONE, View.GONE);
        // Here the listener goes in the second slot, where back-button screens pass it first; the
        // view this screen handles is the top_left_iv menu icon.
        initTitleBar(view.getRootView(), title, null, this, null, null);
        recyclerView = view.findViewById(R.id.data_with_recycler_view);
    }

    @Override
    public void doBusiness() {
        // Rebuilt on every visit, so a language change shows in the titles.
        items.clear();
        items.add(new TutorialItem(R.drawable.tutorial_ic_guide, getString(R.string.tutorial_quick_guide)));
        items.add(new TutorialItem(R.drawable.tutorial_ic_manual, getString(R.string.manual)));
        items.add(new TutorialItem(R.drawable.tutorial_ic_faq, getString(R.string.q_amp_a)));
        items.add(new TutorialItem(R.drawable.tutorial_ic_monitor, getString(R.string.real_time_monitoring)));
        // A new adapter each visit, bound to the just-rebuilt items list.
        TutorialAdapter adapter = new TutorialAdapter(context, items);
        adapter.setOnItemClickListener(this::onTutorialClick);
        // Two columns, so the four tiles form two rows.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
        recyclerView.setAdapter(adapter);
    }

    private void onTutorialClick(View v, TutorialItem item) {
        // The tapped item's position in items picks the target, so TARGETS must follow the add
        // order in doBusiness. An item missing from items gives index -1 and throws.
        eventBus.post(TARGETS[items.indexOf(item)]);
    }

    @Override
    public void onWidgetClick(View v) {
        if (v.getId() == R.id.top_left_iv) {
            // Sticky, like the other tab roots: 2 opens the drawer.
            BaseEvent.GoToEvent.DRAG_LAYOUT.setObject(2);
            eventBus.postSticky(BaseEvent.GoToEvent.DRAG_LAYOUT);
        }
    }
}
