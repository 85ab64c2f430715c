/*
 * Runs the login screen, with email login and third-party login through ShareSDK. An email login
 * is first checked on the device and then posted to the server. A third-party login takes the
 * platform's stored user id, name and icon and posts them to a second endpoint. Both success paths
 * store the returned account data in PreferenceCache under "Account", post A_LOGIN_UPDATE and then
 * navigate to the profile screen. A rejected login shows a confirm dialog, and the email path also
 * shows a toast on a network error. The background cycles through three bundled images, and the
 * remaining buttons post navigation events or return to MainActivity.
 */
package com.evnotec.app;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evnotec.Base.BaseFragment;
import com.evnotec.bean.Account;
import com.evnotec.library.event.BaseEvent;
import com.evnotec.library.help.Common;
import com.evnotec.library.utils.EvnotecLog;
import com.evnotec.library.utils.PreferenceCache;
import com.evnotec.utils.ThirdPartyLogin;
import com.evnotec.utils.ThirdPartyLoginListener;
import com.evnotec.widget.MyEditText;
import com.evnotec.widget.pictureplayerview.PicturePlayerView;

import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class LoginFragment extends BaseFragment {

    private Context context;
    /**
     * Read only when the login button is tapped.
     */
    private MyEditText emailInput;
    private MyEditText passwordInput;
    /**
     * Kept as a field because the password field's focus listener toggles its selected state.
     */
    private TextView forgetView;

    public static LoginFragment newInstance() {
        Bundle args = new Bundle();
        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int bindLayout() {
        return R.layout.fragment_login;
    }

    @Override
    public void initView(Bundle savedInstanceState, View v) {
        context = v.getContext();

        v.findViewById(R.id.btn_back).setOnClickListener(this);
        v.findViewById(R.id.btn_login).setOnClickListener(this);
        v.findViewById(R.id.btn_sign_up).setOnClickListener(this);
        v.findViewById(R.id.btn_fb).setOnClickListener(this);
        v.findViewById(R.id.btn_qq).setOnClickListener(this);
        v.findViewById(R.id.btn_wechat).setOnClickListener(this);
        forgetView = v.findViewById(R.id.btn_forget);
        forgetView.setOnClickListener(this);

        emailInput = v.findViewById(R.id.et_email);
        passwordInput = v.findViewById(R.id.et_password1);
        // When the password field gains focus, the forget-password link is marked selected; when
        // it loses focus, the selection is cleared.
        passwordInput.setOnFocusChangeListener((view, hasFocus) -> setForgetSelected(view, hasFocus));

        PicturePlayerView backgroundPlayer = v.findViewById(R.id.bg_anim);
        String[] imageUrls = new String[]{"login/login_bg_1.png",
                "login/login_bg_2.png",
                "login/login_bg_3.png"};
        // The three asset paths are passed with a second argument of 10 × 1000 = 10000, as a long.
        backgroundPlayer.setDataSource(imageUrls, 10 * 1000L);
        backgroundPlayer.start();
    }

    @Override
    public void initData(Bundle savedInstanceState) {

    }

    @Override
    public void doBusiness() {

    }

    /**
     * Only hasFocus is used; the view argument is ignored.
     */
    private void setForgetSelected(View v, boolean hasFocus) {
        forgetView.setSelected(hasFocus);
    }

    @Override
    public void onWidgetClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back: {
                MainActivity.start(context);
            }
            break;
            case R.id.btn_sign_up: {
                eventBus.post(BaseEvent.GoToEvent.GOTO_SIGNUP);
            }
            break;
            case R.id.btn_forget: {
                eventBus.post(BaseEvent.GoToEvent.GOTO_FORGET);
            }
            break;
            case R.id.btn_login: {
                EvnotecLog.debug("login");
                String email = emailInput.getText().toString();
                String password = passwordInput.getText().toString();
                if (email.equals("")) {
                    com.blankj.utilcode.util.ToastUtils.showShort(R.string.account_first);
                    return;
                } else if (!com.blankj.utilcode.util.RegexUtils.isEmail(email)) {
                    com.blankj.utilcode.util.ToastUtils.showShort(R.string.account_error);
                    return;
                } else if (password.equals("") || password.length() < 8) {
                    com.blankj.utilcode.util.ToastUtils.showShort(R.string.password_error);
                    return;
                }
                loginWithEmail(email, password);
            }
            break;
            case R.id.btn_fb: {
                // Checks whether the platform's app package is installed. If it is missing, a
                // dialog appears whose OK handler only closes it.
                if (Common.isInstalled(context, Common.PN_FACEBOOK)) {
                    loginWithThirdParty("Facebook");
                } else {
                    showConfirmDialog(getString(R.string.warm_tips), getString(R.string.s_no_installed,getString(R.string.facebook)),
                            getString(R.string.ok), (dialog, which) -> onFacebookDialog(dialog, which));
                }
            }
            break;
            case R.id.btn_qq: {
                if (Common.isInstalled(context, Common.PN_QQ)) {
                    loginWithThirdParty("QQ");
                } else {
                    showConfirmDialog(getString(R.string.warm_tips), getString(R.string.s_no_installed,getString(R.string.qq)),
                            getString(R.string.ok), (dialog, which) -> onQqDialog(dialog, which));
                }
            }
            break;
            case R.id.btn_wechat: {
                if (Common.isInstalled(context, Common.PN_WECHAT)) {
                    loginWithThirdParty("Wechat");
                } else {
                    showConfirmDialog(getString(R.string.warm_tips), getString(R.string.s_no_installed,getString(R.string.wechat)),
                            getString(R.string.ok), (dialog, which) -> onWechatDialog(dialog, which));
                }
            }
            break;
        }
    }

    /**
     * Each of the three platform dialogs only dismisses itself; no login is attempted.
     */
    private void onFacebookDialog(MaterialDialog dialog, DialogAction action) {
        dismissConfirmDialog();
    }

    private void onQqDialog(MaterialDialog dialog, DialogAction action) {
        dismissConfirmDialog();
    }

    private void onWechatDialog(MaterialDialog dialog, DialogAction action) {
        dismissConfirmDialog();
    }

    /**
     * The name passed in selects the ShareSDK platform. The listener then looks up the same
     * platform by the name it reports back.
     */
    private void loginWithThirdParty(String platformName) {
        ThirdPartyLogin thirdPartyLogin = new ThirdPartyLogin();
        thirdPartyLogin.setPlatform(platformName);
        thirdPartyLogin.setListener(new ThirdPartyLoginListener() {
            @Override
            public boolean onComplete(String name, HashMap<String, Object> hashMap) {
                // The loading indicator is shown only once the platform step completes, and it
                // covers the server request in loginWithQq, which dismisses it.
                showLoading(Common.LOGGING, false);
                EvnotecLog.debug("onLogin");
                Platform platform = ShareSDK.getPlatform(name);
                // Every platform's result, whether Facebook, QQ or Wechat, is sent through
                // loginWithQq using the user id, name and icon stored in the platform's local
                // database.
                loginWithQq(platform.getDb().getUserId(), platform.getDb().getUserName(), platform.getDb().getUserIcon());
                return true;
            }

            @Override
            public boolean onError(String name, Throwable throwable) {
                // On a platform error, loading is dismissed and the throwable's message is shown
                // in a toast.
                dismissLoading();
                EvnotecLog.debug("onError");
                com.blankj.utilcode.util.ToastUtils.showShort("caught error: " + throwable.getMessage());
                throwable.printStackTrace();
                return true;
            }
        });
        thirdPartyLogin.login(context);
    }

    private void loginWithEmail(String email, String password) {
        // Sends email and password as form body parameters in a POST, and the response is parsed
        // into an Account.
        RequestParams requestParams = new RequestParams("https://www.app-server.example/index.php/APP/User/login?");
        requestParams.addBodyParameter("email", email);
        requestParams.addBodyParameter("password", password);
        // Shown before the request starts and dismissed in onFinished.
        showLoading(Common.LOGGING, false);
        x.http().post(requestParams, new Callback.CommonCallback<Account>() {
            @Override
            public void onSuccess(Account result) {
                // Only a success value of 1 counts as logged in; any other value shows the failure
                // dialog.
                if (result.getSuccess() == 1) {
                    // The account is stored before A_LOGIN_UPDATE is posted, so anything handling
                    // that event can already read it from the cache.
                    PreferenceCache.putObject(context, "Account", result.getData());

                    eventBus.post(BaseEvent.CommonEvent.A_LOGIN_UPDATE);
                    eventBus.post(BaseEvent.GoToEvent.GOTO_PROFILE);
                } else {
                    showConfirmDialog(getString(R.string.warm_tips), getString(R.string.login_fail),
                            getString(R.string.ok), (dialog, which) -> onLoginFailConfirm(dialog, which));
                }
            }

            private void onLoginFailConfirm(MaterialDialog dialog, DialogAction action) {
                dismissConfirmDialog();
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                // A transport or parse error shows the login_fail toast; a server-side rejection
                // goes to the dialog path instead.
                dismissLoading();
                com.blankj.utilcode.util.ToastUtils.showShort(R.string.login_fail);
            }

            @Override
            public void onCancelled(Callback.CancelledException cancelledException) {
                // Cancellation only logs; the loading indicator is cleared in onFinished.
                EvnotecLog.debug("onCancelled");
            }

            @Override
            public void onFinished() {
                dismissLoading();
            }
        });
    }

    /**
     * Posts openid, username and headerimg as body parameters. It shows no loading indicator
     * itself, because the caller's onComplete already did.
     */
    private void loginWithQq(String openid, String username, String headerImg) {
        RequestParams requestParams = new RequestParams("https://www.app-server.example/index.php/APP/Auth/qq_login?");
        requestParams.addBodyParameter("openid", openid);
        requestParams.addBodyParameter("username", username);
        requestParams.addBodyParameter("headerimg", headerImg);
        x.http().post(requestParams, new Callback.CommonCallback<Account>() {
            @Override
            public void onSuccess(Account result) {
                if (result.getSuccess() == 1) {
                    PreferenceCache.putObject(context, "Account", result.getData());

                    eventBus.post(BaseEvent.CommonEvent.A_LOGIN_UPDATE);
                    eventBus.post(BaseEvent.GoToEvent.GOTO_PROFILE);
                } else {
                    // Uses login_fail_2, which keeps a third-party rejection distinct from the
                    // email path's login_fail message.
                    showConfirmDialog(getString(R.string.warm_tips), getString(R.string.login_fail_2),
                            getString(R.string.ok), (dialog, which) -> onLoginFailConfirm(dialog, which));
                }
            }

            private void onLoginFailConfirm(MaterialDialog dialog, DialogAction action) {
                dismissConfirmDialog();
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                // Unlike the email path, an error here only dismisses loading and shows no toast.
                dismissLoading();
            }

            @Override
            public void onCancelled(Callback.CancelledException cancelledException) {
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
    public void onEvent(BaseEvent.CommonEvent commonEvent) {
        // A BLE disconnect or failure, received while the fragment is visible, marks the app as
        // disconnected and consumes the sticky event.
        if (commonEvent.equals(BaseEvent.CommonEvent.A_BLE_DISCONNECTED) && getUserVisibleHint() && isVisible()) {
            EvnotecLog.warn("BLE Disconnected");
            app.setIsConnected(false);
            eventBus.removeStickyEvent(commonEvent);
        } else if (commonEvent.equals(BaseEvent.CommonEvent.A_BLE_FAIL) && getUserVisibleHint() && isVisible()) {
            EvnotecLog.warn("BLE Fail");
            app.setIsConnected(false);
            eventBus.removeStickyEvent(commonEvent);
        }
    }

}
