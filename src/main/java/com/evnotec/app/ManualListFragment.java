/*
 * Shows the list of product manuals and keeps a local PDF copy of each one. The list is first
 * filled from the manual.json cached in private storage, or from the bundled default_manual.json
 * asset, then bound to the RecyclerView. A network request then replaces the list when the fetched
 * one differs, rewrites the cache and starts downloadManuals. Downloads save each missing manual
 * as a zip in manualDir, unzip it there and delete the zip, while two counters decide when the
 * loading dialog closes. Tapping a row posts GOTO_MANUAL carrying the manual's display name, which
 * is also the base of its file names.
 */
package com.evnotec.app;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.evnotec.Base.BaseFragment;
import com.evnotec.bean.Manual;
import com.evnotec.bean.Title;
import com.evnotec.library.event.BaseEvent.CommonEvent;
import com.evnotec.library.event.BaseEvent.GoToEvent;
import com.evnotec.library.help.Common;
import com.evnotec.library.utils.EvnotecLog;
import com.evnotec.library.utils.PreferenceCache;
import com.evnotec.library.utils.TextFormatUtil;
import com.evnotec.utils.ListCompareUtil;
import com.evnotec.utils.SpaceItemDecoration;
import com.evnotec.utils.UnzipListener;
import com.evnotec.utils.ZipUtils;
import com.lzy.okgo.OkGo;
import com.mcxtzhang.commonadapter.rv.CommonAdapter;
import com.mcxtzhang.commonadapter.rv.HeaderFooterAdapter;
import com.mcxtzhang.commonadapter.rv.OnItemClickListener;
import com.mcxtzhang.commonadapter.rv.ViewHolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;

public class ManualListFragment extends BaseFragment {
    private Context context;
    private HeaderFooterAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Backs the adapter created in setupList. loadCachedManual may swap in a new list object, so
     * it must run before setupList. After that the list is only changed in place with clear and
     * addAll, so the adapter keeps seeing the same object.
     */
    private List<Manual.DataBean.InstructionBean> instructions = new ArrayList<>();
    /**
     * Absolute folder on external storage ending in a slash, so a manual name is appended
     * directly; e.g. the name Guide gives .../boardapp/Manuals/Guide.pdf.
     */
    private String manualDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/boardapp/Manuals/";
    /**
     * Counters for the current downloadManuals pass. They are reset at its start and raised both
     * by synchronous checks and by asynchronous download and unzip callbacks.
     */
    private int completedCount;
    private int failedCount;

    public static ManualListFragment newInstance() {
        Bundle bundle = new Bundle();
        ManualListFragment fragment = new ManualListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // Makes sure the manual folder exists, so the download and unzip in downloadManuals have a
        // target directory.
        com.blankj.utilcode.util.FileUtils.createOrExistsDir(new File(manualDir));
    }

    @Override
    public void initView(Bundle savedInstanceState, View view) {
        context = view.getContext();
        Title title = new Title(R.color.c161616,
                getString(R.string.btn_back, getString(R.string.back)),
                getString(R.string.manual), "",
                0, 0, 0, View.GONE, View.GONE,
                0, View.GONE, 0, View.GONE, View.GONE);
        initTitleBar(view.getRootView(), title, this, null, null, null);

        recyclerView = view.findViewById(R.id.data_with_recycler_view);
    }

    @Override
    public void doBusiness() {
        // Order matters here: the cached or default list must be in place before setupList hands
        // that same list object to the adapter.
        loadCachedManual();

        setupList();
        // The fetched list is shown only if it differs from what is on screen. Either way
        // downloadManuals runs, and it closes the loading dialog shown below once every item is
        // counted.
        RequestParams params = new RequestParams("https://api.board-vendor.example/ch/getInstruction?");
        showLoading(Common.LOADING, false);
        org.xutils.x.http().get(params, new Callback.CommonCallback<Manual>() {
            @Override
            public void onSuccess(Manual result) {
                try {
                    // Caches the response as manual.json with PreferenceCache.serialize, the
                    // counterpart of the deserialize call in loadCachedManual. A write failure is
                    // only logged, and the list update still goes ahead.
                    String content = PreferenceCache.serialize(result);
                    FileOutputStream fos = context.openFileOutput("manual.json", Context.MODE_PRIVATE);
                    fos.write(content.getBytes());
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // When ListCompareUtil reports a difference, the contents are replaced in place
                // and the adapter is refreshed before downloads start, so downloads cover the new
                // names.
                if (!ListCompareUtil.isSame(instructions, result.getData().getInstruction())) {
                    instructions.clear();
                    instructions.addAll(result.getData().getInstruction());
                    adapter.notifyDataSetChanged();
                    downloadManuals();
                } else {
                    downloadManuals();
                    EvnotecLog.debug("数据一样，无需刷新");
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // On network failure the list keeps its cached or default content, only the
                // loading dialog is closed, and no downloads are attempted.
                dismissLoading();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                EvnotecLog.debug("onCancelled");
            }

            @Override
            public void onFinished() {

            }
        });
    }

    @Override
    public void onWidgetClick(View view) {
        EvnotecLog.debug("onWidgetClick:" + view.getId());
        switch (view.getId()) {
            // The back text in the title bar returns to the tutorial screen by posting an event
            // rather than popping the fragment back stack.
            case R.id.top_left_tv:
                eventBus.post(GoToEvent.GOTO_TUTORIAL);
                break;
            default:
                break;
        }
    }
    /**
     * Posts the same navigation event as the title bar back button.
     */
    public void goBack(){
        eventBus.post(GoToEvent.GOTO_TUTORIAL);
    }

    /**
     * 先由缓存的manual.json填充instructions，读取失败或内容为空时使用默认列表
     */
    private void loadCachedManual() {
        try {
            FileInputStream fis = context.openFileInput("manual.json");
            // Reads only the first line of the file and passes it to PreferenceCache.deserialize.
            // A missing file raises an IOException, and the default list is used.
            Manual manual = (Manual) PreferenceCache.deserialize(new BufferedReader(new InputStreamReader(fis)).readLine());
            fis.close();
            if (manual != null && manual.getData() != null) {
                // Replaces the list object itself, not its contents. Because this runs before
                // setupList, the adapter receives this object.
                instructions = manual.getData().getInstruction();
            } else {
                loadDefaultManual();
            }
        } catch (IOException e) {
            e.printStackTrace();
            loadDefaultManual();
        }
    }

    /**
     * 没有可用的manual.json时，显示默认Manual列表数据
     */
    private void loadDefaultManual() {
        try {
            InputStream inputStream = context.getAssets().open("default_manual.json");
            // Sizes the buffer with available() and decodes the asset as UTF-8 before fastjson
            // parses it into a Manual.
            byte[] buffer = new byte[inputStream.available()];
            int len = inputStream.read(buffer);
            String result = new String(buffer, StandardCharsets.UTF_8);
            inputStream.close();
            EvnotecLog.debug("Manual length:" + len);
            Manual manual = JSON.parseObject(result, Manual.class);
            // If parsing gives no data, or reading fails, instructions stays as it was: the empty
            // initial list on first load, so no rows are shown.
            if (manual != null && manual.getData() != null) {
                instructions = manual.getData().getInstruction();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void setupList() {
        CommonAdapter<Manual.DataBean.InstructionBean> commonAdapter = new CommonAdapter<Manual.DataBean.InstructionBean>(context, instructions, R.layout.layout_manual_list_item) {
            @Override
            public void convert(ViewHolder holder, Manual.DataBean.InstructionBean item) {
                // The display name is the text before the first ASCII '(' or, if there is none,
                // before the first full-width '（'. E.g. Guide(EN) becomes Guide, and a name with
                // neither bracket is kept whole. The same cut is repeated in the click handler and
                // in downloadManuals, so all three must agree.
                int i = item.getName().indexOf("(");
                if (i == -1)
                    i = item.getName().indexOf("（");
                String name = i == -1 ? item.getName() : item.getName().substring(0, i);
                holder.setText(R.id.name, TextFormatUtil.format(name));
                // Shows the part of updated_at before its first space. The value must contain a
                // space, since indexOf returning -1 would make substring(0, -1) throw.
                holder.setText(R.id.date, item.getUpdated_at().substring(0, item.getUpdated_at().indexOf(" ")));
            }
        };

        commonAdapter.setOnItemClickListener(new OnItemClickListener<Manual.DataBean.InstructionBean>() {

            @Override
            public void onItemClick(ViewGroup parent, View view, Manual.DataBean.InstructionBean item, int position) {
                int i = item.getName().indexOf("(");
                if (i == -1)
                    i = item.getName().indexOf("（");
                String name = i == -1 ? item.getName() : item.getName().substring(0, i);
                // The trimmed name is stored on the shared GOTO_MANUAL event before posting, so
                // the receiver gets the same name that downloadManuals uses for Name.pdf.
                GoToEvent.GOTO_MANUAL.setObject(name);
                eventBus.post(GoToEvent.GOTO_MANUAL);
            }

            @Override
            public boolean onItemLongClick(ViewGroup parent, View view, Manual.DataBean.InstructionBean item, int position) {
                // Long presses are not consumed.
                return false;
            }
        });
        // The field holds the HeaderFooterAdapter wrapper, and that wrapper is what doBusiness
        // notifies after replacing the list.
        adapter = new HeaderFooterAdapter(commonAdapter);
        int space = getResources().getDimensionPixelSize(R.dimen.dp_10);
        recyclerView.addItemDecoration(new SpaceItemDecoration(space, false));
        recyclerView.setAdapter(adapter);
    }

    // 下载本地缺少的说明书压缩包并解压，全部处理完后关闭加载框
    private void downloadManuals() {
        // Loading hides once completed plus failed equals the list size, or at once for an empty
        // list.
        completedCount = 0;
        failedCount = 0;
        if (instructions.isEmpty()) {
            dismissLoading();
        }
        for (int i = 0; i < instructions.size(); i++) {
            Manual.DataBean.InstructionBean item = instructions.get(i);
            // Same name cut as the list row, so the files handled here match the name posted on
            // tap.
            int index = item.getName().indexOf("(");
            if (index == -1)
                index = item.getName().indexOf("（");
            String name = index == -1 ? item.getName() : item.getName().substring(0, index);
            EvnotecLog.debug(item.getSrc());
            // Both the PDF and the zip path must resolve inside manualDir. A name whose path leads
            // elsewhere, for example one containing ../, is counted as failed without any
            // download.
            if (!isInManualDir(new File(manualDir + name + ".pdf")) || !isInManualDir(new File(manualDir + name + ".zip"))) {
                EvnotecLog.error("Invalid manual name: " + name);
                failedCount++;
                if (completedCount + failedCount == instructions.size()) {
                    dismissLoading();
                }
            } else if (!new File(manualDir + name + ".pdf").exists()) {
                // Reached only when Name.pdf is missing. The zip is fetched from src into
                // manualDir as Name.zip, so a later pass skips the item only if unzipping created
                // Name.pdf.
                OkGo.get(item.getSrc()).execute(new com.lzy.okgo.callback.FileCallback(manualDir, name + ".zip") {
                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<File> response) {
                        EvnotecLog.debug(getClass() + ":\n" + response.body().getName() + ":" + response.body().length() / 1024 + "KB");
                        ZipUtils.unzip(response.body().getAbsolutePath(), manualDir, new UnzipListener() {
                            @Override
                            public void onStart() {
                                EvnotecLog.debug("Unzip file start");
                            }

                            @Override
                            public void onProgress(int percent) {
                                EvnotecLog.debug("Unzip file percent:" + percent);
                            }

                            @Override
                            public void onFinish(boolean result) {
                                // The downloaded zip is deleted after unzipping, and the item
                                // counts as completed whatever the unzip result was.
                                if (response.body().delete()) {
                                    EvnotecLog.debug("Delete temp zip file");
                                }
                                completedCount++;
                                // E.g. with three items where one PDF already exists, one download
                                // fails and one unzips, the counts reach 1 + 1 + 1 = 3 on
                                // whichever callback comes last, and only that callback closes the
                                // dialog.
                                if (completedCount + failedCount == instructions.size()) {
                                    dismissLoading();
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(com.lzy.okgo.model.Response<File> response) {
                        EvnotecLog.error(response.message());
                        // A failed download leaves Name.pdf missing, so the next pass requests it
                        // again.
                        failedCount++;
                        if (completedCount + failedCount == instructions.size()) {
                            dismissLoading();
                        }
                    }
                });
            } else {
                // The PDF is already present, so the item counts as completed with no network
                // request.
                completedCount++;
                if (completedCount + failedCount == instructions.size()) {
                    dismissLoading();
                }
            }
        }
    }

    /**
     * Sticky subscription on the main thread. A BLE disconnect or failure is handled only while
     * this fragment is shown: the app is marked disconnected and the sticky event is removed so it
     * is not delivered again. While the fragment is hidden, the event is left in place.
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
        return R.layout.fragment_manual_list;
    }

    /**
     * Compares canonical paths, with a separator appended to the base so a sibling folder such as
     * Manuals2 does not pass the prefix test. Any IOException while resolving a path counts as
     * outside.
     */
    private boolean isInManualDir(File file) {
        try {
            String base = new File(manualDir).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
}
