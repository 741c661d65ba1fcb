/*
 * Checks the CrossPromotion load, present, show and dismiss flow under Robolectric against the
 * stub ad server, started on a free port before each test and stopped after. Each listener
 * callback is appended to events as a string, so a test states the whole callback order with one
 * list compare. load waits on the main looper for a new event. loadAndPresent and show build on
 * it, giving the started intent and then a set-up CrossPromotionActivity.
 */
package com.linecorp.ads.sdk.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import stubs.AdServerStub;

@RunWith(RobolectricTestRunner.class)
public class CrossPromotionTest {
    private final List<String> events = new ArrayList<>();
    private final CrossPromotionEventListener listener = new CrossPromotionEventListener() {
        public void onLoadFinish(CrossPromotion promotion) { events.add("finish"); }
        public void onLoadFail(CrossPromotion promotion, String message) { events.add("fail: " + message); }
        public void onDismiss(CrossPromotion promotion) { events.add("dismiss"); }
    };
    private Application app;
    private HttpServer server;
    private String url;

    @Before
    public void start() throws Exception {
        server = AdServerStub.start(0);
        url = "http://localhost:" + server.getAddress().getPort() + "/ads";
        app = RuntimeEnvironment.getApplication();
        LineAdsSdk.getInstance().init(app, url);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Returns once events has grown past its size before the call, or after 500 rounds of 20 ms,
     * about 10 seconds; it returns either way, so each test checks events itself.
     */
    private CrossPromotion load(CrossPromotion promotion) throws InterruptedException {
        int before = events.size();
        promotion.load();
        for (int i = 0; events.size() == before && i < 500; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return promotion;
    }

    private Intent loadAndPresent() throws InterruptedException {
        // The orientation given here as 1 is what the tests expect back in the intent extra and as
        // the activity's requested orientation.
        load(new CrossPromotion("user 1", "pub-1", 1, listener)).presentFrom(app);
        return shadowOf(app).getNextStartedActivity();
    }

    private CrossPromotionActivity show() throws InterruptedException {
        return Robolectric.buildActivity(CrossPromotionActivity.class, loadAndPresent()).setup().get();
    }

    /**
     * Writes into the same preferences name and key whose stored time the tests expect to suppress
     * loads, so no activity is needed to set it.
     */
    private void setNotShowUntil(String value) {
        app.getSharedPreferences("LAS_STORAGE", Context.MODE_PRIVATE).edit().putString("LAS_interstitial_not_show", value).commit();
    }

    @Test
    public void initKeepsApplicationContextAndRequestsSendUserAgent() throws Exception {
        // An activity is passed so that getContext returning the application shows init kept the
        // application context instead.
        LineAdsSdk.getInstance().init(Robolectric.buildActivity(Activity.class).get(), url);
        assertSame(app, LineAdsSdk.getInstance().getContext());
        assertTrue(loadAndPresent().getStringExtra("content").contains("agent " + WebSettings.getDefaultUserAgent(app)));
    }

    @Test
    public void loadPostsFormAndKeepsContentBaseUrlAndNameValueCookies() throws Exception {
        Intent intent = loadAndPresent();
        assertEquals(Arrays.asList("finish"), events);
        assertEquals("<html><body><h1>Ad for pub-1</h1><p>identifier user 1, orientation 1, agent "
                + WebSettings.getDefaultUserAgent(app) + "</p></body></html>", intent.getStringExtra("content"));
        assertEquals(url, intent.getStringExtra("baseUrl"));
        // The stub sends publisher=pub-1 with a Path attribute; only the name=value part is
        // expected in the cookies extra.
        assertEquals(Arrays.asList("publisher=pub-1"), intent.getStringArrayListExtra("cookies"));
    }

    @Test
    public void loadFailuresReportTheirOwnMessages() throws Exception {
        load(new CrossPromotion("", 1, listener));
        // With the server stopped, the second load fails at the connection, and that is expected
        // to report the parsing error message.
        server.stop(0);
        load(new CrossPromotion("pub-1", 1, listener));
        assertEquals(Arrays.asList("fail: No available cross promotion ads.",
                "fail: Error happened when parsing http response."), events);
    }

    @Test
    public void storedFutureTimeSuppressesLoadUntilItPasses() throws Exception {
        CrossPromotion promotion = new CrossPromotion("pub-1", 1, listener);
        // A time 60 s ahead blocks the load at once, so the failure is in events without waiting;
        // a time 1 ms past and an unparsable value both let the next loads finish.
        setNotShowUntil(String.valueOf(System.currentTimeMillis() + 60000));
        promotion.load();
        assertEquals(Arrays.asList("fail: Promotion ads will not load since user chose not to see it for a while."), events);
        setNotShowUntil(String.valueOf(System.currentTimeMillis() - 1));
        load(promotion);
        setNotShowUntil("tomorrow");
        load(new CrossPromotion("pub-1", 1, listener));
        // events.get(0) is the failure already checked above, so only the two finishes after it
        // are new here.
        assertEquals(Arrays.asList(events.get(0), "finish", "finish"), events);
    }

    /**
     * A promotion is expected to load once; a second load on the same one throws AssertionError.
     */
    @Test(expected = AssertionError.class)
    public void secondLoadThrows() throws Exception {
        load(new CrossPromotion("pub-1", 1, listener)).load();
    }

    @Test
    public void readyOnlyAfterLoadWhileOnline() throws Exception {
        CrossPromotion promotion = new CrossPromotion("pub-1", 1, listener);
        assertFalse(promotion.getIsReady());
        load(promotion);
        assertTrue(promotion.getIsReady());
        // Clearing the active network makes Util.isNetworkConnected false, so readiness is
        // expected to drop even after a successful load.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(promotion.getIsReady());
    }

    @Test
    public void presentStartsActivityOnlyWhenLoaded() throws Exception {
        // This promotion was never loaded, so presentFrom should start no activity.
        new CrossPromotion("pub-1", 1, listener).presentFrom(app);
        assertNull(shadowOf(app).getNextStartedActivity());
        Intent intent = loadAndPresent();
        assertEquals(CrossPromotionActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("orientation", -1));
    }

    @Test
    public void activityShowsContentAndSetsCookiesOnceAfterFirstPageFinish() throws Exception {
        CrossPromotionActivity activity = show();
        ShadowWebView webView = shadowOf(activity.webView);
        assertEquals(1, activity.getRequestedOrientation());
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_INDETERMINATE_PROGRESS));
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertEquals(url, webView.getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(webView.getLastLoadDataWithBaseURL().data.contains("Ad for pub-1"));

        WebViewClient client = webView.getWebViewClient();
        client.onPageStarted(activity.webView, url, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Loading...", shadowOf((ProgressDialog) dialog).getMessage());
        // No cookie script is loaded while the page is still starting; it waits for the finish.
        assertNull(webView.getLastLoadedUrl());
        client.onPageFinished(activity.webView, url);
        assertFalse(dialog.isShowing());
        assertEquals("javascript: (function() {document.cookie='publisher\\u003dpub\\u002d1';})();", webView.getLastLoadedUrl());
        // A later finish after another load must not run the cookie script again, so the last url
        // stays about:blank.
        activity.webView.loadUrl("about:blank");
        client.onPageFinished(activity.webView, url);
        assertEquals("about:blank", webView.getLastLoadedUrl());
    }

    @Test
    public void backPressClearsSessionCookiesFinishesAndDismissesOnce() throws Exception {
        CrossPromotionActivity activity = show();
        // A cookie set here is expected to be gone after back, since the back press clears session
        // cookies.
        CookieManager.getInstance().setCookie(url, "session=1");
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(CookieManager.getInstance().getCookie(url));
        assertTrue(activity.isFinishing());
        // Sending the dismiss broadcast once more checks that the list still ends with a single
        // dismiss.
        app.sendBroadcast(new Intent(CrossPromotionActivity.CrossPromotionActivityDismissBroadCast));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("finish", "dismiss"), events);
    }

    @Test
    public void playerViewResultCallsSuccessOrErrorCallback() throws Exception {
        CrossPromotionActivity activity = show();
        Intent data = new Intent().putExtra("operation", "playerview").putExtra("successCallback", "ok").putExtra("errorCallback", "err");
        activity.onActivityResult(1, Activity.RESULT_OK, data.putExtra("result", "true"));
        assertEquals("javascript:ok('true')", shadowOf(activity.webView).getLastLoadedUrl());
        activity.onActivityResult(1, Activity.RESULT_OK, data.putExtra("result", "no way"));
        assertEquals("javascript:err('no\\u0020way')", shadowOf(activity.webView).getLastLoadedUrl());
        // Canceled results with no data, or with data lacking the playerview operation, should
        // load nothing; with that operation, errorCallback gets an empty string.
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
        activity.onActivityResult(1, Activity.RESULT_CANCELED, new Intent().putExtra("other", 1));
        activity.onActivityResult(1, Activity.RESULT_CANCELED, new Intent().putExtra("operation", "playerview").putExtra("errorCallback", "err"));
        assertEquals("javascript:err('')", shadowOf(activity.webView).getLastLoadedUrl());
    }
}
