/*
 * Shows a remote portal inside a WebView and connects it to the device. onCreate picks the server
 * (the stored one, else the built-in default), sets identifying cookies, installs a WebViewClient
 * that routes links, a download listener and the JsBridge, then loads the start page. The bridge
 * calls back into isServerPage, loadUrl and loadUrlData and reads the shared serverName field.
 * Intents carrying an "actionUrl" extra choose the page to open, and local "MyData" broadcasts are
 * shown as dialogs while the activity is started.
 */
package com.ralnenex.metroplex360;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.util.List;
import java.util.Timer;

public class MainActivity extends AppCompatActivity {

    //region private variables
    private WebView mWebView;
    private FirebaseAnalytics mFirebaseAnalytics;
    protected Handler mHandler;
    //endregion

    public String serverName = "https://portal.example/";
    /**
     * Holds the built-in default, copied in onCreate before serverName is replaced by a stored
     * value, so an error page can fall back to it.
     */
    private String backupServerName = ""; //Default Server URL
    /**
     * Appended to a server address to form the start page, both in onCreate and in loadUrl.
     */
    private String dashboardUrl = "/Login/Login?BaseURL";
    private String wifiLostUrl = "file:///android_asset/www/wifilost.html";
    private String goingToUrl = "";
    private Timer timer = null;
    private String deviceToken = null;
    private String redirectUrl = null;
    /**
     * Written by onPageStarted on the UI thread and read by isServerPage from the JavaScript
     * bridge thread, so volatile makes the latest page visible there.
     */
    private volatile String pageUrl = "";
    boolean loadingFinished = true;
    boolean redirect = false;
    DownloadManager dm;
    public String setFileExtension(String mimetype, String filename){
        // Only PDFs get an extension added, e.g. "report" becomes "report.pdf"; every other mime
        // type keeps the name as given.
        if(mimetype.equals("application/pdf")){
           return filename.concat(".pdf");
        }
        return filename;
    }
    public void hideWait()
    {
        mWebView.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    public void showWait()
    {
        mWebView.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    protected void setDownloadListener() {
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, final String mimetype, long contentLength) {
                //Saving to Downloads needs the storage permission: ask again rather than fail.
                if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    return;
                }
                showWait();
                dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                Uri urlPath = Uri.parse(url);
                DownloadManager.Request request = new DownloadManager.Request(urlPath);
                // Copies the WebView's cookies, user agent and referer so the download manager's
                // request looks like the page's own session.
                String cookie = CookieManager.getInstance().getCookie(url);
                request.addRequestHeader("Cookie", cookie);
                request.addRequestHeader("User-Agent", mWebView.getSettings().getUserAgentString());
                request.addRequestHeader("Accept", "text/html, application/xhtml+xml, */*");
                request.addRequestHeader("Accept-Language", "en-US,en;q=0.7,he;q=0.3");
                request.addRequestHeader("Referer", url);
                final File path = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS
                );
                String filename = urlPath.getLastPathSegment();
                // The name comes from the last path segment; guessFileName, which also uses
                // Content-Disposition and the mime type, is used only when the URL has no path
                // segment.
                if (filename == null) filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
                filename = setFileExtension(mimetype, filename);
                final File downloadFile = new File(path,filename);
                Log.e("FILEPOSITION",Uri.fromFile(downloadFile).toString());
                request.setDestinationUri(Uri.fromFile(downloadFile));
                final long id = dm.enqueue(request);

                Bundle extra_headers = new Bundle();
                extra_headers.putString("cookie", cookie);
                extra_headers.putString("User-Agent", mWebView.getSettings().getUserAgentString());
                Intent recentIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                recentIntent.putExtra("com.android.browser.headers", extra_headers);
                String FILEPROVIDER = "com.ralnenex.metroplex360.provider";
                // The authority must match a FileProvider declared by the app, otherwise
                // getUriForFile throws; the content URI lets another app read the file without
                // direct file access.
                Uri contentUri = FileProvider.getUriForFile(
                        MainActivity.this,
                        FILEPROVIDER,
                        downloadFile
                );
                final Intent target = new Intent(Intent.ACTION_VIEW);
                target.setDataAndType(contentUri,mimetype);
                target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The read grant lets the viewer app open the content URI.
                target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                //Open the file once the download manager has finished it.
                registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // ACTION_DOWNLOAD_COMPLETE is sent for every finished download, so this
                        // receiver acts only for its own id and unregisters once it has matched,
                        // leaving one receiver per download until that download ends.
                        if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != id) return;
                        unregisterReceiver(this);
                        try {
                            startActivity(target);
                        } catch (ActivityNotFoundException e) {
                            // When no app handles the content type, a chooser titled with the file
                            // name is shown instead.
                            target.setType(mimetype);
                            MainActivity.this.startActivity(
                                    Intent.createChooser(
                                            target,
                                            "No Application found to open File - " + downloadFile.getName()
                                    )
                            );
                        }
                    }
                }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

            }
        });
    }

    @Override
    public void onBackPressed() {
        hideWait();
        // Steps back through the WebView's history before the back key leaves the activity.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        handler.cancel();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        //Append the app marker and version to the user agent.
        mWebView = findViewById(R.id.webView);
        String agentString = mWebView.getSettings().getUserAgentString();
        // e.g. a default agent "Mozilla/5.0 ..." becomes "Mozilla/5.0 ...-Grav-Droid-v-1.2.7", so
        // the server can tell app requests apart.
        agentString+="-Grav-Droid"+ "-v-" + BuildConfig.VERSION_NAME;
        mWebView.getSettings().setUserAgentString(agentString);
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        setDownloadListener();
        //Setup initial cookie stuff
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        String initCookie;
        //If we have a FB token, then add it to the cookie.
        if (FirebaseInstanceId.getInstance().getToken() != null) {
            initCookie = "fbToken=" + FirebaseInstanceId.getInstance().getToken();
            // This cookie is set for the built-in default server, because the stored server has
            // not been read yet at this point.
            cookieManager.setCookie(this.serverName, initCookie);
            mFirebaseAnalytics.setUserProperty("FB_Token", FirebaseInstanceId.getInstance().getToken());
        }
        //Load the stored device token, creating one if needed.
        if (deviceToken == null)
            deviceToken = GravUtilities.getToken(this);
        //Always remember the serverName.  This is in case the server is unavailable.
        this.backupServerName = this.serverName;
        //Get the last known serverName we used.
        String newServerName = GravUtilities.getServer(this);
        //If there was a last known serverName, use it as the serverName.
        if (newServerName != null && newServerName.length() > 0) {this.serverName = newServerName;}
        //Now that we know the server address.  set the device token
        initCookie = "devToken=" + deviceToken;
        // The device token is set only after serverName is resolved, so it goes to the server
        // actually loaded.
        cookieManager.setCookie(this.serverName, initCookie);
        cookieManager.getCookie(serverName);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Records every page start so isServerPage can check which host the bridge's
                // caller came from.
                pageUrl = url;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                view.bringToFront();
                view.setVisibility(View.VISIBLE);
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failures of images, scripts and other subresources are ignored; only a failed
                // page load shows the offline page.
                if (!request.isForMainFrame()) return;
                this.goToAddress(wifiLostUrl);
                //Try to load the backup when we find a network!
                serverName = backupServerName;
                //Clear server name from storage
                GravUtilities.setServer(view.getContext(), null);
                super.onReceivedError(view, request, error);
            }
            private void goToAddress(String address) {
                mWebView.loadUrl(address);
            }

            public boolean isOnline(Context context) {
                ConnectivityManager cm =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                return netInfo != null && netInfo.isConnected();
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Checked before the http branch, so such web addresses open in an external app
                // instead of the WebView; with no app to handle them the link is swallowed.
                if (url.contains("limequery")){
                    Intent viewIntent = new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(url));
                    PackageManager packageManager = getPackageManager();
                    List<ResolveInfo> activities = packageManager
                            .queryIntentActivities(viewIntent, 0);
                    boolean isIntentSafe = activities.size() > 0;
                    if (isIntentSafe) {
                        startActivity(viewIntent);
                    }
                    return true;
                } else if (url.contains("grav:")) {
                    // Strip off the grav: protocol
                    url = url.replace("grav:", "");
                    //Load it relative to the current server.
                    view.loadUrl(serverName + url);
                    return true;
                } else if (url.startsWith("http:") || url.startsWith("https:")) {
                    // Returning false lets the WebView load ordinary web pages itself.
                    return false;
                } else if(url.startsWith("tel:")){
                    Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse(url));
                    // The dialer opens only if some app handles ACTION_DIAL; otherwise the tap
                    // does nothing.
                    if (intent.resolveActivity(getPackageManager()) != null)
                        MainActivity.this.startActivity(intent);
                    return true;
                }else if(url.startsWith("mailto:")){
                    final Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("application/octet-stream");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{url.replaceFirst("mailto:", "")});
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Subject");
                    intent.putExtra(Intent.EXTRA_TEXT, "Enter your Question, Enquiry or Feedback below:\n\n");
                    MainActivity.this.startActivity(intent);
                }
                // Any other scheme, and the mailto case, is kept out of the WebView.
                return true;
            }
        });
        // Page scripts call this as Android.handleMessage(...).
        mWebView.addJavascriptInterface(new JsBridge(this), "Android");
        String dashBoard;
        Bundle extras = this.getIntent().getExtras();
        if ((extras != null) && extras.containsKey("actionUrl")) {
            dashBoard = this.serverName + extras.get("actionUrl");
        } else {
            dashBoard = this.serverName + dashboardUrl;
        }
        // Created before the first load, so bridge calls, which run off the UI thread, find a
        // handler for posting WebView work to the main thread.
        mHandler = new Handler(Looper.getMainLooper());
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        try {
            mWebView.loadUrl(dashBoard);
        } catch (Exception ex) {
            FirebaseCrash.report(ex);
        }

        mWebView.clearHistory();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Register to receive messages.
        // We are registering an observer (MessageReceiver) to receive Intents
        // with actions named "MyData".
        LocalBroadcastManager.getInstance(this).registerReceiver(MessageReceiver,
                new IntentFilter("MyData"));
    }  @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras != null && extras.containsKey("actionUrl")) {
            // Kept for onResume, which runs after onNewIntent, because the page is loaded there.
            this.redirectUrl = this.serverName + extras.get("actionUrl").toString();
        }
    }
    @Override
    protected void onResume() {
        hideWait();
        super.onResume();
        if (this.redirectUrl != null) {
            try {
                mWebView.loadUrl(this.redirectUrl);
            } catch (Exception e) {
                FirebaseCrash.report(e);
            } finally {
                // Cleared in finally so the redirect is tried once, even if loading threw.
                this.redirectUrl = null;
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(MessageReceiver);
    }

    //region  JS Interface
    //True when the page shown comes from the server in use or the stored one.
    public boolean isServerPage() {
        String host = Uri.parse(pageUrl).getHost();
        return host != null && (host.equals(Uri.parse(serverName).getHost())
                || host.equals(Uri.parse(GravUtilities.getServer(this)).getHost()));
    }
    public void loadUrl(final String url) {
        // Posted to the main thread because the WebView must be used from its own thread and the
        // bridge calls from another.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(url + dashboardUrl);
            }
        });
    }
    public void loadUrlData(final String url, final String post) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Sends the form string as a POST body; the values were already percent-encoded by
                // the bridge, so the bytes are plain ASCII.
                mWebView.postUrl(url, post.getBytes());
            }
        });
    }

    private BroadcastReceiver MessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Expects the broadcast to carry "title" and "body" extras, which become the dialog's
            // title and message.
            String title = intent.getExtras().getString("title");
            String body = intent.getExtras().getString("body");

            AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
            alertDialog.setTitle(title);
            alertDialog.setMessage(body);
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        }
    };

    //endregion
}
