/*
 * Binds one row of the profile list from the shared Datas.profileList and picks the row's look
 * from the entry's type: an image row, a text row or a logout row, all in one layout. Clicks do
 * not act themselves. Each posts an EventBus GoToEvent or CommonEvent, so whichever screen
 * subscribes to that event does the navigation. The logout path first removes third-party
 * authorisations and clears the cached account, then posts its events.
 */
package com.evnotec.adapter2;

import android.view.View;
import android.widget.ImageView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.evnotec.app.R;
import com.evnotec.bean.Datas;
import com.evnotec.bean.Profile;
import com.evnotec.library.event.BaseEvent.CommonEvent;
import com.evnotec.library.event.BaseEvent.GoToEvent;
import com.evnotec.library.utils.PreferenceCache;
import com.mcxtzhang.commonadapter.rv.ViewHolder;
import com.mcxtzhang.commonadapter.rv.mul.IMulTypeHelper;

import org.greenrobot.eventbus.EventBus;

public class ProfileHelper implements IMulTypeHelper {
    @Override
    public int getItemLayoutId() {
        return R.layout.multitype_profile;
    }

    @Override
    public void onBind(ViewHolder viewHolder) {
        // The layout position is the index into profileList, with no header offset, so the list
        // must hold one entry per row in display order; the size check below only skips binding
        // when the list is empty.
        int position = viewHolder.getLayoutPosition();
        int size = Datas.getInstance().profileList.size();

        if (size > 0) {
            Profile profile = Datas.getInstance().profileList.get(position); // 获得数据
            if (profile != null) {
                // Types other than the three handled reach the default branch, and the row keeps
                // whatever visibility and listeners its last bind set.
                switch (profile.getType()) {
                    case Profile.TYPE_IMAGE: // 图片
                        viewHolder.setVisible(R.id.layout_other, true);
                        viewHolder.setVisible(R.id.layout_logout, false);
                        // Each case hides the views of the other cases and shows its own, since a
                        // recycled row may keep the visibility set by an earlier bind.
                        viewHolder.setVisible(R.id.tv_value, false);
                        viewHolder.setVisible(R.id.iv_value, true);

                        viewHolder.setText(R.id.item_name, profile.getName());
                        ImageView imageView = viewHolder.getView(R.id.iv_value);
                        // The image address is a fixed base with the profile value appended. The
                        // placeholder shows until the load finishes, and dontAnimate turns off
                        // Glide's transition, so a recycled view swaps images directly.
                        Glide.with(imageView.getContext())
                                .load("https://www.vendor.example" + profile.getValue())
                                .apply(new RequestOptions()
                                        .placeholder(R.mipmap.img_placeholder)
                                        .dontAnimate())
                                .into(imageView);

                        // The popup click ignores the profile and only posts GOTO_POPUP.
                        viewHolder.setOnClickListener(R.id.layout_other, v -> openPopup(v));
                        break;
                    case Profile.TYPE_TEXT: // 文本
                        viewHolder.setVisible(R.id.layout_other, true);
                        viewHolder.setVisible(R.id.layout_logout, false);
                        viewHolder.setVisible(R.id.iv_value, false);
                        viewHolder.setVisible(R.id.tv_value, true);

                        viewHolder.setText(R.id.item_name, profile.getName());
                        viewHolder.setText(R.id.tv_value, profile.getValue());

                        // The lambda captures this bind's profile, so a recycled row gets a
                        // listener for its current entry on every bind.
                        viewHolder.setOnClickListener(R.id.layout_other, v -> openEditProfile(profile, v));
                        break;
                    case Profile.TYPE_OTHER: // 注销
                        // The logout row hides layout_other as a whole, so the value views inside
                        // it need no separate reset.
                        viewHolder.setVisible(R.id.layout_other, false);
                        viewHolder.setVisible(R.id.layout_logout, true);
                        viewHolder.setOnClickListener(R.id.layout_logout, v -> logout(v));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * 打开弹出框
     *
     * @param v 当前View
     */
    private static void openPopup(View v) {
        EventBus.getDefault().post(GoToEvent.GOTO_POPUP);
    }

    /**
     * 编辑用户资料
     *
     * @param profile 用户资料条目
     * @param v       当前View
     */
    private static void openEditProfile(Profile profile, View v) {
        // The profile travels with the event by being stored on the shared GOTO_EDIT constant just
        // before posting; each edit click overwrites the object the previous one stored.
        GoToEvent.GOTO_EDIT.setObject(profile);
        EventBus.getDefault().post(GoToEvent.GOTO_EDIT);
    }

    /**
     * 退出登录
     *
     * @param v 当前View
     */
    private static void logout(View v) {
        Platform qq = ShareSDK.getPlatform("QQ");
        Platform weChat = ShareSDK.getPlatform("Wechat");
        Platform facebook = ShareSDK.getPlatform("Facebook");

        // An account is removed only when that platform's authorisation is valid, so platforms
        // that were never authorised are left alone.
        if (qq.isAuthValid()) {
            qq.removeAccount(true);
        }
        if (weChat.isAuthValid()) {
            weChat.removeAccount(true);
        }
        if (facebook.isAuthValid()) {
            facebook.removeAccount(true);
        }

        // The cached account is emptied before either event is posted, so it is already cleared
        // when the login-update and news-navigation events go out.
        PreferenceCache.putString(v.getContext(), "Account", ""); // 删除缓存账号信息
        EventBus.getDefault().post(CommonEvent.A_LOGIN_UPDATE);
        EventBus.getDefault().post(GoToEvent.GOTO_NEWS);
    }
}
