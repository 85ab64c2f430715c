package cn.sharesdk.wechat.utils;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for ShareSDK's WechatHandlerActivity (the WeChat app's callback entry). No WeChat app is on
 * this host: the starter's intent carries the request plainly, extra "wx_request" ("get" or "show") and
 * "wx_ext_info"; it is delivered as a message with that app data, then the activity closes.
 */
public class WechatHandlerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String request = getIntent().getStringExtra("wx_request");
        if (request != null) {
            WXAppExtendObject app = new WXAppExtendObject();
            app.extInfo = getIntent().getStringExtra("wx_ext_info");
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = app;
            if (request.equals("show")) {
                onShowMessageFromWXReq(msg);
            } else {
                onGetMessageFromWXReq(msg);
            }
        }
        finish();
    }

    public void onGetMessageFromWXReq(WXMediaMessage msg) {
    }

    public void onShowMessageFromWXReq(WXMediaMessage msg) {
    }
}
