/*
 * Shows a settings screen with four status rows: Bluetooth, internet, notifications and location
 * permission. Each row has a dot indicator and a button. updateView reads each status and paints
 * the dot red and shows the button when the feature is off, or paints it green and hides the
 * button when it is on. Tapping a visible button launches the matching system screen so the user
 * can switch the feature on. updateView runs at the end of onCreate, after every view is looked
 * up, and again from the Bluetooth and internet status callbacks; the Done action in the bar
 * closes the screen.
 */
package io.dalvimex.snappy.client.main.activity.account;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import androidx.core.app.NotificationManagerCompat;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.util.SnappyActionBarController;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.Utils;

public class SettingsActivity extends SnappyActivity {

    /**
     * Each feature has a button and an indicator pair; updateView keeps them in step, so the
     * button is visible exactly when the indicator is red.
     */
    ImageView bluetoothBtn;
    ImageView bluetoothIndicator;

    ImageView internetBtn;
    ImageView internetIndicator;

    ImageView notificationBtn;
    ImageView notificationIndicator;

    ImageView locationBtn;
    ImageView locationIndicator;

    SnappyActionBarController actionBarController;

    public SettingsActivity() {
        super(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_settings);

        // The Done button only calls finish, so leaving the screen saves nothing and simply
        // returns to the previous activity.
        actionBarController = new SnappyActionBarController(this);
        actionBarController.setDoneVisibility(View.VISIBLE);
        actionBarController.setTitle(R.string.account_settings);
        actionBarController.setDoneClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // These lookups must follow setContentView, because findViewById searches the layout that
        // call inflated.
        bluetoothBtn = (ImageView)findViewById(R.id.settings_bluetooth_btn);
        bluetoothIndicator = (ImageView) findViewById(R.id.settings_bluetooth_indicator);

        internetBtn = (ImageView)findViewById(R.id.settings_internet_btn);
        internetIndicator = (ImageView) findViewById(R.id.settings_internet_indicator);

        notificationBtn = (ImageView)findViewById(R.id.settings_notification_btn);
        notificationIndicator = (ImageView) findViewById(R.id.settings_notification_indicator);

        locationBtn = (ImageView)findViewById(R.id.settings_location_btn);
        locationIndicator = (ImageView) findViewById(R.id.settings_location_indicator);

        bluetoothBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ask the user to turn bluetooth on
                Intent turnBTon = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                SettingsActivity.this.startActivity(turnBTon);
            }
        });

        internetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // open the wifi settings
                Intent turnInternetOn = new Intent(Settings.ACTION_WIFI_SETTINGS);
                SettingsActivity.this.startActivity(turnInternetOn);
            }
        });

        notificationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // open this app's details page in the system settings
                Intent turnOnNotifications = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The details-settings action needs a package: URI naming which app's page to
                // open; here it is this app's own package.
                turnOnNotifications.setData(Uri.parse("package:" + getApplication().getPackageName()));
                SettingsActivity.this.startActivity(turnOnNotifications);
            }
        });

        // Runs last because it reads every field assigned above; calling it earlier would hit
        // unassigned views.
        updateView();
    }

    /**
     * Each block uses View.INVISIBLE rather than GONE, so a hidden button still keeps its space
     * and the rows do not shift when a status changes.
     */
    public void updateView(){
        if(!Utils.isBluetoothEnabled()){
            bluetoothIndicator.setImageResource(R.drawable.reddot);
            bluetoothBtn.setVisibility(View.VISIBLE);
        }
        else {
            bluetoothIndicator.setImageResource(R.drawable.greendot);
            bluetoothBtn.setVisibility(View.INVISIBLE);
        }

        if(!Utils.isInternetAvailable(this)){
            internetIndicator.setImageResource(R.drawable.reddot);
            internetBtn.setVisibility(View.VISIBLE);
        }
        else {
            internetIndicator.setImageResource(R.drawable.greendot);
            internetBtn.setVisibility(View.INVISIBLE);
        }

        if(!NotificationManagerCompat.from(this).areNotificationsEnabled()){
            notificationIndicator.setImageResource(R.drawable.reddot);
            notificationBtn.setVisibility(View.VISIBLE);
        }
        else {
            notificationIndicator.setImageResource(R.drawable.greendot);
            notificationBtn.setVisibility(View.INVISIBLE);
        }

        if(!Utils.isLocationServicesPermissionGranted(this)){
            locationIndicator.setImageResource(R.drawable.reddot);
            locationBtn.setVisibility(View.VISIBLE);
            // This listener is attached only here, in the not-granted branch. Each call while
            // permission is missing replaces it with an identical one. Unlike the notification
            // button, it opens the system location settings rather than this app's page.
            locationBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            });
        }
        else {
            locationIndicator.setImageResource(R.drawable.greendot);
            locationBtn.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Ignores the connected flag and rebuilds all four rows, so notification and location states
     * are also re-read whenever connectivity changes.
     */
    @Override
    public boolean handleOnInternetStatusChange(boolean connected) {
        updateView();
        return true;
    }

    /**
     * Refreshes every row the same way as the internet callback and also returns true.
     */
    @Override
    public boolean handleOnBluetoothStatusChange() {
        updateView();
        return true;
    }
}
