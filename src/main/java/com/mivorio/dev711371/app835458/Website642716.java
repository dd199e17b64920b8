/*
 * Shows one web page in a WebView, loading a bundled asset page named by an intent extra, the
 * saved WebView state, or a default URL from resources, in that order of preference. ChromeClient
 * answers page geolocation prompts; when runtime permissions are missing it parks the WebView
 * callback in geoCallback and geoOrigin, and onRequestPermissionsResult completes it. WebClient
 * keeps currentUrl and loading up to date for the refresh menu item and the error dialog, and
 * sends each navigation through handleUrl. handleUrl passes special schemes to other apps and
 * records lastLoadedUrl, so that a later about:blank navigation can replay it. Pause and resume
 * are forwarded to the WebView by reflection and also stop or start cookie syncing.
 */
package com.mivorio.dev711371.app835458;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website642716 extends MivorioActivity {

    /**
     * The view every setting in onCreate applies to; onRenderProcessGone can set it to null, which
     * is why other methods check it first.
     */
    WebView webView;
    /**
     * Captured in onCreateOptionsMenu, so it stays null until the menu exists; a load that starts
     * before then is recorded in loading instead.
     */
    MenuItem refreshItem;
    /**
     * Last URL passed to onPageStarted other than about:blank; refresh, the error filter and the
     * Retry button all use it.
     */
    private String currentUrl;
    /**
     * True only between onResume and onPause; showErrorDialog shows no dialog while it is false.
     */
    private boolean resumed;
    /**
     * -1 means unassigned; onCreate fills it once from ActivityIntents.getActivityId.
     */
    int sessionId = -1;
    private int savedIndex = -1;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu created mid-load can show the
     * loading state.
     */
    private boolean loading = false;
    /**
     * When false, onCreate leaves WebView geolocation off and ChromeClient denies every prompt
     * without asking for permissions.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives five zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;


    /**
     * Fine and coarse location are requested together under request code 1, which
     * onRequestPermissionsResult checks for.
     */
    private final static String[] locationPermissions;
    private final static MivorioActivity.ParentChecker parentChecker;

    static {
        locationPermissions = new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        };

        parentChecker = new MivorioActivity.ParentChecker();
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker, passing this activity and a fixed key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website642716_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The guard assigns sessionId only while it still holds the -1 marker.
        if (sessionId == -1) {
            sessionId = ActivityIntents.getActivityId(this);
        }

        setToolbarTitle(R.string.Website642716_activity_title);

        // The sync manager has to exist before getInstance is called in onPause, onResume and
        // onPageFinished.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());
        // ChromeClient checks the same flag, so the WebView setting and the prompt handling stay
        // in step.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new WebClient());
        // Scripts may run and may open windows without a user gesture; the database and DOM
        // storage settings below let pages keep data on the device.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, inside the app's own data directory.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and the third-party cookie setting are API 21 calls, so they run only
        // on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // With zoomEnabled true, pinch zoom is on and the on-screen zoom buttons stay hidden, and
        // the page opens zoomed out to fit a wide viewport; with false, all four settings are off.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is handed to any app that can view the URL with its MIME type; if no app
        // matches, IntentHelper.openUrl is tried with the URL alone.
        webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // Precedence: a non-empty navigation extra, then saved state, then the default URL, so the
        // extra still wins after a configuration change.
        String navigationPage = "";
        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            // getStringExtra returns null when the extra is absent, which the check below allows
            // for.
            navigationPage = startingIntent.getStringExtra("com.mivorio.dev711371.app835458.NAVIGATION_PAGE");
        }
        if (navigationPage != null && !navigationPage.equals("")) {
            String pageUrl = "file:///android_asset/Website642716" + navigationPage;
            webView.loadUrl(pageUrl);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website642716_webview_content));
        }

        // Loads the content ad into the layout below the WebView; onDelayedAdLoad repeats the same
        // call.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Stores the back/forward list in the bundle that onCreate gives to restoreState; it
            // is skipped once a renderer crash has set webView to null.
            webView.saveState(outState);
        }
    }

    /**
     * When true, handleUrl skips the SMS branch and sends any non-web link to an external app; web
     * links still load in the WebView.
     */
    private boolean openExternally = false;


    /**
     * These two fields hold one pending WebView geolocation prompt while the runtime permission
     * request is open; ChromeClient sets them and onRequestPermissionsResult uses them and clears
     * them.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result counts as granted only when the array is non-empty and every entry is
        // granted: [GRANTED, DENIED] gives false, and an empty array, as from an interrupted
        // request, also gives false.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean granted = false;
            if (grantResults.length > 0) {
                granted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }
            // Passing false as the retain argument means the WebView does not remember the
            // decision and prompts again on the next request.
            geoCallback.invoke(geoOrigin, granted, false);
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            // Expanding the refresh item's action view shows the loading state; onPageFinished
            // collapses it again.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first steps back through WebView history; only when there is none does the
        // activity handle it.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // A page can start loading before the menu is built, so the recorded loading state is
        // applied here.
        if (loading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                // Loading currentUrl brings back the real page when the view shows about:blank
                // after an error, which reload() would only load again.
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses WebView processing through reflection, then stops cookie syncing; clearing
        // resumed stops error dialogs while the activity is in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause in reverse: WebView resumes, cookie syncing restarts and error dialogs
        // are allowed again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT, false);
    }

    // Calls a no-argument WebView method by name, ignoring failures
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                // getMethod finds only public methods, including inherited ones, and m.invoke
                // passes no arguments.
                Method m = WebView.class.getMethod(name);
                m.invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException e) {
            } catch (InvocationTargetException e) {
                return;
            }
        } else {
            return;
        }
    }

    /**
     * Handles WebView browser-level callbacks: the storage quota and geolocation prompts.
     */
    final class ChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so an estimate of 5 MB gets a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // When both location permissions are already held, the origin is granted at once
                // with no prompt.
                if (ContextCompat.checkSelfPermission(Website642716.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Website642716.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // The callback is stored before any request is made, because the answer
                    // arrives later in onRequestPermissionsResult.
                    geoCallback = callback;
                    geoOrigin = origin;
                    // If the system asks for no explanation for either permission, the request
                    // goes out directly; otherwise an explanation dialog comes first.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Website642716.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Website642716.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Website642716.this, locationPermissions, 1);
                    } else {
                        String rationaleMessage = getString(R.string.location_permission_request);
                        // One listener serves both buttons: OK starts the permission request and
                        // Cancel denies the pending origin.
                        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website642716.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog by back or an outside tap also denies the origin.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Website642716.this)
                                .setMessage(rationaleMessage)
                                .setPositiveButton(android.R.string.ok, positiveListener)
                                .setNegativeButton(android.R.string.cancel, positiveListener)
                                .setOnCancelListener(cancelListener)
                                .create().show();
                    }
                }
            } else {
                // With geolocation turned off, every origin is denied and the decision is not
                // retained.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Tracks page loads for the refresh item and error handling, and decides for each navigation
     * whether the WebView or another app handles it.
     */
    final class WebClient extends WebViewClient {

        /**
         * The URL handleUrl last acted on or let load; an about:blank navigation replays it.
         */
        String lastLoadedUrl = "";


        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The crashed renderer's WebView is destroyed and the field is nulled; returning true
            // tells the system the app has handled the crash, so its process is not killed.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        private void showErrorDialog(final WebView view, String failingUrl) {
            // Only a failure of the main page in currentUrl acts; failures with other URLs, such
            // as subresources, are ignored.
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                // Blanking hides the error page; onPageStarted does not store about:blank in
                // currentUrl, so Retry reloads the page that failed.
                view.loadUrl("about:blank");
                // The dialog appears only while the activity is in the foreground and not
                // finishing.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Website642716.this);
                    dialogBuilder.setTitle("No Internet connection");
                    dialogBuilder.setMessage("Please check your connection and try again.");
                    dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialogBuilder.create().show();
                }
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is left out of currentUrl so that refresh and Retry target the real
            // page.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            updateRefreshItem();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Writes the cookies gathered during the load to storage when the page finishes.
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                // Clears the history after an error has blanked the page, so onKeyDown's canGoBack
                // check has no entries to step back through.
                view.clearHistory();
            }
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older error callback; the request-based overload below goes through the same filter.
            showErrorDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // The request-based callback also fires for subresources; comparing the URL with
            // currentUrl filters those out.
            showErrorDialog(view, request.getUrl().toString());
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading anything.
            if (url == null || url.equals("")) {
                lastLoadedUrl = url;
                return true;
            } else {
                Uri uri = Uri.parse(url);
                return handleUrl(view, uri);
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The newer overload passes the request URI to the same handleUrl.
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        private boolean startExternalIntent(String intentType, Uri uri, int errorIdentifier) {
            // Records the URI and starts the intent; on any exception it shows the given message
            // unless the id is 0 and returns false.
            lastLoadedUrl = uri.toString();
            try {
                Intent intent = new Intent(intentType, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorIdentifier != 0) {
                    Toast.makeText(getApplicationContext(), errorIdentifier, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        private boolean launchIntentForUri(Uri uri, String scheme) {
            // Like startExternalIntent, but the intent comes from IntentHelper.createIntent and a
            // failure always shows the no-app message.
            lastLoadedUrl = uri.toString();
            try {
                Intent pickerIntent = IntentHelper.createIntent(uri, scheme);
                startActivity(pickerIntent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        // Returns true when the URL was handled here instead of being loaded by the WebView
        private boolean handleUrl(WebView view, Uri uri) {
            // getScheme can return null; each comparison puts the literal first, so a null scheme
            // matches no branch.
            String scheme = uri.getScheme();
            String url = uri.toString();

            // App links are checked before any scheme and are always consumed, with a toast
            // showing the link's display form if opening fails.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openUri(Website642716.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastLoadedUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the normalized number filled in, without
                // placing the call.
                startExternalIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.normalizePhoneUri(uri), 5432), R.string.dialer_not_available);
                // The branches for these schemes return true whatever the helper returns, so the
                // WebView never tries to load them.
                return true;
            } else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntentForUri(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startExternalIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startExternalIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startExternalIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startExternalIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (openExternally) {
                String newUrl = null;
                Uri newUri = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        lastLoadedUrl = url;
                        return false;
                    }
                    newUri = IntentFactory.toExternalUri(uri);
                    newUrl = newUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), newUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastLoadedUrl = newUrl;
                    return true;
                } catch (Exception e) {
                }
                // After an exception the toast shows the best URL known: for example, if
                // toExternalUri throws, newUri is still null and the original URL is shown.
                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.shortenDisplayUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    lastLoadedUrl = url;
                } else if (newUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(newUri)), Toast.LENGTH_SHORT).show();
                    lastLoadedUrl = newUrl;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    lastLoadedUrl = url;
                }
                return true;
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Replay the last URL: special schemes are handled again, others reloaded in the WebView
                final Uri last = Uri.parse(lastLoadedUrl);
                if (last != null) {
                    String lastScheme = last.getScheme();
                    // For example, if lastLoadedUrl is a tel: link, the dialer opens again; if it
                    // is an https page, the WebView loads it.
                    if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        handleUrl(view, last);
                    } else {
                        view.loadUrl(lastLoadedUrl);
                    }
                } else {
                    view.loadUrl(lastLoadedUrl);
                }
                return true;
            } else {
                // Any other URL is recorded and left to the WebView to load.
                lastLoadedUrl = url;
                return false;
            }
        }
    }
}
