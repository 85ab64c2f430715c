package cn.sharesdk.onekeyshare;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for ShareSDK's OnekeyShare (a vendor sharing service): show() records the share in SHARED. */
public class OnekeyShare {
    /** Every share shown in this run, oldest first: title, text, imageUrl, titleUrl, url. */
    public static final List<Map<String, String>> SHARED = new ArrayList<>();
    private final Map<String, String> share = new LinkedHashMap<>();

    public void disableSSOWhenAuthorize() {
    }

    public void setTitle(String title) {
        share.put("title", title);
    }

    public void setText(String text) {
        share.put("text", text);
    }

    public void setImageUrl(String imageUrl) {
        share.put("imageUrl", imageUrl);
    }

    public void setTitleUrl(String titleUrl) {
        share.put("titleUrl", titleUrl);
    }

    public void setUrl(String url) {
        share.put("url", url);
    }

    public void show(Context context) {
        synchronized (SHARED) {
            SHARED.add(new LinkedHashMap<>(share));
        }
    }
}
