package com.linecorp.ads.sdk.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Util
 * <p/>
 * Preference and network helpers shared by the SDK.
 */
class Util {
    //The String stored under key in the named preferences, or null
    static String getOnePref(Context context, String prefsName, String key) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, null);
    }

    static boolean isSet(String value) {
        return value != null && value.length() > 0;
    }

    //Whether a network is connected now
    static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
