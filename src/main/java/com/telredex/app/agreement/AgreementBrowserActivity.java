/*
 * Shows a provisioning terms page in a WebView. The launching intent's int extra "type" (1 when
 * absent) and this app's package name are filled into the query of a fixed URL.
 */
package com.telredex.app.agreement;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.webkit.WebView;

import com.telredex.app.themedday.R;

public class AgreementBrowserActivity extends Activity {
    private WebView mWebView;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        int type = intent.getIntExtra("type", 1);
        String url = String.format("http://app.provider.example/etc/provision?p_type=%d&p_pack=%s", type, getPackageName());
        setContentView(R.layout.activity_agreement_browser);

        mWebView = findViewById(R.id.webView);
        mWebView.loadUrl(url);

    }
}
