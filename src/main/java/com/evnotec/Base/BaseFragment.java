/*
 * Abstract fragment that drives the BaseContract hooks through the lifecycle: onCreateView
 * inflates bindLayout(), onViewCreated hands the arguments to initData, and onActivityCreated
 * caches the host activity and application before calling initView and doBusiness. It stays
 * registered on the default EventBus from onCreate to onDestroy, calls
 * MultiLanguageUtil.setConfiguration on resume, configuration change and hidden-state change, and
 * asks to enable Bluetooth when a BLE-not-enabled event arrives. Its dialogs share one pattern: a
 * field is built while null, shown only if not already showing, and set back to null when a
 * dismiss cancels a showing dialog. One field holds both the updating-progress dialog and the
 * update prompt, so whichever is built first is the one shown later. Clicks pass a 200 ms filter
 * before reaching onWidgetClick.
 */
package com.evnotec.Base;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evnotec.app.MyApplication;
import com.evnotec.app.R;
import com.evnotec.bean.Title;
import com.evnotec.library.event.BaseEvent;
import com.evnotec.library.help.Common;
import com.evnotec.library.utils.EvnotecLog;
import com.evnotec.utils.MultiLanguageUtil;
import com.evnotec.utils.OnChangeLanguageEvent;
import com.evnotec.widget.AroundCircleBall;
import com.evnotec.widget.DeviceListDialog;
import com.evnotec.widget.SignSeekBar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseFragment extends Fragment implements BaseContract {
    private static final String TAG = "BaseFragment";
    /**
     * Assigned in onActivityCreated by casting the host, so the host must be a BaseActivity;
     * onResume, most show methods and the language callbacks dereference it and assume that step
     * has run.
     */
    protected BaseActivity activity;
    /**
     * Stays null when getActivity() returned null at onActivityCreated.
     */
    protected MyApplication app;
    /**
     * Inflated in onCreateView; setTextById and setClickById search from its root view, so they
     * can reach views outside this fragment's own layout.
     */
    protected View contentView;
    private ViewGroup container = null;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructed the fragment.
     */
    protected Handler handler = new Handler();
    /**
     * The same default bus that onCreate registers with; gotoInformation posts through it.
     */
    protected EventBus eventBus = EventBus.getDefault();

    // Dialogs
    private MaterialDialog loadingDialog;
    /**
     * Shared by showUpdatingDialog and showUpdateDialog: while one built dialog sits here, a call
     * to the other shows that existing dialog instead of building its own layout.
     */
    private MaterialDialog updateDialog;
    private MaterialDialog connectingDialog;
    /**
     * Unlike the other dialogs, rebuilt on every showConfirmDialog call made while it is not
     * showing.
     */
    private MaterialDialog confirmDialog;
    private MaterialDialog extraDialog;
    /**
     * Keeps the layout it was first built with; a later showOkDialog with another layout reuses it
     * until the field is cleared.
     */
    private MaterialDialog okDialog;
    /**
     * Set by showRingDialog so that dismissRingDialog can reach the latest dialog; null before the
     * first show.
     */
    private DeviceListDialog.Builder ballDialog;
    // views
    private SignSeekBar progressBar;
    private TextView updatingText;
    /**
     * Looked up when showConnectingDialog builds its dialog; setConnectTips does nothing before
     * that.
     */
    private TextView connectTipsText;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unregister in onDestroy; onChangeLanguageEvent unregisters before calling
        // onCreate again, because EventBus throws when one subscriber is registered twice.
        EventBus.getDefault().register(this);

        // getBoolean gives false for an absent key, so a restored bundle without the flag leads to
        // show rather than hide.
        if (savedInstanceState != null) {
            // 从意外销毁中恢复状态
            boolean isHidden = savedInstanceState.getBoolean("STATE_SAVE_IS_HIDDEN");
            if (getFragmentManager() != null) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                if (isHidden) {
                    transaction.hide(this);
                } else {
                    transaction.show(this);
                }
                transaction.commit();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Keeps this instance across configuration changes, so the inflated contentView and showing
        // dialog fields survive and onDestroyView must detach the view before reuse.
        setRetainInstance(true);
        // With a null root the inflater ignores the layout_* attributes of the layout's top
        // element, and nothing is attached to the container here.
        contentView = inflater.inflate(bindLayout(), null);
        return contentView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs before onActivityCreated, so initData sees the arguments bundle (null when none
        // were set) while activity and app are not yet assigned.
        initData(getArguments());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (BaseActivity) getActivity();
        if (activity != null) app = (MyApplication) activity.getApplication();
        // initView and doBusiness run only after activity and app are set, and initView receives
        // the view that onCreateView returned.
        initView(savedInstanceState, contentView);
        doBusiness();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        System.out.println("Fragment onResume");
        // Runs on every resume, after onActivityCreated has set activity.
        MultiLanguageUtil.getInstance().setConfiguration(activity.getApplicationContext());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // A retained view that still has its old parent is removed, so the next onCreateView can
        // return the same view into a new container (newer fragment versions detach it first).
        if (contentView != null && contentView.getParent() != null) ((ViewGroup) contentView.getParent()).removeView(contentView);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Only a showing loading dialog is cancelled here; onDetach drops a hidden one.
        dismissLoading();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Also dismissed on detach, since the dialog holds the activity context. Dialogs built but
        // not showing are dropped, so a retained fragment builds them again on its next activity.
        dismissLoading();
        loadingDialog = null;
        if (updateDialog != null && !updateDialog.isShowing()) updateDialog = null;
        if (connectingDialog != null && !connectingDialog.isShowing()) connectingDialog = null;
        if (okDialog != null && !okDialog.isShowing()) okDialog = null;
        super.onDetach();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        System.out.println("Fragment onConfigurationChanged");
        MultiLanguageUtil.getInstance().setConfiguration(activity.getApplicationContext());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        System.out.println("Fragment onHiddenChanged");
        // Called when a hide or show transaction changes this fragment's hidden state.
        MultiLanguageUtil.getInstance().setConfiguration(activity.getApplicationContext());
    }

    /**
     * The found view must be a TextView, and an id that is not found throws NullPointerException
     * here.
     */
    protected void setTextById(int id, String text) {
        ((TextView) contentView.getRootView().findViewById(id)).setText(text);
    }

    protected void setClickById(int id, View.OnClickListener listener) {
        contentView.getRootView().findViewById(id).setOnClickListener(listener);
    }

    /**
     * rootView must contain all eight title-bar ids. The four listeners go to the left text, the
     * left image block, the right text and the right image; the middle views get none. Visibility
     * values from Title are passed straight to setVisibility.
     */
    protected void initTitleBar(View rootView, Title title, View.OnClickListener leftTextLister, View.OnClickListener leftIvListener,
                                View.OnClickListener rightTextListener, View.OnClickListener rightIvListener) {
        Toolbar toolbar = rootView.findViewById(R.id.top_title);
        TextView leftText = rootView.findViewById(R.id.top_left_tv);
        LinearLayout leftLayout = rootView.findViewById(R.id.top_left_iv);
        ImageView leftImage = rootView.findViewById(R.id.top_left_iv_content);
        TextView middleText = rootView.findViewById(R.id.top_middle_tv);
        ImageView middleImage = rootView.findViewById(R.id.top_middle_iv);
        TextView rightText = rootView.findViewById(R.id.top_right_tv);
        ImageView rightImage = rootView.findViewById(R.id.top_right_iv);

        // getBgColor must return a color resource id, which getColor resolves against the
        // activity's resources.
        toolbar.setBackgroundColor(activity.getResources().getColor(title.getBgColor()));
        leftLayout.setVisibility(title.getLayoutLeftVisibility());
        leftLayout.setOnClickListener(leftIvListener);
        // A resource id of 0 leaves the layout's own image in place; the middle and right images
        // follow the same rule.
        if(title.getIvLeftResId() != 0) {
            leftImage.setImageResource(title.getIvLeftResId());
        }
        leftImage.setVisibility(title.getIvLeftVisibility());
        leftText.setText(title.getTvLeft());
        leftText.setVisibility(title.getTvLeftVisibility());
        leftText.setOnClickListener(leftTextLister);
        middleText.setText(title.getTvMiddle());
        middleText.setVisibility(title.getTvMiddleVisibility());
        if (title.getIvMiddleResId() != 0) {
            middleImage.setImageResource(title.getIvMiddleResId());
        }
        middleImage.setVisibility(title.getIvMiddleVisibility());
        rightText.setText(title.getTvRight());
        rightText.setVisibility(title.getTvRightVisibility());
        rightText.setOnClickListener(rightTextListener);
        if (title.getIvRightResId() != 0) {
            rightImage.setImageResource(title.getIvRightResId());
        }
        rightImage.setVisibility(title.getIvRightVisibility());
        rightImage.setOnClickListener(rightIvListener);
    }

    /**
     * text is one of the Common state codes. cancelable takes effect only when the dialog is first
     * built, so later calls keep the first setting until the dialog is dismissed.
     */
    protected void showLoading(int text, boolean cancelable) {
        if (getContext() == null) return;
        if (loadingDialog == null) {
            loadingDialog = new MaterialDialog.Builder(getContext())
                    .customView(R.layout.dialog_loading_by_tv, true)
                    .cancelable(cancelable)
                    .canceledOnTouchOutside(cancelable)
                    .build();
            if (loadingDialog.getWindow() != null)
                loadingDialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_round_white);
        }
        if (loadingDialog != null) {
            // The message is set on every call, so calling again while the dialog shows only
            // switches its text; for example, CONNECTING then SENDING changes the label without
            // reopening the dialog.
            TextView textView = (TextView) loadingDialog.findViewById(R.id.tv_loading);
            // CONNECTING, DISCONNECTING, SENDING and DOWNLOADING pick a specific message; LOADING,
            // LOGGING and any other value show the generic loading text.
            switch (text) {
                case Common.CONNECTING:
                    textView.setText(R.string.connecting);
                    break;
                case Common.DISCONNECTING:
                    textView.setText(R.string.disconnecting);
                    break;
                case Common.SENDING:
                    textView.setText(R.string.sending);
                    break;
                case Common.DOWNLOADING:
                    textView.setText(R.string.download_database);
                    break;
                case Common.LOADING:
                    // same as default
                default:
                    textView.setText(R.string.loading);
                    break;
            }

            // Nothing is shown for a finishing activity; the built dialog stays in the field and
            // is reused by the next call.
            if (!activity.isFinishing()) {
                if (!loadingDialog.isShowing()) {
                    loadingDialog.show();
                    // The spinner starts only on the call that actually shows the dialog.
                    AroundCircleBall ball = (AroundCircleBall) loadingDialog.findViewById(R.id.pb_loading);
                    ball.startSpin();
                }
            }
        }
    }

    protected void dismissLoading() {
        // A dialog that was built but never shown stays in the field and is reused by the next
        // show call; the other cancel-and-null methods below follow the same rule.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.cancel();
            loadingDialog = null;
        }
    }

    /**
     * Title, content, action text and callback take effect when the dialog is built; while
     * confirmDialog is showing, later arguments are ignored.
     */
    protected void showConfirmDialog(String title, String content, String actionContent, MaterialDialog.SingleButtonCallback callback) {
        if (getContext() == null) return;
        if (confirmDialog == null || !confirmDialog.isShowing()) {
            confirmDialog = new MaterialDialog.Builder(getContext())
                    .title(title)
                    .content(content)
                    .positiveText(actionContent)
                    .cancelable(false)
                    .canceledOnTouchOutside(false)
                    .onPositive(callback)
                    .build();
            if (confirmDialog.getWindow() != null)
                confirmDialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_round_white);
        }
        // The dialog ignores back presses and outside touches, so closing it is left to its button
        // handling or dismissConfirmDialog.
        if (!activity.isFinishing()) {
            if (!confirmDialog.isShowing()) confirmDialog.show();
        }
    }

    protected void dismissConfirmDialog() {
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.cancel();
            confirmDialog = null;
        }
    }

    protected void dismissExtraDialog() {
        if (extraDialog != null && extraDialog.isShowing()) {
            extraDialog.cancel();
            extraDialog = null;
        }
    }

    /**
     * progressBar and updatingText are looked up only when this method builds the dialog; if
     * showUpdateDialog built it first, they keep their old values and this call shows the update
     * prompt.
     */
    protected void showUpdatingDialog() {
        if (getContext() == null) return;
        if (updateDialog == null) {
            updateDialog = new MaterialDialog.Builder(getContext())
                    .customView(R.layout.dialog_updating, true)
                    .cancelable(false)
                    .canceledOnTouchOutside(false)
                    .build();
            if (updateDialog.getWindow() != null)
                updateDialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_round_white);
            progressBar = (SignSeekBar) updateDialog.findViewById(R.id.seekbar);
            updatingText = (TextView) updateDialog.findViewById(R.id.tv_updating);
        }
        if (!activity.isFinishing()) {
            if (!updateDialog.isShowing()) updateDialog.show();
        }
    }

    protected void dismissUpdatingDialog() {
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.cancel();
            updateDialog = null;
        }
    }

    /**
     * onlyOne, version, content and the listeners are applied only when the dialog is built; a
     * call made while a dialog already sits in updateDialog just shows that dialog.
     */
    protected void showUpdateDialog(boolean onlyOne, String version, String content,
                                    View.OnClickListener confirmListener,
                                    View.OnClickListener cancelListener,
                                    View.OnClickListener forceListener
    ) {
        if (getContext() == null) return;
        if (updateDialog == null) {
            updateDialog = new MaterialDialog.Builder(getContext())
                    .customView(R.layout.dialog_update, true)
                    .cancelable(false)
                    .canceledOnTouchOutside(false)
                    .build();
            if (updateDialog.getWindow() != null)
                updateDialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_round_white);
            TextView tvVer = (TextView) updateDialog.findViewById(R.id.tv_version);
            TextView tvCon = (TextView) updateDialog.findViewById(R.id.tv_content);
            tvVer.setText(version);
            // Turns each literal backslash-n pair into a line break, so the text Fix\nSpeed with a
            // real backslash becomes two lines; content must not be null.
            content = content.replace("\\n", "\n");
            tvCon.setText(content);
            // Lets long content scroll inside the text view.
            tvCon.setMovementMethod(ScrollingMovementMethod.getInstance());
            TextView btnCancel = (TextView) updateDialog.findViewById(R.id.btn_cancel);
            TextView btnConfirm = (TextView) updateDialog.findViewById(R.id.btn_confirm);
            TextView btnForce = (TextView) updateDialog.findViewById(R.id.btn_force);
            TextView btnReturn = (TextView) updateDialog.findViewById(R.id.btn_return);
            btnCancel.setOnClickListener(cancelListener);
            btnConfirm.setOnClickListener(confirmListener);
            btnForce.setOnClickListener(forceListener);
            // The return button shares the cancel listener, so both close paths run the same code.
            btnReturn.setOnClickListener(cancelListener);
            ConstraintLayout layoutOne = (ConstraintLayout) updateDialog.findViewById(R.id.layout_one);
            ConstraintLayout layoutTwo = (ConstraintLayout) updateDialog.findViewById(R.id.layout_two);
            LinearLayout layoutInfo = (LinearLayout) updateDialog.findViewById(R.id.layout_info);
            // Tapping the info block goes through gotoInformation instead of any passed listener.
            layoutInfo.setOnClickListener(this::gotoInformation);

            // onlyOne shows layout_two and hides layout_one; false does the reverse.
            if (onlyOne) {
                layoutOne.setVisibility(View.GONE);
                layoutTwo.setVisibility(View.VISIBLE);
            } else {
                layoutOne.setVisibility(View.VISIBLE);
                layoutTwo.setVisibility(View.GONE);
            }
        }
        if (!activity.isFinishing()) {
            if (!updateDialog.isShowing()) updateDialog.show();
        }
    }

    private void gotoInformation(View view) {
        // Clears the cancel listener first because hideUpdateDialog closes with cancel(), which
        // would otherwise fire it; the information event is posted only after the dialog is gone.
        updateDialog.setOnCancelListener(null);
        hideUpdateDialog();
        eventBus.post(BaseEvent.GoToEvent.GOTO_INFOMATION);
    }

    protected void hideUpdateDialog() {
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.cancel();
            updateDialog = null;
        }
    }

    protected void showRingDialog() {
        // Each call makes a new builder and dialog and replaces ballDialog, so dismissRingDialog
        // reaches only the latest one.
        ballDialog = new DeviceListDialog.Builder(getContext(), 0.7, 0.5);
        ballDialog.build().show();
    }

    protected boolean isConfirmDialogShowing() {
        return (confirmDialog != null && confirmDialog.isShowing());
    }

    protected void dismissRingDialog() {
        // Requires an earlier showRingDialog, since ballDialog is null until then.
        ballDialog.refreshState();
    }

    protected void setProgress(float progress) {
        if (progressBar != null) {
            // The percent unit is set on every update, and progress is passed through unchanged.
            progressBar.setUnit("%");
            progressBar.setProgress(progress);
        }
    }

    protected void setUpdatingText(String updatingTextString) {
        if (updatingText != null) {
            // A null string keeps the text already shown.
            if (updatingTextString != null)
                updatingText.setText(updatingTextString);
        }
    }

    protected void setConnectTips(String connectTipsString) {
        if (connectTipsText != null) {
            if (connectTipsString != null)
                connectTipsText.setText(connectTipsString);
        }
    }

    protected void showConnectingDialog() {
        if (getContext() == null) return;
        // connectTipsText is bound only when the dialog is built, so setConnectTips has an effect
        // only after the first call here.
        if (connectingDialog == null) {
            connectingDialog = new MaterialDialog.Builder(getContext())
                    .customView(R.layout.dialog_connecting, true)
                    .cancelable(false)
                    .canceledOnTouchOutside(false)
                    .build();

            if (connectingDialog.getWindow() != null)
                connectingDialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_round_white);
            connectTipsText = (TextView) connectingDialog.findViewById(R.id.connect_tips);
        }
        if (connectingDialog != null && !connectingDialog.isShowing()) {
            connectingDialog.show();
        }
    }

    protected void dismissConnectingDialog() {
        if (connectingDialog != null && connectingDialog.isShowing()) {
            connectingDialog.cancel();
            connectingDialog = null;
        }
    }

    /**
     * layout is used only when the dialog is built. btnListener is attached to btn_ok only for the
     * only_ten_km layout, and other layouts get no listener here. Back presses and outside touches
     * cannot cancel this dialog.
     */
    protected void showOkDialog(int layout, View.OnClickListener btnListener) {
        if (getContext() == null) return;
        if (okDialog == null) {
            okDialog = new MaterialDialog.Builder(getContext())
                    .customView(layout, true)
                    .cancelable(false)
                    .canceledOnTouchOutside(false)
                    .build();

            if (okDialog.getWindow() != null)
                okDialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_round_white);
            if (layout == R.layout.only_ten_km){
                TextView btn = (TextView) okDialog.findViewById(R.id.btn_ok);
                btn.setOnClickListener(btnListener);
            }
        }
        if (okDialog != null && !okDialog.isShowing()) {
            okDialog.show();
        }
    }

    protected void dismissOkDialog() {
        if (okDialog != null && okDialog.isShowing()) {
            okDialog.cancel();
            okDialog = null;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeLanguageEvent(OnChangeLanguageEvent event) {
        EvnotecLog.debug("ChangeLanguage");
        // Unregisters first because onCreate registers again; passing null skips the hide/show
        // restore. The views are not rebuilt here.
        EventBus.getDefault().unregister(this);
        onCreate(null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BaseEvent.CommonEvent msg) {
        // Only A_BLE_NOT_ENABLED is handled; every other CommonEvent is ignored here.
        if (msg.equals(BaseEvent.CommonEvent.A_BLE_NOT_ENABLED)) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Request code 0; the result comes back to this fragment's onActivityResult.
            startActivityForResult(enableIntent, 0);
        }
    }

    /**
     * Starts at 0, so the first click always passes, since the current time is far more than 200
     * ms past the epoch.
     */
    private long lastClickTime = 0L;

    // clicks within 200 ms of the last accepted one are ignored
    private boolean isFastClick() {
        long currentTime = System.currentTimeMillis();
        // For example, an accepted click at 1000 ms sets lastClickTime; a click at 1150 (a gap of
        // 150) is dropped without moving it, and one at 1210 (a gap of 210) passes.
        if (currentTime - lastClickTime >= 200L) {
            lastClickTime = currentTime;
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // A view given this fragment as its listener reaches onWidgetClick only for clicks that
        // isFastClick lets through.
        if (!isFastClick()) onWidgetClick(v);
    }
}
