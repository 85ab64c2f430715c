/*
 * Drives a firmware update of the connected devices through EventBus messages and shows its
 * progress. doBusiness asks for device info when connected, otherwise sends the user back to the
 * skateboard screen. After A_GET_ALL_INFO it asks for the newest version, and A_UPDATE_GET_NEW
 * opens an update dialog built from cached or bundled version data. Choosing update or force
 * update sets the updating flag, shows the progress bar and posts the matching start event;
 * percent, module-name, success and fail events then drive the screen. The updating flag blocks
 * back navigation until an outcome or a Bluetooth loss clears it.
 */
package com.evnotec.app;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSON;
import com.evnotec.Base.BaseFragment;
import com.evnotec.bean.Title;
import com.evnotec.bean.Version;
import com.evnotec.library.event.BaseEvent;
import com.evnotec.library.help.Common;
import com.evnotec.library.help.StaticDatas;
import com.evnotec.library.utils.EvnotecLog;
import com.evnotec.library.utils.PreferenceCache;
import com.evnotec.utils.MultiLanguageUtil;
import com.evnotec.widget.SignSeekBar;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class FirmwareUpgradeFragment extends BaseFragment {

	private ConstraintLayout contentLayout;
	private ConstraintLayout successLayout;
	private ConstraintLayout failLayout;
	private SignSeekBar seekBar;
	private TextView updatingText;
	/**
	 * Set by onUpdateClick and onForceClick; cleared by the fail, success and Bluetooth-loss
	 * branches of onEvent. While it is true, both the title bar's back button and goBack do
	 * nothing.
	 */
	private boolean updating = false;
	private Context context;
	/**
	 * Set when the name event reports module 0; after the success animation this makes
	 * onAnimationEnd also post S_BLE_DISCONNECTED.
	 */
	private boolean receiverUpdated = false;
	/**
	 * Reset to 0 when an update starts and written by each percent event; the 8-second timeouts
	 * compare it with 0.
	 */
	private float progress;

	public static FirmwareUpgradeFragment newInstance() {
		Bundle args = new Bundle();
		FirmwareUpgradeFragment fragment = new FirmwareUpgradeFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public int bindLayout() {
		return R.layout.fragment_firmware_new;
	}

	@Override
	public void initView(Bundle savedInstanceState, View view) {
		// Kept for later use by event handlers and dialog callbacks (strings, assets, the
		// preference cache).
		context = view.getContext();
		Title title = new Title(R.color.c161616, getString(R.string.btn_back, getString(R.string.back)),
				getString(R.string.firmware_upgrade), "", 0, 0, 0, View.GONE, View.GONE, 0,
				View.GONE, 0, View.GONE, View.GONE);
		initTitleBar(view.getRootView(), title, this, null, null, null);
		contentLayout = view.findViewById(R.id.content);
		seekBar = view.findViewById(R.id.seekbar);
		updatingText = view.findViewById(R.id.tv_updating);
		successLayout = view.findViewById(R.id.layout_success);
		failLayout = view.findViewById(R.id.layout_fail);
	}

	@Override
	public void initData(Bundle savedInstanceState) {

	}

	@Override
	public void doBusiness() {
		if (app.isConnected()) {
			showLoading(Common.LOADING, false);
			eventBus.post(BaseEvent.CommonEvent.S_UPDATE_FIRMWARE_OBT_INFO);
		} else {
			showConfirmDialog(getString(R.string.read_device_info_fail), getString(R.string.no_connected), context.getString(R.string.ok),  (dialog, which) -> onNotConnectedConfirm(dialog, which));
		}
	}

	/**
	 * Without a connection there is nothing to update, so closing the dialog also leaves this
	 * screen.
	 */
	private void onNotConnectedConfirm(MaterialDialog dialog, DialogAction which) {
		dismissConfirmDialog();
		eventBus.post(BaseEvent.GoToEvent.GOTO_SKATEBOARD);
	}

	@Override
	public void onWidgetClick(View view) {
		switch (view.getId()) {
			case R.id.top_left_tv: {
				if (!updating) {
					eventBus.post(BaseEvent.GoToEvent.GOTO_SKATEBOARD);
				}
			}
			break;
		}
	}

	/**
	 * Applies the same rule as the title bar back button: it is ignored while an update runs.
	 */
	public void goBack() {
		if (!updating) {
			eventBus.post(BaseEvent.GoToEvent.GOTO_SKATEBOARD);
		}
	}

	@Override
	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	public void onEvent(BaseEvent.CommonEvent event) {
		if (event.equals(BaseEvent.CommonEvent.A_BLE_DISCONNECTED) && getUserVisibleHint() && isVisible()) {
			EvnotecLog.warn("BLE Disconnected");
			updating = false;
			app.setIsConnected(false);
			eventBus.removeStickyEvent(event);
			eventBus.post(BaseEvent.GoToEvent.GOTO_SKATEBOARD);
		} else if (event.equals(BaseEvent.CommonEvent.A_BLE_FAIL) && getUserVisibleHint() && isVisible()) {
			EvnotecLog.warn("BLE Fail");
			updating = false;
			app.setIsConnected(false);
			eventBus.removeStickyEvent(event);
			eventBus.post(BaseEvent.GoToEvent.GOTO_SKATEBOARD);
		} else if (event.equals(BaseEvent.CommonEvent.A_SKIP_INFO) && getUserVisibleHint() && isVisible()) {
			// The event object must be an Integer or this cast throws. Indexes 1 to 3 are ignored;
			// any other index, such as 0, may open the skip dialog, but only if no confirm dialog
			// is already showing.
			int index = (int) event.getObject();
			eventBus.removeStickyEvent(event);
			switch (index) {
				case 1:
				case 2:
				case 3:
					break;
				default:            //询问用户是否跳过该设备的更新
					if (!(isConfirmDialogShowing())) {
						showConfirmDialog(getString(R.string.warm_tips), getString(R.string.turn_on_remote), context.getString(R.string.skip_over), (dialog, which) -> onSkipConfirm(index, dialog, which));
					}
					break;
			}
		} else if (event.equals(BaseEvent.CommonEvent.A_UPDATE_FIRMWARE_FAIL) && getUserVisibleHint() && isVisible()) {
			// Shows the fail screen and plays its animation once at half speed; unlike success, no
			// listener is added, so the user stays on this screen.
			updating = false;
			eventBus.removeStickyEvent(event);
			contentLayout.setVisibility(View.GONE);
			failLayout.setVisibility(View.VISIBLE);
			GifImageView gifImageView = failLayout.findViewById(R.id.giv_fail);
			gifImageView.setImageResource(R.drawable.gif_fail);
			GifDrawable gifFailDrawable = (GifDrawable) gifImageView.getDrawable();
			gifFailDrawable.setLoopCount(1);
			gifFailDrawable.setSpeed(0.5f);
			gifFailDrawable.start();
		} else if (event.equals(BaseEvent.CommonEvent.A_UPDATE_FIRMWARE_SUCCESS) && getUserVisibleHint() && isVisible()) {
			updating = false;
			eventBus.removeStickyEvent(event);
			contentLayout.setVisibility(View.GONE);
			successLayout.setVisibility(View.VISIBLE);
			GifImageView gifImageView = successLayout.findViewById(R.id.giv_success);
			gifImageView.setImageResource(R.drawable.gif_success);
			GifDrawable gifSuccessDrawable = (GifDrawable) gifImageView.getDrawable();
			gifSuccessDrawable.setLoopCount(1);
			gifSuccessDrawable.setSpeed(0.5f);
			// Navigation waits for the single loop to end, so the success animation is seen before
			// the screen changes.
			gifSuccessDrawable.addAnimationListener((loopNumber) -> onAnimationEnd(loopNumber));
			gifSuccessDrawable.start();
		} else if (event.equals(BaseEvent.CommonEvent.A_UPDATE_FIRMWARE_PERCENT) && getUserVisibleHint() && isVisible()) {
			// The object must be a boxed Float; any value above 0 here stops the start timeouts
			// from reporting failure.
			progress = (float) event.getObject();
			seekBar.setUnit("%");
			seekBar.setProgress(progress);
			eventBus.removeStickyEvent(event);
		} else if (event.equals(BaseEvent.CommonEvent.A_GET_ALL_INFO) && getUserVisibleHint() && isVisible()) {
			EvnotecLog.debug("\u5df2\u68c0\u6d4b\u5b8c\u6240\u6709\u8bbe\u5907");
			// All device info has arrived, so the loading indicator is closed and the newest
			// version is requested.
			dismissLoading();
			eventBus.post(BaseEvent.CommonEvent.S_UPDATE_GET_NEW);
			eventBus.removeStickyEvent(event);
		} else if (event.equals(BaseEvent.CommonEvent.A_NOT_NEED_SKIP) && getUserVisibleHint() && isVisible()) {
			// Closes any open confirm dialog (such as the skip prompt) and the extra dialog.
			dismissConfirmDialog();
			dismissExtraDialog();
			eventBus.removeStickyEvent(event);
		} else if (event.equals(BaseEvent.CommonEvent.A_UPDATE_NAME) && getUserVisibleHint() && isVisible()) {
			int module = (int) event.getObject();
			eventBus.removeStickyEvent(event);
			// Module codes 0 to 3 pick the receiver, remote, esc_1 and esc_2 labels; any other
			// value leaves the text unchanged.
			switch (module) {
				case 0:
					updatingText.setText(getString(R.string.s_updating, getString(R.string.receiver)));
					receiverUpdated = true;
					break;
				case 1:
					updatingText.setText(getString(R.string.s_updating, getString(R.string.remote)));
					break;
				case 2:
					updatingText.setText(getString(R.string.s_updating, getString(R.string.esc_1)));
					break;
				case 3:
					updatingText.setText(getString(R.string.s_updating, getString(R.string.esc_2)));
					break;
			}
		} else if (event.equals(BaseEvent.CommonEvent.A_UPDATE_FIRMWARE_EMPTY) && getUserVisibleHint() && isVisible()) {
			EvnotecLog.debug("\u6ca1\u6709\u627e\u5230\u53ef\u5347\u7ea7\u7684\u8bbe\u5907\u56fa\u4ef6");
		} else if (event.equals(BaseEvent.CommonEvent.A_UPDATE_GET_NEW) && getUserVisibleHint() && isVisible()) {
			// Decides which form of the update dialog showUpdateDialog builds; the object must be
			// a boxed Boolean.
			boolean isForce = (boolean) event.getObject();
			try {
				// The cached version is used when present. On first use the bundled
				// default_database.json asset is parsed as a Version and its version part is
				// cached, so later events skip the asset. Any exception (missing asset, bad JSON,
				// wrong cached type) is printed and no dialog is shown.
				Version.DataBean.VersionBean versionBean = (Version.DataBean.VersionBean) PreferenceCache.getObject(context, "Version");
				if (versionBean == null) {
					InputStream in = context.getAssets().open("default_database.json");
					int length = in.available();
					byte[] buffer = new byte[length];
					int readLength = in.read(buffer);
					String answer = new String(buffer, StandardCharsets.UTF_8);
					in.close();
					EvnotecLog.debug("Faq length:" + readLength);
					versionBean = JSON.parseObject(answer, Version.class).getData().getVersion();
					PreferenceCache.putObject(context, "Version", versionBean);
				}
				// 语言类型为 2 时显示中文更新说明
				String changelog = MultiLanguageUtil.getInstance().getLanguageType(context) == MultiLanguageUtil.SIMPLIFIED_CHINESE ? versionBean.getCh_introduce() : versionBean.getEn_introduce();
				showUpdateDialog(isForce, versionBean.getVersion(), changelog, (view) -> onUpdateClick(view), (view) -> onCancelClick(view), (view) -> onForceClick(view));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Marks that device as skipped in the shared info list and sends S_UPDATE_FIRMWARE_INFO with
	 * the index and true. The index must lie within infoList, otherwise get throws.
	 */
	private void onSkipConfirm(int index, MaterialDialog dialog, DialogAction which) {
		StaticDatas.getInstance().infoList.get(index).setSkip(true);
		BaseEvent.CommonEvent.S_UPDATE_FIRMWARE_INFO.setObjects(index, true);
		eventBus.post(BaseEvent.CommonEvent.S_UPDATE_FIRMWARE_INFO);
		dismissConfirmDialog();
	}

	private void onAnimationEnd(int loopNumber) {
		// loopNumber is not used; the listener only marks the moment the one loop has finished.
		if (receiverUpdated) {
			eventBus.post(BaseEvent.CommonEvent.S_BLE_DISCONNECTED);
		}
		eventBus.post(BaseEvent.GoToEvent.GOTO_SKATEBOARD);
	}

	private void onUpdateClick(View view) {
		hideUpdateDialog();
		updating = true;
		contentLayout.setVisibility(View.VISIBLE);
		progress = 0;
		seekBar.setUnit("%");
		seekBar.setProgress(progress);
		// The update-all request carries the payload "final" on the shared event constant, which
		// is set just before it is posted.
		BaseEvent.CommonEvent.S_UPDATE_FIRMWARE_ALL.setObject("final");
		eventBus.post(BaseEvent.CommonEvent.S_UPDATE_FIRMWARE_ALL);
		// Starts a watchdog: for example, if no percent event has raised progress above 0 within
		// 8000 ms, onUpdateTimeout reports failure.
		handler.postDelayed(() -> onUpdateTimeout(), 8000);
	}

	private void onUpdateTimeout(){
		if (progress == 0) {
			// Posted sticky, so the fail branch of onEvent receives it and also consumes it only
			// while this fragment is visible.
			eventBus.postSticky(BaseEvent.CommonEvent.A_UPDATE_FIRMWARE_FAIL);
		}
	}

	private void onCancelClick(View view) {
		hideUpdateDialog();
		eventBus.post(BaseEvent.GoToEvent.GOTO_SKATEBOARD);
	}

	/**
	 * Works like onUpdateClick, except that it posts S_UPDATE_FIRMWARE_FORCE with no payload and
	 * uses its own timeout callback.
	 */
	private void onForceClick(View view) {
		hideUpdateDialog();
		updating = true;
		contentLayout.setVisibility(View.VISIBLE);
		progress = 0;
		seekBar.setUnit("%");
		seekBar.setProgress(progress);
		eventBus.post(BaseEvent.CommonEvent.S_UPDATE_FIRMWARE_FORCE);
		handler.postDelayed(() -> onForceUpdateTimeout(), 8000);
	}

	private void onForceUpdateTimeout() {
		// A percent event that reports exactly 0 also leaves progress at 0, so it does not stop
		// this failure report.
		if (progress == 0) {
			eventBus.postSticky(BaseEvent.CommonEvent.A_UPDATE_FIRMWARE_FAIL);
		}
	}
}
