/*
 * Shows the user's place in a store's waiting line from the LineupResultREST passed in the intent,
 * and lets them share it, open the store on a map, or leave the line. onCreate reads the intent
 * extras and picks the action bar layout from the just-created flag. It then binds the views and
 * starts an asynchronous store lookup that fills in the address and map link. It also wires the
 * share button and calls updateView, which fills in the code, place, wait time, extra requests and
 * party label. Leaving asks for confirmation and calls removeFromLine. Both the exit button and a
 * successful leave set RESULT_OK and finish with the slide-out animation.
 */
package io.dalvimex.snappy.client.main.activity.lineup;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import cz.msebera.android.httpclient.Header;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.SharingView;
import io.dalvimex.snappy.client.main.view.CircularImageView;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.lineup.LineupResultREST;
import io.dalvimex.snappy.client.model.user.UserREST;
import io.dalvimex.snappy.util.AppConstants;
import io.dalvimex.snappy.util.ImageLoader;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.SnappyRequestCallback;
import io.dalvimex.snappy.util.UIUtils;

public class LineupDetailActivity extends SnappyActivity {
    /**
     * Intent extra key for the Parcelable LineupResultREST to show.
     */
    public static final String INTENT_LINEUP_INFO = "lineupInfo";
    /**
     * Intent extra key for the boolean that picks the just-created action bar and success toast;
     * it defaults to false.
     */
    public static final String INTENT_JUST_CREATED = "lineupJustCreated";

    /**
     * Line entry read from the intent; the share, leave and getLineupCode paths all read its ids
     * and code.
     */
    LineupResultREST lineupInfo;
    TextView shareBtn;
    CircularImageView profile;
    TextView code;
    TextView position;
    TextView positionLabel;
    TextView waitTime;
    TextView waitTimeLabel;
    TextView nameParty;
    ImageView locationBtn;
    TextView address;
    TextView extraRequests;

    public LineupDetailActivity() {
        super(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lineupInfo = getIntent().getParcelableExtra(INTENT_LINEUP_INFO);
        boolean justCreated = getIntent().getBooleanExtra(INTENT_JUST_CREATED, false);

        setContentView(R.layout.activity_lineup_detail);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Only the custom view is shown, so the layout chosen below replaces the default
            // title.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

            if (justCreated) {
                actionBar.setCustomView(R.layout.action_bar_lineup_detail_just_created);
            } else {
                actionBar.setCustomView(R.layout.action_bar_lineup_detail_normal);
            }

            UIUtils.setActionBarStyles(this, actionBar, false);
        }

        ImageView exitBtn = findViewById(R.id.action_bar_exit);
        exitBtn.setOnClickListener(
            (view) -> {
                // Plain exit returns RESULT_OK too, the same result as leaving the line.
                setResult(RESULT_OK);
                finish();
                overridePendingTransition(R.anim.slide_stay, R.anim.slide_out_to_top);
            });

        TextView leaveBtn = findViewById(R.id.action_bar_delete);
        leaveBtn.setOnClickListener((view) -> onLeave());

        profile = findViewById(R.id.lineup_profile_image);
        code = findViewById(R.id.lineup_code);
        position = findViewById(R.id.lineup_position);
        positionLabel = findViewById(R.id.lineup_position_label);
        waitTime = findViewById(R.id.lineup_wait_time);
        waitTimeLabel = findViewById(R.id.lineup_wait_time_label);
        nameParty = findViewById(R.id.lineup_name_party);
        address = findViewById(R.id.lineup_address);

        // The store is fetched only when the entry has a store id. The callback fills in the
        // address and makes the whole address line clickable. The map opens only when the store
        // has GPS coordinates, after locationBtn bounces, and locationBtn is read when the line is
        // tapped.
        if (lineupInfo.storeId != null) {
            SnappySingleton.getInstance()
                .getStoreFromStoreId(
                    this,
                    true,
                    lineupInfo.storeId,
                    (store) -> {
                        if (store != null) {
                            address.setText(store.getAddress());
                            findViewById(R.id.lineup_address_line)
                                .setOnClickListener(
                                    (view) -> {
                                        if (store.getGPSCoordinate() != null) {
                                            UIUtils.bounceView(
                                                locationBtn,
                                                (bounced) ->
                                                    UIUtils.showMap(this, store.getGPSCoordinate(), store.getAddress()));
                                        }
                                    });
                        }
                    });
        }
        UserREST user = SnappySingleton.getUser();
        if (user != null) {
            // The picture is loaded only when the user has a non-empty picture address, with the
            // blank drawable as the placeholder.
            if (!user.getProfilePic().isEmpty()) {
                ImageLoader.loadImage(this, profile, user.getProfilePic(), R.drawable.user_blank);
            }
        }

        locationBtn = findViewById(R.id.lineup_location);

        shareBtn = findViewById(R.id.lineup_share);
        // Each tap fetches the store again. The link is SHARE_URL, then the store id, then the
        // line code; store id "s1" and code "AB12" give SHARE_URL + "/s1/AB12". A failed lookup
        // shows an error toast instead.
        UIUtils.setBounceClick(
            shareBtn,
            (bounced) ->
                SnappySingleton.getInstance()
                    .getStoreFromStoreId(
                        this,
                        true,
                        lineupInfo.storeId,
                        (store) -> {
                            if (store != null) {
                                String code = AppConstants.SHARE_URL + "/" + lineupInfo.storeId + "/" + lineupInfo.code;
                                String title = getString(R.string.share_lineup_title, lineupInfo.storeName);
                                String description =
                                    getString(R.string.share_lineup_description, lineupInfo.storeName, store.getAddress());
                                SharingView.showSharingView(
                                    this, new SharingView.ShareObject(code, title, description, store.getLogoUrl()));
                            } else {
                                Toast.makeText(LineupDetailActivity.this, R.string.error_loading_store, Toast.LENGTH_SHORT)
                                    .show();
                            }
                        }));

        locationBtn = findViewById(R.id.lineup_location);
        extraRequests = findViewById(R.id.lineup_extra_requests);

        // Runs after all the views it writes to have been bound.
        updateView(lineupInfo);

        if (justCreated) {
            Toast.makeText(this, R.string.lineup_success, Toast.LENGTH_SHORT).show();
        }
    }

    public String getLineupCode() {
        return lineupInfo.code;
    }

    /**
     * Fills the views from the given entry. Callers can pass a newer entry than the one held in
     * lineupInfo, which this method does not replace.
     */
    public void updateView(LineupResultREST lineupInfo) {
        code.setText(lineupInfo.code);
        // Position 1 means first in line, so the count and the wait time are hidden and only the
        // label shows.
        if (lineupInfo.position == 1) {
            position.setVisibility(View.GONE);
            positionLabel.setText(R.string.first_in_line);

            waitTime.setVisibility(View.GONE);
            waitTimeLabel.setVisibility(View.GONE);
        } else {
            position.setVisibility(View.VISIBLE);
            // The number shown is the parties ahead, so position 4 shows "3".
            position.setText(Integer.toString(lineupInfo.position - 1));
            positionLabel.setText(R.string.parties_ahead);

            waitTime.setVisibility(View.VISIBLE);
            waitTimeLabel.setVisibility(View.VISIBLE);
            waitTime.setText(String.format(getResources().getString(R.string.time_in_min), lineupInfo.waitTime));
        }

        // Extra requests are shown only when present and non-empty, and hidden otherwise.
        if (!TextUtils.isEmpty(lineupInfo.cpAdditionalRequest)) {
            extraRequests.setText(lineupInfo.cpAdditionalRequest);
            extraRequests.setVisibility(View.VISIBLE);
        } else {
            extraRequests.setVisibility(View.GONE);
        }

        // The party label is the formatted size, prefixed with the name and " - " when a name
        // exists.
        if (lineupInfo.name == null || lineupInfo.name.isEmpty()) {
            nameParty.setText(String.format(getResources().getString(R.string.party_of), lineupInfo.size));
        } else {
            String partyOf = String.format(getResources().getString(R.string.party_of), lineupInfo.size);
            String nameLbl = lineupInfo.name + " - " + partyOf;
            nameParty.setText(nameLbl);
        }
    }

    /**
     * Does nothing without an entry or a store id. Otherwise it asks for confirmation, with a
     * message that depends on allowCancel. "Yes" sends removeFromLine with the entry and store
     * ids, and "No" only closes the dialog.
     */
    private void onLeave() {
        if (lineupInfo == null || lineupInfo.storeId == null) {
            return;
        }
        new AlertDialog.Builder(this)
            .setTitle(R.string.are_you_sure)
            .setMessage(lineupInfo.allowCancel ? R.string.leave_line_primary : R.string.leave_line_non_primary)
            .setPositiveButton(
                R.string.yes,
                (dialog, which) ->
                    SnappyRESTClient.removeFromLine(
                        LineupDetailActivity.this,
                        lineupInfo.id,
                        lineupInfo.storeId,
                        new SnappyRequestCallback<String>() {
                            @Override
                            public void onSuccess(String json, Header[] headers, int i) {
                                setResult(RESULT_OK);
                                finish();
                                overridePendingTransition(R.anim.slide_stay, R.anim.slide_out_to_top);
                            }

                            @Override
                            public void onError(ErrorREST errorREST) {
                                // The server error is shown if it can be, with error_remove_lineup
                                // given as the fallback text.
                                UIUtils.showToastError(LineupDetailActivity.this, errorREST, R.string.error_remove_lineup);
                            }
                        }))
            .setNegativeButton(R.string.no, null)
            .show();
    }
}
