package cn.sharesdk.wechat.utils;

/** Stand-in for ShareSDK's WeChat WXAppExtendObject: app data carried in a message. */
public class WXAppExtendObject implements WXMediaMessage.IMediaObject {
    public String extInfo;
}
