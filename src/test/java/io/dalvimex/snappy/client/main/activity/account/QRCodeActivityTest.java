/*
 * Robolectric tests cover the screen that shows the signed-in user's QR code from the test
 * backend. They check that the code is drawn and then redrawn after a refresh interval. They also
 * check that a reply arriving before layout is held until the image view has a size. Finally, they
 * check that a rejected session shows an unavailable label and no image.
 */
package io.dalvimex.snappy.client.main.activity.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import io.dalvimex.snappy.BackendTestCase;
import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public class QRCodeActivityTest extends BackendTestCase {

    @Test
    public void showsTheUsersQrCodeAndRefreshesItBeforeItExpires() {
        logIn("4165550180");
        UserProfileActivity account = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        account.findViewById(R.id.qr_container).performClick();
        Intent started = shadowOf(account).getNextStartedActivity();
        QRCodeActivity qr = Robolectric.buildActivity(QRCodeActivity.class, started).setup().get();
        ImageView image = qr.findViewById(R.id.qrcode_image);
        TextView label = qr.findViewById(R.id.qrcode_refresh_label);
        // The code is fetched asynchronously, so the image stays empty until the backend replies.
        waitFor(() -> image.getDrawable() != null);
        // The backend's code lives 300 s; the app refreshes a minute early.
        assertEquals(app.getString(R.string.rewards_qr_code_refresh, 240), label.getText().toString());
        // The drawable must be a BitmapDrawable that holds a bitmap; the cast fails for any other
        // drawable.
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());

        Drawable first = image.getDrawable();
        // Advancing the main looper clock by 240 s runs the refresh the screen scheduled. Without
        // this, the fake clock never reaches it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(240));
        // This compares identity: the refresh must install a new drawable, not redraw the old one.
        waitFor(() -> image.getDrawable() != first);
        assertNotSame(first, image.getDrawable());
    }

    @Test
    public void aCodeThatArrivesBeforeLayoutIsDrawnOnceTheViewHasItsSize() {
        logIn("4165550182");
        // Resumed but not yet shown: the reply lands while the image view has no size.
        ActivityController<QRCodeActivity> controller = Robolectric.buildActivity(QRCodeActivity.class).create().start().resume();
        ImageView image = controller.get().findViewById(R.id.qrcode_image);
        TextView label = controller.get().findViewById(R.id.qrcode_refresh_label);
        // The label shows 240, which means the reply has been handled even though no image is set
        // yet.
        waitFor(() -> app.getString(R.string.rewards_qr_code_refresh, 240).equals(label.getText().toString()));
        // Nothing is drawn while the view is zero-sized; drawing is deferred rather than done at
        // size zero.
        assertNull(image.getDrawable());

        // visible() attaches the window and lays it out. The view gets its size, and only then is
        // the held code drawn.
        controller.visible();
        waitFor(() -> image.getDrawable() != null);
        // The bitmap is rendered at the view's measured width.
        assertEquals(image.getWidth(), ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void anExpiredSessionShowsTheCodeAsUnavailable() {
        logIn("4165550181");
        // Replacing the access token with a value the backend rejects makes the code fetch fail.
        SnappySingleton.getUser().setAccessToken(app, "tok-expired");
        ActivityController<QRCodeActivity> controller = Robolectric.buildActivity(QRCodeActivity.class).setup();
        TextView label = controller.get().findViewById(R.id.qrcode_refresh_label);
        waitFor(() -> app.getString(R.string.rewards_qrcode_currently_unavailable).equals(label.getText().toString()));
        assertNull(((ImageView) controller.get().findViewById(R.id.qrcode_image)).getDrawable());
    }
}
