// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.WXWebpageObject, which the registry can't serve:
// a web page media object (its link).
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {

    public String webpageUrl;
}
