package com.linecorp.ads.sdk.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebviewFixedActivity
 * <p/>
 * An activity holding one javascript-enabled web view, with its screen orientation fixed to the
 * "orientation" extra of its intent.
 */
public class WebviewFixedActivity extends Activity {
    //The name under which the page reaches the handler
    static final String JavascriptInterfaceName = "LineAdsSdk";

    protected WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setRequestedOrientation(getIntent().getIntExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
    }

    @SuppressLint("JavascriptInterface")
    protected void setupWebViewHandler(WebViewCrossPromotionEventHandler handler) {
        webView.addJavascriptInterface(handler, JavascriptInterfaceName);
    }

    //Keeps the pages that the ads open inside the web view
    protected static class GingerbreadWebViewClient extends WebViewClient {
    }
}
