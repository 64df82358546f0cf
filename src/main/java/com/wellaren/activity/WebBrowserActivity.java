/*
 * Shows the "URL" extra in a WebView built in code, with JavaScript on and a plain WebViewClient,
 * so followed links load in the same view. The chrome client copies each non-empty page title into
 * the action bar. WebActionActivity uses this class unchanged.
 */
package com.wellaren.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The in-app browser: shows the extra "URL" in its own WebView, where links stay, with the page's
 * title in the action bar.
 */
public class WebBrowserActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // A null or empty title is ignored, so the action bar keeps its previous text.
                if (!TextUtils.isEmpty(title)) {
                    getSupportActionBar().setTitle(title);
                }
            }
        });
        webView.loadUrl(getIntent().getStringExtra("URL"));
    }
}
