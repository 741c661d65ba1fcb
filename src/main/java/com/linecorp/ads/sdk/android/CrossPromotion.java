/*
 * Loads a cross-promotion ad page in the background and then opens it in CrossPromotionActivity.
 * load() starts a one-shot AsyncTask that POSTs the request's form parameters. On success the task
 * stores the returned HTML, the request URL as base URL and the server's cookies in this object's
 * fields, and the outcome goes to the CrossPromotionEventListener. presentFrom() only acts after a
 * successful load has set mIsReady. It registers a receiver for the activity's dismiss broadcast,
 * then passes the stored content, base URL, orientation and cookies as intent extras.
 */
package com.linecorp.ads.sdk.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * CrossPromotion
 * <p/>
 * Apps can use this class to load and open crossPromotion ads.
 * The underlying web view can integrate with apps through customized javascript api.
 */
public class CrossPromotion {
    //Contains the cookies sent back from crossPromotion ads server
    private ArrayList<String> mCookies = new ArrayList<String>();
    /**
     * Only set through setIdentifier and read by getIdentifier; the identifier given to the
     * constructor goes into the request, not into this field.
     */
    private String mIdentifier;

    /**
     * Written on the task's worker thread in doInBackground and read later by presentFrom on the
     * caller's thread.
     */
    private String mContent;
    private String mBaseUrl;

    /**
     * Becomes true only in the load callback, when the task reports a null message.
     */
    private boolean mIsReady;
    private final int mOrientation;
    private final CrossPromotionEventListener mListener;
    private final CrossPromotionRequest mRequest;

    /**
     * Non-null once a load has started, which is what makes a second load() on the same instance
     * throw.
     */
    private CrossPromotionTask task;

    public CrossPromotion(String publisherId, int orientation, CrossPromotionEventListener listener) {
        // Delegates with a null identifier.
        this(null, publisherId, orientation, listener);
    }

    public CrossPromotion(String identifier, String publisherId, int orientation, CrossPromotionEventListener listener) {
        mOrientation = orientation;
        mListener = listener;
        mRequest = new CrossPromotionRequest(identifier, publisherId, orientation);
    }

    private boolean userNotShowFlag() {
        // The stored preference is read as a millisecond timestamp until which ads stay
        // suppressed; an unset value leaves the result false.
        String pref = Util.getOnePref(LineAdsSdk.getInstance().getContext(), "LAS_STORAGE", "LAS_interstitial_not_show");
        boolean result = false;
        try {
            if (Util.isSet(pref)) {
                long then = Long.parseLong(pref);
                long now = System.currentTimeMillis();
                // Equal counts as still suppressed: a stored value 5000 ms ahead of now returns
                // true for the next 5000 ms inclusive, then false.
                if (now <= then) {
                    result = true;
                } else {
                    result = false;
                }
            }
        } catch (NumberFormatException e) {
            // An unparsable preference is only logged, and the method falls through to return
            // false.
            Log.d("LINE Ads SDK", e.getLocalizedMessage());
        }
        return result;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    //Checks whether the crossPromotion ads is ready to present
    public boolean getIsReady() {
        // Readiness also needs a network connection, checked at each call, so this can flip back
        // to false after a successful load.
        return mIsReady && Util.isNetworkConnected(LineAdsSdk.getInstance().getContext());
    }

    public void load() {
        if (task != null) {
            // Thrown even when the earlier load failed, because task is never cleared.
            throw new AssertionError("You are trying to load the same crossPromotion ads, which is not permitted.\nPlease create a new LASCrossPromotion object and call load on it.");
        } else {
            // When suppressed, onLoadFail is called synchronously and task stays null, so load()
            // may be called again later on this instance.
            if(userNotShowFlag()) {
                Log.d("LINE Ads SDK", "User prefer to not seeing ads for a while. The promotion ads will not load this time.");
                if (mListener != null) {
                    mListener.onLoadFail(this, "Promotion ads will not load since user chose not to see it for a while.");
                }
            } else {
                task = new CrossPromotionTask(new EventListener() {
                    @Override
                    public void onFinish(String message) {
                        // A null message is the success signal from doInBackground; any non-null
                        // string is the failure reason passed to onLoadFail.
                        if (message == null) {
                            CrossPromotion.this.mIsReady = true;
                            if (mListener != null) {
                                mListener.onLoadFinish(CrossPromotion.this);
                            }
                        } else {
                            if (mListener != null) {
                                mListener.onLoadFail(CrossPromotion.this, message);
                            }
                        }
                    }
                });

                // doInBackground runs on a worker thread, and onPostExecute delivers the result to
                // the callback above on the UI thread.
                task.execute(mRequest);
            }
        }
    }

    public void presentFrom(Context context) {
        // Unlike getIsReady, no network check is made here; only the loaded flag matters.
        if (!mIsReady) {
            Log.d("LINE Ads SDK", "The crossPromotion ads is not ready yet or there is no available crossPromotion ads for this publisher.");
        } else {
            BroadcastReceiver hostReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (mListener != null) {
                        mListener.onDismiss(CrossPromotion.this);
                    }

                    // The receiver unregisters itself after the first dismiss broadcast, so each
                    // presentation produces a single onDismiss.
                    context.unregisterReceiver(this);
                }
            };

            // The action string must match the one CrossPromotionActivity broadcasts from
            // onBackPressed.
            IntentFilter filter = new IntentFilter(CrossPromotionActivity.CrossPromotionActivityDismissBroadCast);
            context.registerReceiver(hostReceiver, filter);
            //Open CrossPromotionActivity to display the ads.
            Intent intent = new Intent(context, CrossPromotionActivity.class);
            intent.putExtra("baseUrl", mBaseUrl);
            intent.putExtra("orientation", mOrientation);
            intent.putExtra("content", mContent);
            // Cookies travel as "name=value" strings built in doInBackground.
            intent.putStringArrayListExtra("cookies", mCookies);
            context.startActivity(intent);
        }
    }

    public void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }

    /**
     * Returns null on success or a human-readable failure message, which onPostExecute hands to
     * the load callback.
     */
    private class CrossPromotionTask extends AsyncTask<CrossPromotionRequest, Void, String> {
        private EventListener mListener;

        protected CrossPromotionTask(EventListener listener) {
            mListener = listener;
        }

        @Override
        protected String doInBackground(CrossPromotionRequest... params) {
            String result = null;
            // Only the first request is used; load() always passes exactly one.
            CrossPromotionRequest request = params[0];
            DefaultHttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(request.getUrl());
            HttpParams httpParameters = client.getParams();

            // Set the timeout in milliseconds until a connection is established.
            // The default value is zero, that means the timeout is not used.
            int timeoutConnection = 10000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 10000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            // The shared user agent is applied only when one has been set on AsyncTaskThread;
            // otherwise the client default is sent.
            if (AsyncTaskThread.userAgent != null) {
                client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, AsyncTaskThread.userAgent);
            }
            List<NameValuePair> nameValuePairs = request.getQueryList();

            try {
                // The query list is sent as a UTF-8 url-encoded form body rather than in the URL.
                post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
                HttpResponse response = client.execute(post);
                int statusCode = response.getStatusLine().getStatusCode();

                // Only status 200 counts as an ad; any other code, including other 2xx codes,
                // yields the "No available" message.
                if (statusCode == 200) {
                    //Set the HTML content of the ads that will be presented by CrossPromotionActivity.
                    mContent = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);

                    //Set the baseUrl as this crossPromotion ads's url.
                    mBaseUrl = mRequest.getUrl();

                    //Keep all the cookies sent back from the crossPromotion ads server to pass on to CrossPromotionActivity.
                    List<Cookie> cookies = client.getCookieStore().getCookies();
                    // Cookies are appended to mCookies and never cleared.
                    if (!cookies.isEmpty()) {
                        for (Cookie cookie : cookies) {
                            // Only name and value are kept, so attributes such as domain, path and
                            // expiry are lost before they reach the web view.
                            String cookieString = cookie.getName() + "=" + cookie.getValue();
                            mCookies.add(cookieString);
                        }
                    }
                } else {
                    result = "No available cross promotion ads.";
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, including connection or read timeouts after 10000 ms, is reported
                // with this one generic message.
                result = "Error happened when parsing http response.";
            }
            // The connection manager is shut down after both the success path and a caught
            // exception, since the catch does not return.
            client.getConnectionManager().shutdown();

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // This mListener is the task's own EventListener field, which shadows the outer
            // CrossPromotion listener.
            mListener.onFinish(result);
        }
    }

    /**
     * An internal callback between the task and CrossPromotion, kept separate from the public
     * listener interface.
     */
    private interface EventListener {
        public void onFinish(String result);
    }
}
