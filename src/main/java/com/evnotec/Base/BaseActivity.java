package com.evnotec.Base;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evnotec.app.MyApplication;
import com.evnotec.app.R;
import com.evnotec.library.event.BaseEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Activity twin of BaseFragment: binds the layout, runs the hooks in order initData, initView,
 * doBusiness, and keeps the one message dialog a subclass shows.
 */
public abstract class BaseActivity extends AppCompatActivity implements BaseContract {
    /**
     * The root view inflated from bindLayout(); it is set in onCreate and then passed to initView.
     */
    protected View contentView;
    protected EventBus eventBus = EventBus.getDefault();
    // The application object: connection flag, device name and version.
    protected MyApplication app;

    // Dialogs
    private MaterialDialog messageDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getApplication() is only set once the activity is attached, so it is read here.
        app = (MyApplication) getApplication();
        setContentView(bindLayout());
        // The first child of the window's content frame is the layout that setContentView just
        // inflated.
        contentView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        // getExtras() returns null when the intent carries no extras, so initData must accept a
        // null Bundle.
        initData(getIntent().getExtras());
        initView(savedInstanceState, contentView);
        doBusiness();
        // Registered after the hooks, so no event reaches a subclass whose views are not yet found;
        // unregistered in onDestroy, so a recreate registers the new instance once.
        eventBus.register(this);
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // closed before teardown.
        closeDialog();
        eventBus.unregister(this);
        super.onDestroy();
    }

    protected void showMessageDialog(String title, String content, String positiveText,
                                     MaterialDialog.SingleButtonCallback onPositive) {
        showMessageDialog(title, content, positiveText, null, onPositive, null);
    }

    /**
     * Each call builds a new dialog with its own texts and callbacks; one still open is closed
     * first. A null negativeText shows no negative button.
     */
    protected void showMessageDialog(String title, String content, String positiveText, String negativeText,
                                     MaterialDialog.SingleButtonCallback onPositive,
                                     MaterialDialog.SingleButtonCallback onNegative) {
        closeDialog();
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .title(title)
                .content(content)
                .positiveText(positiveText)
                .onPositive(onPositive)
                .cancelable(false)
                .canceledOnTouchOutside(false);
        if (negativeText != null) builder.negativeText(negativeText).onNegative(onNegative);
        messageDialog = builder.build();
        if (messageDialog.getWindow() != null)
            messageDialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_round_white);
        // The dialog is built even while finishing but shown only if not finishing; it stays in
        // messageDialog, so closeDialog still clears it.
        if (!isFinishing()) messageDialog.show();
    }

    protected void closeDialog() {
        closeDialog(false);
    }

    /**
     * cancel = true cancels the dialog (as the back key would) instead of dismissing it.
     */
    protected void closeDialog(boolean cancel) {
        if (messageDialog != null && messageDialog.isShowing()) {
            if (cancel) messageDialog.cancel();
            else messageDialog.dismiss();
        }
        // Cleared even when nothing was showing, so the next showMessageDialog always starts from
        // no dialog.
        messageDialog = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BaseEvent.GoToEvent event) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BaseEvent.CommonEvent event) {
    }

    private long lastClickTime = 0L;

    // clicks within 200 ms of the last accepted one are ignored
    private boolean isFastClick() {
        long currentTime = System.currentTimeMillis();
        // Example: last accepted click at 1000 ms, a click at 1150 is dropped, one at 1200 passes
        // and becomes the new mark. The first click always passes because the mark starts at 0.
        if (currentTime - lastClickTime >= 200L) {
            lastClickTime = currentTime;
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Subclasses receive clicks through onWidgetClick only after the debounce.
        if (!isFastClick()) onWidgetClick(v);
    }
}
