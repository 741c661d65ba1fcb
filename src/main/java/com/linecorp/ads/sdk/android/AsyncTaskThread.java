package com.linecorp.ads.sdk.android;

/**
 * AsyncTaskThread
 * <p/>
 * Holds what the SDK's background requests share.
 */
class AsyncTaskThread {
    //The user agent sent with each request; set by LineAdsSdk.init
    static String userAgent;
}
