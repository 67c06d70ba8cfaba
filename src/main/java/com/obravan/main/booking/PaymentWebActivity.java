/*
 * Loads a payment page in a WebView by POSTing the booking's payment fields to its submit URL,
 * then decides the outcome from the URLs the page moves to. Navigations come in through
 * shouldOverrideUrlLoading, and main-frame requests through shouldInterceptRequest. Both reach
 * handleOverrideURL, which maps a URL to success, failure or cancel. Each outcome, and each back,
 * up or main-frame load error, goes through handlePaymentResult, which returns the payment data
 * with a code and finishes. KeyboardObserver callbacks change the content view's bottom margin
 * while the soft keyboard is open.
 */
package com.obravan.main.booking;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.obravan.main.R;
import com.obravan.main.common.HAActivity;
import com.obravan.models.api.ReserveData;
import com.obravan.utility.KeyboardObserver;
import com.obravan.utility.SystemUtil;
import com.obravan.views.LoadingView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

public class PaymentWebActivity extends HAActivity implements KeyboardObserver.SoftKeyboardStateListener {

    /**
     * The activity result is always RESULT_OK, so callers tell these three outcomes apart only by
     * the key_payment_result extra.
     */
    public static final int PAYMENT_SUCCESS = 0;
    public static final int PAYMENT_FAILURE = 1;
    public static final int PAYMENT_CANCEL = 2;

    private LoadingView   loadingView;
    private WebView       webView;
    /**
     * Comes from the "data" extra and is also sent back in every result intent; while it is null,
     * no page is loaded.
     */
    private ReserveData   paymentData;
    private KeyboardObserver keyboardObserver;

    //****************************************************************************************
    //region Life Cycle
    //****************************************************************************************

    @Override
    protected void onCreate(Bundle savedInstanceState) { // Permet d'initialiser votre activité
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_webview);
        loadingView = (LoadingView)findViewById(R.id.loadingView);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (getIntent() != null) {
            paymentData = (ReserveData) getIntent().getParcelableExtra("data");
        }

        if (paymentData != null) {
            // The spinner is shown before the first POST; onPageStarted and onPageFinished show
            // and hide it again for each later page.
            loadingView.showLoading(null);
            loadingView.setBackgroundColor(Color.TRANSPARENT); //initial load
            loadingView.hideLoadingText(true);
            initializeWebView();
        }
    }

    private void initializeWebView() {
        // Without payment data there is nothing to post, so the activity closes without calling
        // setResult, which the caller receives as RESULT_CANCELED.
        if (paymentData == null) {
            finish();
            return;
        }

        // Settings, client and keyboard observer are set up only once, but the POST below runs on
        // every call.
        if (webView == null) {
            webView = (WebView) findViewById(R.id.payment_web_view);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.getSettings().setDatabaseEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            // The cookie calls are API 21 methods, so they run only where that level is reached.
            if(SystemUtil.isLollipopAndAbove()) {
                configureAcceptWebViewCookies(webView);
            }
           // Inside the anonymous client, "this" is the client, so the activity is kept here to
           // use as the Toast context.
           final PaymentWebActivity activity = this;
            webView.setWebViewClient(new WebViewClient() {

                // Returning true stops the WebView from loading a URL that settled the payment,
                // and false lets it load as usual.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return handleOverrideURL(url);
                }

                @TargetApi(Build.VERSION_CODES.N)
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    String url = request.getUrl().toString();
                    return handleOverrideURL(url);
                }

                // Requests that are not navigations (a posted form's answer) are matched here, on
                // a background thread, so the result is handled on the UI thread. The match
                // result is ignored, and the request still loads normally. From API 21 only the
                // page itself is matched, not its images and scripts; before that this overload
                // can't tell them apart.
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                    if (!SystemUtil.isLollipopAndAbove()) {
                        handleInterceptedURL(url);
                    }
                    return super.shouldInterceptRequest(view, url);
                }

                @TargetApi(Build.VERSION_CODES.N)
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    String url = request.getUrl().toString();
                    if (request.isForMainFrame()) {
                        handleInterceptedURL(url);
                    }
                    return super.shouldInterceptRequest(view, request);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    Log.d("PAYMENT pageStarted:-", url);
                    loadingView.showLoading(null);
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    Log.d("PAYMENT pageFinished:-", url);
                    loadingView.hideLoading();
                    // flush writes cookies held in memory to storage so they outlast the activity;
                    // the method exists from API 21.
                    if (Build.VERSION.SDK_INT >= 21) {
                        CookieManager.getInstance().flush();
                    }
                    super.onPageFinished(view, url);

                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Toast.makeText(activity, "Oh no! " + description, Toast.LENGTH_SHORT).show();
                    handlePaymentResult(PAYMENT_FAILURE);
                }

                // On API 23+ this overload is also reported for subresources; only a failed page
                // ends payment as a failure.
                @TargetApi(android.os.Build.VERSION_CODES.M)
                @Override
                public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                    if (!req.isForMainFrame()) {
                        return;
                    }
                    // When no error object is given, the generic network message is shown in its
                    // place.
                    if (rerr != null) {
                        Toast.makeText(activity, "Oh no! " + rerr.getDescription(), Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Toast.makeText(activity, getString(R.string.ERROR_NETWORK_CONNECTION), Toast.LENGTH_SHORT).show();
                    }
                    handlePaymentResult(PAYMENT_FAILURE);
                }
            });
            keyboardObserver = new KeyboardObserver(webView);
            keyboardObserver.addSoftKeyboardStateListener(this);
        }

        // Builds an application/x-www-form-urlencoded body: only values are encoded, and pairs
        // follow the map's key order. For example, {amount: "10 00", ref: "a&b"} gives
        // "amount=10+00&ref=a%26b". An empty map posts an empty body.
        final String postUrl = paymentData.submitUrl;
        String postData = "";
        Map<String, String>paymentInfo = paymentData.paymentInfo;
        for(Iterator iter = paymentInfo.keySet().iterator(); iter.hasNext();){
            String key = (String)iter.next();
            String value = paymentInfo.get(key);
            try {
                // An "&" is added only when another key follows, so the body never ends with a
                // separator.
                if(iter.hasNext()){
                    postData = postData + key + "=" + URLEncoder.encode(value,"UTF-8") + "&";
                }else{
                    postData = postData + key + "=" + URLEncoder.encode(value,"UTF-8");
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }

        }
        webView.postUrl(postUrl, postData.getBytes());
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void configureAcceptWebViewCookies(WebView webView) {
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView,true);
        // Passing null means no callback, and removal happens asynchronously, so session cookies
        // from an earlier page may still be present on the first request.
        CookieManager.getInstance().removeSessionCookies(null);
    }

    /**
     * Order matters: a URL that ends with success_url counts as success even if it also contains
     * "error". Any "error" substring, including one in the query string, means failure, and
     * "op-DPCancel" means cancel. For example, "/pay?status=error" gives PAYMENT_FAILURE.
     */
    private boolean handleOverrideURL(String url) {
        Log.v("shouldOverrideUrl:-", url);
        // The match is a suffix test, so if success_url is "/done", ".../booking/done" matches,
        // but ".../done?x=1" does not.
        if(url.endsWith(paymentData.success_url)){
            handlePaymentResult(PAYMENT_SUCCESS);
            return true;
        }

        if(url.contains("error")){
            handlePaymentResult(PAYMENT_FAILURE);
            return true;
        }
        if(url.contains("op-DPCancel")) {
            handlePaymentResult(PAYMENT_CANCEL);
            return true;
        }
        return false;
    }

    private void handleInterceptedURL(final String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleOverrideURL(url);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() { //Lorsque l'Activité reprend à l'écoute de l'utilisateur.
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() { //Quand l'activité est fermée par un appel de la méthode finish()
        super.onDestroy();
    }

    //****************************************************************************************
    //endregion
    //****************************************************************************************

    //****************************************************************************************
    //region Handle Payment
    //****************************************************************************************

    private void handlePaymentResult(int resultCode) {
        // The same ReserveData is put back under key_data, and the outcome code under
        // key_payment_result.
        Intent intent = new Intent();
        intent.putExtra(getString(R.string.key_data), paymentData);
        intent.putExtra(getString(R.string.key_payment_result), resultCode);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // super is not called; leaving the page by back always reports a cancel and finishes.
        handlePaymentResult(PAYMENT_CANCEL);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow also reports a cancel before super runs, and super's return value is
            // passed on.
            handlePaymentResult(PAYMENT_CANCEL);
        }
        return super.onOptionsItemSelected(item);
    }


    //****************************************************************************************
    //region SoftKeyboard
    //****************************************************************************************

    @Override
    public void onSoftKeyboardOpened(int keyboardHeight) {
        adjustFrameForKeyboardOpen(keyboardHeight);
    }

    @Override
    public void onSoftKeyboardClosed() {
        adjustFrameForKeyboardClose();
    }

    @Override
    public void onSoftKeyboardResized(int keyboardHeight) {
        // NA
    }

    /**
     * sets content view bottom margin
     * @param keyboardHeight
     */
    private void adjustFrameForKeyboardOpen(int keyboardHeight){
        View view = findViewById(R.id.payment_content_view);
        if(view == null){
            return;
        }
        // The cast requires the content view's parent to be a CoordinatorLayout; any other parent
        // would throw ClassCastException.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams)view.getLayoutParams();
        // Example: keyboard 800 px and status bar 60 px give a margin of 740. On API 21+, with an
        // action bar of 140 and margin_4 of 8, the margin drops by 132 to 608.
        layoutParams.bottomMargin = keyboardHeight - SystemUtil.getStatusBarHeight(this);
        if(Build.VERSION.SDK_INT >= 21) {
            layoutParams.bottomMargin -= SystemUtil.getActionBarHeight(this) - getResources().getDimensionPixelSize(R.dimen.margin_4);
        }
        view.setLayoutParams(layoutParams);
    }

    private void adjustFrameForKeyboardClose(){
        View view = findViewById(R.id.payment_content_view);
        if(view == null){
            return;
        }
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams)view.getLayoutParams();
        // Closing the keyboard restores the full height by resetting the margin to 0.
        layoutParams.bottomMargin = 0;
        view.setLayoutParams(layoutParams);
    }

    //****************************************************************************************
    //endregion
    //****************************************************************************************

    //****************************************************************************************
    //endregion
    //****************************************************************************************
}
