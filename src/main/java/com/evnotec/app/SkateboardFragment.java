/*
 * Shows the board settings screen as a RecyclerView list and drives the Bluetooth handshake that
 * fills it, all through event-bus messages. loadMenuBoards puts a fixed sequence of SkateBoard
 * rows into the shared Datas singleton, and createItems builds a parallel list of view-type
 * helpers in the same order. The handshake runs in onEvent: connecting starts a 10 s timeout, then
 * requests for settings mode, device info and parameters follow one another. updateBoardsFromData
 * copies the received float array into the rows. checkVersion asks a remote service for the
 * current database version and, when it differs from the cached one, downloads and unzips an
 * archive.
 */
package com.evnotec.app;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSON;
import com.evnotec.Base.BaseFragment;
import com.evnotec.bean.Datas;
import com.evnotec.bean.SkateBoard;
import com.evnotec.bean.Title;
import com.evnotec.bean.Version;
import com.evnotec.header.ConnectedHeader;
import com.evnotec.header.DisconnectedHeader;
import com.evnotec.item.AdvanceItem;
import com.evnotec.item.DividerItem;
import com.evnotec.item.HeadItem;
import com.evnotec.item.LinearSeekItem;
import com.evnotec.item.SeekTextItem;
import com.evnotec.item.SwitchItem;
import com.evnotec.item.SwitchSeekItem;
import com.evnotec.item.TextItem;
import com.evnotec.item.TitleItem;
import com.evnotec.item.UserAdvanceItem;
import com.evnotec.library.bean.Infomation;
import com.evnotec.library.event.BaseEvent;
import com.evnotec.library.help.ByteUtils;
import com.evnotec.library.help.Common;
import com.evnotec.library.help.Constant;
import com.evnotec.library.help.Mileage;
import com.evnotec.library.utils.EvnotecLog;
import com.evnotec.library.utils.PreferenceCache;
import com.evnotec.utils.UnzipListener;
import com.evnotec.utils.ZipUtils;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mcxtzhang.commonadapter.rv.HeaderFooterAdapter;
import com.mcxtzhang.commonadapter.rv.mul.BaseMulTypeAdapter;
import com.mcxtzhang.commonadapter.rv.mul.IMulTypeHelper;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.common.Callback;
import org.xutils.common.task.PriorityExecutor;
import org.xutils.http.RequestParams;

public class SkateboardFragment extends BaseFragment {

    private RecyclerView recyclerView;
    /**
     * Static target folder on external storage, computed once when the class loads; downloadUpdate
     * saves each archive here and also extracts it into the same folder.
     */
    private static String databasePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/evnotec/Database/";
    /**
     * Replaced by a new instance whenever the device name or version may have changed, then
     * installed as header 0 of headerAdapter.
     */
    private ConnectedHeader headerView;
    /**
     * Shared singleton holding the row beans (beanList), the last parameter array from the board
     * (SkateBoardData) and the device info (currentInformation); set in initData and read by every
     * row method here.
     */
    private Datas datas;
    /**
     * Taken from the view in initView; the developer-mode checks, preferences and network
     * callbacks all use it, so it must be set before loadMenuBoards or checkVersion run.
     */
    private Context context;

    /**
     * Static, so it outlives one fragment instance; all list refreshes in onEvent go through it,
     * and loadMenuBoards null-checks it because it may run before initView creates it.
     */
    private static HeaderFooterAdapter headerAdapter;
    /**
     * Only one connect timeout is pending at a time: A_BLE_CONNECTING removes the previous task
     * before posting a new one, and every success or failure path removes it.
     */
    private static ConnectTimeoutTask timeoutTask;
    /**
     * Mode byte from the latest A_BLE_CONNECTED event; it is sent back as the argument of each
     * S_GET_INFO request.
     */
    private byte mode;
    /**
     * True from A_BLE_CONNECTING until the link succeeds, fails, drops or times out;
     * ConnectTimeoutTask reports a failure only while it is still true.
     */
    private boolean connecting = false;
    /**
     * Allows the low-mileage dialog to appear once per connection: cleared when that dialog is
     * dismissed and set again on A_BLE_DISCONNECTED.
     */
    private boolean mileageTipPending = true;

    /**
     * Factory that attaches an empty argument bundle; the fragment reads no arguments.
     */
    public static SkateboardFragment newInstance() {
        Bundle args = new Bundle();
        SkateboardFragment fragment = new SkateboardFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Returns one view helper per row, in the same order loadMenuBoards fills datas.beanList, so
     * position n of both lists describes the same row. Outside developer mode there are 18 helpers
     * for 18 rows; in developer mode there are 23 for 23. Any row added, removed or moved in
     * loadMenuBoards needs the matching change here.
     */
    private List<IMulTypeHelper> createItems() {
        List<IMulTypeHelper> items = new ArrayList<>();

        // Position 0 is the blank first row of beanList.
        items.add(new HeadItem());
        // Positions 1 and 2 are the two switch-plus-seek rows, 3 to 6 the plain switch rows, then
        // the seek, bridge and text rows at 7, 8 and 9.
        items.add(new SwitchSeekItem());
        items.add(new SwitchSeekItem());
        items.add(new SwitchItem());
        items.add(new SwitchItem());
        items.add(new SwitchItem());
        items.add(new SwitchItem());
        items.add(new SeekTextItem());
        items.add(new LinearSeekItem());
        items.add(new TextItem());

        // Position 10, the first curve row, is editable in full only in developer mode; other
        // users get the restricted advanced item.
        if (Common.isDeveloperMode(context))
            items.add(new AdvanceItem());
        else
            items.add(new UserAdvanceItem());

        // Positions 11 and 12 always use the full advanced item, while 13 and 14 follow the
        // developer-mode choice below.
        items.add(new AdvanceItem());
        items.add(new AdvanceItem());
        if (Common.isDeveloperMode(context)) {
            items.add(new AdvanceItem());
            items.add(new AdvanceItem());
        } else {
            items.add(new UserAdvanceItem());
            items.add(new UserAdvanceItem());
        }
        // Position 15 is the second blank row, followed by the firmware title row at 16.
        items.add(new DividerItem());
        items.add(new TitleItem());
        // These five title rows match the light, novice, restore, database and close-developer
        // rows that loadMenuBoards adds only in developer mode.
        if (Common.isDeveloperMode(context)) {
            items.add(new TitleItem());
            items.add(new TitleItem());
            items.add(new TitleItem());
            items.add(new TitleItem());
            items.add(new TitleItem());
        }
        // The trailing blank row, at position 17 in user mode or 22 in developer mode.
        items.add(new DividerItem());
        return items;
    }

    /**
     * Rebuilds every row in datas.beanList in a disabled, empty state, with labels from
     * string-array resources. It expects menu_array and menu_desc_array to have at least nine
     * entries, adv_settings_array five and gear_array four. It runs at start and again after each
     * disconnect or failure, so the clear below keeps repeated calls from appending rows.
     */
    private void loadMenuBoards() {
        String[] menu_array = getResources().getStringArray(R.array.menu_array);
        String[] menu_desc_array = getResources().getStringArray(R.array.menu_desc_array);
        String[] advSettingNames = getResources().getStringArray(R.array.adv_settings_array);
        String[] gearNames = getResources().getStringArray(R.array.gear_array);

        //Basic menu
        SkateBoard menuB1 = new SkateBoard(Common.TYPE_SW_SB, menu_array[0], menu_desc_array[0],
                false, 1.0F, getResources().getStringArray(R.array.safe_mode_array));
        SkateBoard menuB2 = new SkateBoard(Common.TYPE_SW_SB, menu_array[1], menu_desc_array[1],
                false, 1.0F, getResources().getStringArray(R.array.standby_time_array));
        SkateBoard menuB3 = new SkateBoard(Common.TYPE_SW, menu_array[2], menu_desc_array[2], false, true);
        SkateBoard menuB4 = new SkateBoard(Common.TYPE_SW, menu_array[3], menu_desc_array[3], false, true);
        SkateBoard menuB5 = new SkateBoard(Common.TYPE_SW, menu_array[4], menu_desc_array[4], false, true);
        SkateBoard menuB6 = new SkateBoard(Common.TYPE_SW, menu_array[5], menu_desc_array[5], false, false);
        SkateBoard menuB7 = new SkateBoard(Common.TYPE_SB, menu_array[6], menu_desc_array[6],
                false, 0.0F, getResources().getStringArray(R.array.wheel_size_array));
        SkateBoard menuB8 = new SkateBoard(Common.TYPE_BRIDGE, menu_array[7], menu_desc_array[7], 0, false);
        SkateBoard menuB9 = new SkateBoard(Common.TYPE_NS, menu_array[8], 0.0F,
                getResources().getStringArray(R.array.adv_mode_array));


        //Advanced menu
        List<SkateBoard> skateBoardData5 = new ArrayList<>();
        // Each of the five curve rows gets its own list of four gear entries, each built with 0.0
        // and 100.0. Because the lists are separate objects, setting a percent on one row never
        // touches another.
        SkateBoard item51 = new SkateBoard(gearNames[0], 0.0F, 100.0F);
        SkateBoard item52 = new SkateBoard(gearNames[1], 0.0F, 100.0F);
        SkateBoard item53 = new SkateBoard(gearNames[2], 0.0F, 100.0F);
        SkateBoard item54 = new SkateBoard(gearNames[3], 0.0F, 100.0F);
        skateBoardData5.add(item51);
        skateBoardData5.add(item52);
        skateBoardData5.add(item53);
        skateBoardData5.add(item54);
        SkateBoard menuA1 = new SkateBoard(Common.TYPE_VSB, advSettingNames[0], skateBoardData5);

        List<SkateBoard> skateBoardData6 = new ArrayList<>();
        SkateBoard item61 = new SkateBoard(gearNames[0], 0.0F, 100.0F);
        SkateBoard item62 = new SkateBoard(gearNames[1], 0.0F, 100.0F);
        SkateBoard item63 = new SkateBoard(gearNames[2], 0.0F, 100.0F);
        SkateBoard item64 = new SkateBoard(gearNames[3], 0.0F, 100.0F);
        skateBoardData6.add(item61);
        skateBoardData6.add(item62);
        skateBoardData6.add(item63);
        skateBoardData6.add(item64);
        SkateBoard menuA2 = new SkateBoard(Common.TYPE_VSB, advSettingNames[1], skateBoardData6);

        List<SkateBoard> skateBoardData7 = new ArrayList<>();
        SkateBoard item71 = new SkateBoard(gearNames[0], 0.0F, 100.0F);
        SkateBoard item72 = new SkateBoard(gearNames[1], 0.0F, 100.0F);
        SkateBoard item73 = new SkateBoard(gearNames[2], 0.0F, 100.0F);
        SkateBoard item74 = new SkateBoard(gearNames[3], 0.0F, 100.0F);
        skateBoardData7.add(item71);
        skateBoardData7.add(item72);
        skateBoardData7.add(item73);
        skateBoardData7.add(item74);
        SkateBoard menuA3 = new SkateBoard(Common.TYPE_VSB, advSettingNames[2], skateBoardData7);

        List<SkateBoard> skateBoardData8 = new ArrayList<>();
        SkateBoard item81 = new SkateBoard(gearNames[0], 0.0F, 100.0F);
        SkateBoard item82 = new SkateBoard(gearNames[1], 0.0F, 100.0F);
        SkateBoard item83 = new SkateBoard(gearNames[2], 0.0F, 100.0F);
        SkateBoard item84 = new SkateBoard(gearNames[3], 0.0F, 100.0F);
        skateBoardData8.add(item81);
        skateBoardData8.add(item82);
        skateBoardData8.add(item83);
        skateBoardData8.add(item84);
        SkateBoard menuA4 = new SkateBoard(Common.TYPE_VSB, advSettingNames[3], skateBoardData8);

        List<SkateBoard> skateBoardData9 = new ArrayList<>();
        SkateBoard item91 = new SkateBoard(gearNames[0], 0.0F, 100.0F);
        SkateBoard item92 = new SkateBoard(gearNames[1], 0.0F, 100.0F);
        SkateBoard item93 = new SkateBoard(gearNames[2], 0.0F, 100.0F);
        SkateBoard item94 = new SkateBoard(gearNames[3], 0.0F, 100.0F);
        skateBoardData9.add(item91);
        skateBoardData9.add(item92);
        skateBoardData9.add(item93);
        skateBoardData9.add(item94);
        SkateBoard menuA5 = new SkateBoard(Common.TYPE_VSB, advSettingNames[4],
                skateBoardData9);

        // Every settings row starts disabled; updateBoardsFromData enables them only once a
        // parameter array has arrived from the board.
        menuB1.setEnabled(false);
        menuB2.setEnabled(false);
        menuB3.setEnabled(false);
        menuB4.setEnabled(false);
        menuB5.setEnabled(false);
        menuB6.setEnabled(false);
        menuB7.setEnabled(false);
        menuB8.setEnabled(false);
        menuB9.setEnabled(false);
        menuA1.setEnabled(false);
        menuA2.setEnabled(false);
        menuA3.setEnabled(false);
        menuA4.setEnabled(false);
        menuA5.setEnabled(false);

        // Action rows that carry no board value; only the firmware row is shown outside developer
        // mode.
        SkateBoard firmwareRow = new SkateBoard(Common.TYPE_FIRMWARE, getString(R.string.firmware_upgrade));
        SkateBoard lightRow = new SkateBoard(Common.TYPE_LIGHT, getString(R.string.light_setting));
        SkateBoard unnoviceRow = new SkateBoard(Common.TYPE_NORMAL, getString(R.string.unnovice));
        SkateBoard restoreDefaultRow = new SkateBoard(Common.TYPE_NORMAL, getString(R.string.restore_default));
        SkateBoard databaseRow = new SkateBoard(Common.TYPE_NORMAL, getString(R.string.optional_database));
        SkateBoard closeDeveloperRow = new SkateBoard(Common.TYPE_NORMAL, getString(R.string.close_developer_mode));

        // Emptying first keeps the row indexes fixed: the numeric positions used by
        // updateBoardsFromData and onEvent rely on this exact order.
        datas.beanList.clear();
        // The blank row at index 0 is why the basic settings sit at indexes 1 to 9 and the five
        // curve rows at 10 to 14.
        datas.beanList.add(new SkateBoard(Common.TYPE_EMPTY));

        datas.beanList.add(menuB1);
        datas.beanList.add(menuB2);
        datas.beanList.add(menuB3);
        datas.beanList.add(menuB4);
        datas.beanList.add(menuB5);
        datas.beanList.add(menuB6);
        datas.beanList.add(menuB7);
        datas.beanList.add(menuB8);
        datas.beanList.add(menuB9);

        datas.beanList.add(menuA1);
        datas.beanList.add(menuA2);
        datas.beanList.add(menuA3);
        datas.beanList.add(menuA4);
        datas.beanList.add(menuA5);

        datas.beanList.add(new SkateBoard(Common.TYPE_EMPTY));

        datas.beanList.add(firmwareRow);
        // Developer mode adds five rows (indexes 17 to 21), moving the last blank row from index
        // 17 to 22.
        if (Common.isDeveloperMode(context)) {
            datas.beanList.add(lightRow);
            datas.beanList.add(unnoviceRow);
            datas.beanList.add(restoreDefaultRow);
            datas.beanList.add(databaseRow);
            datas.beanList.add(closeDeveloperRow);
        }
        datas.beanList.add(new SkateBoard(Common.TYPE_EMPTY));

        // Both refreshes are guarded because on the first call from initView the RecyclerView has
        // no adapter yet, and headerAdapter may be absent or left from an earlier view.
        if (headerAdapter != null)
            headerAdapter.notifyItemRangeChanged(0, datas.beanList.size());

        if (recyclerView != null && recyclerView.getAdapter() != null)
            recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Copies datas.SkateBoardData into the rows and enables them; it does nothing until an array
     * has arrived. The array needs at least 32 entries: switches at 0, 2 and 4 to 7, values at 1,
     * 3, 9, 30 and 31, and the curve percents at 10 to 29. Curve row r, gear g reads entry 10 +
     * 4*(r-10) + g; for example row 12, gear 2 reads entry 20. Entry 8 is not read here. It also
     * depends on datas.currentInformation, which A_GET_INFO sets before A_GET_PARAMETER arrives.
     */
    private void updateBoardsFromData() {
        if (datas != null && datas.SkateBoardData != null) {
            // Switch state and current value are paired entries: row 1 uses 0 and 1, row 2 uses 2
            // and 3.
            datas.beanList.get(1).setItemSW(ByteUtils.isOne(datas.SkateBoardData[0]));
            datas.beanList.get(1).setCurrent(datas.SkateBoardData[1]);
            datas.beanList.get(1).setEnabled(true);

            datas.beanList.get(2).setItemSW(ByteUtils.isOne(datas.SkateBoardData[2]));
            datas.beanList.get(2).setCurrent(datas.SkateBoardData[3]);
            datas.beanList.get(2).setEnabled(true);

            // Rows 3 to 5 are always shown once data exists; rows 6 and 8 are shown only when the
            // reported controller name equals one specific model string.
            datas.beanList.get(3).setItemSW(ByteUtils.isOne(datas.SkateBoardData[4]));
            datas.beanList.get(3).setEnabled(true);
            datas.beanList.get(3).setDisplay(true);

            datas.beanList.get(4).setItemSW(ByteUtils.isOne(datas.SkateBoardData[5]));
            datas.beanList.get(4).setEnabled(true);
            datas.beanList.get(4).setDisplay(true);

            datas.beanList.get(5).setItemSW(ByteUtils.isOne(datas.SkateBoardData[6]));
            datas.beanList.get(5).setEnabled(true);
            datas.beanList.get(5).setDisplay(true);

            datas.beanList.get(6).setItemSW(ByteUtils.isOne(datas.SkateBoardData[7]));
            datas.beanList.get(6).setEnabled(true);
            datas.beanList.get(6).setDisplay(datas.currentInformation.getCONTROLLER().equals("evnotec X1 Pro"));

            // Rows 7 and 8 take their values from the last two entries, 30 and 31, not from the
            // entries after 6.
            datas.beanList.get(7).setCurrent(datas.SkateBoardData[30]);
            datas.beanList.get(7).setEnabled(true);

            datas.beanList.get(8).setCurrent(datas.SkateBoardData[31]);
            datas.beanList.get(8).setEnabled(true);
            datas.beanList.get(8).setDisplay(datas.currentInformation.getCONTROLLER().equals("evnotec X1 Pro"));

            // The gear-mode row takes entry 9, so entry 8 is skipped in this mapping.
            datas.beanList.get(9).setCurrent(datas.SkateBoardData[9]);
            datas.beanList.get(9).setEnabled(true);

            ((SkateBoard) datas.beanList.get(10).getBeanList().get(0)).setPercent(datas.SkateBoardData[10]);
            ((SkateBoard) datas.beanList.get(10).getBeanList().get(1)).setPercent(datas.SkateBoardData[11]);
            ((SkateBoard) datas.beanList.get(10).getBeanList().get(2)).setPercent(datas.SkateBoardData[12]);
            ((SkateBoard) datas.beanList.get(10).getBeanList().get(3)).setPercent(datas.SkateBoardData[13]);
            datas.beanList.get(10).setEnabled(true);

            ((SkateBoard) datas.beanList.get(11).getBeanList().get(0)).setPercent(datas.SkateBoardData[14]);
            ((SkateBoard) datas.beanList.get(11).getBeanList().get(1)).setPercent(datas.SkateBoardData[15]);
            ((SkateBoard) datas.beanList.get(11).getBeanList().get(2)).setPercent(datas.SkateBoardData[16]);
            ((SkateBoard) datas.beanList.get(11).getBeanList().get(3)).setPercent(datas.SkateBoardData[17]);
            datas.beanList.get(11).setEnabled(true);

            ((SkateBoard) datas.beanList.get(12).getBeanList().get(0)).setPercent(datas.SkateBoardData[18]);
            ((SkateBoard) datas.beanList.get(12).getBeanList().get(1)).setPercent(datas.SkateBoardData[19]);
            ((SkateBoard) datas.beanList.get(12).getBeanList().get(2)).setPercent(datas.SkateBoardData[20]);
            ((SkateBoard) datas.beanList.get(12).getBeanList().get(3)).setPercent(datas.SkateBoardData[21]);
            datas.beanList.get(12).setEnabled(true);

            ((SkateBoard) datas.beanList.get(13).getBeanList().get(0)).setPercent(datas.SkateBoardData[22]);
            ((SkateBoard) datas.beanList.get(13).getBeanList().get(1)).setPercent(datas.SkateBoardData[23]);
            ((SkateBoard) datas.beanList.get(13).getBeanList().get(2)).setPercent(datas.SkateBoardData[24]);
            ((SkateBoard) datas.beanList.get(13).getBeanList().get(3)).setPercent(datas.SkateBoardData[25]);
            datas.beanList.get(13).setEnabled(true);

            ((SkateBoard) datas.beanList.get(14).getBeanList().get(0)).setPercent(datas.SkateBoardData[26]);
            ((SkateBoard) datas.beanList.get(14).getBeanList().get(1)).setPercent(datas.SkateBoardData[27]);
            ((SkateBoard) datas.beanList.get(14).getBeanList().get(2)).setPercent(datas.SkateBoardData[28]);
            ((SkateBoard) datas.beanList.get(14).getBeanList().get(3)).setPercent(datas.SkateBoardData[29]);
            datas.beanList.get(14).setEnabled(true);

            // The raw adapter refresh is guarded, and headerAdapter then refreshes every row
            // position so the enabled state and new values are redrawn.
            if (recyclerView != null && recyclerView.getAdapter() != null)
                recyclerView.getAdapter().notifyDataSetChanged();
            headerAdapter.notifyItemInserted(datas.beanList.size());
            if (headerAdapter != null) {
                headerAdapter.notifyItemRangeChanged(0, datas.beanList.size());
            }
        }
    }

    /**
     * Shared by the A_BLE_FAIL branch and ConnectTimeoutTask. It resets the connecting flag and
     * the app-wide connection flag before closing the progress dialog, so no later A_BLE_CONNECTED
     * handling treats the attempt as still in progress.
     */
    private void showConnectFailDialog() {
        connecting = false;
        app.setIsConnected(false);

        dismissConnectingDialog();

        showConfirmDialog(getString(R.string.warm_tips), getString(R.string.ble_connect_fail),
                getString(R.string.ok), (dialog, which) ->
                        onConnectFailConfirm(dialog, which)

        );
    }

    /**
     * The only action on confirm is to close the dialog; no reconnect is started from here.
     */
    private void onConnectFailConfirm(MaterialDialog dialog, DialogAction which) {
        dismissConfirmDialog();
    }

    /**
     * Only binds the shared singleton; the rows themselves are built later in initView.
     */
    @Override
    public void initData(Bundle savedInstanceState) {
        datas = Datas.getInstance();
    }

    @Override
    public void initView(Bundle savedInstanceState, View view) {
        // Saves the context first because loadMenuBoards and createItems both check developer mode
        // through it. It then shows the title bar, bottom navigation and toolbar, builds the rows
        // and wraps the multi-type adapter in a header adapter.
        EvnotecLog.warn("xxx initView");
        //save current context
        this.context = view.getContext();
        // Title
        Title title = new Title(R.color.c161616, "", getString(R.string.menu_skateboard), "", R.mipmap.ic_menu,
                0, 0, 0, 0, View.GONE, View.GONE, 0, View.GONE, View.GONE);
        // This fragment is passed as the click listener, so the top-left icon reaches
        // onWidgetClick.
        initTitleBar(view.getRootView(), title, null, this, null, null);
        //Add BottomNavigationView
        BottomNavigationView navView = view.getRootView().findViewById(R.id.navigation);
        // Another screen may have hidden the bottom navigation or the toolbar, so both are made
        // visible again when this screen opens.
        if (navView.getVisibility() != View.VISIBLE)
            navView.setVisibility(View.VISIBLE);
        Toolbar toolbar = view.getRootView().findViewById(R.id.top_title);
        if (toolbar.getVisibility() != View.VISIBLE)
            toolbar.setVisibility(View.VISIBLE);
        // The RecyclerView is assigned before loadMenuBoards so its null-guarded refresh has a
        // view to check, though no adapter is attached yet.
        this.recyclerView = view.findViewById(R.id.data_with_recycler_view);
        loadMenuBoards();

        /*
         * Skateboard Adapter
         */
        //Use Skateboard adapter for mul type

        List<IMulTypeHelper> items = createItems();
        // The helper list must have the same length and order as datas.beanList; see createItems.
        BaseMulTypeAdapter adapter = new BaseMulTypeAdapter<>(context, items);

        //Support HeaderView && FootView
        headerAdapter = new HeaderFooterAdapter(adapter);
        // create a header view
        if (app.isConnected()) {
            // When already connected, the update-support query is sent, and this view takes the
            // connected header at once instead of waiting for a new handshake.
            eventBus.post(BaseEvent.CommonEvent.S_UPDATE_GET_NEW);
            // The stored mode is written only after a successful A_CHANGE_MODE. With the empty
            // default, a fresh install shows the connecting dialog and requests settings mode
            // here.
            String skateBoardMode = PreferenceCache.getString(context, "SkateBoardMode", "");
            if (skateBoardMode != null && !skateBoardMode.equals("MODE_RCVR_SETTING")) {
                showConnectingDialog();
                BaseEvent.CommonEvent.S_CHANGE_MODE.setObject(Constant.MODE_RCVR_SETTING);
                eventBus.post(BaseEvent.CommonEvent.S_CHANGE_MODE);
            }

            // The version shown is the cached database version recorded during A_GET_INFO, not a
            // value read from the board.
            headerView = new ConnectedHeader(app.getDeviceName(),
                    app.getDeviceVersion());
            // add the header view to adapter
            headerAdapter.setHeaderView(0, headerView);
        } else {
            // Without a connection the header is the disconnected placeholder, and every row stays
            // disabled.
            headerAdapter.setHeaderView(0, new DisconnectedHeader());
        }

        // set adapter
        recyclerView.setAdapter(headerAdapter);

        //固定ItemSize 提高性能
       /*
       如果知道RecyclerView的item是否会改变RecyclerView的大小，
       那么最好通过调用 setHasFixedSize(true) 告诉给RecyclerView这个信息，
       这样RecyclerView内部将会对其进行某些优化
        */
        recyclerView.setHasFixedSize(true);
    }

    @Override
    public void doBusiness() {
        EvnotecLog.warn("xxx initView");
        // Disconnected: asks the Bluetooth side to report its status, which arrives back as one of
        // the A_BLE events. Connected: requests settings mode again and redraws rows from any
        // parameter array already held in Datas.
        if (!app.isConnected()) {
            eventBus.post(BaseEvent.CommonEvent.S_GET_BLE_STATUS);
        } else {
            // get data event
            BaseEvent.CommonEvent.S_CHANGE_MODE.setObject(Constant.MODE_RCVR_SETTING);
            eventBus.post(BaseEvent.CommonEvent.S_CHANGE_MODE);

            updateBoardsFromData();
        }
        // The database version check runs in both cases, whatever the Bluetooth state.
        checkVersion();
    }

    @Override
    public void onWidgetClick(View view) {
        // Posted as sticky with the value 2 so a subscriber that registers later still receives
        // the drawer request.
        if (view.getId() == R.id.top_left_iv) {
            BaseEvent.GoToEvent.DRAG_LAYOUT.setObject(2);
            //move left
            eventBus.postSticky(BaseEvent.GoToEvent.DRAG_LAYOUT);
        }
    }

    @Override
    public int bindLayout() {
        return R.layout.fragment_skateboard;
    }

    /**
     * Fetches the latest version record. On success a new archive is downloaded unless both
     * version and testversion match the cached record. On a network error with nothing cached, the
     * record bundled in the app assets is cached instead, so later launches have a version to
     * compare against.
     */
    private void checkVersion() {
        RequestParams params = new RequestParams("https://api.vendor.example/app/getVersion?");
        org.xutils.x.http().get(params, new Callback.CommonCallback<Version>() {
            @Override
            public void onSuccess(Version result) {
                try {
                    // Any exception in this callback, including a failed cast of the cached
                    // object, is only printed; no download starts in that case.
                    Version.DataBean.VersionBean currentVersionBean = (Version.DataBean.VersionBean)
                            PreferenceCache.getObject(context, "Version");
                    Version.DataBean.VersionBean newVersionBean = result.getData().getVersion();
                    // With no cached record, the download starts straight away; a change in either
                    // the release or the test version string also triggers it.
                    if (currentVersionBean != null) {
                        if (newVersionBean.getVersion().equals(currentVersionBean.getVersion()) &&
                                newVersionBean.getTestversion().equals(currentVersionBean.getTestversion()))
                            EvnotecLog.debug("数据库版本一致，无需升级");
                        else
                            downloadUpdate(newVersionBean, newVersionBean.getAndroid_reource());
                    } else
                        downloadUpdate(newVersionBean, newVersionBean.getAndroid_reource());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                try {
                    Version.DataBean.VersionBean currentVersionBean = (Version.DataBean.VersionBean)
                            PreferenceCache.getObject(context, "Version");
                    // The bundled record is used only when nothing is cached yet, so an earlier
                    // successful download is never replaced by it.
                    if (currentVersionBean == null) {
                        InputStream is = context.getAssets().open("default_database.json");
                        // The whole asset is read in one buffer sized by available() and decoded
                        // as UTF-8 before it is parsed with fastjson.
                        int size = is.available();

                        byte[] buffer = new byte[size];
                        int number = is.read(buffer);
                        String json = new String(buffer, StandardCharsets.UTF_8);

                        is.close();
                        EvnotecLog.debug("Faq length:" + number);
                        Version result = JSON.parseObject(json, Version.class);
                        // The version bean is cached only when the parsed JSON has all three
                        // levels; otherwise the cache stays empty and the next error repeats this
                        // step.
                        if (result != null && result.getData() != null && result.getData().getVersion() != null) {
                            Version.DataBean.VersionBean versionBean = result.getData().getVersion();
                            PreferenceCache.putObject(context, "Version", versionBean);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dismissLoading();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                EvnotecLog.debug("onCancelled");
            }

            // Hides the loading dialog after either outcome, including the onSuccess path, which
            // itself shows no dialog.
            @Override
            public void onFinished() {
                dismissLoading();
            }
        });
    }

    /**
     * Downloads the archive at url into databasePath, unzips it into that same folder, deletes the
     * archive, and only then records newVersionBean. The loading dialog shown here is closed by
     * the unzip finish or by the error callback.
     */
    private void downloadUpdate(Version.DataBean.VersionBean newVersionBean, String url) {
        showLoading(Common.DOWNLOADING, false);
        RequestParams params = new RequestParams(url);
        params.setAutoResume(true);//设置是否在下载是自动断点续传
        params.setAutoRename(false);//设置是否根据头信息自动命名文件
        // The file name comes from the URL, and auto-rename is off, so a repeated download of the
        // same URL writes to the same file, which allows the resume set above.
        params.setSaveFilePath(databasePath + Common.getFileFullName(url));
        // A single-thread executor: the download does not wait in the shared xUtils pool.
        params.setExecutor(new PriorityExecutor(1, true));//自定义线程池
        params.setCancelFast(true);//是否可以被立即停止.
        //下载的方法
        org.xutils.x.http().get(params, new Callback.ProgressCallback<File>() {
            @Override
            public void onSuccess(File result) {
                EvnotecLog.debug("onSuccess");
                if (result.exists()) {
                    // Extraction reports through UnzipListener; only onFinish changes state, while
                    // onStart and onProgress only log.
                    ZipUtils.unzip(result.getAbsolutePath(), databasePath, new UnzipListener() {
                        @Override
                        public void onStart() {
                            EvnotecLog.debug("Unzip file start");
                        }

                        @Override
                        public void onProgress(int percent) {
                            EvnotecLog.debug("Unzip file percent:" + percent);
                        }

                        @Override
                        public void onFinish(boolean success) {
                            // The archive is deleted whether or not extraction succeeded.
                            if (result.delete())
                                EvnotecLog.debug("Delete temp zip file");
                            // The new version is recorded only after a successful unzip; after a
                            // failed one the cached version still differs, so the next
                            // checkVersion downloads again.
                            if (success)
                                PreferenceCache.putObject(context, "Version", newVersionBean);
                            dismissLoading();
                        }
                    });
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Network errors close the dialog and show the exception message as a toast; the
                // cached version is left unchanged.
                EvnotecLog.debug("onError");
                dismissLoading();
                com.blankj.utilcode.util.ToastUtils.showShort(ex.getMessage());
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                EvnotecLog.debug("onCancelled");

            }

            @Override
            public void onFinished() {
                EvnotecLog.debug("onFinished");
            }

            @Override
            public void onWaiting() {
                EvnotecLog.debug("onWaiting");
            }

            @Override
            public void onStarted() {
                EvnotecLog.debug("onStarted");
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                EvnotecLog.debug("onLoading");
            }
        });

    }

    /**
     * Single sticky subscriber on the main thread for every CommonEvent sent to the UI. Most
     * branches act only while this fragment is the visible page; the no-adapter toast is the one
     * branch without that check. The handshake runs in order: A_BLE_CONNECTING, A_BLE_CONNECTED,
     * then A_CHANGE_MODE, A_OBT_INFO, A_GET_INFO, A_OBT_PARAMETER and A_GET_PARAMETER, each
     * answered by the next S_ request.
     */
    @Override
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(BaseEvent.CommonEvent event) {
        if (event.equals(BaseEvent.CommonEvent.A_BLE_CONNECTED) && (getUserVisibleHint() && isVisible())) {
            // The payload is the board mode byte; it is kept in mode for the later S_GET_INFO
            // request.
            app.setIsConnected(true);
            mode = (byte) event.getObject();
            // MODE_RCVR_FAIL is the mode reported when the board has to go to the firmware page
            if (connecting && mode != Constant.MODE_RCVR_FAIL) {
                connecting = false;
                // When the mode is MODE_RCVR_FAIL, connecting and the timeout are left as they are
                // here; the A_MODE_RCVR_FAIL branch clears them.
                handler.removeCallbacks(timeoutTask);
                BaseEvent.CommonEvent.S_CHANGE_MODE.setObject(Constant.MODE_RCVR_SETTING);
                eventBus.post(BaseEvent.CommonEvent.S_CHANGE_MODE);
            }
        } else if (event.equals(BaseEvent.CommonEvent.A_BLE_DISCONNECTED) && (getUserVisibleHint() && isVisible())) {
            EvnotecLog.warn("BLE Disconnected");

            // A dropped link resets everything connection-related: the timeout, the header and the
            // shared board data. The rows are then rebuilt disabled, and the low-mileage tip is
            // allowed again.
            dismissConnectingDialog();
            connecting = false;
            handler.removeCallbacks(timeoutTask);
            app.setIsConnected(false);
            headerAdapter.setHeaderView(0, new DisconnectedHeader());

            // The parameter array and the device info are cleared together, so
            // updateBoardsFromData never sees one without the other.
            datas.SkateBoardData = null;
            datas.currentInformation = null;
            datas.beanList.clear();
            mileageTipPending = true;

            loadMenuBoards();

            headerAdapter.notifyDataSetChanged();
        } else if (event.equals(BaseEvent.CommonEvent.A_BLE_FAIL) && (getUserVisibleHint() && isVisible())) {
            // Same reset as a disconnect, plus the failure dialog; mileageTipPending is not reset
            // on this path.
            EvnotecLog.debug("BLE Connect Fail");
            dismissConnectingDialog();
            connecting = false;
            app.setIsConnected(false);
            headerAdapter.setHeaderView(0, new DisconnectedHeader());

            datas.SkateBoardData = null;
            datas.currentInformation = null;
            datas.beanList.clear();

            loadMenuBoards();
            headerAdapter.notifyDataSetChanged();

            handler.removeCallbacks(timeoutTask);
            showConnectFailDialog();
        } else if (event.equals(BaseEvent.CommonEvent.A_BLE_SCAN) && (getUserVisibleHint() && isVisible())) {
            // Shows the scanning dialog and asks the Bluetooth side to start a scan; A_BLE_FOUND
            // closes the dialog.
            showRingDialog();
            BaseEvent.CommonEvent.S_BLE_SCAN.setObject(true);
            eventBus.post(BaseEvent.CommonEvent.S_BLE_SCAN);
        } else if (event.equals(BaseEvent.CommonEvent.A_BLE_FOUND) && (getUserVisibleHint() && isVisible())) {
            dismissRingDialog();
        } else if (event.equals(BaseEvent.CommonEvent.A_BLE_NOT_SUPPORTED) && (getUserVisibleHint() && isVisible())) {
            com.blankj.utilcode.util.ToastUtils.showShort(R.string.ble_not_supported);
        } else if (event.equals(BaseEvent.CommonEvent.A_BLE_NO_BT_ADAPTER)) {
            // This toast appears even when the fragment is not visible, since this branch has no
            // visibility check.
            com.blankj.utilcode.util.ToastUtils.showShort(R.string.ble_no_adapter);
        } else if (event.equals(BaseEvent.CommonEvent.A_BLE_CONNECTING) && (getUserVisibleHint() && isVisible())) {
            EvnotecLog.warn("ACT_BLE_CONNECTING");
            // The payload is the MAC address, used as the device name until a name change replaces
            // it.
            String mac = (String) event.getObject();
            app.setDeviceName(mac);

            connecting = true;
            showConnectingDialog();

            // The old timeout is removed before the new one is posted, so a repeated connect
            // attempt restarts the 10000 ms window instead of adding a second timer.
            handler.removeCallbacks(timeoutTask);
            timeoutTask = new ConnectTimeoutTask();
            handler.postDelayed(timeoutTask, 10000);
        } else if (event.equals(BaseEvent.CommonEvent.A_CHANGE_MODE) && (getUserVisibleHint() && isVisible())) {
            // On success the settings mode is stored in preferences, so initView does not ask for
            // it again, and the info request follows. On failure the same mode request is posted
            // again.
            boolean successful = (boolean) event.getObject();
            EvnotecLog.warn(String.format(Locale.getDefault(),
                    "ACT_MODE_CHANGE: %s", successful ? "SUCCESS" : "FAIL"));

            if (successful) {
                //set local settings
                PreferenceCache.putString(context, "SkateBoardMode", "MODE_RCVR_SETTING");
                EvnotecLog.debug("Start Date:" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
                        .format(Calendar.getInstance().getTime()));
                // The start of the timed handshake; the A_GET_PARAMETER branch logs the end time.
                eventBus.post(BaseEvent.CommonEvent.S_OBT_INFO);
            } else {
                BaseEvent.CommonEvent.S_CHANGE_MODE.setObject(Constant.MODE_RCVR_SETTING);
                eventBus.post(BaseEvent.CommonEvent.S_CHANGE_MODE);
            }
        } else if (event.equals(BaseEvent.CommonEvent.A_GET_ALL_INFO) && (getUserVisibleHint() && isVisible())) {
            // A full-info notice jumps straight to the info read, using the mode byte saved at
            // connection.
            BaseEvent.CommonEvent.S_GET_INFO.setObject(mode);
            eventBus.post(BaseEvent.CommonEvent.S_GET_INFO);
        } else if (event.equals(BaseEvent.CommonEvent.A_OBT_INFO) && (getUserVisibleHint() && isVisible())) {
            boolean successful = (boolean) event.getObject();
            EvnotecLog.warn(String.format(Locale.getDefault(),
                    "ACT_OBT_INFO: %s", successful ? "SUCCESS" : "FAIL"));

            if (successful) {
                // An unsuccessful info fetch ends the handshake here without a retry or a dialog
                // change.
                BaseEvent.CommonEvent.S_GET_INFO.setObject(mode);
                eventBus.post(BaseEvent.CommonEvent.S_GET_INFO);
            }
        } else if (event.equals(BaseEvent.CommonEvent.A_GET_INFO) && (getUserVisibleHint() && isVisible())) {
            // Stores the device info that updateBoardsFromData later checks for the controller
            // name.
            datas.currentInformation = (Infomation) event.getObject();
            try {
                Version.DataBean.VersionBean currentVersionBean = (Version.DataBean.VersionBean)
                        PreferenceCache.getObject(context, "Version");
                // With nothing cached, an empty bean is used, so the device version is whatever
                // its getter returns by default.
                if (currentVersionBean == null)
                    currentVersionBean = new Version.DataBean.VersionBean();
                app.setDeviceVersion(currentVersionBean.getVersion());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Parameter fetch is requested only after the info is stored, which keeps the order
            // that updateBoardsFromData depends on.
            eventBus.post(BaseEvent.CommonEvent.S_OBT_PARAMETER);
        } else if (event.equals(BaseEvent.CommonEvent.A_OBT_PARAMETER) && (getUserVisibleHint() && isVisible())) {
            boolean successful = (boolean) event.getObject();
            EvnotecLog.warn(String.format(Locale.getDefault(),
                    "ACT_OBT_PARAMETER: %s", successful ? "SUCCESS" : "FAIL"));

            if (successful) {
                eventBus.post(BaseEvent.CommonEvent.S_GET_PARAMETER);
            }
        } else if (event.equals(BaseEvent.CommonEvent.A_GET_PARAMETER) && (getUserVisibleHint() && isVisible())) {
            EvnotecLog.debug("End Date:" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
                    .format(Calendar.getInstance().getTime()));

            EvnotecLog.warn("ACT_GET_PARAMETER");

            // Final handshake step: the float array becomes the source for all rows, the header
            // switches to connected, and both progress dialogs close.
            datas.SkateBoardData = event.getDatas();
            headerView = new ConnectedHeader(app.getDeviceName(),
                    app.getDeviceVersion());
            headerAdapter.setHeaderView(0, headerView);

            updateBoardsFromData();

            dismissConnectingDialog();
            dismissLoading();
        } else if (event.equals(BaseEvent.CommonEvent.A_SET_PARAMETER) && (getUserVisibleHint() && isVisible())) {
            dismissLoading();

            EvnotecLog.warn("ACT_SET_PARAMETER");
            // Payload objects are the item number, the position inside the item and the new value,
            // in that order.
            int item = (int) event.getObjects()[0];
            int pos = (int) event.getObjects()[1];
            float value = (float) event.getObjects()[2];
            // The service numbers the rows without the blank first row and the turbo, wheel and
            // motor rows: items 0..4 are rows 1..5, item 5 the gear mode (row 9), 6..10 the curves.
            switch (item) {
                case 0:
                case 1:
                    if (pos == 0) {
                        // Position 0 is the switch half of the row, and any other position sets
                        // its value; for example item 1, pos 1, value 3.0 sets row 2 to 3.0.
                        datas.beanList.get(item + 1).setItemSW(ByteUtils.isOne(value));
                    } else {
                        datas.beanList.get(item + 1).setCurrent(value);
                    }

                    break;
                case 2:
                case 3:
                case 4:
                    EvnotecLog.warn("ACT_SET_PARAMETER" +
                            "    item:" + item + "    pos:" + pos +
                            "    value:" + value +
                            "    oldValue:" + (datas.beanList.get(item + 1).getItemSW() ? "TRUE" : "FALSE"));
                    // Items 2 to 4 are switch-only rows 3 to 5, so pos is ignored.
                    datas.beanList.get(item + 1).setItemSW(ByteUtils.isOne(value));
                    break;
                case 5:
                    // Gear-mode row 9 takes the value directly; pos is not used.
                    datas.beanList.get(9).setCurrent(value);
                    break;
                case 6:
                case 7:
                case 8:
                case 9:
                // Curve item i maps to row i + 4; for example item 7, pos 2 updates gear 2 of row
                // 11.
                case 10:
                    ((SkateBoard) datas.beanList.get(item + 4).getBeanList().get(pos)).setPercent(value);
                    break;
            }
            headerAdapter.notifyDataSetChanged();
        } else if (event.equals(BaseEvent.CommonEvent.A_SET_PARAMETERS) && (getUserVisibleHint() && isVisible())) {
            dismissLoading();

            EvnotecLog.warn("ACT_SET_PARAMETERS");
            // Bulk update of one curve row: the payload is the item number, and the float array
            // holds the percents in gear order. It must hold at most four values, the gear count
            // of each curve row.
            int item = (int) event.getObject();
            float[] value = event.getDatas();
            // Curve groups 6..10 are rows 10..14, as in A_SET_PARAMETER.
            for (int i = 0; i < value.length; i++) {
                ((SkateBoard) datas.beanList.get(item + 4).getBeanList().get(i)).setPercent(value[i]);
            }
            headerAdapter.notifyDataSetChanged();
        } else if (event.equals(BaseEvent.CommonEvent.A_MODE_RCVR_FAIL) && (getUserVisibleHint() && isVisible())) {
            // The board can only be handled on the firmware page, so the handshake is stopped but
            // the link is kept and marked connected before switching page.
            connecting = false;
            handler.removeCallbacks(timeoutTask);
            dismissConnectingDialog();
            app.setIsConnected(true);
            BaseEvent.GoToEvent.GOTO_FIRMWARE.setObject(Constant.MODE_RCVR_FAIL);
            eventBus.post(BaseEvent.GoToEvent.GOTO_FIRMWARE);
        } else if (event.equals(BaseEvent.CommonEvent.A_LOCK_LIMIT) && (getUserVisibleHint() && isVisible())) {
            // The payload reports whether the board accepted the request; either result is shown
            // only as a toast.
            boolean success = (boolean) event.getObject();

            if (success)
                com.blankj.utilcode.util.ToastUtils.showShort("恢复默认成功");
            else
                com.blankj.utilcode.util.ToastUtils.showShort("恢复默认失败");
        } else if (event.equals(BaseEvent.CommonEvent.A_UNLOCK_LIMIT) && (getUserVisibleHint() && isVisible())) {
            boolean success = (boolean) event.getObject();

            if (success)
                com.blankj.utilcode.util.ToastUtils.showShort("解除新手成功");
            else
                com.blankj.utilcode.util.ToastUtils.showShort("解除新手失败");
        } else if (event.equals(BaseEvent.CommonEvent.A_SET_BLE_NAME) && (getUserVisibleHint() && isVisible())) {
            dismissLoading();
            // Payload objects are the success flag and, on success, the new name; the header is
            // rebuilt so the new name shows at once.
            boolean successful = (boolean) event.getObjects()[0];

            if (successful) {
                String newName = (String) event.getObjects()[1];
                app.setDeviceName(newName);
                headerView = new ConnectedHeader(newName,
                        app.getDeviceVersion());
                headerAdapter.setHeaderView(0, headerView);
                headerAdapter.notifyDataSetChanged();
            } else {
                com.blankj.utilcode.util.ToastUtils.showShort(R.string.setting_fail);
            }
        } else if (event.equals(BaseEvent.CommonEvent.A_SHOW_DIALOG) && (getUserVisibleHint() && isVisible())) {
            // Shown while a setting is being sent; the set-parameter and name branches dismiss it
            // when the reply arrives.
            showLoading(Common.SENDING, false);
        } else if (event.equals(BaseEvent.CommonEvent.A_SAVE_PARAMETERS_FAIL) && (getUserVisibleHint() && isVisible())) {
            com.blankj.utilcode.util.ToastUtils.showShort(R.string.save_fail);
        } else if (event.equals(BaseEvent.CommonEvent.A_MILEAGE_UPDATE) && (getUserVisibleHint() && isVisible())) {
            try {
                // The tip appears only while the cached mileage is below 1000 and has not been
                // dismissed during this connection. Any exception while reading or casting the
                // cached object is printed, and the header refresh is skipped.
                Mileage mileage = (Mileage) PreferenceCache.getObject(context, "Mileage");
                if (mileage.getMileage() < 1000 && mileageTipPending)
                    showOkDialog(R.layout.only_ten_km, (View v) -> dismissMileageTip(v));
                headerAdapter.notifyItemRangeChanged(0, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (event.equals(BaseEvent.CommonEvent.A_UPDATE_GET_NEW) && (getUserVisibleHint() && isVisible())) {
            boolean support = (boolean) event.getObject();
            // The support flag is stored as the switch state of row 13, and rows from position 10
            // onward, five in all, are redrawn.
            datas.beanList.get(13).setItemSW(support);
            headerAdapter.notifyItemRangeChanged(10,5);
        } else if (event.equals(BaseEvent.CommonEvent.A_CONNECT_TIPS) && (getUserVisibleHint() && isVisible())) {
            // The payload selects the progress text in the connecting dialog: 1 to 5 pick specific
            // stages, and 0 or any other value shows the general board-reading text.
            int tip = (int) event.getObject();

            switch (tip) {
                case 1:
                    setConnectTips(getString(R.string.move_zero));
                    break;
                case 2:
                    setConnectTips(getString(R.string.read_remote));
                    break;
                case 3:
                    setConnectTips(getString(R.string.read_esc1));
                    break;
                case 4:
                    setConnectTips(getString(R.string.read_esc2));
                    break;
                case 5:
                    setConnectTips(getString(R.string.read_receiver));
                    break;
                case 0:
                default:
                    setConnectTips(getString(R.string.read_skateboard));
                    break;
            }
        } else if (event.equals(BaseEvent.CommonEvent.A_SUPPORT_WARNING) && (getUserVisibleHint() && isVisible())) {
            // The confirm callback only closes this dialog; no reconnect is started from here.
            showConfirmDialog(getString(R.string.please_note),
                    getString(R.string.not_support_dash),
                    getString(R.string.ok),
                    (dialog, which) -> onSupportWarningConfirm(dialog, which));
        }
        // Every event is removed from the sticky store after handling, including those ignored
        // because the fragment was hidden, so a later subscriber does not receive it again.
        eventBus.removeStickyEvent(event);
    }

    /**
     * Clearing the flag keeps further mileage updates from showing the tip again until the next
     * disconnect.
     */
    private void dismissMileageTip(View v) {
        mileageTipPending = false;
        dismissOkDialog();
    }

    private void onSupportWarningConfirm(MaterialDialog dialog, DialogAction which) {
        dismissExtraDialog();
    }

    /**
     * Posted on the fragment handler 10000 ms after A_BLE_CONNECTING.
     */
    private class ConnectTimeoutTask implements Runnable {
        @Override
        public void run() {
            // The check matters because a stale run must do nothing once the link succeeded or
            // failed. On timeout it shows the failure dialog and asks the Bluetooth side to drop
            // the half-open link.
            if (connecting) {
                connecting = false;
                EvnotecLog.error("Fail");
                showConnectFailDialog();
                //Disconnect
                eventBus.post(BaseEvent.CommonEvent.S_BLE_DISCONNECTED);
            }
        }
    }
}
