/*
 * Shows live readings from a BLE-connected device and drives the connect and monitor handshake
 * over the event bus. doBusiness zeroes the eight readouts and, if the app is already connected,
 * posts S_START_MONITORING at once. Otherwise an A_BLE_CONNECTING event starts a 10-second
 * timeout, A_BLE_CONNECTED posts S_OBT_INFO, a successful A_OBT_INFO posts S_GET_INFO, and
 * A_GET_INFO posts S_START_MONITORING, after which A_GET_MONITORING events fill the readouts. The
 * connecting, monitoring and dataReceived flags are shared by the event handler, the timeout task
 * and the back paths. Every event branch but the connect-tips one acts only while the fragment is
 * visible.
 */
package com.evnotec.app;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evnotec.Base.BaseFragment;
import com.evnotec.bean.Title;
import com.evnotec.bean.Version;
import com.evnotec.library.event.BaseEvent;
import com.evnotec.library.help.Constant;
import com.evnotec.library.utils.EvnotecLog;
import com.evnotec.library.utils.LocaleFormat;
import com.evnotec.library.utils.PreferenceCache;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MonitorFragment extends BaseFragment {

	private TextView speedView;

	private TextView tripView;

	private TextView odoView;

	private TextView currentView;

	private TextView chargeView;

	private TextView voltView;

	private TextView escTemperatureView;

	private TextView motorTemperatureView;

	private Context context;

	/**
	 * Set by A_BLE_CONNECTING and cleared by a non-failing A_BLE_CONNECTED or by onConnectFail;
	 * ConnectTimeoutTask reports failure only while it is still true.
	 */
	private boolean connecting = false;

	/**
	 * Holds the boolean payload of the latest A_MONITORING_STATUS event; with dataReceived it
	 * decides whether leaving the screen posts S_STOP_MONITORING.
	 */
	private boolean monitoring = false;

	/**
	 * The pending connect timeout on the handler; removeCallbacks cancels it through this
	 * reference, so it has to be the task that was last posted.
	 */
	private static ConnectTimeoutTask timeoutTask;

	/**
	 * Becomes true on the first A_GET_MONITORING event, and false when the screen opens without a
	 * connection or the device disconnects.
	 */
	private boolean dataReceived = false;

	/**
	 * Creates the fragment with an empty argument bundle; nothing is read from it here.
	 */
	public static MonitorFragment newInstance() {
		Bundle bundle = new Bundle();
		MonitorFragment monitorFragment = new MonitorFragment();
		monitorFragment.setArguments(bundle);
		return monitorFragment;
	}

	@Override
	public int bindLayout() {
		return R.layout.fragment_monitor;
	}

	@Override
	public void initView(Bundle savedInstanceState, View view) {
		context = view.getContext();
		// The left title text is the back label; top_right_tv is made clickable below and later
		// shows either the device name or the not-connected text.
		Title title = new Title(R.color.c161616,
				getString(R.string.btn_back, getString(R.string.back)),
				getString(R.string.real_time_monitoring), "",
				0, 0, 0,
				View.GONE, View.GONE, 0, View.GONE, 0, View.GONE, 0);
		initTitleBar(view.getRootView(), title, this, null, null, null);
		setClickById(R.id.top_right_tv, this);

		// All eight views must be bound before doBusiness, because resetDisplayValues writes to
		// each of them.
		speedView = view.findViewById(R.id.speed);
		tripView = view.findViewById(R.id.trip);
		odoView = view.findViewById(R.id.odo);
		chargeView = view.findViewById(R.id.charge);
		voltView = view.findViewById(R.id.volt);
		currentView = view.findViewById(R.id.current);
		escTemperatureView = view.findViewById(R.id.esc_temperature);
		motorTemperatureView = view.findViewById(R.id.motor_temperature);
	}

	@Override
	public void initData(Bundle savedInstanceState) {
	}

	@Override
	public void doBusiness() {
		// Every readout starts at 0.0, so a reading from an earlier session is not left on screen.
		resetDisplayValues();
		if (app.isConnected()) {
			setTextById(R.id.top_right_tv, app.getDeviceName());
			// Already connected, so the connect handshake is skipped and monitoring is requested
			// directly.
			eventBus.post(BaseEvent.CommonEvent.S_START_MONITORING);
		} else {
			setTextById(R.id.top_right_tv, getString(R.string.no_connected));
			dataReceived = false;
		}
	}

	@Override
	public void onWidgetClick(View view) {
		switch (view.getId()) {
			case R.id.top_left_tv:
				if (getActivity() != null) {
					// Stopping is requested only when monitoring is on and at least one data frame
					// has arrived; either way the tutorial screen is requested next.
					if (monitoring && dataReceived) {
						eventBus.post(BaseEvent.CommonEvent.S_STOP_MONITORING);
					}
					eventBus.post(BaseEvent.GoToEvent.GOTO_TUTORIAL);
				}
				break;
			// Tapping the device label posts a sticky S_SAVE_PARAMETERS when connected; otherwise
			// it shows the ring dialog, which A_BLE_FOUND dismisses, and asks for a BLE scan.
			case R.id.top_right_tv:
				if (app.isConnected()) {
					eventBus.postSticky(BaseEvent.CommonEvent.S_SAVE_PARAMETERS);
				} else {
					showRingDialog();
					// S_BLE_SCAN is a shared event constant, so its payload is set just before
					// each post.
					BaseEvent.CommonEvent.S_BLE_SCAN.setObject(true);
					eventBus.post(BaseEvent.CommonEvent.S_BLE_SCAN);
				}
				break;
			default:
				break;
		}
 	}

	public void goBack() {
		if (getActivity() != null) {
			// Same steps as the top_left_tv branch of onWidgetClick, for callers outside click
			// handling.
			if (monitoring && dataReceived) {
				eventBus.post(BaseEvent.CommonEvent.S_STOP_MONITORING);
			}
			eventBus.post(BaseEvent.GoToEvent.GOTO_TUTORIAL);
		}
	}

	// Treats the connection attempt as failed if it is still pending when this runs.
	private class ConnectTimeoutTask implements Runnable {

		@Override
		public void run() {
			// A successful connect clears connecting first, so a run that comes later does
			// nothing.
			if (connecting) {
				EvnotecLog.error("Fail");
				eventBus.post(BaseEvent.CommonEvent.S_BLE_DISCONNECTED);
				onConnectFail();
			}
		}
	}

	/**
	 * Used by both the timeout task and A_BLE_FAIL: closes the connecting dialog, clears
	 * connecting, cancels any pending timeout, zeroes the readouts, marks the label not connected
	 * and shows a confirm dialog about the failure.
	 */
	private void onConnectFail() {
		dismissConnectingDialog();
		connecting = false;
		handler.removeCallbacks(timeoutTask);
		resetDisplayValues();
		setTextById(R.id.top_right_tv, getString(R.string.no_connected));
		showConfirmDialog(getString(R.string.warm_tips), getString(R.string.ble_connect_fail), getString(R.string.ok),
				(dialog, which) -> {
					dismissConfirmDialog();
				});
	}

	/**
	 * Formats 0.0 with the default locale, so a locale with a comma separator shows 0,0.
	 */
	private void resetDisplayValues() {
		speedView.setText(String.format(Locale.getDefault(), "%.1f", 0.0));
		tripView.setText(String.format(Locale.getDefault(), "%.1f", 0.0));
		odoView.setText(String.format(Locale.getDefault(), "%.1f", 0.0));
		chargeView.setText(String.format(Locale.getDefault(), "%.1f", 0.0));
		voltView.setText(String.format(Locale.getDefault(), "%.1f", 0.0));
		currentView.setText(String.format(Locale.getDefault(), "%.1f", 0.0));
		escTemperatureView.setText(String.format(Locale.getDefault(), "%.1f", 0.0));
		motorTemperatureView.setText(String.format(Locale.getDefault(), "%.1f", 0.0));
	}

	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(BaseEvent.CommonEvent commonEvent) {
		// Each branch also checks getUserVisibleHint and isVisible, so events that arrive while
		// this screen is hidden fall through and are ignored here.
		if (commonEvent.equals(BaseEvent.CommonEvent.A_BLE_CONNECTED) &&
				getUserVisibleHint() && isVisible()) {
			dismissConnectingDialog();
			app.setIsConnected(true);
			// The payload must be a Byte; any other type throws on the cast. When it is
			// MODE_RCVR_FAIL, connecting stays true and the timeout keeps running.
			byte mode = (byte) commonEvent.getObject();
			if (mode != Constant.MODE_RCVR_FAIL) {
				connecting = false;
				handler.removeCallbacks(timeoutTask);
				eventBus.post(BaseEvent.CommonEvent.S_OBT_INFO);
			}
		} else if (commonEvent.equals(BaseEvent.CommonEvent.A_BLE_DISCONNECTED) &&
				getUserVisibleHint() && isVisible()) {
			EvnotecLog.warn("BLE Disconnected");
			app.setIsConnected(false);
			dataReceived = false;
			resetDisplayValues();
			setTextById(R.id.top_right_tv, getString(R.string.no_connected));
			// Removing the sticky copy keeps it from being replayed to a subscriber that registers
			// later.
			eventBus.removeStickyEvent(commonEvent);
		} else if (commonEvent.equals(BaseEvent.CommonEvent.A_BLE_FAIL) &&
				getUserVisibleHint() && isVisible()) {
			EvnotecLog.warn("BLE Fail");
			app.setIsConnected(false);
			onConnectFail();
			eventBus.removeStickyEvent(commonEvent);
		} else if (commonEvent.equals(BaseEvent.CommonEvent.A_BLE_FOUND) &&
				getUserVisibleHint() && isVisible()) {
			dismissRingDialog();
		} else if (commonEvent.equals(BaseEvent.CommonEvent.A_OBT_INFO) &&
				getUserVisibleHint() && isVisible()) {
			// The payload must be a Boolean; only true moves on to S_GET_INFO, and false ends the
			// chain here.
			boolean successful = (boolean) commonEvent.getObject();
			if (successful) {
				eventBus.post(BaseEvent.CommonEvent.S_GET_INFO);
			}
		} else if (commonEvent.equals(BaseEvent.CommonEvent.A_GET_INFO) &&
				getUserVisibleHint() && isVisible()) {
			eventBus.post(BaseEvent.CommonEvent.S_START_MONITORING);
		} else if (commonEvent.equals(BaseEvent.CommonEvent.A_GET_MONITORING) &&
				getUserVisibleHint() && isVisible()) {
			dataReceived = true;
			// Index layout as shown below: 0 speed, 1 current, 2 ESC temperature, 3 motor
			// temperature, 4 trip, 5 odometer, 6 voltage, 7 charge. Only when index 9 is 0 are the
			// numbers shown; any other value shows "-" in every field. The service posts 10 values.
			float[] monitoringDatas = commonEvent.getDatas();
			if (monitoringDatas != null) {
				if (monitoringDatas[9] == 0f) {
					speedView.setText(LocaleFormat.formatArg("%.1f", monitoringDatas[0]));
					tripView.setText(LocaleFormat.formatArg("%.1f", monitoringDatas[4]));
					odoView.setText(LocaleFormat.formatArg("%.1f", monitoringDatas[5]));
					chargeView.setText(LocaleFormat.formatArg("%.1f", monitoringDatas[7]));
					voltView.setText(LocaleFormat.formatArg("%.1f", monitoringDatas[6]));
					currentView.setText(LocaleFormat.formatArg("%.1f", monitoringDatas[1]));
					escTemperatureView.setText(LocaleFormat.formatArg("%.1f", monitoringDatas[2]));
					motorTemperatureView.setText(LocaleFormat.formatArg("%.1f", monitoringDatas[3]));
				} else {
					speedView.setText("-");
					tripView.setText("-");
					odoView.setText("-");
					chargeView.setText("-");
					voltView.setText("-");
					currentView.setText("-");
					escTemperatureView.setText("-");
					motorTemperatureView.setText("-");
				}
			}
		} else if (commonEvent.equals(BaseEvent.CommonEvent.A_BLE_CONNECTING) &&
				getUserVisibleHint() && isVisible()) {
			showConnectingDialog();
			// The payload is the device name; it is stored on the app and shown in the title.
			String deviceName = (String) commonEvent.getObject();
			app.setDeviceName(deviceName);
			Version.DataBean.VersionBean versionBean;
			// The cached version object, or a new default one when nothing is cached, supplies the
			// device version; any exception while reading the cache is printed and the version is
			// left as it was.
			try {
				versionBean = (Version.DataBean.VersionBean)
						PreferenceCache.getObject(context, "Version");
				if (versionBean == null) {
					versionBean = new Version.DataBean.VersionBean();
				}
				app.setDeviceVersion(versionBean.getVersion());
			} catch (Exception e) {
				e.printStackTrace();
			}
			setTextById(R.id.top_right_tv, deviceName);
			connecting = true;
			// Cancels the earlier attempt's timeout before the shared timeoutTask is replaced.
			handler.removeCallbacks(timeoutTask);
			timeoutTask = new ConnectTimeoutTask();
			// 10 * 1000 ms, so the attempt counts as failed if no non-failing A_BLE_CONNECTED
			// arrives within 10 seconds.
			handler.postDelayed(timeoutTask, 10 * 1000);
		} else if (commonEvent.equals(BaseEvent.CommonEvent.A_MONITORING_STATUS) &&
				getUserVisibleHint() && isVisible()) {
			monitoring = (boolean)commonEvent.getObject();
		} else if (commonEvent.equals(BaseEvent.CommonEvent.A_CONNECT_TIPS)) {
			int step = (int) commonEvent.getObject();
			switch (step) {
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
				default:
					setConnectTips(getString(R.string.read_skateboard));
					break;
			}
		}
	}
}
