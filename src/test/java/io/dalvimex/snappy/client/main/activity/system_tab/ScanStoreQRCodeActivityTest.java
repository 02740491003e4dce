/*
 * Drives the dine-in flow from a store home through the QR scanner and back. A back-facing camera
 * is registered and the camera permission granted before the store opens. showCode then reads the
 * scanner's private camera field and pushes one made-up preview frame through Robolectric's camera
 * shadow. The scanner's toast, result code and result intent are checked. returnResult hands that
 * result to the home screen, which must then record the table and start the menu.
 */
package io.dalvimex.snappy.client.main.activity.system_tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.menu.StoreMenuActivity;
import io.dalvimex.snappy.client.main.activity.store_tab.StoreHomeActivity;
import io.dalvimex.snappy.client.main.activity.store_tab.StoreTabTestCase;
import io.dalvimex.snappy.util.AppConstants;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;

public class ScanStoreQRCodeActivityTest extends StoreTabTestCase {

    /** Shows a QR code of the text to the camera: one NV21 preview frame, luminance first. */
    private static void showCode(ScanStoreQRCodeActivity scan, String text) throws Exception {
        // The field is found by reflection, so renaming the activity's camera field makes this
        // helper fail with NoSuchFieldException.
        Field field = ScanStoreQRCodeActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scan);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Encoding at the preview size makes the matrix match the frame cell for pixel, so no
        // scaling is needed below.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        // NV21 holds width*height luminance bytes followed by half as many chroma bytes; a 640x480
        // preview needs 460800 bytes. The chroma part is left at zero.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Dark modules become luminance 0 and light ones 255; matrix.get takes x first,
                // and y*width+x walks the frame row by row.
                frame[y * size.width + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        // Hands the frame to the preview callback the scanner registered on this camera.
        shadowOf(camera).invokePreviewCallback(frame);
    }

    @Test
    public void dineInScansTheTableCodeThenOpensTheMenu() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera 0 is registered as back-facing so the scanner has a camera to open.
        ShadowCamera.addCameraInfo(0, back);
        // Granted up front so the scanner does not have to ask for the camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        StoreHomeActivity home = openStore("s1");
        home.findViewById(R.id.dining_mode_dine_in).performClick();
        // follow also checks that the home screen started the scanner for a result with request
        // code 22.
        ScanStoreQRCodeActivity scan = follow(home, ScanStoreQRCodeActivity.class, 22);

        // A code that is no store link is refused and scanning goes on.
        showCode(scan, "https://elsewhere.example/al/cq/scan/s1/7");
        assertEquals(scan.getString(R.string.error_store_qrcode), lastToast());
        assertFalse(scan.isFinishing());

        // The accepted form is the server domain plus the scan path, then store and table. The
        // scanner returns only what follows the scan path.
        showCode(scan, AppConstants.SERVER_DOMAIN + AppConstants.SCAN_PATH + "s1/7");
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals("s1/7", shadowOf(scan).getResultIntent().getStringExtra("qrCodeUrl"));

        // returnResult first asserts that the scanner is finishing.
        returnResult(home, scan);
        // The table number is the part after the slash in the returned path, here "7" from "s1/7".
        assertEquals("7", SnappySingleton.getOrder().getTableNo());
        assertEquals(StoreMenuActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
