/*
 * Shows four rows of device details (name, controller type, hardware, boot, firmware and unique
 * code) and fills them from the payload of a sticky A_GET_INFOMATION event. doBusiness seeds four
 * placeholder rows, builds the adapter around them and, when the app reports a connection, shows a
 * loading indicator and posts a sticky S_GET_INFOMATION request. onEvent swaps the payload into
 * the same list, refreshes the rows and dismisses the loading indicator. The fragment and the
 * adapter share one list instance, so the list is changed in place and never reassigned.
 */
package com.evnotec.app;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evnotec.Base.BaseFragment;
import com.evnotec.bean.Title;
import com.evnotec.library.bean.Infomation;
import com.evnotec.library.event.BaseEvent;
import com.evnotec.library.help.Common;
import com.evnotec.library.utils.EvnotecLog;
import com.evnotec.utils.SpaceItemDecoration;
import com.mcxtzhang.commonadapter.rv.CommonAdapter;
import com.mcxtzhang.commonadapter.rv.HeaderFooterAdapter;
import com.mcxtzhang.commonadapter.rv.ViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class InfomationFragment extends BaseFragment {

    /**
     * Taken from the inflated view in initView and later handed to the adapter, so setupRecycler
     * needs initView to have run first.
     */
    private Context context;
    private RecyclerView recyclerView;
    private HeaderFooterAdapter adapter;
    /**
     * The adapter holds this same instance, so clearing and refilling it is how the displayed rows
     * change.
     */
    private List<Infomation> infomations = new ArrayList<>();

    public static InfomationFragment newInstance() {
        Bundle args = new Bundle();
        InfomationFragment fragment = new InfomationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int bindLayout() {
        return R.layout.fragment_infomation;
    }

    @Override
    public void initView(Bundle savedInstanceState, View v) {
        context = v.getContext();
        // The back label is the btn_back format string filled with the back string, and the
        // heading is info_about; the remaining arguments are zeros and View.GONE.
        Title title = new Title(R.color.c161616, getString(R.string.btn_back, getString(R.string.back)),
                getString(R.string.info_about), "", 0, 0,
                0, View.GONE, View.GONE, 0, View.GONE,
                0, View.GONE, View.GONE);
        initTitleBar(v.getRootView(), title, this, null, null, null);
        recyclerView = v.findViewById(R.id.data_with_recycler_view);
    }

    @Override
    public void initData(Bundle savedInstanceState) {

    }

    @Override
    public void doBusiness() {
        // The placeholders are added before the adapter is built, so the screen shows four empty
        // rows until a reply arrives.
        loadInfomations();
        setupRecycler();

        // Without a connection, no request is sent and no loading indicator is shown, so the
        // placeholders stay.
        if (app.isConnected()) {
            showLoading(Common.LOADING, false);
            // The request is posted as sticky, so a subscriber that registers after this call
            // still receives it.
            eventBus.postSticky(BaseEvent.CommonEvent.S_GET_INFOMATION);
        }
    }

    @Override
    public void onWidgetClick(View v) {
        EvnotecLog.debug("onWidgetClick:" + v.getId());
        switch (v.getId()) {
            case R.id.top_left_tv:
                eventBus.post(BaseEvent.GoToEvent.GOTO_FIRMWARE_ALL);
                break;
        }
    }

    /**
     * Leads to the same destination as the title bar's back button.
     */
    public void goBack() {
        eventBus.post(BaseEvent.GoToEvent.GOTO_FIRMWARE_ALL);
    }

    // Empty rows, replaced once the device reports its information
    private void loadInfomations() {
        // Clearing first means a second doBusiness call still leaves exactly four rows. The type
        // codes 1, 2, 3 and 0 decide each row's label in bindInfomation, and the order of the add
        // calls sets the row order.
        infomations.clear();
        infomations.add(new Infomation(1, "", "", "", "", ""));
        infomations.add(new Infomation(2, "", "", "", "", ""));
        infomations.add(new Infomation(3, "", "", "", "", ""));
        infomations.add(new Infomation(0, "", "", "", "", ""));
    }

    private void setupRecycler() {
        CommonAdapter<Infomation> commonAdapter = new CommonAdapter<Infomation>(this.context, infomations, R.layout.layout_infomation_list_item) {
            @Override
            public void convert(ViewHolder holder, Infomation info) {
                bindInfomation(holder,info);
            }

            public void bindInfomation(ViewHolder holder, Infomation info) {
                // Null entries are skipped and get no text set.
                if(info!=null){
                    // Picks the row label from the type code, so 2 gives esc_1. A code other than
                    // 0 to 3 sets no label.
                    switch (info.getTYPE()){
                        case 1:
                            holder.setText(R.id.item_name,getString(R.string.remote));
                            break;
                        case 2:
                            holder.setText(R.id.item_name,getString(R.string.esc_1));
                            break;
                        case 3:
                            holder.setText(R.id.item_name,getString(R.string.esc_2));
                            break;
                        case 0:
                            holder.setText(R.id.item_name,getString(R.string.receiver));
                            break;
                    }
                    // With the placeholder rows these are all empty strings, so the fields show
                    // blank until real data replaces them.
                    holder.setText(R.id.r_type,info.getCONTROLLER());
                    holder.setText(R.id.r_hardware,info.getHARDWARE());
                    holder.setText(R.id.r_boot,info.getBOOT());
                    holder.setText(R.id.r_app,info.getFIRMWARE());
                    holder.setText(R.id.r_unique,info.getONLYCODE());
                }
            }
        };
        this.adapter = new HeaderFooterAdapter(commonAdapter);
        // The dp_5 dimension is converted to whole pixels and used as the spacing between items.
        int space = getResources().getDimensionPixelSize(R.dimen.dp_5);
        recyclerView.addItemDecoration(new SpaceItemDecoration(space, false));
        recyclerView.setAdapter(this.adapter);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    @Override
    public void onEvent(BaseEvent.CommonEvent commonEvent) {
        // Each branch requires the fragment to be user-visible and shown. An event that matches no
        // branch is not removed from the bus's sticky store.
        if (commonEvent.equals(BaseEvent.CommonEvent.A_BLE_DISCONNECTED) && getUserVisibleHint() && isVisible()) {
            EvnotecLog.warn("BLE Disconnected");
            app.setIsConnected(false);
            eventBus.removeStickyEvent(commonEvent);
        } else if (commonEvent.equals(BaseEvent.CommonEvent.A_BLE_FAIL) && getUserVisibleHint() && isVisible()) {
            EvnotecLog.warn("BLE Fail");
            app.setIsConnected(false);
            eventBus.removeStickyEvent(commonEvent);
        }else if (commonEvent.equals(BaseEvent.CommonEvent.A_GET_INFOMATION) && getUserVisibleHint() && isVisible()) {
            EvnotecLog.debug("A_GET_INFOMATION");

            // The whole list is replaced by the payload in its given order. Every object must be
            // an Infomation, or the cast below throws ClassCastException.
            infomations.clear();
            Object[] objectArray = commonEvent.getObjects();
            // Removing the sticky copy stops the same reply from being delivered again when a
            // subscriber registers.
            eventBus.removeStickyEvent(commonEvent);
            for (Object object:objectArray) {
                infomations.add((Infomation) object);
            }

            // Only positions 0 to 3 are notified, which matches the four placeholder rows.
            adapter.notifyItemRangeChanged(0,4);
            dismissLoading();
        }
    }
}
