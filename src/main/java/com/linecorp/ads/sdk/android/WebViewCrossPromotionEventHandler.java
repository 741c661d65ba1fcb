package com.linecorp.ads.sdk.android;

import android.app.Activity;
import android.webkit.WebView;

/**
 * WebViewCrossPromotionEventHandler
 * <p/>
 * Passes the app's results back to the javascript of the page shown in the web view.
 */
class WebViewCrossPromotionEventHandler {
    private final Activity mActivity;
    private final WebView mWebView;

    WebViewCrossPromotionEventHandler(Activity activity, WebView webView) {
        mActivity = activity;
        mWebView = webView;
    }

    //Calls the page's function with result as its one string argument
    void callback(String function, String result) {
        final String url = "javascript:" + function + "('" + CrossPromotionActivity.escapeJavaScriptString(result) + "')";
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(url);
            }
        });
    }
}
