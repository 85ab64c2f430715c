/*
 * Shows an edit-profile screen built from the account cached in preferences, and lets the user
 * replace the avatar with a square-cropped photo from the camera or gallery. doBusiness turns the
 * cached account into rows in the shared Datas profile list and shows them in a list that cannot
 * scroll. A GOTO_POPUP event opens the photo popup, and its buttons start a TakePhoto pick. The
 * result comes back through onActivityResult and the permission callbacks to takeSuccess, which
 * uploads the file. When the upload finishes, the first row is pointed at the account's avatar and
 * the list is redrawn.
 */
package com.evnotec.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evnotec.Base.BaseFragment;
import com.evnotec.adapter2.EmptyAHelper;
import com.evnotec.adapter2.ProfileHelper;
import com.evnotec.bean.Account;
import com.evnotec.bean.Datas;
import com.evnotec.bean.Profile;
import com.evnotec.bean.Title;
import com.evnotec.library.event.BaseEvent;
import com.evnotec.library.help.Common;
import com.evnotec.library.utils.EvnotecLog;
import com.evnotec.library.utils.PreferenceCache;
import com.evnotec.widget.TakePhotoPopup;
import com.jaeger.library.StatusBarUtil;
import com.jph.takephoto.app.TakePhoto;
import com.jph.takephoto.app.TakePhotoImpl;
import com.jph.takephoto.model.CropOptions;
import com.jph.takephoto.model.InvokeParam;
import com.jph.takephoto.model.TContextWrap;
import com.jph.takephoto.model.TResult;
import com.jph.takephoto.permission.InvokeListener;
import com.jph.takephoto.permission.PermissionManager;
import com.jph.takephoto.permission.TakePhotoInvocationHandler;
import com.mcxtzhang.commonadapter.rv.HeaderFooterAdapter;
import com.mcxtzhang.commonadapter.rv.mul.BaseMulTypeAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;

public class ProfileFragment extends BaseFragment implements TakePhoto.TakeResultListener, InvokeListener {

    private Context context;
    private View rootView;
    private RecyclerView recyclerView;

    private Datas datas;
    private HeaderFooterAdapter adapter;

    /**
     * Square crop settings, built in initView and passed to every pick request started from the
     * popup.
     */
    private CropOptions cropOptions;
    /**
     * Created on the first call to getTakePhoto, which onCreate makes before the view exists, so
     * later code reuses that one instance.
     */
    private TakePhoto takePhoto;
    /**
     * Kept only after a permission check answered WAIT, so onRequestPermissionsResult can resume
     * the pending pick with it.
     */
    private InvokeParam invokeParam;
    /**
     * Target file of the latest capture or gallery pick, replaced on each popup choice.
     */
    private Uri photoUri;

    private TakePhotoPopup photoPopup;
    /**
     * Account read from preferences in doBusiness and replaced by the server's copy after a
     * successful upload; uploadPhoto and updateAvatar read its id and avatar from here.
     */
    private Account.DataBean account;

    public static ProfileFragment newInstance() {
        // Instantiate a new fragment.
        Bundle args = new Bundle();
        ProfileFragment fragment = new ProfileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        datas = Datas.getInstance();
    }

    @Override
    public void initView(Bundle savedInstanceState, View view) {
        context = view.getContext();
        rootView = view;
        StatusBarUtil.setTranslucentForImageViewInFragment(getActivity(), 240, view);
        Title title = new Title(R.color.c161616, getString(R.string.btn_back, getString(R.string.back)), getString(R.string.edit_profile),
                "", 0, 0, 0, View.GONE, View.GONE, 0, View.GONE, 0, View.GONE, View.GONE);
        initTitleBar(view.getRootView(), title, this, null, null, null);
        recyclerView = view.findViewById(R.id.data_with_recycler_view);

        takePhoto = getTakePhoto();
        // Aspect 1 to 1 gives a square image; setWithOwnCrop(false) leaves cropping to an outside
        // crop app rather than the library's own cropper.
        cropOptions = new CropOptions.Builder().setAspectX(1).setAspectY(1).setWithOwnCrop(false).create();
    }

    @Override
    public void doBusiness() {
        try {
            // When no account is cached, nothing is built and the list stays empty; any exception
            // is only printed.
            account = (Account.DataBean) PreferenceCache.getObject(context, "Account");
            if (account != null) {
                // Five rows: avatar image, nickname text, residence text, a blank spacer and a
                // final TYPE_OTHER row. The avatar row must stay first because updateAvatar edits
                // index 0.
                List<Profile> rows = new ArrayList<>();
                rows.add(new Profile(Profile.TYPE_IMAGE, getString(R.string.profile), account.getHeaderimg(), account.getId()));
                rows.add(new Profile(Profile.TYPE_TEXT, getString(R.string.nickname), account.getUsername(), account.getId()));
                rows.add(new Profile(Profile.TYPE_TEXT, getString(R.string.current_residence), account.getAddress(), account.getId()));
                rows.add(new Profile(Profile.TYPE_EMPTY));
                rows.add(new Profile(Profile.TYPE_OTHER));
                // The shared list is cleared before refilling, so revisiting the screen does not
                // append a second set of rows.
                datas.profileList.clear();
                datas.profileList.addAll(rows);

                // The five helpers line up with the five rows, with the EmptyAHelper fourth, where
                // the TYPE_EMPTY row sits.
                List helpers = new ArrayList<>();
                helpers.add(new ProfileHelper());
                helpers.add(new ProfileHelper());
                helpers.add(new ProfileHelper());
                helpers.add(new EmptyAHelper());
                helpers.add(new ProfileHelper());
                BaseMulTypeAdapter baseMulTypeAdapter = new BaseMulTypeAdapter<>(
                        context,
                        helpers);
                adapter = new HeaderFooterAdapter(baseMulTypeAdapter);
                ScrollLockLayoutManager layoutManager = new ScrollLockLayoutManager(context);
                // Vertical scrolling is switched off for good, since the manager offers no unlock;
                // nested scrolling is also turned off below.
                layoutManager.lockScroll();
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setAdapter(adapter);
                recyclerView.setNestedScrollingEnabled(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onWidgetClick(View v) {
        if (v.getId() == R.id.top_left_tv) {
            eventBus.post(BaseEvent.GoToEvent.GOTO_NEWS);
        }
    }

    public void goBack() {
        eventBus.post(BaseEvent.GoToEvent.GOTO_NEWS);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Creating the TakePhoto instance here, before super.onCreate and before initView, lets it
        // receive the saved state and have it ready when initView fetches it.
        getTakePhoto().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards camera, gallery and crop results so the library can call takeSuccess, takeFail
        // or takeCancel.
        getTakePhoto().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Converts the grant results to a permission type, then uses the invokeParam saved by
        // invoke to let the library continue or drop the pending call.
        PermissionManager.TPermissionType type = PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.handlePermissionsResult(getActivity(), type, invokeParam, this);
    }

    /**
     * 获取TakePhoto实例
     */
    public TakePhoto getTakePhoto() {
        if (takePhoto == null) {
            // The implementation is wrapped by the invocation handler, so each call on the
            // returned object first passes through invoke for a permission check.
            takePhoto = (TakePhoto) TakePhotoInvocationHandler.of(this).bind(new TakePhotoImpl(this, this));
        }
        return takePhoto;
    }

    @Override
    public void takeSuccess(TResult result) {
        EvnotecLog.debug("takeSuccess\uff1a" + result.getImage().getOriginalPath());
        // The upload is posted to the handler rather than started inside the library callback.
        handler.post(() -> uploadPhoto(result));
    }

    private void uploadPhoto(TResult result) {
        // Uploads the original image path under the cached account id.
        uploadHeadset(account.getId(), result.getImage().getOriginalPath());
    }

    @Override
    public void takeFail(TResult result, String msg) {
        EvnotecLog.debug("takeFail:" + msg);
        com.blankj.utilcode.util.ToastUtils.showShort(getString(R.string.s_error, msg));
    }

    @Override
    public void takeCancel() {
        EvnotecLog.debug(getResources().getString(R.string.msg_operation_canceled));
    }

    /**
     * 接管permission处理逻辑
     */
    @Override
    public PermissionManager.TPermissionType invoke(InvokeParam invokeParam) {
        // Only a WAIT result keeps invokeParam for onRequestPermissionsResult; any other result is
        // returned straight to the library.
        PermissionManager.TPermissionType type = PermissionManager.checkPermission(TContextWrap.of(this), invokeParam.getMethod());
        if (PermissionManager.TPermissionType.WAIT.equals(type))
            this.invokeParam = invokeParam;
        return type;
    }

    public void showPhotoPopup(View view) {
        // A new popup is made on each call and kept in photoPopup so onPopupClick can dismiss it.
        photoPopup = new TakePhotoPopup(context, v -> onPopupClick(v));
        photoPopup.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    private void onPopupClick(View v) {
        switch (v.getId()) {
            case R.id.btn_take_photo:
                photoPopup.dismiss();
                // Both choices dismiss the popup, make a fresh target file and start a
                // square-cropped pick; any other view id does nothing.
                photoUri = createImageUri();
                takePhoto.onPickFromCaptureWithCrop(photoUri, cropOptions);
                break;
            case R.id.btn_pick_photo:
                photoPopup.dismiss();
                photoUri = createImageUri();
                takePhoto.onPickFromGalleryWithCrop(photoUri, cropOptions);
                break;
        }
    }

    private Uri createImageUri() {
        // Files go in a temp folder under external storage, created if missing, and are named by
        // the current millisecond count plus .jpg, so each pick gets its own file.
        File tempDir = new File(Environment.getExternalStorageDirectory(), "/skateapp/temp/");
        com.blankj.utilcode.util.FileUtils.createOrExistsDir(tempDir);
        File file = new File(tempDir, System.currentTimeMillis() + ".jpg");
        return Uri.fromFile(file);
    }

    private void uploadHeadset(String userid, String absolutePath) {
        RequestParams request = new RequestParams("https://www.skateapp.example/index.php/APP/User/headset?");
        // Multipart POST carrying the user id and the image file. The loading dialog opened below
        // is closed in onError or in updateAvatar.
        request.setMultipart(true);
        request.addBodyParameter("userid", userid);
        request.addBodyParameter("file", new File(absolutePath));
        showLoading(Common.SENDING, false);
        org.xutils.x.http().post(request, new Callback.CommonCallback<Account>() {

            @Override
            public void onSuccess(Account result) {
                // Only a success value of 1 replaces the account and stores it under the same
                // Account key that doBusiness reads. Otherwise a failure toast shows and the old
                // account stays.
                if (result.getSuccess() == 1) {
                    account = result.getData();
                    PreferenceCache.putObject(context, "Account", account);
                } else {
                    com.blankj.utilcode.util.ToastUtils.showShort(R.string.setting_fail);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                dismissLoading();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                EvnotecLog.debug("onCancelled");
            }

            @Override
            public void onFinished() {
                // Runs after success, error or cancel. After half a second the avatar row is
                // refreshed from whatever account is current, so a failed upload redraws the old
                // image.
                handler.postDelayed(() -> updateAvatar(), 500);
            }

            private void updateAvatar() {
                // Index 0 is the avatar row, which doBusiness adds first.
                Datas.getInstance().profileList.get(0).setValue(account.getHeaderimg());
                adapter.notifyDataSetChanged();
                dismissLoading();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BaseEvent.GoToEvent event) {
        // The popup opens only while this fragment is visible to the user; the event is ignored
        // while the fragment is hidden.
        if (event.equals(BaseEvent.GoToEvent.GOTO_POPUP) && getUserVisibleHint() && isVisible()) {
            showPhotoPopup(rootView);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    @Override
    public void onEvent(BaseEvent.CommonEvent event) {
        // Sticky BLE disconnect or failure events mark the app disconnected and are removed only
        // while this fragment is visible. Otherwise they stay sticky and can be delivered again
        // later.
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

    @Override
    public int bindLayout() {
        return R.layout.fragment_profile;
    }

    /**
     * Linear layout manager whose vertical scrolling can be turned off once; after lockScroll,
     * canScrollVertically returns false whatever the parent class says.
     */
    class ScrollLockLayoutManager extends LinearLayoutManager {
        private boolean scrollable = true;

        ScrollLockLayoutManager(Context context) {
            super(context);
        }

        void lockScroll() {
            scrollable = false;
        }

        @Override
        public boolean canScrollVertically() {
            return scrollable && super.canScrollVertically();
        }

    }
}
