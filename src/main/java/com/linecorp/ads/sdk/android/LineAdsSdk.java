package com.linecorp.ads.sdk.android;

import android.content.Context;
import android.webkit.WebSettings;

/**
 * LineAdsSdk
 * <p/>
 * The SDK's entry point. Apps call init once, before they load any ads.
 */
public class LineAdsSdk {
    private static final LineAdsSdk sInstance = new LineAdsSdk();

    private Context mContext;
    private String mServerUrl;

    private LineAdsSdk() {
    }

    public static LineAdsSdk getInstance() {
        return sInstance;
    }

    /**
     * Keeps the application context and the crossPromotion ads server's url, and the web view's
     * user agent that the ads requests send.
     */
    public void init(Context context, String serverUrl) {
        mContext = context.getApplicationContext();
        mServerUrl = serverUrl;
        AsyncTaskThread.userAgent = WebSettings.getDefaultUserAgent(context);
    }

    public Context getContext() {
        return mContext;
    }

    String getServerUrl() {
        return mServerUrl;
    }
}
