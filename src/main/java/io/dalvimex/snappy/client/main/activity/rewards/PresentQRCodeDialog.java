/*
 * Renders a title, an optional subtitle and a QR code once in onCreate, from three string extras
 * that getCreateIntent packs. The QR bitmap is encoded from the content string with the QRGen
 * library. Nothing is kept after onCreate.
 */
package io.dalvimex.snappy.client.main.activity.rewards;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import net.glxn.qrgen.android.QRCode;

import io.dalvimex.snappy.R;

/**
 * An activity shown as a dialog (dialog theme in the manifest) that presents a redeem code as a
 * QR code for the store's staff to scan: a title, an optional subtitle, the code and a close
 * button.
 */
public class PresentQRCodeDialog extends AppCompatActivity {

    private static final String INTENT_TITLE = "title";
    private static final String INTENT_SUBTITLE = "subtitle";
    private static final String INTENT_CONTENT = "content";

    /**
     * Any of the three values may be null: a null or empty subtitle hides its row, and a null or
     * empty content leaves the image without a bitmap.
     */
    public static Intent getCreateIntent(Activity activity, String title, String subtitle, String content) {
        Intent intent = new Intent(activity, PresentQRCodeDialog.class);
        intent.putExtra(INTENT_TITLE, title);
        intent.putExtra(INTENT_SUBTITLE, subtitle);
        intent.putExtra(INTENT_CONTENT, content);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_present_qr_code);

        String title = getIntent().getStringExtra(INTENT_TITLE);
        String subtitle = getIntent().getStringExtra(INTENT_SUBTITLE);
        String content = getIntent().getStringExtra(INTENT_CONTENT);

        TextView titleView = findViewById(R.id.present_qr_code_title);
        titleView.setText(title);

        TextView subtitleView = findViewById(R.id.present_qr_code_subtitle);
        if (TextUtils.isEmpty(subtitle)) {
            subtitleView.setVisibility(View.GONE);
        } else {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(subtitle);
        }

        ImageView qrCode = findViewById(R.id.present_qr_code_image);
        if (!TextUtils.isEmpty(content)) {
            // Width and height both come from one dimension resource, so the bitmap is square and
            // sized in pixels for the device's density.
            int size = getResources().getDimensionPixelSize(R.dimen.present_qr_code_size);
            Bitmap bitmap = QRCode.from(content).withSize(size, size).bitmap();
            qrCode.setImageBitmap(bitmap);
        }

        // Closing only finishes the activity; no result is set.
        findViewById(R.id.present_qr_code_close).setOnClickListener(v -> finish());
    }
}
