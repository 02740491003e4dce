package io.dalvimex.snappy.client.main;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import io.dalvimex.snappy.R;

/**
 * The app's Application: brings up the Facebook SDK (its logout runs on every user switch),
 * restores the saved user, store and order, and holds the WeChat API used for sharing.
 */
public class ClientApplication extends Application {

    private IWXAPI wxApi;

    @Override
    public void onCreate() {
        super.onCreate();
        FacebookSdk.setApplicationId(getString(R.string.facebook_app_id));
        FacebookSdk.sdkInitialize(this);

        SnappySingleton.getInstance().init(this);

        wxApi = WXAPIFactory.createWXAPI(this, getString(R.string.wechat_app_id), true);
        wxApi.registerApp(getString(R.string.wechat_app_id));
    }

    public IWXAPI getWXApi() {
        return wxApi;
    }
}
