package cn.sharesdk.framework;

/** Stand-in for ShareSDK's PlatformDb: the signed-in user of one platform (all null when signed out). */
public class PlatformDb {
    String userId;
    String userName;
    String userIcon;

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserIcon() {
        return userIcon;
    }
}
