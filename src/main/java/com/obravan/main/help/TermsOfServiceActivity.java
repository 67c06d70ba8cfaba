package com.obravan.main.help;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obravan.analytics.Analytics;
import com.obravan.main.BuildConfig;
import com.obravan.main.R;
import com.obravan.main.common.HAActivity;
import com.obravan.utility.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Displays the terms of service in a web view, the same way PrivacyPolicy shows the policies
 * page.
 */
public class TermsOfServiceActivity extends HAActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_webview);

        Analytics analytics = Analytics.getInstance();
        if (analytics != null) {
            analytics.trackScreen(this, Analytics.ScreenType.TERMS_OF_SERVICE);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(StringUtils.toCapitalCase(getString(R.string.TERMS_OF_SERVICE)));
        }

        WebView webView = (WebView) findViewById(R.id.webview);
        // Links open inside this web view.
        webView.setWebViewClient(new WebViewClient());

        // The same headers as the policies page; they go only with this first request.
        Map<String, String> additionalHTTPHeader = new HashMap<String, String>();
        additionalHTTPHeader.put("TM-App-UserCredentials-Agent", "Mobile/1.0");
        additionalHTTPHeader.put("TM-App-Region", "aa");
        webView.loadUrl(BuildConfig.SERVER_URL + "pages/terms", additionalHTTPHeader);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
