// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.WXMediaMessage, which the registry can't serve:
// a message with a title, a description, a thumbnail and one media object (image or web page).
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {

    public interface IMediaObject {
    }

    public String title;
    public String description;
    public IMediaObject mediaObject;
    /** A small picture shown with the message (JPEG bytes). */
    public byte[] thumbData;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
