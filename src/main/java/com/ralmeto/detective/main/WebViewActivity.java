package com.ralmeto.detective.main;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.ralmeto.detective.utils.HttpUtils;

/**
 * Shows the page of the "URL" extra (privacy policy, terms of service).
 */
public class WebViewActivity extends ActionBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIvBack.setVisibility(View.VISIBLE);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(HttpUtils.toServer(getIntent().getStringExtra("URL")));
    }
}
