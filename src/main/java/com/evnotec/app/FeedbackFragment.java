/*
 * Collects an email address and a free-text suggestion and posts them as form fields through the
 * xUtils HTTP client. initView points the send button and the title bar's back button at
 * onWidgetClick, which checks the input in a fixed order: email present, email format, content
 * present. The first failed check shows a one-button dialog and stops there. Only when all three
 * pass are the email and advice fields filled and sendFeedback called; its callback reports the
 * server's answer in a dialog, or a network error in a toast. Sticky Bluetooth-loss events mark
 * the app as disconnected.
 */
package com.evnotec.app;

import android.os.Bundle;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evnotec.Base.BaseFragment;
import com.evnotec.bean.Result;
import com.evnotec.bean.Title;
import com.evnotec.library.event.BaseEvent;
import com.evnotec.library.help.Common;
import com.evnotec.library.utils.EvnotecLog;
import com.evnotec.widget.MyEditText;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class FeedbackFragment extends BaseFragment {

	private MyEditText emailInput;
	private MyEditText contentInput;
	/**
	 * Written in onWidgetClick just before sendFeedback reads them, so the request carries the
	 * values that passed validation in that same click.
	 */
	private String email = "";
	private String advice = "";

	/**
	 * Factory: builds a fragment with an empty argument bundle.
	 */
	public static FeedbackFragment newInstance() {
		Bundle args = new Bundle();
		FeedbackFragment fragment = new FeedbackFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState){
		super.onViewStateRestored(savedInstanceState);
		// Clears both inputs after the framework restores view state, so restored text is not
		// shown again; initView must already have bound both fields or these calls throw.
		emailInput.setText("");
		contentInput.setText("");
	}

	@Override
	public int bindLayout() {
		return R.layout.fragment_feeback;
	}

	@Override
	public void initView(Bundle savedInstanceState, View view) {
		Title title = new Title(R.color.c161616, getString(R.string.btn_back, getString(R.string.back)),
				getString(R.string.feedback), "", 0, 0, 0, View.GONE, View.GONE, 0,
				View.GONE, 0, View.GONE, View.GONE);
		// Passing this fragment as the title bar's listener routes its back button to
		// onWidgetClick as top_left_tv.
		initTitleBar(view.getRootView(), title, this, null, null, null);
		view.findViewById(R.id.btnSend).setOnClickListener(this);
		emailInput = view.findViewById(R.id.email);
		contentInput = view.findViewById(R.id.content);
	}

	@Override
	public void initData(Bundle savedInstanceState) {

	}

	@Override
	public void doBusiness() {

	}

	@Override
	public void onWidgetClick(View view) {
		switch (view.getId()) {
			case R.id.top_left_tv: {//返回键
				// getActivity returns null once the fragment is detached, so the back-stack pop is
				// skipped instead of throwing.
				if (getActivity() != null) {
					getActivity().getSupportFragmentManager().popBackStack();
				}
			}
			break;
			case R.id.btnSend: {//提交
				// Only the first failing check shows a dialog: for example, an email such as "abc"
				// fails isEmail, so the format dialog appears and the content field is never
				// looked at.
				if (emailInput.getText().length() < 1) {
					showConfirmDialog(getString(R.string.warm_tips), getString(R.string.email_empty), getString(R.string.ok), (dialog, which) -> onEmailEmptyConfirm(dialog, which));
				} else if (emailInput.getText().length() > 0) {
					email = emailInput.getText().toString();
					if (com.blankj.utilcode.util.RegexUtils.isEmail(email)) {
						if (contentInput.getText().length() < 1) {
							showConfirmDialog(getString(R.string.warm_tips), getString(R.string.send_empty), getString(R.string.ok), (dialog, which) -> onContentEmptyConfirm(dialog, which));
						} else {
							advice = contentInput.getText().toString();
							// The content is read only after both email checks pass, so advice
							// keeps its old value whenever validation stops earlier.
							showLoading(Common.SENDING, false);
							sendFeedback();
						}
					} else {
						showConfirmDialog(getString(R.string.warm_tips), getString(R.string.email_format_error), getString(R.string.ok), (dialog, which) -> onEmailFormatConfirm(dialog, which));
					}
				}
			}
			break;
		}
	}

	/**
	 * Each of these three handlers only closes the dialog and leaves the inputs as they are, so
	 * the user can correct them and press send again.
	 */
	private void onEmailEmptyConfirm(MaterialDialog dialog, DialogAction which){
		dismissConfirmDialog();
	}

	private void onEmailFormatConfirm(MaterialDialog dialog, DialogAction which){
		dismissConfirmDialog();
	}

	private void onContentEmptyConfirm(MaterialDialog dialog, DialogAction which){
		dismissConfirmDialog();
	}

	/**
	 * 提交用户反馈
	 */
	private void sendFeedback() {
		// Sends email and advice as body parameters; xUtils converts the reply into a Result, and
		// the callback below runs for it.
		RequestParams params = new RequestParams("https://www.board-vendor.example/index.php/APP/User/add_advice?");
		params.addBodyParameter("email", email);
		params.addBodyParameter("advice", advice);
		showLoading(Common.SENDING, false);
		x.http().post(params, new Callback.CommonCallback<Result>() {

			@Override
			public void onSuccess(Result result) {
				// A success value of 1 counts as accepted; any other value, such as 0, shows the
				// failure dialog.
				if (result.getSuccess() == 1) {
					showConfirmDialog(getString(R.string.warm_tips), getString(R.string.feedback_success), getString(R.string.ok), (dialog, which) -> onFeedbackSuccessConfirmed(dialog, which));
				} else {
					showConfirmDialog(getString(R.string.warm_tips), getString(R.string.feedback_fail), getString(R.string.ok), (dialog, which) -> onFeedbackFailConfirmed(dialog, which));
				}
			}

			private void onFeedbackSuccessConfirmed(MaterialDialog dialog, DialogAction which) {
				dismissConfirmDialog();
			}

			private void onFeedbackFailConfirmed(MaterialDialog dialog, DialogAction which) {
				dismissConfirmDialog();
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				// A network error hides the loading indicator and says the feedback was not sent;
				// onFinished hides the indicator again afterwards.
				dismissLoading();
				com.blankj.utilcode.util.ToastUtils.showShort(R.string.feedback_fail);
			}

			@Override
			public void onCancelled(Callback.CancelledException cex) {
				// Cancellation is only logged; onFinished still hides the loading indicator.
				EvnotecLog.debug("onCancelled");
			}

			@Override
			public void onFinished() {
				dismissLoading();
			}
		});
	}

	@Override
	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	public void onEvent(BaseEvent.CommonEvent event) {//接收eventbus发来的消息
		// Handled only while this fragment is visible to the user, and only then is the sticky
		// event removed; while hidden the event stays sticky for whichever screen is showing.
		if (event.equals(BaseEvent.CommonEvent.A_BLE_DISCONNECTED) && getUserVisibleHint() && isVisible()) {
			EvnotecLog.warn("BLE Disconnected");
			app.setIsConnected(false);
			eventBus.removeStickyEvent(event);
		} else if (event.equals(BaseEvent.CommonEvent.A_BLE_FAIL) && getUserVisibleHint() && isVisible()) {
			EvnotecLog.warn("BLE Fail");
			app.setIsConnected(false);
			eventBus.removeStickyEvent(event);
		}
	}
}
