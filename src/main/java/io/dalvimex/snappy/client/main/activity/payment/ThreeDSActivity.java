package io.dalvimex.snappy.client.main.activity.payment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.util.AppConstants;
import io.dalvimex.snappy.util.SnappyActionBarController;
import io.dalvimex.snappy.util.SnappyActivity;

/**
 * The card issuer's 3-D Secure page for the GLOBAL payment provider, in a WebView. When the page
 * returns to our server the check is over and RESULT_OK is returned; the caller then asks the
 * server for the payment status. Leaving early returns RESULT_CANCELED.
 */
public class ThreeDSActivity extends SnappyActivity {

    public static final String INTENT_REDIRECT_URL = "redirectUrl";

    public static Intent getCreateIntent(Context context, String redirectUrl) {
        Intent intent = new Intent(context, ThreeDSActivity.class);
        intent.putExtra(INTENT_REDIRECT_URL, redirectUrl);
        return intent;
    }

    private WebView webView;
    private String redirectUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_three_ds);

        SnappyActionBarController actionBarController = new SnappyActionBarController(this);
        actionBarController.setTitle(R.string.threeds_title);
        actionBarController.setPreviousVisibility(View.VISIBLE);
        actionBarController.setPreviousClickListener(v -> onBackPressed());

        webView = findViewById(R.id.three_ds_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return onNavigate(request.getUrl().toString());
            }

            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                showLoading();
                onNavigate(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                hideLoading();
            }
        });

        redirectUrl = getIntent().getStringExtra(INTENT_REDIRECT_URL);
        if (redirectUrl == null) {
            onBackPressed();
            return;
        }
        webView.loadUrl(redirectUrl);
    }

    /**
     * The issuer's page sends the browser back to our server once the check is done.
     */
    private boolean onNavigate(String url) {
        if (url != null && !url.equals(redirectUrl) && url.startsWith(AppConstants.SERVER_DOMAIN) && !isFinishing()) {
            hideLoading();
            setResult(RESULT_OK);
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
