/*
 * Lets the user change one profile field, the nickname or the location, and send it to the server.
 * initData takes the Profile from the saved-state bundle. initView shows the profile's name as the
 * title and its value in the text box. The save action sends the new text through submitLocation.
 * A successful reply replaces the cached Account, posts A_LOGIN_UPDATE and goes back to the
 * profile screen, which the back action also does. Bluetooth loss events here only clear the
 * connection flag.
 */
package com.evnotec.app;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.evnotec.Base.BaseFragment;
import com.evnotec.bean.Account;
import com.evnotec.bean.Profile;
import com.evnotec.bean.Title;
import com.evnotec.library.event.BaseEvent;
import com.evnotec.library.help.Common;
import com.evnotec.library.utils.EvnotecLog;
import com.evnotec.library.utils.PreferenceCache;
import com.evnotec.widget.ClearEditText;
import com.jaeger.library.StatusBarUtil;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class EditFragment extends BaseFragment {

    private Context context;

    private Profile profile;
    private ClearEditText editText;

    public EditFragment() {
    }

    public static EditFragment newInstance() {
        Bundle args = new Bundle();
        EditFragment fragment = new EditFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int bindLayout() {
        return R.layout.fragment_edit;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // Expects a non-null bundle holding a Profile under "Data"; initView dereferences profile,
        // so this must run before it.
        profile = (Profile) savedInstanceState.getSerializable("Data");
    }

    @Override
    public void initView(Bundle savedInstanceState, View v) {

        context = v.getContext();

        StatusBarUtil.setTranslucentForImageViewInFragment(getActivity(), 240, v);

        // The profile's name becomes the title text and the save label becomes the right-hand
        // action.
        Title title = new Title(R.color.c161616, getString(R.string.btn_back, getString(R.string.back)), profile.getName(), getString(R.string.save), 0, 0, 0, View.GONE, View.GONE, 0, View.GONE, 0, View.GONE, 0);

        // This fragment is passed as the listener for the left and right title actions, which
        // onWidgetClick tells apart by id.
        initTitleBar(v.getRootView(), title, this, null, this, null);

        editText = v.findViewById(R.id.edit);
        editText.setText(profile.getValue());

    }

    @Override
    public void doBusiness() {

    }

    @Override
    public void onWidgetClick(View v) {
        switch (v.getId()) {
            case R.id.top_left_tv:
                goBack();
                break;
            case R.id.top_right_tv:
                // Empty text shows a notice and sends nothing; any non-empty text, including only
                // spaces, is submitted.
                if (editText.getText() != null) {
                    String name = editText.getText().toString();
                    if (name.equals("")) {
                        com.blankj.utilcode.util.ToastUtils.showShort(R.string.content_empty);
                    } else {
                        // The value is sent as a user name only when the field title equals the
                        // nickname string; every other field goes as a location.
                        submitLocation(profile.getName().equals(getString(R.string.nickname)), profile.getUserid(), name);
                    }
                }
                break;
        }
    }

    public void goBack() {
        eventBus.post(BaseEvent.GoToEvent.GOTO_PROFILE);
    }

    /**
     * isUserName:true,用户名,false:所在位置
     *
     * @param userId
     * @param name
     */
    private void submitLocation(boolean isUserName, String userId, String name) {
        RequestParams params = new RequestParams("https://app.example/index.php/APP/User/add_location?");
        // Both branches send userid; only the name of the second parameter changes.
        if (isUserName) {
            params.addBodyParameter("userid", userId);
            params.addBodyParameter("username", name);
        } else {
            params.addBodyParameter("userid", userId);
            params.addBodyParameter("location", name);
        }
        // The loading indicator is closed in onFinished and also in onError.
        showLoading(Common.SENDING, false);
        x.http().post(params, new Callback.CommonCallback<Account>() {

            @Override
            public void onSuccess(Account result) {
                // Only success code 1 counts; the returned data replaces the cached "Account"
                // object and A_LOGIN_UPDATE is posted before navigating back.
                if (result.getSuccess() == 1) {
                    PreferenceCache.putObject(context, "Account", result.getData());
                    eventBus.post(BaseEvent.CommonEvent.A_LOGIN_UPDATE);
                    goBack();
                } else {
                    // Any other code keeps the screen open with a failure notice, so the save can
                    // be tried again.
                    com.blankj.utilcode.util.ToastUtils.showShort(R.string.setting_fail);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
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

    @Override
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(BaseEvent.CommonEvent commonEvent) {
        // A disconnect here clears only the connection flag and the sticky event, with no
        // navigation. A hidden instance ignores the event and leaves it on the bus.
        if (commonEvent.equals(BaseEvent.CommonEvent.A_BLE_DISCONNECTED)) {
            if (getUserVisibleHint() && isVisible()) {
                EvnotecLog.warn("BLE Disconnected");
                app.setIsConnected(false);
                eventBus.removeStickyEvent(commonEvent);
            }
        } else if (commonEvent.equals(BaseEvent.CommonEvent.A_BLE_FAIL)) {
            if (getUserVisibleHint() && isVisible()) {
                EvnotecLog.warn("BLE Fail");
                app.setIsConnected(false);
                eventBus.removeStickyEvent(commonEvent);
            }
        }
    }
}
