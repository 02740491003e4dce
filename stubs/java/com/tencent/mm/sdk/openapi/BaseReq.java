// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.BaseReq, which the registry can't serve:
// the base of the requests IWXAPI.sendReq takes.
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {

    public String transaction;
}
