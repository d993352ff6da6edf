package com.wellelio.nutapp.ui.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.wellelio.nutapp.R;

/**
 * Shows the page of a push notification (extra "URL") in a WebView; links open inside it, and
 * Back goes back through its pages before it closes.
 */
public class JumpWebViewActivity extends Activity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jump_web);
        View progress = findViewById(R.id.pb_jump);
        webView = findViewById(R.id.wv_jump);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
                setTitle(view.getTitle());
            }
        });
        webView.loadUrl(getIntent().getStringExtra("URL"));
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
