package cn.sharesdk.wechat.utils;

/** Stand-in for ShareSDK's WeChat WXMediaMessage: a message with one media object. */
public class WXMediaMessage {
    public IMediaObject mediaObject;

    public interface IMediaObject {
    }
}
