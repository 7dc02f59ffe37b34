package com.seldanix.databifrost.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.seldanix.databifrost.R;
import com.seldanix.databifrost.common.Utils;

/**
 * Shows the "url" extra under the "title" extra, or the optional "local" extra (an absolute file
 * path of the same page's copy) when it is given. Opened from the privacy dialog, so it never asks
 * for the privacy agreement.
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
        webView.setWebViewClient(new WebViewClient());

        // The local copy ships with this version, so it is preferred; the online page otherwise.
        webView.loadUrl(null != localUrl ? localUrl : url);
        Log.d(TAG, "onCreate: " + url);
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
