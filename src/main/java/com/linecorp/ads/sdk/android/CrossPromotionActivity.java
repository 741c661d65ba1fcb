/*
 * Shows a preloaded ad page in a WebView and announces when the user leaves it. onCreate reads the
 * base URL, HTML and cookie strings that CrossPromotion.presentFrom put into the intent. It clears
 * session cookies, loads the HTML under that base URL, and injects the cookies through
 * document.cookie once the first page finishes loading. Back press clears session cookies, closes
 * the activity and sends the dismiss broadcast. onActivityResult forwards a player result to a
 * JavaScript callback through the handler.
 */
package com.linecorp.ads.sdk.android;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.util.ArrayList;

/**
 * CrossPromotionActivity
 * <p/>
 * An generic activity for CrossPromotion ads to display.
 * All webview view will integrate with the android application through these javascript api.
 */
public class CrossPromotionActivity extends WebviewFixedActivity {
    //Intent broadcast when the activity is dismissed.
    static final String CrossPromotionActivityDismissBroadCast = "com.linecorp.ads.sdk.android.crosspromotion.dismiss";

    /**
     * Created at the end of onCreate; the page callbacks show it on start and dismiss it on
     * finish.
     */
    private ProgressDialog pd;
    /**
     * Makes cookie injection happen only on the first onPageFinished, not on later navigations
     * inside the page.
     */
    private boolean cookieSet = false;

    private WebViewCrossPromotionEventHandler mHandler;

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bundle extras = data == null ? null : data.getExtras();

        // Only results for request code 1 whose operation is "playerview" are forwarded; others
        // are ignored.
        if ((requestCode == 1) && (extras != null) && ("playerview".equals(extras.getString("operation")))) {
            // The JavaScript callback name is chosen by the result, but the same result string is
            // passed to either one.
            if ("true".equals(extras.getString("result"))) {
                mHandler.callback(extras.getString("successCallback"), extras.getString("result"));
            } else {
                mHandler.callback(extras.getString("errorCallback"), extras.getString("result"));
            }
        }
    }

    public void onBackPressed() {
        CookieManager.getInstance().removeSessionCookie();
        finish();
        // CrossPromotion's receiver listens for this action and turns it into onDismiss.
        sendBroadcast(new Intent(CrossPromotionActivityDismissBroadCast));
    }

    @SuppressWarnings(value = {"unchecked", "checked"})
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new WebViewCrossPromotionEventHandler(this, webView);
        setupWebViewHandler(mHandler);

        //Get this ads's data from the intent
        Intent intent = getIntent();
        String baseUrl = intent.getStringExtra("baseUrl");
        String content = intent.getStringExtra("content");
        final ArrayList<String> cookies = intent.getStringArrayListExtra("cookies");

        //Clean all previous cookies on the default cookieManager
        CookieManager.getInstance().removeSessionCookie();

        webView.setWebViewClient(new GingerbreadWebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                //Set the cookies of this ads in the loaded page
                //Only if they have not been set.
                if (!cookieSet) {
                    for (String cookie : cookies) {
                        // Each cookie is escaped so that its characters cannot end the
                        // single-quoted literal in the injected script.
                        webView.loadUrl("javascript: (function() {" +
                                "document.cookie='" + escapeJavaScriptString(cookie) + "';" +
                                "})();");
                    }
                    cookieSet = true;
                }

                CrossPromotionActivity.this.setProgressBarIndeterminateVisibility(false);
                pd.dismiss();
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                super.onPageStarted(webView, url, favicon);
                CrossPromotionActivity.this.setProgressBarIndeterminateVisibility(true);
                pd.show();
            }
        });

        // The base URL makes relative links and the injected document.cookie apply to the ad
        // server's URL instead of a blank origin.
        webView.loadDataWithBaseURL(baseUrl, content, "text/html", "UTF-8", null);

        setContentView(webView);
        pd = new ProgressDialog(this);
        pd.setMessage("Loading...");
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    //Encodes a value for use inside a single-quoted javascript string literal
    static String escapeJavaScriptString(String value) {
        // A null value becomes an empty literal.
        if (value == null) {
            return "";
        }
        // The initial capacity is only a size hint; escaped characters take six output characters
        // each.
        StringBuilder sb = new StringBuilder(value.length() * 2);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                // Four lowercase hex digits cover any single UTF-16 char, so supplementary
                // characters come out as two escaped surrogates.
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }
}
