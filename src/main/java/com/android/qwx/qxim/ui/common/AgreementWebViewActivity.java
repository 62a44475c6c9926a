package com.android.qwx.qxim.ui.common;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.qwx.qxim.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the user agreement or the privacy policy. "extra_asset_path" is either a file name under
 * assets (e.g. "user_agreement.html") or a full URL; "extra_title" is optional. If a URL fails to
 * load and an asset of the same file name is bundled, that asset is shown instead, so the page
 * can still be read offline and before login.
 */
public class AgreementWebViewActivity extends AppCompatActivity {

    private static final String EXTRA_TITLE = "extra_title";
    private static final String EXTRA_ASSET_PATH = "extra_asset_path";
    private static final String ASSET_PREFIX = "file:///android_asset/";

    private WebView webView;
    private ProgressBar progressBar;
    private boolean fellBackToAsset = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement_webview);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(v -> finish());
        }

        String title = getIntent().getStringExtra(EXTRA_TITLE);
        String path = getIntent().getStringExtra(EXTRA_ASSET_PATH);

        TextView tvTitle = findViewById(R.id.tv_agreement_title);
        if (!TextUtils.isEmpty(title)) {
            tvTitle.setText(title);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        progressBar = findViewById(R.id.progress_bar);
        webView = findViewById(R.id.web_view);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                if (fellBackToAsset && url != null && url.startsWith(ASSET_PREFIX)) {
                    // Back must not return to the URL that failed.
                    view.clearHistory();
                }
                if (TextUtils.isEmpty(title) && !TextUtils.isEmpty(view.getTitle())) {
                    tvTitle.setText(view.getTitle());
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) {
                    loadBundledCopy(request.getUrl());
                }
            }
        });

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

    /**
     * Loads the asset named like the last segment of the failed URL, once, if it is bundled.
     */
    private void loadBundledCopy(Uri failedUrl) {
        if (fellBackToAsset || failedUrl == null || "file".equals(failedUrl.getScheme())) return;
        String name = failedUrl.getLastPathSegment();
        if (TextUtils.isEmpty(name)) return;
        try (InputStream ignored = getAssets().open(name)) {
            fellBackToAsset = true;
            webView.loadUrl(ASSET_PREFIX + name);
        } catch (IOException e) {
            // 无本地副本，保留 WebView 的错误页
        }
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
