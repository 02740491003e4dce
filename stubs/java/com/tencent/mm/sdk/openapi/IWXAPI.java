// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.IWXAPI, which the registry can't serve (the served
// WeChat SDK uses another package). WeChat is another app; see WXAPIFactory for the instance this build hands out.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    boolean sendReq(BaseReq req);
}
