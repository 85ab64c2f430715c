package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

/**
 * Stand-in for ShareSDK's Platform (a vendor sign-in service). authorize()/showUser() sign in the
 * user that the run names with the system properties sharesdk.NAME.userId, .userName and .userIcon
 * and report it to the listener on the main thread; without a userId they report an error.
 */
public class Platform {
    public static final int ACTION_AUTHORIZING = 1;
    public static final int ACTION_USER_INFOR = 8;
    private final String name;
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;

    Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public PlatformDb getDb() {
        return db;
    }

    public boolean isAuthValid() {
        return db.userId != null;
    }

    public void removeAccount(boolean removeCookie) {
        db.userId = db.userName = db.userIcon = null;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void authorize() {
        signIn(ACTION_AUTHORIZING);
    }

    /** account: whose profile to fetch; the stand-in only knows the signed-in user. */
    public void showUser(String account) {
        signIn(ACTION_USER_INFOR);
    }

    private void signIn(int action) {
        String prefix = "sharesdk." + name + ".";
        String userId = System.getProperty(prefix + "userId");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            if (userId == null) {
                listener.onError(this, action, new IllegalStateException("No " + name + " account on this device"));
                return;
            }
            db.userId = userId;
            db.userName = System.getProperty(prefix + "userName", userId);
            db.userIcon = System.getProperty(prefix + "userIcon");
            HashMap<String, Object> info = new HashMap<>();
            info.put("id", db.userId);
            info.put("nickname", db.userName);
            if (db.userIcon != null) info.put("icon", db.userIcon);
            listener.onComplete(this, action, info);
        });
    }
}
