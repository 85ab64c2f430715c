/*
 * Looks up the ShareSDK platform by its stored name, attaches a listener and calls showUser. The
 * SDK's completion and error callbacks are reposted to the main looper of the given context before
 * they reach the ThirdPartyLoginListener.
 */
package com.evnotec.utils;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

/**
 * Signs in through a ShareSDK platform ("Facebook", "QQ", "Wechat") and reports the user info.
 */
public class ThirdPartyLogin {
    private String platform;
    private ThirdPartyLoginListener listener;

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setListener(ThirdPartyLoginListener listener) {
        this.listener = listener;
    }

    /**
     * setPlatform and setListener must come first, because platform selects the ShareSDK platform
     * and listener is used in the posted callbacks.
     */
    public void login(Context context) {
        Handler main = new Handler(context.getMainLooper());
        Platform p = ShareSDK.getPlatform(platform);
        p.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform pf, int action, HashMap<String, Object> userInfo) {
                main.post(() -> listener.onComplete(platform, userInfo));
            }

            @Override
            public void onError(Platform pf, int action, Throwable throwable) {
                main.post(() -> listener.onError(platform, throwable));
            }

            // A cancelled sign-in sends nothing to the listener, so in that case the caller
            // receives no result.
            @Override
            public void onCancel(Platform pf, int action) {
            }
        });
        // asks for authorization when needed, then fetches the user info
        p.showUser(null);
    }
}
