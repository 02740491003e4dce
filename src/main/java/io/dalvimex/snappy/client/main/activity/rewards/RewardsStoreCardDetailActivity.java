/*
 * Shows one store's rewards card, taken from the launching Intent, together with a personal QR
 * code that keeps itself current while the screen is in the foreground. onCreate binds the views,
 * wires the close and history buttons and paints the header through setRewardsItem. onResume
 * clears the paused flag and calls refreshQRCode, which fetches a token, hands bitmap rendering to
 * the background QRGenTask and schedules the next refresh on the Handler. onPause sets the flag
 * and cancels the pending callback. The Handler, its single Runnable and the paused flag are the
 * state these steps share.
 */
package io.dalvimex.snappy.client.main.activity.rewards;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.reward.CustomerStoreRewardsREST;
import io.dalvimex.snappy.util.ImageLoader;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;

import java.lang.ref.WeakReference;

import net.glxn.qrgen.android.QRCode;

public class RewardsStoreCardDetailActivity extends SnappyActivity {

    /**
     * Extra key under which callers put the parcelable rewards item;
     * SystemRewardsFragment.showCardDetails fills it and onCreate reads it back.
     */
    public static final String INTENT_REWARDS_ITEM = "rewardsItem";

    CustomerStoreRewardsREST rewardsItem;

    Button historyBtn;
    ImageButton closeBtn;

    ProgressBar qrCodeProgress;
    ImageView qrCode;
    TextView qrCodeRefreshLabel;
    ImageView headerImage;

    Handler qrCodeRefreshHandler = new Handler();
    /**
     * One Runnable instance is kept so that removeCallbacks cancels exactly the refresh that was
     * posted earlier.
     */
    Runnable qrCodeRefreshRunnable = () -> RewardsStoreCardDetailActivity.this.refreshQRCode();

    /**
     * True between onPause and onResume; while it is set, refreshQRCode returns at once, so a
     * refresh that fires in that window does nothing.
     */
    boolean paused;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rewards_store_card_detail);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // The extra may be absent, giving null; the history click handler checks for that before
        // reading the item's fields.
        CustomerStoreRewardsREST item = getIntent().getParcelableExtra(INTENT_REWARDS_ITEM);
        headerImage = findViewById(R.id.rewards_header_image);
        qrCodeProgress = findViewById(R.id.rewards_qr_code_progress);
        qrCode = findViewById(R.id.rewards_qr_code);
        qrCodeRefreshLabel = findViewById(R.id.rewards_qr_code_refresh_label);

        closeBtn = findViewById(R.id.rewards_close);
        closeBtn.setOnClickListener(v -> finish());

        historyBtn = findViewById(R.id.rewards_history);
        historyBtn.setOnClickListener(v -> {
            if (item == null) {
                return;
            }
            // Passes the store id, name and card image URL to the history screen, which slides in
            // from the right.
            Intent intent = new Intent(RewardsStoreCardDetailActivity.this, RewardsHistoryActivity.class);
            intent.putExtra("storeId", item.storeId);
            intent.putExtra("storeName", item.storeName);
            intent.putExtra("storeImage", item.rewardsCardUrl);
            startActivity(intent);
            RewardsStoreCardDetailActivity.this.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        });
        setRewardsItem(item);
    }

    /**
     * White-labeled apps always get the bundled card background; otherwise an empty card URL falls
     * back to the same background, and a non-empty one is loaded from the network with that
     * background passed along.
     */
    private void setRewardsItem(CustomerStoreRewardsREST rewardsItem) {
        if (Utils.isWhiteLabeledApp(RewardsStoreCardDetailActivity.this)) {
            headerImage.setImageResource(R.drawable.rewards_card_bg);
        }
        else {
            if (TextUtils.isEmpty(rewardsItem.rewardsCardUrl)) {
                headerImage.setImageResource(R.drawable.rewards_card_bg);
            }
            else {
                ImageLoader.loadImage(RewardsStoreCardDetailActivity.this, headerImage, rewardsItem.rewardsCardUrl, R.drawable.rewards_card_bg);
            }
        }
        this.rewardsItem = rewardsItem;
        historyBtn.setVisibility(View.VISIBLE);
    }

    private void refreshQRCode() {
        if (paused) {
            return;
        }
        qrCodeProgress.setVisibility(View.VISIBLE);
        // Drops any refresh already queued, so a call from onResume does not leave a second timer
        // running beside the new one.
        qrCodeRefreshHandler.removeCallbacks(qrCodeRefreshRunnable);
        if (!UIUtils.isActivityStillValid(RewardsStoreCardDetailActivity.this)) {
            return;
        }

        SnappyRESTClient.getUserQRCode(this, userQRCode -> {
            // The answer can arrive after the screen is gone, so validity is checked again before
            // any view is touched.
            if (!UIUtils.isActivityStillValid(RewardsStoreCardDetailActivity.this)) {
                return;
            }

            // No token came back: the label says the code is unavailable and another attempt is
            // posted after 60000 ms, one minute.
            if (userQRCode == null) {
                Toast.makeText(this, R.string.rewards_qrcode_currently_unavailable, Toast.LENGTH_LONG).show();
                qrCodeRefreshLabel.setText(R.string.rewards_qrcode_currently_unavailable);
                qrCodeRefreshHandler.postDelayed(qrCodeRefreshRunnable, 60000);
                qrCodeProgress.setVisibility(View.GONE);
            }
            else {
                String data = "https://rewards.example/app/user/" + userQRCode.qrCodeToken;
                // Rendering runs off the main thread at the image view's current pixel size.
                new QRGenTask(data, RewardsStoreCardDetailActivity.this, qrCode.getWidth(), qrCode.getHeight()).execute();

                // Refresh a minute before expiry.
                int seconds = userQRCode.expiredTimeInSeconds - 60;
                // Floor of 15 seconds. For example, an expiry of 300 s gives a refresh after 240
                // s, while an expiry of 50 s gives -10, which is raised to 15; the label shows the
                // same number of seconds that is posted in milliseconds.
                if (seconds < 15) {
                    seconds = 15;
                }
                qrCodeRefreshLabel.setText(getString(R.string.rewards_qr_code_refresh, seconds));
                qrCodeRefreshHandler.postDelayed(qrCodeRefreshRunnable, seconds * 1000);
            }
        }, reason -> {
            // On a request error the old code is cleared, so a stale image is not left on screen,
            // and a retry is posted after one minute.
            if (!UIUtils.isActivityStillValid(RewardsStoreCardDetailActivity.this)) {
                return;
            }
            qrCodeProgress.setVisibility(View.GONE);
            qrCode.setImageDrawable(null);
            qrCodeRefreshLabel.setText(R.string.rewards_qrcode_currently_unavailable);
            UIUtils.showToastError(this, reason, R.string.rewards_qrcode_currently_unavailable);
            qrCodeRefreshHandler.postDelayed(qrCodeRefreshRunnable, 60000);
        });
    }

    /**
     * Being static, the task holds no implicit reference to the activity; the WeakReference lets a
     * closed activity be collected before rendering ends.
     */
    private static class QRGenTask extends AsyncTask<Void, Void, Bitmap> {

        private String url;
        private int width, height;
        private WeakReference<RewardsStoreCardDetailActivity> activityReference;

        QRGenTask(String url, RewardsStoreCardDetailActivity activity, int width, int height) {
            activityReference = new WeakReference<>(activity);
            this.url = url;
            this.width = width;
            this.height = height;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            // QRGen encodes the string into a bitmap of the given width and height.
            return QRCode.from(url)
                    .withSize(width, height)
                    .bitmap();
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            RewardsStoreCardDetailActivity activity = activityReference.get();
            // If the activity has been collected or is finishing, the bitmap is discarded.
            if (activity != null && !activity.isFinishing()) {
                activity.qrCode.setImageBitmap(bitmap);
                activity.qrCodeProgress.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Must be cleared before refreshQRCode, which otherwise returns immediately.
        paused = false;
        refreshQRCode();
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        // A request still in flight may post a new refresh when it answers, but that refresh
        // returns at once while paused is true, and the next onResume removes it before requesting
        // again.
        qrCodeRefreshHandler.removeCallbacks(qrCodeRefreshRunnable);
    }
}
