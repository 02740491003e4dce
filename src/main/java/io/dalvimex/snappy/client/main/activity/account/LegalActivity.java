/*
 * Each row passes its constant URL to openUrl, which fires an ACTION_VIEW intent. The back button
 * only finishes, so nothing is returned to the caller.
 */
package io.dalvimex.snappy.client.main.activity.account;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.util.AppConstants;
import io.dalvimex.snappy.util.SnappyActionBarController;

/**
 * Legal information: two rows that open the terms of service and the privacy policy in the
 * browser.
 */
public class LegalActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legal);

        SnappyActionBarController actionBarController = new SnappyActionBarController(this);
        actionBarController.setTitle(R.string.legal_title);
        actionBarController.setPreviousVisibility(View.VISIBLE);
        actionBarController.setPreviousClickListener(v -> finish());

        findViewById(R.id.legal_terms).setOnClickListener(v -> openUrl(AppConstants.TERMS_URL));
        findViewById(R.id.legal_privacy).setOnClickListener(v -> openUrl(AppConstants.PRIVACY_URL));
    }

    private void openUrl(String url) {
        try {
            // Whichever app handles the view intent opens the address. If none is installed, the
            // catch below absorbs the failure and the tap does nothing.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // No browser installed; nothing to open the page with.
        }
    }
}
