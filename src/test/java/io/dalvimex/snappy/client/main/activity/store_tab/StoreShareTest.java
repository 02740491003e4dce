/*
 * Checks both ways of sharing s1 from its home screen's bottom sheet. openSheet clicks the share
 * icon and waits, through sheet, until an added ShareBottomSheetFragment has a view. The chooser
 * route checks the send intent's subject and its text, which ends with the store link. For the
 * IWXAPI route, the application's private wxApi field is replaced by reflection with a wrapper
 * that records the request and forwards it to the original, whose sendReq returns false here.
 */
package io.dalvimex.snappy.client.main.activity.store_tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.ClientApplication;
import io.dalvimex.snappy.client.main.activity.ShareBottomSheetFragment;
import io.dalvimex.snappy.util.AppConstants;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

public class StoreShareTest extends StoreTabTestCase {

    private static ShareBottomSheetFragment openSheet(StoreHomeActivity home) {
        home.findViewById(R.id.store_home_share_icon).performClick();
        // The sheet is looked up on each poll, since the fragment appears only after its
        // transaction runs.
        waitFor(() -> sheet(home) != null && sheet(home).getView() != null);
        return sheet(home);
    }

    private static ShareBottomSheetFragment sheet(StoreHomeActivity home) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            // Fragments that are no longer added, such as a sheet that was used before, are
            // skipped.
            if (f instanceof ShareBottomSheetFragment && f.isAdded()) return (ShareBottomSheetFragment) f;
        }
        return null;
    }

    @Test
    public void storeIsSharedThroughTheChooserAndWeChatGetsItsLinkButIsNotThere() throws Exception {
        StoreHomeActivity home = openStore("s1");
        String link = AppConstants.SHARE_URL + "/s1";

        openSheet(home).getView().findViewById(R.id.share_more).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(home.getString(R.string.share_restaurant_title, "Maple Bistro"), send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text is the description, a newline, then the store link.
        assertEquals(home.getString(R.string.share_restaurant_description) + "\n" + link, send.getStringExtra(Intent.EXTRA_TEXT));

        // WeChat is another app, absent here: the request is built and reported not sent.
        ClientApplication application = (ClientApplication) app;
        // The original API is kept so the wrapper can forward every call to it.
        IWXAPI absent = application.getWXApi();
        AtomicReference<SendMessageToWX.Req> sent = new AtomicReference<>();
        AtomicReference<Boolean> answer = new AtomicReference<>();
        // wxApi is private, so it is replaced through reflection.
        java.lang.reflect.Field api = ClientApplication.class.getDeclaredField("wxApi");
        api.setAccessible(true);
        api.set(application, new IWXAPI() {
            public boolean registerApp(String appId) { return absent.registerApp(appId); }
            public boolean isWXAppInstalled() { return absent.isWXAppInstalled(); }
            // Records the request and the original's answer, then returns that answer unchanged.
            public boolean sendReq(BaseReq req) {
                sent.set((SendMessageToWX.Req) req);
                answer.set(absent.sendReq(req));
                return answer.get();
            }
        });
        // The sheet is opened again for the session share button.
        openSheet(home).getView().findViewById(R.id.share_wechat_session).performClick();
        waitFor(() -> sent.get() != null);
        assertFalse(answer.get());
        // The request targets a chat session, carries the store link as a web page with the titled
        // store name, and includes thumbnail bytes.
        assertEquals(SendMessageToWX.Req.WXSceneSession, sent.get().scene);
        assertEquals(link, ((WXWebpageObject) sent.get().message.mediaObject).webpageUrl);
        assertEquals(home.getString(R.string.share_restaurant_title, "Maple Bistro"), sent.get().message.title);
        assertNotNull(sent.get().message.thumbData);
    }
}
