/*
 * Shows the privacy policy page from the server in a WebView, with an up button that closes the
 * activity. onCreate registers this activity with a KeyboardObserver on the WebView. The open and
 * close callbacks then change the WebView's bottom margin so the page stays clear of the soft
 * keyboard. The page is loaded once, with two extra HTTP headers.
 */
package com.obravan.main.help;

import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obravan.analytics.Analytics;
import com.obravan.main.BuildConfig;
import com.obravan.main.R;
import com.obravan.main.common.HAActivity;
import com.obravan.utility.KeyboardObserver;
import com.obravan.utility.StringUtils;
import com.obravan.utility.SystemUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Displays the privacy policy in a web view
 */
public class PrivacyPolicy extends HAActivity
        implements KeyboardObserver.SoftKeyboardStateListener {

    private KeyboardObserver keyboardObserver;
    /**
     * These headers are passed only to the single loadUrl call in onCreate.
     */
    Map<String, String> additionalHTTPHeader = new HashMap<String, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_webview);

        Analytics analytics = Analytics.getInstance();
        if (analytics != null) {
            analytics.trackScreen(this,
                    Analytics.ScreenType.PRIVACY_POLICY);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(StringUtils.toCapitalCase(
                    getString(R.string.PRIVACY_POLICY)));
        }

        WebView myWebView = (WebView) findViewById(R.id.webview);
        // The observer watches the WebView, and this activity gets its open, close and resize
        // callbacks.
        keyboardObserver = new KeyboardObserver(myWebView);
        keyboardObserver.addSoftKeyboardStateListener(this);
        myWebView.setWebViewClient(new MyWebClient());

        additionalHTTPHeader.put("TM-App-UserCredentials-Agent", "Mobile/1.0");
        additionalHTTPHeader.put("TM-App-Region", "aa");
        // The path is appended directly to SERVER_URL, so the base URL must end with a separator.
        myWebView.loadUrl(BuildConfig.SERVER_URL + "pages/policies", additionalHTTPHeader);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button closes this screen. The item is still passed on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSoftKeyboardOpened(int keyboardHeightInPx) {
        adjustFrameForKeyboardOpen(keyboardHeightInPx);
    }

    @Override
    public void onSoftKeyboardClosed() {
        adjustFrameForKeyboardClose();
    }

    /**
     * Size changes while the keyboard is open are ignored. The margin is only set on open and
     * reset on close.
     */
    @Override
    public void onSoftKeyboardResized(int keyboardHeight) {}

    private void adjustFrameForKeyboardOpen(int keyboardHeightInPx) {
        View viewInteresting = findViewById(R.id.webview);
        if (viewInteresting == null) return;

        // This cast requires the WebView's parent to be a CoordinatorLayout; any other parent
        // throws ClassCastException.
        CoordinatorLayout.LayoutParams params =
                (CoordinatorLayout.LayoutParams) viewInteresting.getLayoutParams();
        // Example: a keyboard of 800 px and a status bar of 60 give 740. On Lollipop and later the
        // next line subtracts the action bar height minus margin_4, so with 140 and 8 the margin
        // becomes 740 - 132 = 608.
        params.bottomMargin = keyboardHeightInPx - SystemUtil.getStatusBarHeight(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            params.bottomMargin -= SystemUtil.getActionBarHeight(this) - getResources().
                    getDimensionPixelSize(R.dimen.margin_4);
        }

        viewInteresting.setLayoutParams(params);
    }

    private void adjustFrameForKeyboardClose() {
        View viewInteresting = findViewById(R.id.webview);
        if (viewInteresting == null) return;

        CoordinatorLayout.LayoutParams params =
                (CoordinatorLayout.LayoutParams) viewInteresting.getLayoutParams();
        // A zero margin gives the WebView its full height again once the keyboard closes.
        params.bottomMargin = 0;
        viewInteresting.setLayoutParams(params);
    }

    class MyWebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load each link itself instead of handing it to
            // another app.
            return false;
        }

        public boolean shuldOverrideKeyEvent (WebView view, KeyEvent event) {
            return true;
        }

    }

}
