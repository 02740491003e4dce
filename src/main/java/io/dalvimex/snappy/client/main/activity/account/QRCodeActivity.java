/*
 * Shows the user's QR code and keeps it fresh while the screen is in the foreground. onResume
 * starts refreshQRCode, which cancels any pending refresh, fetches a token and draws it as a QR
 * bitmap. It then schedules the next refresh through qrCodeRefreshHandler, one minute before
 * expiry on success or after one minute on failure. onPause removes the pending runnable, so the
 * loop runs only between resume and pause. Each callback first checks that the activity is still
 * valid before touching views.
 */
package io.dalvimex.snappy.client.main.activity.account;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.user.UserQRCode;
import io.dalvimex.snappy.util.AsyncTaskCallback;
import io.dalvimex.snappy.util.SnappyActionBarController;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.UIUtils;

import net.glxn.qrgen.android.QRCode;

public class QRCodeActivity extends SnappyActivity {

    public QRCodeActivity () {
        super(true);
    }

    SnappyActionBarController actionBarController;

    /**
     * Created during field initialization, so it posts to the thread that constructs the activity.
     */
    Handler qrCodeRefreshHandler = new Handler();
    Runnable qrCodeRefreshRunnable = new Runnable() {

        @Override
        public void run() {
            refreshQRCode();
        }

    };
    ImageView qrCode;
    TextView qrCodeRefreshLabel;
    ProgressBar qrCodeProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_qrcode);

        actionBarController = new SnappyActionBarController(this);
        actionBarController.setPreviousVisibility(View.GONE);
        actionBarController.setNextVisibility(View.GONE);
        actionBarController.setCancelVisibility(View.GONE);
        actionBarController.setDoneVisibility(View.VISIBLE);
        actionBarController.setTitle(R.string.account_qr_code);
        actionBarController.setDoneClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                QRCodeActivity.this.finish();
            }
        });

        qrCode = (ImageView) findViewById(R.id.qrcode_image);
        qrCodeRefreshLabel = (TextView) findViewById(R.id.qrcode_refresh_label);
        qrCodeProgress = (ProgressBar) findViewById(R.id.qr_code_progress);
    }

    private void refreshQRCode() {
        // Note: this is also called from onResume
        qrCodeProgress.setVisibility(View.VISIBLE);

        // Removing any pending run keeps at most one refresh scheduled, for example when onResume
        // runs while a timer is still waiting.
        qrCodeRefreshHandler.removeCallbacks(qrCodeRefreshRunnable);

        if (!UIUtils.isActivityStillValid(this)) {
            return;
        }
        SnappyRESTClient.getUserQRCode(this, new AsyncTaskCallback<UserQRCode>() {

            @Override
            public void onCallback(UserQRCode qrCodeResult) {
                // The reply can arrive after the activity has finished, so views are touched only
                // while it is still valid.
                if (!UIUtils.isActivityStillValid(QRCodeActivity.this)) {
                    return;
                }

                qrCodeProgress.setVisibility(View.GONE);

                // A null result shows the unavailable message and retries after 60 seconds.
                if (qrCodeResult == null) {
                    Toast.makeText(QRCodeActivity.this, R.string.rewards_qrcode_currently_unavailable,
                            Toast.LENGTH_LONG).show();
                    qrCodeRefreshLabel.setText(R.string.rewards_qrcode_currently_unavailable);
                    qrCodeRefreshHandler.postDelayed(qrCodeRefreshRunnable, 60 * 1000);
                    return;
                }
                else {
                    String qrcodeContent = "https://qrhost.example/app/user/" + qrCodeResult.qrCodeToken;

                    // The QR bitmap is built from the url plus token, then scaled to the
                    // ImageView's size.
                    final Bitmap qrCodePng = QRCode.from(qrcodeContent).bitmap();

                    // Scales to the ImageView's size, which stays 0 until layout has run: a reply
                    // that lands before the first layout is drawn once the view has its size.
                    if (qrCode.getWidth() > 0) {
                        qrCode.setImageBitmap(UIUtils.BITMAP_RESIZER(qrCodePng, qrCode.getWidth(), qrCode.getHeight()));
                    } else {
                        qrCode.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                            @Override
                            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                qrCode.removeOnLayoutChangeListener(this);
                                qrCode.setImageBitmap(UIUtils.BITMAP_RESIZER(qrCodePng, qrCode.getWidth(), qrCode.getHeight()));
                            }
                        });
                    }

                    // refresh one minute before the code expires
                    int countdown = qrCodeResult.expiredTimeInSeconds - 60;
                    if (countdown < 15) {
                        countdown = 15; // display 15 seconds at least
                    }
                    qrCodeRefreshLabel.setText(getString(R.string.rewards_qr_code_refresh, countdown));

                    // The countdown is in seconds, so 240 becomes 240000 ms for postDelayed.
                    qrCodeRefreshHandler.postDelayed(qrCodeRefreshRunnable, countdown * 1000); // convert to milliseconds

                }
            }
        }, new AsyncTaskCallback<ErrorREST> () {

            @Override
            public void onCallback(ErrorREST error) {
                if (!UIUtils.isActivityStillValid(QRCodeActivity.this)) {
                    return;
                }
                qrCodeProgress.setVisibility(View.GONE);

                // The old image is cleared, so an expired code is not left on screen after a
                // failure.
                qrCode.setImageDrawable(null);
                qrCodeRefreshLabel.setText(R.string.rewards_qrcode_currently_unavailable);

                UIUtils.showToastError(QRCodeActivity.this, error, R.string.rewards_qrcode_currently_unavailable);

                qrCodeRefreshHandler.postDelayed(qrCodeRefreshRunnable, 60 * 1000); // refresh every minute in error case

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshQRCode();
    }

    @Override
    public void onPause() {
        super.onPause();

        qrCodeRefreshHandler.removeCallbacks(qrCodeRefreshRunnable);
    }
}
