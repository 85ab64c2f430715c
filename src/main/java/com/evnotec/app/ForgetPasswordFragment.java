/*
 * Lets a user reset an account password by email through three server calls: a debounced check
 * that the email is registered, a request that mails a verification code, and the reset itself.
 * The text watcher keeps the email field current and schedules the registration check on the
 * shared handler. The check's answer is kept only as the visibility of emailTickIcon, which the
 * confirm button later reads as the "registered" flag. A 60 second countdown locks the send-code
 * button after a request. Leaving by back, or after a successful reset, pops this fragment off the
 * back stack.
 */
package com.evnotec.app;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evnotec.Base.BaseFragment;
import com.evnotec.bean.Result;
import com.evnotec.bean.Validate;
import com.evnotec.library.event.BaseEvent;
import com.evnotec.library.help.Common;
import com.evnotec.library.utils.EvnotecLog;
import com.evnotec.widget.MyEditText;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class ForgetPasswordFragment extends BaseFragment {
    private MyEditText passwordInput;
    private MyEditText confirmPasswordInput;
    private MyEditText verificationCodeInput;

    private TextView sendCodeButton;
    private ImageView emailTickIcon;

    /**
     * Created in initView and cancelled on back, on a successful reset and in onDestroy, so its
     * ticks stop touching sendCodeButton once the screen goes away.
     */
    private VerificationCountdown countDownTimer;

    /**
     * Latest text of the email field, written by the text watcher; the buttons and requests read
     * this value, not the view. It starts empty, which both buttons treat as no email entered.
     */
    private String email = "";

    /**
     * Checks whatever email holds when the task fires, not the value it had when the task was
     * posted.
     */
    private Runnable emailCheckTask = () -> checkEmailOnInput();

    public static ForgetPasswordFragment newInstance() {
        Bundle args = new Bundle();
        ForgetPasswordFragment fragment = new ForgetPasswordFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
    }

    @Override
    public int bindLayout() {
        return R.layout.fragment_forget;
    }

    @Override
    public void initView(Bundle savedInstanceState, View view) {
        view.findViewById(R.id.btn_back).setOnClickListener(this);
        view.findViewById(R.id.btn_confirm).setOnClickListener(this);
        MyEditText emailInput = view.findViewById(R.id.et_email);
        verificationCodeInput = view.findViewById(R.id.et_verification_code);
        passwordInput = view.findViewById(R.id.et_password1);
        confirmPasswordInput = view.findViewById(R.id.et_password2);

        emailTickIcon = view.findViewById(R.id.item_tick);
        sendCodeButton = view.findViewById(R.id.btn_send);
        sendCodeButton.setOnClickListener(this);
        // 60000 ms in total with a tick every 1000 ms, so the button label counts down in whole
        // seconds until onFinish restores it.
        countDownTimer = new VerificationCountdown(60000, 1000); // 60s, 1s

        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (emailCheckTask != null) {
                    handler.removeCallbacks(emailCheckTask);
                }
                email = s.toString();
                // Hiding the tick at once means the confirm button treats the email as
                // unregistered until the new check answers.
                emailTickIcon.setVisibility(View.GONE);
                handler.postDelayed(emailCheckTask, 800);
            }
        });
    }

    @Override
    public void onWidgetClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                countDownTimer.cancel();
                if (getActivity() != null) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                break;
            case R.id.btn_confirm:
                String codeInput = verificationCodeInput.getText().toString();
                String pwInput1 = passwordInput.getText().toString();
                String pwInput2 = confirmPasswordInput.getText().toString();

                // The checks run in this order and stop at the first failure, each with its own
                // toast. The registration test reuses the tick's visibility, so a reply still
                // pending, or a check that errored, also blocks the reset.
                if (email.equals("")) {
                    com.blankj.utilcode.util.ToastUtils.showShort(R.string.email_first);
                } else if (!com.blankj.utilcode.util.RegexUtils.isEmail(email)) {
                    com.blankj.utilcode.util.ToastUtils.showShort(R.string.email_format_error);
                } else if (emailTickIcon.getVisibility() == View.GONE) {
                    com.blankj.utilcode.util.ToastUtils.showShort(R.string.email_no_signup);
                } else if (codeInput.equals("")) {
                    com.blankj.utilcode.util.ToastUtils.showShort(R.string.input_verification);
                } else if (pwInput1.equals("")) {
                    com.blankj.utilcode.util.ToastUtils.showShort(R.string.input_new_password);
                } else if (pwInput2.equals("")) {
                    com.blankj.utilcode.util.ToastUtils.showShort(R.string.input_confirm_password);
                } else if (!pwInput1.equals(pwInput2)) {
                    com.blankj.utilcode.util.ToastUtils.showShort(R.string.password_diff);
                } else { // 修改密码
                    resetPassword(pwInput1, codeInput);
                }
                break;
            case R.id.btn_send:
                if (email.equals("")) {
                    com.blankj.utilcode.util.ToastUtils.showShort(R.string.email_first);
                } else { // 获取验证码
                    if (!com.blankj.utilcode.util.RegexUtils.isEmail(email)) {
                        com.blankj.utilcode.util.ToastUtils.showShort(R.string.email_format_error);
                    } else {
                        // The countdown starts before the request is sent and runs the full 60 s
                        // whatever the server answers.
                        countDownTimer.start();
                        requestVerificationCode(email);
                    }
                }
                break;
        }
    }

    @Override
    public void doBusiness() {
    }

    @Override
    public void onDestroy() {
        countDownTimer.cancel();
        super.onDestroy();
    }

    /**
     * Bridge for emailCheckTask, so the debounced run passes the current field value to the check.
     */
    private void checkEmailOnInput() {
        checkEmailRegistered(email);
    }

    /**
     * Drives the send-code button: it is not clickable while the countdown runs, and onFinish
     * restores its label and clickability.
     */
    private class VerificationCountdown extends CountDownTimer {
        VerificationCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            sendCodeButton.setClickable(false);
            // Integer division floors the remaining time; for example, 42750 ms shows as 42s
            // inside the s_to_regain text.
            sendCodeButton.setText(getString(R.string.s_to_regain, (millisUntilFinished / 1000) + "s"));
        }

        @Override
        public void onFinish() {
            sendCodeButton.setText(R.string.send_verification_code);
            sendCodeButton.setClickable(true);
        }
    }

    /**
     * 请求邮箱验证码
     *
     * @param email 邮箱
     */
    private void requestVerificationCode(String email) {
        RequestParams params = new RequestParams("https://www.app-vendor.example/index.php/APP/User/getvalidate?");
        // The email goes as a POST body field, and the reply is parsed into Validate.
        params.addBodyParameter("email", email);

        x.http().post(params, new Callback.CommonCallback<Validate>() {
            @Override
            public void onSuccess(Validate result) {
                // A success value of 1 shows nothing further; any other value opens a dialog whose
                // OK button only dismisses it.
                if (result.getSuccess() == 1) {
                    // the code goes to the user's mailbox; the server checks it with the reset
                } else {
                    showConfirmDialog(
                            getString(R.string.warm_tips),
                            getString(R.string.get_verification_error),
                            getString(R.string.ok),
                            (dialog, which) -> onErrorConfirmed(dialog, which));
                }
            }

            private void onErrorConfirmed(MaterialDialog dialog, DialogAction which) {
                dismissConfirmDialog();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A network or parse failure gets a toast instead of the dialog; onFinished below
                // also dismisses loading.
                dismissLoading();
                com.blankj.utilcode.util.ToastUtils.showShort(R.string.get_verification_error);
            }

            @Override
            public void onCancelled(CancelledException cex) {
                EvnotecLog.debug("onCancelled");
            }

            @Override
            public void onFinished() {
                dismissLoading();
            }
        });
    }

    /**
     * 请求邮箱是否注册
     */
    private void checkEmailRegistered(String email) {
        RequestParams params = new RequestParams("https://www.app-vendor.example/index.php/APP/User/emailAppCheck?");
        // The reply to this check only sets the tick icon; nothing else on the screen changes.
        params.addBodyParameter("email", email);

        x.http().post(params, new Callback.CommonCallback<Result>() {
            @Override
            public void onSuccess(Result result) {
                // Here a success value of 0, not 1, means the address is registered, and the tick
                // shows only if the address also matches the email pattern. The email tested is
                // this method's parameter, the address that was sent, not the field, which may
                // have changed since.
                if (result.getSuccess() == 0) {
                    if (com.blankj.utilcode.util.RegexUtils.isEmail(email)) {
                        emailTickIcon.setVisibility(View.VISIBLE);
                    } else {
                        emailTickIcon.setVisibility(View.GONE);
                    }

                } else {
                    // Any other code hides the tick, which the confirm button then reports as not
                    // signed up.
                    emailTickIcon.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // On error the tick stays hidden, as set by the edit that scheduled this check.
                dismissLoading();
            }

            @Override
            public void onCancelled(CancelledException cex) {
                EvnotecLog.debug("onCancelled");
            }

            @Override
            public void onFinished() {
                dismissLoading();
            }
        });
    }

    /**
     * 请求修改密码
     */
    private void resetPassword(String password, String verificationCode) {
        RequestParams params = new RequestParams("https://www.app-vendor.example/index.php/APP/User/findpassword?");
        // Sends the email held in the field together with the new password and the typed code as
        // body fields.
        params.addBodyParameter("email", email);
        params.addBodyParameter("password", password);
        params.addBodyParameter("emailCode", verificationCode);

        // Loading is dismissed in onFinished whatever the outcome.
        showLoading(Common.SENDING, false);
        x.http().post(params, new Callback.CommonCallback<Result>() {
            @Override
            public void onSuccess(Result result) {
                if (result.getSuccess() == 1) {
                    com.blankj.utilcode.util.ToastUtils.showShort(R.string.password_change_success);
                    // The countdown is cancelled before leaving, so its ticks stop updating the
                    // button of the popped screen.
                    countDownTimer.cancel();
                    if (getActivity() != null) {
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                } else {
                    showConfirmDialog(
                            getString(R.string.warm_tips),
                            getString(R.string.change_password_fail),
                            getString(R.string.ok),
                            (dialog, which) -> onErrorConfirmed(dialog, which));
                }
            }

            private void onErrorConfirmed(MaterialDialog dialog, DialogAction which) {
                dismissConfirmDialog();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A transport failure shows the same change_password_fail text as a server
                // rejection, but as a toast rather than a dialog.
                dismissLoading();
                com.blankj.utilcode.util.ToastUtils.showShort(R.string.change_password_fail);
            }

            @Override
            public void onCancelled(CancelledException cex) {
                EvnotecLog.debug("onCancelled");
            }

            @Override
            public void onFinished() {
                dismissLoading();
            }
        });
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    @Override
    public void onEvent(BaseEvent.CommonEvent event) {
        // The subscription is sticky, so a disconnect or failure posted before this screen
        // registered is delivered too. It is acted on only while the fragment is visible, and is
        // then removed.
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
