/*
 * Loads one page into a WebView, from the app's assets or from a URL named in the intent, under a
 * title bar. onCreate reads both extras, sets the title, installs a WebViewClient that hides the
 * progress bar and can take the page's own title, then starts the load. Back presses walk the
 * WebView's history before closing, and onDestroy releases the WebView.
 */
package com.android.qwx.qxim.ui.common;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.qwx.qxim.R;

/**
 * Shows the user agreement or the privacy policy. "extra_asset_path" is either a file name under
 * assets (e.g. "user_agreement.html") or a full URL; "extra_title" is optional.
 */
public class AgreementWebViewActivity extends AppCompatActivity {

    private static final String EXTRA_TITLE = "extra_title";
    private static final String EXTRA_ASSET_PATH = "extra_asset_path";
    private static final String ASSET_PREFIX = "file:///android_asset/";

    private WebView webView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement_webview);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // The toolbar's navigation icon closes the screen.
            toolbar.setNavigationOnClickListener(v -> finish());
        }

        String title = getIntent().getStringExtra(EXTRA_TITLE);
        String path = getIntent().getStringExtra(EXTRA_ASSET_PATH);

        TextView tvTitle = findViewById(R.id.tv_agreement_title);
        if (!TextUtils.isEmpty(title)) {
            tvTitle.setText(title);
        }
        if (getSupportActionBar() != null) {
            // The action bar's own title is hidden because tv_agreement_title shows the title
            // instead.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        progressBar = findViewById(R.id.progress_bar);
        webView = findViewById(R.id.web_view);
        // The client is installed before loadUrl so the finish of the first load is reported to
        // it.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                // The page title is used only when no extra_title was given: with title null and a
                // page titled "Privacy", tv_agreement_title shows "Privacy".
                if (TextUtils.isEmpty(title) && !TextUtils.isEmpty(view.getTitle())) {
                    tvTitle.setText(view.getTitle());
                }
            }
        });

        // Without a path there is nothing to show, so the screen closes; the return keeps the
        // progress bar hidden and skips the load.
        if (TextUtils.isEmpty(path)) {
            finish();
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        if (path.startsWith("http://") || path.startsWith("https://") || path.startsWith("file://")) {
            webView.loadUrl(path);
        } else {
            webView.loadUrl(ASSET_PREFIX + path);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first steps to the previous page inside the WebView; the activity closes only when
        // there is no history left.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // The WebView is destroyed before super.onDestroy so it releases its resources while
            // the activity is still being torn down.
            webView.destroy();
        }
        super.onDestroy();
    }
}
