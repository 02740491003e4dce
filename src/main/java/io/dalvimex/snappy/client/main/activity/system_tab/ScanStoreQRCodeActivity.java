/*
 * Runs the back camera through the older Camera API, passes each preview frame to a ZXing QR
 * reader, and returns the first code that getStoreCode accepts. The camera is opened in onResume
 * and released in onPause. The preview starts only once both the camera and the preview surface
 * exist, whichever comes first. Camera permission is requested in onCreate; openCamera does
 * nothing until it is granted, and onRequestPermissionsResult calls it again after a grant. The
 * finished flag is set by the first accepted code and stops further decoding and any reopening of
 * the camera. A refused permission or a missing camera ends with RESULT_CANCELED.
 */
package io.dalvimex.snappy.client.main.activity.system_tab;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.util.AppConstants;
import io.dalvimex.snappy.util.SnappyActionBarController;
import io.dalvimex.snappy.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Scans a store's QR code with the back camera. The code must be a store link, the server domain
 * followed by one of the scan paths and then "store" or "store/table"; the result is that reduced
 * form, returned as "qrCodeUrl". Codes that are no store link are refused and scanning goes on.
 */
public class ScanStoreQRCodeActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String LOG_TAG = "ScanStoreQRCode";
    public static final String INTENT_RESULT_QR_CODE_URL = "qrCodeUrl";

    private Camera camera;
    private SurfaceHolder surfaceHolder;
    /**
     * One reader is reused for all frames; onPreviewFrame resets it after each decode attempt.
     */
    private final QRCodeReader reader = new QRCodeReader();
    // The last refused code, so that the refusal is shown once while the same code stays in view.
    private String lastRefusedCode;
    /**
     * Set once a code is accepted; openCamera and onPreviewFrame check it.
     */
    private boolean finished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_store_qrcode);

        SnappyActionBarController actionBarController = new SnappyActionBarController(this);
        actionBarController.setTitle(R.string.scan_store_qrcode_title);
        actionBarController.setPreviousVisibility(View.VISIBLE);
        actionBarController.setPreviousClickListener(v -> onBackPressed());

        SurfaceView preview = findViewById(R.id.scan_qrcode_preview);
        // surfaceCreated and surfaceDestroyed below keep surfaceHolder up to date for
        // startPreview.
        preview.getHolder().addCallback(this);

        // When permission is already granted, onResume opens the camera with no prompt.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    AppConstants.INTENT_REQUEST_CODE_CAMERA_PERMISSION);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    protected void onPause() {
        // Released before super so the camera is free for other apps as soon as this screen leaves
        // the foreground.
        releaseCamera();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are not handled here.
        if (requestCode != AppConstants.INTENT_REQUEST_CODE_CAMERA_PERMISSION) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // openCamera checks the permission again and returns early if the camera is already
            // open.
            openCamera();
        } else {
            // Without the camera there is nothing to scan with.
            Toast.makeText(this, R.string.error_camera_permission, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void openCamera() {
        // These guards make the call safe to repeat from both onResume and the permission result.
        if (camera != null || finished
                || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // A negative id means the device has no back-facing camera.
        int cameraId = Utils.getBackFacingCameraId();
        if (cameraId < 0) {
            Toast.makeText(this, R.string.error_no_camera, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "Unable to open the camera", e);
            Toast.makeText(this, R.string.error_no_camera, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // The screen is portrait while the back camera's sensor is landscape.
        camera.setDisplayOrientation(90);
        // open runs on the main thread here, so frames are delivered there, and onPreviewFrame can
        // show toasts and call finish.
        camera.setPreviewCallback(this);
        // With no surface yet, surfaceCreated starts the preview later.
        if (surfaceHolder != null) {
            startPreview();
        }
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) {
            // A failed preview leaves the screen open with no frames; the user can still go back.
            Log.e(LOG_TAG, "Unable to start the camera preview", e);
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared first so no frame reaches onPreviewFrame after release.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        surfaceHolder = holder;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        surfaceHolder = null;
        // The camera stays open; surfaceCreated restarts the preview on the next surface.
        if (camera != null) {
            camera.stopPreview();
        }
    }

    /**
     * Decodes one preview frame (NV21, whose first width x height bytes are the luminance).
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames that are still queued after a code was accepted are dropped.
        if (finished || data == null || camera == null) {
            return;
        }
        // Reads the preview size from the camera passed in, once for each frame.
        Camera.Size size = camera.getParameters().getPreviewSize();
        String text;
        try {
            // The crop window is the whole frame, with no mirroring, and only the luminance plane
            // is read.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                    0, 0, size.width, size.height, false);
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            text = result.getText();
        } catch (NotFoundException | ChecksumException | FormatException | IllegalArgumentException e) {
            // No readable code in this frame.
            return;
        } finally {
            // Reset in finally, so state from one frame, decoded or not, does not carry into the
            // next.
            reader.reset();
        }
        onCodeScanned(text);
    }

    private void onCodeScanned(String text) {
        String storeCode = getStoreCode(text);
        if (storeCode == null) {
            // TextUtils.equals is null-safe; a different refused code shows the toast again and
            // replaces the stored one.
            if (!TextUtils.equals(text, lastRefusedCode)) {
                lastRefusedCode = text;
                Toast.makeText(this, R.string.error_store_qrcode, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // Set before releasing, so any frame already queued is ignored.
        finished = true;
        releaseCamera();
        Intent data = new Intent();
        data.putExtra(INTENT_RESULT_QR_CODE_URL, storeCode);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Reduces a store link to "store" or "store/table". The link must be on the server domain and
     * its path must start with one of the scan paths, followed by one or two non-empty segments.
     * Returns null for anything else.
     */
    static String getStoreCode(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        // trim drops whitespace around the scanned text before parsing.
        Uri uri = Uri.parse(text.trim());
        Uri server = Uri.parse(AppConstants.SERVER_DOMAIN);
        // The host is compared, ignoring case, with the host of SERVER_DOMAIN, and only http or
        // https is allowed; query and fragment are never looked at.
        if (uri.getHost() == null || !uri.getHost().equalsIgnoreCase(server.getHost())
                || !("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))) {
            return null;
        }
        String path = uri.getPath();
        if (path == null) {
            return null;
        }
        String rest = null;
        // The scan paths are tried in this order, the first one that prefixes the path wins, and
        // only the text after it is kept.
        for (String scanPath : new String[]{AppConstants.SCAN_PATH, AppConstants.OLD_SCAN_PATH, AppConstants.WEB_SCAN_PATH}) {
            if (path.startsWith(scanPath)) {
                rest = path.substring(scanPath.length());
                break;
            }
        }
        if (rest == null) {
            return null;
        }
        List<String> segments = new ArrayList<>();
        // Empty segments from repeated or trailing slashes are dropped: a remainder of "abc//12/"
        // gives "abc" and "12", returned as "abc/12"; "abc/" gives "abc"; "a/b/c" has three
        // segments and returns null.
        for (String segment : rest.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        if (segments.isEmpty() || segments.size() > 2) {
            return null;
        }
        return TextUtils.join("/", segments);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
