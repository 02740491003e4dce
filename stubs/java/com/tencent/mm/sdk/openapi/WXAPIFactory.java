// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.WXAPIFactory, which the registry can't serve.
// WeChat is another app, and it is not on this machine: the IWXAPI made here says WeChat is not installed
// and reports every message as not sent (sendReq returns false).
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

public final class WXAPIFactory {

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new AbsentWXAPI(appId);
    }

    private static final class AbsentWXAPI implements IWXAPI {

        private static final String TAG = "WXAPI";

        private String appId;

        AbsentWXAPI(String appId) {
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            this.appId = appId;
            // Nothing to register with: WeChat is not installed.
            return false;
        }

        @Override
        public boolean isWXAppInstalled() {
            return false;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            Log.w(TAG, "WeChat is not installed; message " + (req == null ? null : req.transaction)
                    + " for app " + appId + " not sent");
            return false;
        }
    }
}
