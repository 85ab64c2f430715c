/*
 * Shows one downloaded manual PDF from the same external Manuals folder that the list screen
 * fills, titled with its name. doBusiness checks that the file stays inside that folder and
 * exists, shows the loading dialog and loads the whole document. onPdfReady then either closes the
 * dialog for a single-page file or reloads the file through loadPdfWithPolicy, which shows only
 * the page for the current language and closes the dialog in its onLoad. Both loads share the same
 * zoom bounds, a guard that snaps back to fit-width after zooming past 5x, and tap-to-fit-width.
 */
package com.evnotec.app;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.evnotec.Base.BaseFragment;
import com.evnotec.bean.Title;
import com.evnotec.library.event.BaseEvent.CommonEvent;
import com.evnotec.library.help.Common;
import com.evnotec.library.utils.EvnotecLog;
import com.evnotec.library.utils.PreferenceCache;
import com.evnotec.utils.MultiLanguageUtil;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.util.FitPolicy;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ManualPdfFragment extends BaseFragment {
    private PDFView pdfView;
    /**
     * Base file name and title text. It must be set by initData before initView uses it for the
     * title and doBusiness builds Name.pdf from it.
     */
    private String manualName = "";
    private String manualDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/boardapp/Manuals/";
    /**
     * True when the stored Language preference, or the device language type when none is stored,
     * equals SIMPLIFIED_CHINESE; it picks the page shown by loadPdfWithPolicy.
     */
    private boolean isChineseLanguage;

    public static ManualPdfFragment newInstance() {
        Bundle bundle = new Bundle();
        ManualPdfFragment fragment = new ManualPdfFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // Takes the manual name from the Data key of the bundle passed in; a missing key leaves
        // null, which then appears in the title and in the file path.
        manualName = savedInstanceState.getString("Data");
    }

    @Override
    public void initView(Bundle savedInstanceState, View view) {
        Context context = view.getContext();
        int languageType = PreferenceCache.getInt(context, "Language", MultiLanguageUtil.getInstance().getLanguageType(context));
        isChineseLanguage = languageType == MultiLanguageUtil.SIMPLIFIED_CHINESE;
        Title title = new Title(R.color.c161616,
                getString(R.string.btn_back, getString(R.string.back)), manualName, "",
                0, 0, 0, View.GONE, View.GONE,
                0, View.GONE, 0, View.GONE, View.GONE);
        initTitleBar(view.getRootView(), title, this, null, null, null);
        pdfView = view.findViewById(R.id.pdfView);
        // Zoom range is 0.2x to 5x with 1x as the middle level; onPageRendered checks against the
        // same 5x bound.
        pdfView.setMaxZoom(5.0F);
        pdfView.setMidZoom(1.0F);
        pdfView.setMinZoom(0.2F);
    }

    @Override
    public void doBusiness() {
        File file = new File(manualDir + manualName + ".pdf");
        // Only a path that resolves inside manualDir and exists is loaded. Otherwise a short toast
        // is shown and the loading dialog is never opened.
        if (isInManualDir(file) && com.blankj.utilcode.util.FileUtils.isFileExists(file)) {
            showLoading(Common.LOADING, false);
            loadPdf(file);
        } else {
            com.blankj.utilcode.util.ToastUtils.showShort(R.string.file_not_exist);
        }
    }

    @Override
    public void onWidgetClick(View view) {
        switch (view.getId()) {
            case R.id.top_left_tv:
                if (getActivity() != null) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                break;
            default:
                break;
        }
    }

    private void loadPdf(final File file) {
        // The first load shows every page, swiped horizontally and fitted to width, starting at
        // page 0 with no spacing. Its onLoad decides whether a second, single-page load follows.
        pdfView.fromFile(file)
                .pageFitPolicy(FitPolicy.WIDTH)
                .enableSwipe(true)
                .swipeHorizontal(true)
                .enableDoubletap(true)
                .defaultPage(0)
                .onLoad(pageCount -> onPdfReady(file, pageCount))
                .onError(t -> logError(t))
                .onPageError((page, t) -> logPageError(page, t))
                .onDraw((canvas, pageWidth, pageHeight, displayedPage) -> onPageRendered(canvas, pageWidth, pageHeight, displayedPage))
                .enableAntialiasing(true)
                .spacing(0)
                .onTap(e -> {
                    return onTap(e);
                })
                .load();
    }

    // 多页文档按语言重新加载，只显示其中一页
    private void onPdfReady(final File file, final int pageCount) {
        // Uses pdfView.getPageCount() rather than the pageCount argument. For a multi-page file
        // the loading dialog stays open until onDocumentLoaded closes it after the reload.
        if (pdfView.getPageCount() > 1) {
            loadPdfWithPolicy(file);
        } else {
            dismissLoading();
        }
    }

    private static void logError(Throwable t) {
        EvnotecLog.error(t.getMessage());
    }

    private static void logPageError(int page, Throwable t) {
        EvnotecLog.error(String.format(Locale.getDefault(), "Page:%d   Message:%s", page, t.getMessage()));
    }

    // 缩放超过上限时复位并适应宽度
    private void onPageRendered(final Canvas canvas, final float pageWidth, final float pageHeight, final int displayedPage) {
        Log.d("PDF1", String.format(Locale.getDefault(), "Width: %s, Height: %s, Page: %s, Zoom: %s", pageWidth, pageHeight, displayedPage, pdfView.getZoom()));
        // Runs on every draw callback, so this check repeats whenever a page is redrawn; the 5.0
        // limit matches setMaxZoom in initView.
        if (pdfView.getZoom() > 5.0F) {
            pdfView.moveTo(0, 0);
            pdfView.resetZoom();
            pdfView.resetZoom();
            pdfView.moveTo(0, 0);
            pdfView.fitToWidth(pdfView.getCurrentPage());
        }
    }

    private boolean onTap(MotionEvent event) {
        // Any single tap refits the current page to width and discards pinch zoom; returning false
        // leaves the tap reported as not handled.
        pdfView.fitToWidth(pdfView.getCurrentPage());
        return false;
    }

    private void loadPdfWithPolicy(File file) {
        // Index into the original file: 0 for simplified Chinese, 1 otherwise. So in any other
        // language a two-page file shows only its second page, since pages() limits the view to
        // that one page.
        int defaultPage = isChineseLanguage ? 0 : 1;
        pdfView.fromFile(file)
                .pageFitPolicy(FitPolicy.WIDTH)
                .pages(new int[]{defaultPage})
                .enableSwipe(true)
                .swipeHorizontal(true)
                .enableDoubletap(true)
                .defaultPage(defaultPage)
                .onLoad(this::onDocumentLoaded)
                .onError(t -> logErrorAlt(t))
                .onPageError((page, t) -> logPageErrorAlt(page, t))
                .onDraw((canvas, pageWidth, pageHeight, displayedPage) -> onPageRenderedAlt(canvas, pageWidth, pageHeight, displayedPage))
                .enableAntialiasing(true)
                .spacing(0)
                .onTap(e -> {
                    return onTapAlt(e);
                })
                .load();
    }

    /**
     * Closes the loading dialog opened in doBusiness once the single-page reload is ready.
     */
    private void onDocumentLoaded(int pageCount) {
        dismissLoading();
    }

    private static void logErrorAlt(Throwable t) {
        EvnotecLog.error(t.getMessage());
    }

    private static void logPageErrorAlt(int page, Throwable t) {
        EvnotecLog.error(String.format(Locale.getDefault(), "Page:%d   Message:%s", page, t.getMessage()));
    }

    /**
     * Same zoom guard as onPageRendered, applied to the reloaded document; only the log tag
     * differs.
     */
    private void onPageRenderedAlt(final Canvas canvas, final float pageWidth, final float pageHeight, final int displayedPage) {
        Log.d("PDF2", String.format(Locale.getDefault(), "Width: %s, Height: %s, Page: %s, Zoom: %s", pageWidth, pageHeight, displayedPage, pdfView.getZoom()));
        if (pdfView.getZoom() > 5.0F) {
            pdfView.moveTo(0, 0);
            pdfView.resetZoom();
            pdfView.resetZoom();
            pdfView.moveTo(0, 0);
            pdfView.fitToWidth(pdfView.getCurrentPage());
        }
    }

    /**
     * Same tap-to-fit as onTap, for the reloaded view.
     */
    private boolean onTapAlt(MotionEvent event) {
        pdfView.fitToWidth(pdfView.getCurrentPage());
        return false;
    }

    @Override
    public int bindLayout() {
        return R.layout.fragment_manual;
    }

    /**
     * Same canonical-path prefix test as the list screen: the base gets a trailing separator, and
     * an IOException counts as outside.
     */
    private boolean isInManualDir(File file) {
        try {
            String base = new File(manualDir).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Same sticky BLE handling as the list screen: the event is acted on and removed only while
     * this fragment is visible.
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

}
