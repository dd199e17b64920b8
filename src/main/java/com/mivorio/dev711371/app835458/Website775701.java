/*
 * Hosts one WebView screen: onCreate configures the WebView, installs a page client and a chrome
 * client, then loads an asset page named by the launching Intent, restores saved state, or loads
 * the URL from a string resource. Every navigation passes through handleUrlScheme, which hands
 * tel, sms, mailto, geo and the other listed schemes to other apps through Intents, lets ordinary
 * URLs load in place, and records the last one in lastLoadedUrl. Load errors blank the page and,
 * while the Activity is resumed, offer to retry retryUrl, which onPageStarted keeps current and
 * the refresh menu item also reuses. Geolocation prompts are answered at once or held in
 * pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult arrives for request
 * code 1. The lifecycle methods pause and resume the WebView by reflection and start or stop
 * cookie syncing.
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
import android.webkit.CookieManager;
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website775701 extends MivorioActivity {

    /**
     * Both location permissions are requested together, and onRequestPermissionsResult treats the
     * request as granted only if every entry in grantResults is granted.
     */
    private static String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Static, so every instance of this Activity shares it; only isParentReachable uses it.
     */
    private static ParentChecker activityHelper = new ParentChecker();

    /**
     * -1 means the id has not been looked up yet; onCreate fills it in once.
     */
    int cachedId = -1;
    /**
     * URL of the last non-blank page that started loading. handleLoadError uses it to tell
     * main-page errors from others, and the Retry button and refresh item reload it.
     */
    private String retryUrl;
    /**
     * True between onResume and onPause; the error dialog is shown only while this is true.
     */
    private boolean resumed;
    private int requestCode = -1;
    /**
     * When true, sms and smsto links skip their own branch, and non-web URIs are converted and
     * opened outside the WebView. No code in this class assigns it, so it keeps its false default
     * here.
     */
    private boolean externalUrlMode = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so that onCreateOptionsMenu, which can
     * run after a load has begun, knows to show the refresh spinner.
     */
    private boolean loading = false;
    /**
     * While false, onCreate leaves WebView geolocation off and the chrome client denies every
     * prompt at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives four zoom and viewport settings together in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds one outstanding geolocation prompt while the system permission dialog is open. A
     * second prompt that arrives before the result overwrites the first.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Called when the Activity is created.
     * @param icicle Bundle
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Guard so the id is resolved only on the first create of this instance.
        if (cachedId == -1) cachedId = ActivityIntents.getActivityId(this);

        setToolbarTitle(R.string.Website775701_activity_title);

        // The CookieSyncManager instance must exist before onResume, onPause and onPageFinished
        // call getInstance().
        CookieSyncManager.createInstance(this);

        /* This views WebView is pulled from the layout XML defined above in
         * setContentView. */
        webView = (WebView) this.findViewById(R.id.webView1);
        // Both clients are installed before the first loadUrl below, so the first navigation and
        // any prompt already go through them.
        webView.setWebChromeClient(new WebChromeClientImpl());
        if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new WebViewPageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, giving the app's own databases
        // directory.
        webView.getSettings().setDatabasePath(
                "/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // These settings exist from API 21. Compatibility mode lets HTTPS pages load some HTTP
        // subresources, and third-party cookies, which are off by default from 21, are turned on.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(
                    WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView,
                    true);
        }
        // Plugin state is turned on only above API level 7.
        if (Build.VERSION.SDK_INT > 7) webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Hides the on-screen zoom buttons while pinch zoom stays available whenever zoomEnabled
        // is true.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // The WebView does not save downloads itself. Each one is handed to any app that can VIEW
        // the URL with its MIME type, and if none exists it falls back to IntentHelper.openUrl.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException n) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // Is this a request for a page bundled in the assets?
        String cachePage = "";
        Intent starter = this.getIntent();
        if (starter != null) {
            cachePage = starter.getStringExtra("com.mivorio.dev711371.app835458.NAVIGATION_PAGE");
        }
        // A null or empty extra means no asset page. Saved state then comes before the default
        // URL, so recreating the Activity keeps the current page and its history.
        if (cachePage != null && !cachePage.equals("")) {
            // WebView page load from the app's assets
            String cachePageUrl = "file:///android_asset/"
                    + "Website775701" + cachePage;
            webView.loadUrl(cachePageUrl);
        } else if (icicle != null) {
            webView.restoreState(icicle);
        } else {
            /** loadUrl performs a background load of the desired URL for
             * this WebView. Additional options can be set. */
            webView.loadUrl(getString(R.string.Website775701_webview_content));
        }
    }

    /**
     * Saves the WebView state. The passed Bundle will be passed back into
     * onCreate so the Activity may restore state.
     * @param state
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // webView is null after onRenderProcessGone has dropped it.
        if (webView != null) webView.saveState(state);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1, used by the chrome client, and only while a prompt is pending.
        // Empty grantResults, as for an interrupted request, counts as denied. Clearing both
        // fields afterwards stops a later result from reusing the callback. The final false asks
        // the WebView not to retain the decision.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean granted = false;
            if (grantResults.length > 0) {
                granted = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            pendingGeoOrigin = null;
            pendingGeoCallback = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    protected boolean isParentReachable() {
        // Delegates the reachability check to the shared ParentChecker with the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource and not from code.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected String getActivityTypeForAnalytics() { return "Website"; }
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website775701_activity_title);
    }
    protected boolean isToolbarEnabled() {
        return true;
    }
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    protected boolean isDetailActivity() { return false; }
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Expands the refresh item's action view to show progress. Before the menu exists refreshItem
     * is null, so onCreateOptionsMenu calls this again if a load is still running.
     */
    protected final void startRefreshing() {
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }

    /**
     * Set in onCreate and set to null by onRenderProcessGone; the methods that use it check for
     * null first.
     */
    WebView webView;
    MenuItem refreshItem;

    /**
     * This class will be used by the WebView (because we set it previously,
     * in the onCreate for this Activity) to process different WebView
     * notifiers it generates.
     */
    final class WebViewPageClient extends WebViewClient {
        /**
         * Last URL loaded in place or handed to another app. A navigation to about:blank returns
         * to it.
         */
        String lastLoadedUrl = "";

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true tells the WebView the app has handled the renderer loss, so the
            // process is not killed. The destroyed view is dropped, and later calls skip it
            // through their null checks.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        private void handleLoadError(final WebView view, String url) {
            // Only errors for retryUrl are handled, which filters out failing subresources that
            // the API 23 callback also reports. The page is blanked to hide the error page, and
            // since onPageStarted skips about:blank, retryUrl still holds the failed URL for
            // Retry.
            if (retryUrl != null && retryUrl.equals(url)) {
                view.loadUrl("about:blank");
                // No dialog on a paused or finishing Activity, whose window could not show it.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(Website775701.this);
                    dialog.setTitle("No Internet connection");
                    dialog.setMessage("Please check your connection and try again.");
                    dialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (retryUrl != null) view.loadUrl(retryUrl);
                        }
                    });
                    dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.create().show();
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so that blanking the page after an error does not overwrite
            // the URL to retry.
            if (!url.equals("about:blank")) retryUrl = url;
            loading = true;
            startRefreshing();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            CookieSyncManager.getInstance().sync();
            // Once the blank page after an error has finished loading, the back history is
            // cleared, so the back key leaves the Activity instead of stepping into failed pages.
            if (url.equals("about:blank")) view.clearHistory();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, String url) {
            handleLoadError(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError (WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // The API 23 overload reports the failing request, whose URL goes through the same
            // retryUrl check.
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest (WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed by returning true, so nothing loads.
            if (url == null || url.equals("")) {
                lastLoadedUrl = url;
                return true;
            } else {
                Uri uri = Uri.parse(url);
                return handleUrlScheme(view, uri);
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request) {
            // Both overloads share handleUrlScheme, so routing is the same on every API level.
            Uri uri = request.getUrl();
            return handleUrlScheme(view, uri);
        }

        /**
         * The URI is recorded before launching so that a later about:blank can reopen it. Any
         * launch failure shows alertMessage unless it is 0 and returns false, but the callers
         * ignore the result and consume the navigation anyway.
         */
        private boolean launchIntentWithFallback(String action, Uri data, int alertMessage) {
            lastLoadedUrl = data.toString();
            try {
                Intent intent = new Intent(action, data);
                startActivity(intent);
            } catch (Exception e) {
                if (alertMessage != 0) {
                    Toast.makeText(getApplicationContext(), alertMessage,
                            Toast.LENGTH_SHORT).show();
                }
                return false;
            }
            return true;
        }

        /**
         * Like launchIntentWithFallback, but IntentHelper builds the Intent from the URI and
         * scheme, and a failure always shows the no-app toast.
         */
        private boolean launchUriIntent(Uri data, String scheme) {
            lastLoadedUrl = data.toString();
            try {
                Intent intent = IntentHelper.createIntent(data, scheme);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        /**
         * Returns true when the navigation is consumed (handed off, redirected or refused) and
         * false to let the WebView load it. The branches are tried in order: app links, native
         * schemes, external mode, the webkit asset page, about:blank, then ordinary URLs.
         */
        private boolean handleUrlScheme(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            // App links go to IntentHelper.openUri, and a failure shows a toast with the display
            // URL. The navigation is consumed either way.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openUri(Website775701.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                            UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastLoadedUrl = uri.toString();
                return true;
            }
            // schemes handled by native apps
            boolean phone = "tel" .equals(scheme);
            boolean sms = "sms" .equals(scheme);
            boolean smsTo = "smsto" .equals(scheme);
            boolean mail = "mailto" .equals(scheme);
            boolean map = "geo" .equals(scheme);
            boolean google = "market" .equals(scheme);
            boolean youtube = "vnd.youtube" .equals(scheme);

            if (phone) {
                launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.normalizePhoneUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if ((sms || smsTo) && !externalUrlMode) {
                launchUriIntent(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            } else if (mail) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if (map) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if (google) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if (youtube) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (externalUrlMode) {
                Uri webUri = null;
                String webUrl = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        lastLoadedUrl = url;
                        return false;
                    }

                    webUri = IntentFactory.toExternalUri(uri);
                    webUrl = webUri.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), webUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }
                    lastLoadedUrl = webUrl;
                    return true;
                } catch (Exception e) {
                    // report that the URI could not be opened
                    if (UriUtils.isWebUri(uri)) {
                        // On an exception the toast names the most specific URL known: the
                        // original URI if it is a web URI, the converted URI if conversion
                        // succeeded, and otherwise the original URI. lastLoadedUrl follows the
                        // same choice.
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UriUtils.shortenDisplayUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        lastLoadedUrl = url;
                    } else if (webUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UriUtils.getDisplayUrl(webUri)), Toast.LENGTH_SHORT).show();
                        lastLoadedUrl = webUrl;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        lastLoadedUrl = url;
                    }
                    return true;
                }
            } else if ("file:///android_asset/webkit/" .equals(url)) {
                return false;
            } else if ("about:blank" .equalsIgnoreCase(url)) { // Go back to the last URL, reopening its native app if it had one.
                Uri lastUri = Uri.parse(lastLoadedUrl);
                if (lastUri != null) {
                    String scheme2 = lastUri.getScheme();
                    // If the last URL was handed to another app, handleUrlScheme launches it
                    // again, so for example a blank page after tel: reopens the dialer. Otherwise
                    // the last URL is reloaded in the WebView. Either way the blank page itself is
                    // never loaded.
                    boolean nativeApp = "mivorio" .equals(scheme2) || "tel" .equals(scheme2) || "mailto" .equals(scheme2) || "geo" .equals(scheme2) || "market" .equals(scheme2) || "vnd.youtube" .equals(scheme2) || "sms".equals(scheme2) || "smsto".equals(scheme2);
                    if (nativeApp) {
                        handleUrlScheme(view, lastUri);
                    } else {
                        view.loadUrl(lastLoadedUrl);
                    }
                } else {
                    view.loadUrl(lastLoadedUrl);
                }
                return true;
            } else {
                // An ordinary URL is remembered and the WebView loads it.
                lastLoadedUrl = url;
                return false;
            }
        }
    }

    final class WebChromeClientImpl extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                            long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2 /* new size */);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // geolocation permissions prompt
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // When both permissions are already held, the origin is allowed at once and nothing is
            // stored.
            if (ContextCompat.checkSelfPermission(Website775701.this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(Website775701.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }

            // Parked until the user answers, whether through the rationale dialog, the system
            // dialog or onRequestPermissionsResult.
            pendingGeoCallback = callback;
            pendingGeoOrigin = origin;

            // A rationale is shown when the user has denied before. OK sends the system request,
            // whose answer arrives in onRequestPermissionsResult. Cancel or dismissing the dialog
            // denies the origin at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Website775701.this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(Website775701.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)) {
                String message = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Website775701.this, locationPermissions, 1);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                    }
                };
                new android.support.v7.app.AlertDialog.Builder(Website775701.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener)
                        .create().show();
            } else {
                // With no rationale needed, the system permission dialog is requested directly.
                ActivityCompat.requestPermissions(Website775701.this, locationPermissions, 1);
            }
        }
    }

    @Override
    public boolean onKeyDown(int key, KeyEvent event) {
        // The back key walks the WebView history first. Only when there is no history, or no
        // WebView, does the Activity handle it.
        if ((key == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        /** Otherwise defer to super */
        return super.onKeyDown(key, event);
    }

    @Override
    public void onStart() { super.onStart(); }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // The item is kept so the page callbacks can expand and collapse it. The menu can be
        // created after a load has started, hence the loading check.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            startRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Refresh reloads retryUrl, the last page that started loading, even when an
                    // error has blanked the view. reload() runs only when no page has started yet.
                    if (retryUrl != null) {
                        webView.loadUrl(retryUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // WebView.onPause is called by name through invokeWebViewMethod, and cookie syncing stops
        // while the Activity is in the background.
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
        invokeWebViewMethod("onResume");
        // Mirrors onPause: the WebView resumes, cookie syncing restarts and resumed allows error
        // dialogs again.
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                // getMethod finds only public methods. A missing method, refused access or an
                // exception thrown inside the method is silently ignored, so the call does
                // nothing.
                java.lang.reflect.Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Hook for processing after a delayed ad load
    }

    @Override
    public void onBackPressed() {
        // Hook for handling the Back key;
        // super.onBackPressed() implements default functionality of popping
        // activity backstack
        super.onBackPressed();
    }
}
