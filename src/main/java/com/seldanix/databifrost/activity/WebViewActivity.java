package com.seldanix.databifrost.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.seldanix.databifrost.R;
import com.seldanix.databifrost.common.Utils;

/**
 * Shows the "url" extra under the "title" extra. When the optional "local" extra (an absolute
 * file path) is given, that copy is shown instead whenever the online page fails to load, e.g.
 * with no network. Opened from the privacy dialog, so it never asks for the privacy agreement.
 */
public class WebViewActivity extends BaseActivity {
    private static final String TAG = "WebViewActivity";
    private WebView webView;
    private String localUrl = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        if (Utils.isTablet()) {
            setMaxWidthAsScreenWidth(R.id.activity_webview_layout);
        }

        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        String url = intent.getStringExtra("url");
        String local = intent.getStringExtra("local");
        if (!Utils.isNullOrEmpty(local)) {
            localUrl = "file://" + local;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Needed to open the local copy under getFilesDir().
        webView.getSettings().setAllowFileAccess(null != localUrl);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) {
                    Log.w(TAG, "load '" + request.getUrl() + "' failed: " + error.getDescription());
                    loadLocal(view, request);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (request.isForMainFrame()) {
                    Log.w(TAG, "load '" + request.getUrl() + "' failed: " + errorResponse.getStatusCode());
                    loadLocal(view, request);
                }
            }
        });

        webView.loadUrl(url);
        Log.d(TAG, "onCreate: " + url);
    }

    /**
     * Falls back to the local copy, unless it is the page that failed.
     */
    private void loadLocal(WebView view, WebResourceRequest request) {
        if (null != localUrl && !localUrl.equals(request.getUrl().toString())) {
            view.loadUrl(localUrl);
        }
    }

    @Override
    public void onBackPressed() {
        // Steps back through the page history first; leaves only from the first page.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
