package com.synerio.library.activities;

import android.os.Bundle;
import android.webkit.WebView;

import com.synerio.library.R;

/**
 * Shows the page of the "url" extra, such as a bundled HTML asset.
 */
public class NavigatorActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.no_anim, R.anim.slide_out_down);
    }
}
