package io.dalvimex.snappy.client.main.activity.account;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.activity.system_tab.SystemAccountFragment;

/**
 * The account screen opened from a store: the account tab's fragment with its back buttons
 * shown, which close this screen.
 */
public class UserProfileActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        // The fragment draws its own header with the back button.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.user_profile_container, SystemAccountFragment.newInstance(true))
                    .commit();
        }
    }
}
