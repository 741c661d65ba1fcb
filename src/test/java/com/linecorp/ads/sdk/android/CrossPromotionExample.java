/*
 * Runs one full cross promotion round and prints what it sees instead of asserting. It starts the
 * stub ad server on a free port and points the SDK at it, then loads one promotion for a publisher
 * with ads and one for an empty publisher. After both loads end, it presents the loaded promotion
 * and builds the activity from the started intent. It then replays the page start and finish, and
 * presses back.
 */
package com.linecorp.ads.sdk.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import stubs.AdServerStub;

/**
 * The example: an app's part, with Robolectric as the Android host and the ad server stand-in
 * from stubs/. Run it with `mvn -B -q test -Dtest=CrossPromotionExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class CrossPromotionExample {
    /**
     * Counts onLoadFinish and onLoadFail calls together, so the wait loop below ends after one
     * callback per load.
     */
    private int mLoadsEnded;
    private CrossPromotion mLoaded;

    @Test
    public void loadPresentAndDismiss() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the server's address to
        // build the url.
        HttpServer server = AdServerStub.start(0);
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        LineAdsSdk.getInstance().init(app, "http://localhost:" + server.getAddress().getPort() + "/ads");

        CrossPromotionEventListener listener = new CrossPromotionEventListener() {
            public void onLoadFinish(CrossPromotion promotion) {
                System.out.println("onLoadFinish: " + promotion.getIdentifier());
                mLoaded = promotion;
                mLoadsEnded++;
            }

            public void onLoadFail(CrossPromotion promotion, String message) {
                System.out.println("onLoadFail: " + message);
                mLoadsEnded++;
            }

            public void onDismiss(CrossPromotion promotion) {
                System.out.println("onDismiss: " + promotion.getIdentifier());
            }
        };
        CrossPromotion withAds = new CrossPromotion("user-1", "publisher-1", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, listener);
        withAds.setIdentifier("publisher with ads");
        withAds.load();
        // The empty publisherId makes the stub answer 204, so this load should end in onLoadFail
        // and leave mLoaded to the other promotion.
        CrossPromotion empty = new CrossPromotion("", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, listener);
        empty.setIdentifier("empty publisher");
        empty.load();
        // Idling the main looper runs the posted listener callbacks. The loop has no limit, so a
        // load that never reports hangs the run.
        while (mLoadsEnded < 2) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        mLoaded.presentFrom(app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        CrossPromotionActivity activity = Robolectric.buildActivity(CrossPromotionActivity.class, intent).setup().get();
        ShadowWebView webView = shadowOf(activity.webView);
        System.out.println("base URL: " + webView.getLastLoadDataWithBaseURL().baseUrl);
        System.out.println("content: " + webView.getLastLoadDataWithBaseURL().data);
        // The page start and finish are called by hand on the web view client; the finish is what
        // loads the cookie script printed next.
        webView.getWebViewClient().onPageStarted(activity.webView, webView.getLastLoadDataWithBaseURL().baseUrl, null);
        webView.getWebViewClient().onPageFinished(activity.webView, webView.getLastLoadDataWithBaseURL().baseUrl);
        System.out.println("cookie script: " + webView.getLastLoadedUrl());

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        server.stop(0);
    }
}
