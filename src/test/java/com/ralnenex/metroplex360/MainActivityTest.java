/*
 * Robolectric tests drive MainActivity through the shadow of its WebView: the startup page, the
 * device token cookie, the stored server, the JavaScript bridge, link routing, the offline
 * fallback, downloads, back navigation, deep links and pushed alerts. Each test builds its
 * activity with launch and calls idle wherever the effect is posted to the main looper. A default
 * FirebaseApp is set up before every test and torn down after it, together with the
 * LocalBroadcastManager singleton.
 */
package com.ralnenex.metroplex360;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Server used when none is stored; after a main-frame page error the activity returns to it
     * and stores an empty server.
     */
    private static final String DEFAULT = "https://portal.example/";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Robolectric's WebView records no postUrl: this one does. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        static String postedUrl;
        static byte[] postedData;

        @Implementation
        protected void postUrl(String url, byte[] data) {
            postedUrl = url;
            postedData = data;
        }
    }

    @Before
    public void startFirebase() {
        // The host's part: FirebaseInitProvider does this on a device.
        FirebaseApp.initializeApp(app);
    }

    @After
    public void clearFirebase() {
        // initializeApp in startFirebase throws when a default app already exists, so both
        // Firebase singletons are cleared before the next test.
        FirebaseInstanceId.clearInstancesForTest();
        FirebaseApp.clearInstancesForTest();
        // One application a process on a device; here each test has its own, and the old activities never stopped.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * setup runs create, start and resume and makes the activity visible; a null intent launches
     * with no deep link.
     */
    private ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    private static ShadowWebView web(MainActivity activity) {
        return shadowOf(webView(activity));
    }

    /**
     * Registers a fake outside handler so the package manager resolves this intent; as the survey
     * case shows, some links are started only once they resolve.
     */
    private void resolvable(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "other.example";
        info.activityInfo.name = "Other";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /**
     * Runs the tasks queued on the main looper; tests call it after bridge messages, broadcasts
     * and pushes, before asserting what these caused.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchLoadsTheDashboardWithTheAppsUserAgent() {
        MainActivity activity = launch(null).get();
        WebView view = webView(activity);
        // The login page is the server plus "/Login/Login?BaseURL"; with no stored server, DEFAULT
        // is the server.
        assertEquals(DEFAULT + "/Login/Login?BaseURL", web(activity).getLastLoadedUrl());
        assertTrue(view.getSettings().getUserAgentString().endsWith("-Grav-Droid-v-1.2.7"));
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        MainActivity deepLinked = launch(new Intent(app, MainActivity.class).putExtra("actionUrl", "Home/Inbox")).get();
        assertEquals(DEFAULT + "Home/Inbox", web(deepLinked).getLastLoadedUrl());
    }

    @Test
    public void deviceTokenIsKeptAndSentAsCookie() {
        launch(null);
        String token = GravUtilities.getToken(app);
        assertTrue(token.matches("[0-9a-f]{32}"));
        // The cookie is set on the default server's URL, so the portal receives the device token
        // as devToken.
        assertTrue(CookieManager.getInstance().getCookie(DEFAULT).contains("devToken=" + token));
        // A second launch must reuse the stored token rather than make a new one.
        launch(null);
        assertEquals(token, GravUtilities.getToken(app));
    }

    @Test
    public void storedServerReplacesTheDefault() {
        GravUtilities.setServer(app, "https://other.example");
        assertEquals("https://other.example/Login/Login?BaseURL", web(launch(null).get()).getLastLoadedUrl());
    }

    @Test
    @Config(shadows = PostRecordingWebView.class)
    public void bridgeHandlesServerLoginAndReload() {
        MainActivity activity = launch(null).get();
        // The bridge is registered under the name "Android", the name wifilost.html calls.
        JsBridge bridge = (JsBridge) web(activity).getJavascriptInterface("Android");
        web(activity).performSuccessfulPageLoadClientCallbacks();
        // Loading a blank page first makes the reload below show up as a fresh load of the login
        // URL.
        webView(activity).loadUrl("about:blank");
        bridge.handleMessage("ReloadWebView");
        idle();
        assertEquals(DEFAULT + "/Login/Login?BaseURL", web(activity).getLastLoadedUrl());

        // From a page on the current server, a Server message stores the new server and loads its
        // login page.
        bridge.handleMessage("Server:https://new.example");
        idle();
        assertEquals("https://new.example", GravUtilities.getServer(app));
        assertEquals("https://new.example/Login/Login?BaseURL", web(activity).getLastLoadedUrl());

        // From a page outside the stored server, a Server message is ignored: neither the stored
        // server nor the page changes.
        webView(activity).loadUrl("https://elsewhere.example/");
        idle();
        bridge.handleMessage("Server:https://evil.example");
        idle();
        assertEquals("https://new.example", GravUtilities.getServer(app));
        assertEquals("https://elsewhere.example/", web(activity).getLastLoadedUrl());

        bridge.handleMessage("TestLogin:ann/secret");
        idle();
        assertEquals("https://login.example", PostRecordingWebView.postedUrl);
        assertArrayEquals("UserName=ann&Password=secret".getBytes(), PostRecordingWebView.postedData);
    }

    @Test
    public void linksAreRouted() {
        MainActivity activity = launch(null).get();
        WebView view = webView(activity);
        WebViewClient client = web(activity).getWebViewClient();
        // Drops whatever launch started, so each getNextStartedActivity below sees only what a
        // link started.
        shadowOf(app).clearNextStartedActivities();

        // grav: URLs are handled in the app: "grav:/Reports/List" loads DEFAULT + "/Reports/List",
        // and the true result stops the WebView from loading the raw URL.
        assertTrue(client.shouldOverrideUrlLoading(view, "grav:/Reports/List"));
        assertEquals(DEFAULT + "/Reports/List", web(activity).getLastLoadedUrl());
        assertFalse(client.shouldOverrideUrlLoading(view, "https://elsewhere.example/"));

        resolvable(new Intent(Intent.ACTION_DIAL, android.net.Uri.parse("tel:5551234")));
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:5551234"));
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());

        // mailto starts without a registered handler, so unlike the survey link it is not checked
        // for resolution first; the address lands in EXTRA_EMAIL as a one-element array.
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:help@portal.example"));
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"help@portal.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        String survey = "https://survey.example/limequery/index.php";
        // The survey link is always kept from the WebView (true) but is opened outside only once
        // an app can view it.
        assertTrue(client.shouldOverrideUrlLoading(view, survey));
        assertNull(shadowOf(app).getNextStartedActivity());
        resolvable(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(survey)));
        assertTrue(client.shouldOverrideUrlLoading(view, survey));
        assertEquals(survey, shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void pageErrorShowsTheOfflinePageAndFallsBackToTheDefaultServer() throws Exception {
        GravUtilities.setServer(app, "https://other.example");
        MainActivity activity = launch(null).get();
        // An error for a subframe request, with no error object, leaves the page and the stored
        // server untouched.
        web(activity).getWebViewClient().onReceivedError(webView(activity), request(false), null);
        assertEquals("https://other.example/Login/Login?BaseURL", web(activity).getLastLoadedUrl());
        assertEquals("https://other.example", GravUtilities.getServer(app));

        WebResourceError offline = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "offline"; }
        };
        // A main-frame host-lookup error switches to the bundled offline page and drops the stored
        // server, so serverName goes back to DEFAULT.
        web(activity).getWebViewClient().onReceivedError(webView(activity), request(true), offline);

        assertEquals("file:///android_asset/www/wifilost.html", web(activity).getLastLoadedUrl());
        assertEquals(DEFAULT, activity.serverName);
        assertEquals("", GravUtilities.getServer(app));
        // The offline page's reload calls the bridge, which the bridge test shows reloads the
        // login page.
        try (InputStream page = activity.getAssets().open("www/wifilost.html")) {
            assertTrue(new Scanner(page).useDelimiter("\\A").next().contains("Android.handleMessage('ReloadWebView')"));
        }
    }

    /**
     * Every method but getUrl answers mainFrame, so isForMainFrame returns the flag; only getUrl
     * and boolean getters can be called on this proxy.
     */
    private WebResourceRequest request(boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? android.net.Uri.parse(DEFAULT) : mainFrame);
    }

    @Test
    public void downloadIsQueuedThenOpenedThroughTheFileProvider() {
        // Points the public Download folder at the shadow's external storage so the request gets a
        // destination path.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        MainActivity activity = launch(null).get();
        String url = DEFAULT + "Files/Get/report";
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        web(activity).getDownloadListener().onDownloadStart(url, "agent", "", "application/pdf", 10);
        // Without the write permission the download is not queued.
        assertEquals(0, shadowOf(dm).getRequestCount());
        // Exactly one activity, a permission request, has been started before the grant; the null
        // check after the granted download confirms there is no second one.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        web(activity).getDownloadListener().onDownloadStart(url, "agent", "", "application/pdf", 10);
        org.robolectric.shadows.ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(0));
        // The file name comes from the URL's last segment plus the MIME type's extension: "report"
        // and application/pdf give report.pdf.
        assertTrue(request.getDestination().getPath().endsWith("/Download/report.pdf"));
        StringBuilder headers = new StringBuilder();
        request.getRequestHeaders().forEach(h -> headers.append(h.first).append(';'));
        // Headers are compared in the order they were added, so reordering them in the activity
        // breaks this check.
        assertEquals("Cookie;User-Agent;Accept;Accept-Language;Referer;", headers.toString());
        assertNull(shadowOf(app).getNextStartedActivity());

        // The first queued request has id 0, so this completes the report download.
        finished(0);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        assertEquals("content", open.getData().getScheme());
        // The authority is the package name plus ".provider", so it must match the FileProvider's
        // authority.
        assertEquals("com.ralnenex.metroplex360.provider", open.getData().getAuthority());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // From here unresolved intents throw; with only ACTION_CHOOSER resolvable, the CSV is
        // offered through a chooser wrapping an intent typed text/csv.
        shadowOf(app).checkActivities(true);
        resolvable(new Intent(Intent.ACTION_CHOOSER));
        web(activity).getDownloadListener().onDownloadStart(DEFAULT + "Files/Get/list.csv", "agent", "", "text/csv", 10);
        finished(1);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("text/csv", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
    }

    private void finished(long download) {
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, download));
        idle();
    }

    @Test
    public void backGoesBackInHistoryElseLeaves() {
        MainActivity activity = launch(null).get();
        // Two history entries allow one step back: the first press goes back, and the second,
        // finding no history, finishes the activity.
        web(activity).pushEntryToHistory(DEFAULT + "a");
        web(activity).pushEntryToHistory(DEFAULT + "b");
        activity.onBackPressed();
        assertEquals(1, web(activity).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deepLinkIsLoadedAtTheNextResumeOnce() {
        ActivityController<MainActivity> controller = launch(null);
        controller.newIntent(new Intent().putExtra("actionUrl", "Alerts/View/7"));
        controller.pause().resume();
        assertEquals(DEFAULT + "Alerts/View/7", web(controller.get()).getLastLoadedUrl());
        // The blank page makes a second load of the deep link visible; the next resume must leave
        // it in place, so the link is consumed once.
        webView(controller.get()).loadUrl("about:blank");
        controller.pause().resume();
        assertEquals("about:blank", web(controller.get()).getLastLoadedUrl());
    }

    @Test
    public void pushedMessageShowsAnAlertWhileTheActivityRuns() {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // The manifest must route MESSAGING_EVENT to GravMessagingService, or pushes on a device
        // would never reach it.
        assertEquals(GravMessagingService.class.getName(), app.getPackageManager().resolveService(event, 0).serviceInfo.name);
        ActivityController<MainActivity> controller = launch(null);
        push("Shift", "Your shift starts at 9");
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("Shift", ((TextView) alert.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Your shift starts at 9", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(alert.isShowing());

        // Once the activity is paused and stopped it no longer shows pushes, so the latest dialog
        // is still the first alert.
        controller.pause().stop();
        push("Later", "Not shown");
        assertSame(alert, ShadowDialog.getLatestDialog());
    }

    private void push(String title, String body) {
        Bundle message = new Bundle();
        // gcm.n.e set to 1 marks the bundle as a notification, so getNotification is non-null and
        // the title and body keys are read.
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", title);
        message.putString("gcm.n.body", body);
        // The service is created so it has a context for LocalBroadcastManager; onMessageReceived
        // is then called directly instead of through Firebase.
        Robolectric.buildService(GravMessagingService.class).create().get().onMessageReceived(new RemoteMessage(message));
        idle();
    }
}
