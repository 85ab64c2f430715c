/*
 * Runs a sign-up form that checks input locally, asks the server about the email and then
 * registers the account. Each edit of the email field stores its text in the email field, hides
 * the tick and reschedules a server check on the base class's handler. A successful check shows
 * the tick, and sign-up is refused while the tick is hidden. The send button starts a 60-second
 * ResendTimer, which keeps the button unclickable, and requests a code. Sign-up posts the form
 * together with that code. A successful registration caches the returned account data and posts
 * login and profile events on the event bus.
 */
package com.evnotec.app;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnotec.Base.BaseFragment;
import com.evnotec.bean.Account;
import com.evnotec.bean.Result;
import com.evnotec.bean.Validate;
import com.evnotec.library.event.BaseEvent;
import com.evnotec.library.help.Common;
import com.evnotec.library.utils.EvnotecLog;
import com.evnotec.library.utils.PreferenceCache;
import com.evnotec.widget.MyEditText;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class SignUpFragment extends BaseFragment {

    private Context context;
    private CountDownTimer resendTimer;
    private MyEditText usernameInput;
    private MyEditText verificationInput;
    private MyEditText passwordInput;
    private TextView sendCodeButton;

    /**
     * Latest text of the email input, written only by the watcher and read by both buttons and all
     * three requests; it starts empty, so pressing a button before typing gives the email_first
     * toast.
     */
    private String email = "";

    /**
     * Sign-up reads its state from this tick's visibility. It is GONE while an edit waits for its
     * check or after a failed check, and VISIBLE only after a successful one.
     */
    private ImageView emailTick;
    /**
     * One shared Runnable, so removeCallbacks can find and drop the check that the previous
     * keystroke posted.
     */
    private Runnable emailCheckTask = this::checkEmailAfterInput;

    public static SignUpFragment newInstance() {
        Bundle bundle = new Bundle();
        SignUpFragment fragment = new SignUpFragment();
        // The arguments bundle is empty, because the fragment takes no input.
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public int bindLayout() {
        return R.layout.fragment_signup;
    }

    @Override
    public void initView(Bundle savedInstanceState, View v) {
        // Kept so the registration callback can hand a Context to PreferenceCache.
        context = v.getContext();

        View backButton = v.findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);

        View signUpButton = v.findViewById(R.id.btn_sign_up);
        signUpButton.setOnClickListener(this);

        View loginButton = v.findViewById(R.id.btn_login);
        loginButton.setOnClickListener(this);

        MyEditText emailInput = v.findViewById(R.id.et_email);
        usernameInput = v.findViewById(R.id.et_username);
        verificationInput = v.findViewById(R.id.et_verification_code);
        passwordInput = v.findViewById(R.id.et_password);

        emailTick = v.findViewById(R.id.item_tick);

        sendCodeButton = v.findViewById(R.id.btn_send);
        sendCodeButton.setOnClickListener(this);
        // Runs for 60 000 ms with a tick every 1 000 ms; it is created once here and restarted by
        // each send click.
        resendTimer = new ResendTimer(60 * 1000, 1000);


        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // debounce: check the email 800 ms after the last edit
                if (emailCheckTask != null) handler.removeCallbacks(emailCheckTask);
                email = editable.toString();
                // Hidden at once, so a tick left over from the previous text cannot let sign-up
                // pass before the new check answers.
                emailTick.setVisibility(View.GONE);
                handler.postDelayed(emailCheckTask, 800);
            }
        });
    }

    @Override
    public void initData(Bundle savedInstanceState) {

    }

    @Override
    public void doBusiness() {

    }

    @Override
    public void onWidgetClick(View v) {
        // Each rule stops at its first failure with its own toast, so only one problem is reported
        // per click.
        switch (v.getId()) {
            case R.id.btn_send:
                if (email.equals("")) {
                    com.blankj.utilcode.util.ToastUtils.showShort(R.string.email_first);
                    return;
                }
                if (!com.blankj.utilcode.util.RegexUtils.isEmail(this.email)) {
                    com.blankj.utilcode.util.ToastUtils.showShort(R.string.email_format_error);
                    return;
                }
                // The timer starts before the request is sent, so the button stays locked for the
                // whole minute even when the request fails.
                resendTimer.start();
                requestVerificationCode(this.email);
                break;

            case R.id.btn_sign_up:
                // These three values are read at click time, while the email comes from the field
                // kept by the watcher.
                String username = usernameInput.getText().toString();
                String verification = verificationInput.getText().toString();
                String password = passwordInput.getText().toString();

                if (username.equals("")) {
                    com.blankj.utilcode.util.ToastUtils.showShort(R.string.username_first);
                    return;
                }

                if (this.email.equals("")) {
                    com.blankj.utilcode.util.ToastUtils.showShort(R.string.email_first);
                    return;
                }
                if (!com.blankj.utilcode.util.RegexUtils.isEmail(this.email)) {
                    com.blankj.utilcode.util.ToastUtils.showShort(R.string.email_format_error);
                    return;
                }
                // A hidden tick covers two cases, a check still waiting within the 800 ms debounce
                // and a server answer other than success, and both get the same toast.
                if (emailTick.getVisibility() == View.GONE) {
                    com.blankj.utilcode.util.ToastUtils.showShort(R.string.email_is_signup);
                    return;
                }

                if (verification.equals("")) {
                    com.blankj.utilcode.util.ToastUtils.showShort(R.string.input_verification);
                    return;
                }

                if (password.equals("")) {
                    com.blankj.utilcode.util.ToastUtils.showShort(R.string.input_password);
                    return;
                }
                registerAccount(username, password, verification);
                break;

            case R.id.btn_back:
            case R.id.btn_login:
                // Cancelled first, so no later onTick writes to the button of a fragment that is
                // leaving; without an activity, nothing is popped.
                resendTimer.cancel();
                if (getActivity() != null) getActivity().getSupportFragmentManager().popBackStack();
                break;
        }
    }

    /**
     * Controls the send button: it is locked and shows a countdown label while running, and is
     * restored when done.
     */
    private class ResendTimer extends CountDownTimer {

        ResendTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            sendCodeButton.setClickable(false);
            // Integer division truncates, so 42 300 ms left shows as 42s.
            sendCodeButton.setText(getString(R.string.s_to_regain, millisUntilFinished / 1000 + "s"));
        }

        @Override
        public void onFinish() {
            sendCodeButton.setText(R.string.send_verification_code);
            sendCodeButton.setClickable(true);
        }
    }

    @Override
    public void onDestroy() {
        // Stops the countdown before teardown, so its callbacks no longer touch the button.
        resendTimer.cancel();
        super.onDestroy();
    }

    /**
     * Reads the field when the delayed task runs, not when it was posted.
     */
    private void checkEmailAfterInput() {
        checkEmailRegistered(this.email);
    }

    private void requestVerificationCode(String email) {
        RequestParams params = new RequestParams("https://api.rider-app.example/index.php/APP/User/getvalidate?");
        params.addBodyParameter("email", email);
        // xUtils posts asynchronously and parses the response into Validate. onFinished runs after
        // success, error or cancel and closes any loading view.
        x.http().post(params, new Callback.CommonCallback<Validate>() {
            @Override
            public void onSuccess(Validate result) {
                // Only 1 counts as sent; any other value gets a dialog that the user must confirm.
                if (result.getSuccess() == 1) {
                    // the code goes to the user's mailbox; the server checks it with the sign-up
                } else
                    showConfirmDialog(getString(R.string.warm_tips),
                            getString(R.string.get_verification_error),
                            getString(R.string.ok),
                            (dialog, which) -> {
                                dismissConfirmDialog();
                            }
                    );
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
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

    private void checkEmailRegistered(String email) {
        RequestParams params = new RequestParams("https://api.rider-app.example/index.php/APP/User/emailAppCheck?");
        params.addBodyParameter("email", email);
        x.http().post(params, new Callback.CommonCallback<Result>() {
            @Override
            public void onSuccess(Result result) {
                // The format is checked again on the email that was sent, so a server success for
                // a malformed address still leaves the tick hidden.
                if (result.getSuccess() == 1 && com.blankj.utilcode.util.RegexUtils.isEmail(email)) {
                    emailTick.setVisibility(View.VISIBLE);
                } else emailTick.setVisibility(View.GONE);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // An error leaves the tick GONE, as the watcher set it, so sign-up stays blocked.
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

    private void registerAccount(String username, String password, String verification) {
        RequestParams params = new RequestParams("https://api.rider-app.example/index.php/APP/User/register?");
        params.addBodyParameter("username", username);
        params.addBodyParameter("email", email);
        params.addBodyParameter("password", password);
        params.addBodyParameter("emailCode", verification);

        // Shown here and closed by onFinished after any outcome; onError also closes it.
        showLoading(Common.SENDING, false);
        x.http().post(params, new Callback.CommonCallback<Account>() {
            @Override
            public void onSuccess(Account result) {
                if (result.getSuccess() == 1) {
                    // The account is stored under the key "Account" before either event is posted.
                    PreferenceCache.putObject(context, "Account", result.getData());
                    eventBus.post(BaseEvent.CommonEvent.A_LOGIN_UPDATE);
                    eventBus.post(BaseEvent.GoToEvent.GOTO_PROFILE);
                } else {
                    showConfirmDialog(getString(R.string.warm_tips),
                            getString(R.string.sign_up_fail),
                            getString(R.string.ok),
                            (dialog, which) -> {
                                dismissConfirmDialog();
                            }
                    );
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                dismissLoading();
                com.blankj.utilcode.util.ToastUtils.showShort(R.string.sign_up_fail);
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
     * Sticky and on the main thread, so the last posted event also arrives when the fragment
     * registers. Only BLE disconnect and BLE failure are handled, and only while the fragment is
     * visible to the user. The handled event is removed so it is not delivered again; in every
     * other case the event stays sticky.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    @Override
    public void onEvent(BaseEvent.CommonEvent event) {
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
