/*
 * Shows one web page in a WebView inside a toolbar activity. The page comes from a bundled asset
 * page named by an intent extra, from saved WebView state, or from a URL in string resources.
 * AppWebViewClient tracks the current and last URLs, hands phone, SMS, mail, map, store and video
 * links to other apps through intents, and offers a retry dialog when the main page fails to load.
 * AppChromeClient asks for location permission at runtime and keeps the WebView's geolocation
 * callback in geoCallback and geoOrigin until onRequestPermissionsResult answers it for request
 * code 1. The lifecycle methods pause and resume the WebView by reflection and stop or start
 * cookie syncing, and the refresh menu item is expanded while a page loads.
 */
package com.mivorio.dev711371.app835458;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.support.v7.app.AlertDialog;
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
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website_1588674970_5479718c2c extends MivorioActivity {
    /**
     * Both location permissions are requested together under request code 1, and
     * onRequestPermissionsResult allows geolocation only if every returned result is granted.
     */
    private static String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it with the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * -1 means not yet assigned, and onCreate fills it from ActivityIntents.getActivityId only
     * while it still holds -1.
     */
    int parentIndex = -1;
    private int unusedIndex = -1;

    /**
     * True only between onResume and onPause; handleError builds its dialog only while this is
     * true.
     */
    private boolean resumed;
    /**
     * While false, SMS links go through launchIntentFor and handleUri skips its external-handler
     * branch.
     */
    private boolean useExternalHandler = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu created in the middle of a
     * load can still show the expanded refresh item.
     */
    private boolean loading = false;
    /**
     * Becomes null after the render process dies; the lifecycle, menu and key handlers check for
     * null before using it.
     */
    WebView webView;
    /**
     * URL of the most recent non-blank page load; refresh reloads it, and handleError reacts only
     * to failures of this URL.
     */
    private String currentUrl;
    /**
     * While false, the geolocation setting is left off and every page request for location is
     * denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for built-in zoom, zoom support, overview mode and wide viewport together.
     */
    private boolean zoomEnabled = true;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website_1588674970_5479718c2c_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /** Called when the activity is first created. */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps an index that is already set instead of overwriting it.
        if (parentIndex == -1) {
            parentIndex = ActivityIntents.getActivityId(this);
        }

        setToolbarTitle(R.string.Website_1588674970_5479718c2c_activity_title);

        // The sync manager must exist before getInstance is called in onPause, onResume and
        // onPageFinished.
        CookieSyncManager.createInstance(this);

        webView = findViewById(R.id.webView1);

        webView.setWebChromeClient(new AppChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new AppWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        String databasePath = "/data/data/" + getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookie control exist only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Built-in zoom is on but its on-screen buttons are hidden, so zooming works by gesture
        // only.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Hands a download to any app that views this URL and MIME type; if none exists,
        // IntentHelper.openUrl opens the URL instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            @TargetApi(9)
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // An extra holding a valid path wins over saved state. On recreation the same intent is
        // delivered, so the asset page loads again instead of the restored history.
        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            page = intent.getStringExtra("com.mivorio.dev711371.app835458.NAVIGATION_PAGE");
        }

        if (page != null && !page.equals("") && isAssetPagePath(page)) {
            String f = "file:///android_asset/Website_1588674970_5479718c2c" + page;
            webView.loadUrl(f);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            String url = getString(R.string.Website_1588674970_5479718c2c_webview_content);
            webView.loadUrl(url);
        }

        // onDelayedAdLoad loads an ad into this same layout again.
        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout, AdConfig.AdPlacement.CONTENT, false);
    }

    // Accepts a page path only if it has no parent-directory segments
    private static boolean isAssetPagePath(String page) {
        // Tabs, carriage returns and newlines are dropped first so they cannot split a ".."
        // segment.
        String path = page.replaceAll("[\\t\\n\\r]", "");
        int end = path.length();
        int query = path.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int hash = path.indexOf('#');
        // A '#' ends the path only when it comes before any '?'.
        if (hash >= 0 && hash < end) {
            end = hash;
        }
        // Decoding happens after the cut, so an encoded %3F or %23 stays inside the path. Encoded
        // dots are caught too: "/a/%2E%2E/b?x" becomes "/a/../b", which is rejected, while
        // "/a/b#../c" is cut to "/a/b" and accepted.
        path = Uri.decode(path.substring(0, end));
        // Both forward and back slashes count as separators.
        for (String segment : path.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView may already be gone after a renderer crash, in which case only the
        // activity's own state is saved.
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending geolocation request is handled here; every other
        // result goes to the superclass.
        if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        boolean allowed = true;
        // An empty result array, as from an interrupted request, counts as a denial.
        if (grantResults.length > 0) {
            for (int r : grantResults) {
                if (r != PackageManager.PERMISSION_GRANTED) {
                    allowed = false;
                    break;
                }
            }
        } else {
            allowed = false;
        }

        // The last argument false tells the WebView not to remember the decision, so the page is
        // asked again on its next request.
        geoCallback.invoke(geoOrigin, allowed, false);
        // Clearing the pair keeps a later result from answering the same callback twice.
        geoCallback = null;
        geoOrigin = null;
    }

    /**
     * Does nothing until onCreateOptionsMenu has found the refresh item.
     */
    protected final void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's history and only falls through to the activity when there
        // is nothing to go back to.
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

    MenuItem refreshItem;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so that page start and finish can expand and collapse the item.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) showRefreshItem();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // After a failed load the view shows about:blank while currentUrl still holds
                    // the failing URL, so loading it retries the real page where reload would
                    // repeat the blank one.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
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

        // WebView.onPause is looked up by name, and a missing method or a failed call is ignored.
        invokeWebViewMethod("onPause");

        // Cookie syncing stops while paused, and onResume starts it again.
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
        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout, AdConfig.AdPlacement.CONTENT, false);
    }

    // Calls a no-argument WebView method by reflection, ignoring any failure
    private void invokeWebViewMethod(String name) {
        // Nothing is called when the WebView was destroyed after a renderer crash.
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Pending geolocation request, set only when permission is missing, then answered by
     * onRequestPermissionsResult or by the rationale dialog's Cancel button or dismissal.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    final class AppChromeClient extends WebChromeClient {

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Three outcomes: geolocation off denies, both permissions already held allows,
            // otherwise a runtime request is made and the callback waits.
            if (geolocationEnabled) {
                // 0 is PackageManager.PERMISSION_GRANTED, so both fine and coarse location must be
                // held.
                boolean hasLocationPermission = ContextCompat.checkSelfPermission(Website_1588674970_5479718c2c.this, Manifest.permission.ACCESS_FINE_LOCATION) == 0 &&
                        ContextCompat.checkSelfPermission(Website_1588674970_5479718c2c.this, Manifest.permission.ACCESS_COARSE_LOCATION) == 0;
                if (!hasLocationPermission) {
                    geoCallback = callback;
                    geoOrigin = origin;

                    // When the system says a rationale is due, a dialog explains first. OK then
                    // requests the permissions, while Cancel or dismissing the dialog denies the
                    // page.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website_1588674970_5479718c2c.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website_1588674970_5479718c2c.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website_1588674970_5479718c2c.this, LOCATION_PERMISSIONS, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(Website_1588674970_5479718c2c.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener);

                        builder.create().show();
                    } else {
                        // With no rationale due, the system permission prompt is shown directly.
                        ActivityCompat.requestPermissions(Website_1588674970_5479718c2c.this, LOCATION_PERMISSIONS, 1);
                    }
                    // Returns without answering, leaving the stored callback for the permission
                    // result.
                    return;
                }
                callback.invoke(origin, true, false);
            } else {
                callback.invoke(origin, false, false);
            }
        }

        @Override
        @TargetApi(5)
        public void onExceededDatabaseQuota(final String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The new quota is twice the estimated size, so an estimate of 5 MB yields 10 MB.
            long newQuota = estimatedSize * 2;
            quotaUpdater.updateQuota(newQuota);
        }
    }

    final class AppWebViewClient extends WebViewClient {
        /**
         * Last URL loaded or handed to another app; when about:blank arrives, handleUri uses it to
         * handle that link again or reload it.
         */
        String lastUrl = "";

        @Override
        @TargetApi(26)
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The dead WebView is destroyed and dropped, and returning true reports the crash as
            // handled so the app process keeps running.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        // Shows a retry dialog when the current page fails to load
        private void handleError(WebView view, String errorUrl) {
            // Only a failure of the main page URL counts; errors for any other URL, such as a
            // resource within the page, are ignored.
            if (currentUrl != null && currentUrl.equals(errorUrl)) {
                // A blank page replaces the error page. onPageStarted does not record about:blank,
                // so currentUrl still names the failed page for Retry.
                view.loadUrl("about:blank");

                if (resumed) {
                    if (!isFinishing()) {
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Website_1588674970_5479718c2c.this);

                        // The retry listener uses this failed view, not the activity field, which
                        // may be null by the time it is clicked.
                        final WebView webView = view;

                        alertBuilder.setTitle("No Internet connection");
                        alertBuilder.setMessage("Please check your connection and try again.");
                        alertBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Reads currentUrl at click time, so Retry loads whatever page was
                                // last started.
                                if (currentUrl != null) {
                                    webView.loadUrl(currentUrl);
                                }
                            }
                        });
                        alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                        alertBuilder.create().show();
                    }
                }
            }
        }

        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            // about:blank is not recorded, so currentUrl keeps the last real page.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;

            // Expands the refresh item while the page loads, if the menu exists.
            showRefreshItem();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Writes cookies to storage after each page finishes.
            CookieSyncManager.getInstance().sync();

            // Clearing history on the blank placeholder means Back after a failed load leaves the
            // activity instead of stepping through the blank page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older error callback; both overloads pass the failing URL to handleError.
            handleError(view, failingUrl);
        }

        @TargetApi(24)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int code = error.getErrorCode();
            // The request URL is compared with currentUrl in handleError, as in the older
            // overload.
            String errorUrl = request.getUrl().toString();
            handleError(view, errorUrl);

        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            // A null or empty URL is recorded and swallowed, since returning true keeps the
            // WebView from loading it.
            if (urlString == null || urlString.equals("")) {
                lastUrl = urlString;
                return true;
            }

            Uri uri = Uri.parse(urlString);
            return handleUri(view, uri);
        }

        @Override
        @TargetApi(24)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer overload; both overloads route through handleUri.
            return handleUri(view, request.getUrl());
        }

        /**
         * Records the URI first so a following about:blank can handle it again. Any exception from
         * building or starting the intent is swallowed, and a toast appears only for a non-zero
         * message id. Callers ignore the return value and report the link as handled anyway.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessageId) {
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
            }

            if (errorMessageId != 0) {
                Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * Same as launchIntent, but IntentHelper builds the intent from the scheme and any failure
         * always shows the no-app toast.
         */
        private boolean launchIntentFor(Uri uri, String scheme) {
            lastUrl = uri.toString();

            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);

                startActivity(intent);
                return true;
            } catch (Exception e) {
            }

            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();

            return false;
        }

        /**
         * Checks run in order: app links, tel, sms/smsto, mailto, geo, market, vnd.youtube, the
         * external-handler branch, the bundled webkit path, about:blank replay, and finally
         * ordinary URLs. True means the WebView must not load the URL; false lets it load in
         * place.
         */
        private boolean handleUri(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();

            // App links are consumed even when opening fails; the failure only shows a toast.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openUri(Website_1588674970_5479718c2c.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // The number is normalized first; ACTION_DIAL opens the dialer with the number
                // filled in and does not place the call.
                Uri uri1 = IntentFactory.buildUri(UriUtils.normalizePhoneUri(uri), 5432);
                launchIntent(Intent.ACTION_DIAL, uri1, R.string.dialer_not_available);
                return true;
            }

            // SMS links go to a messaging app only while the external handler is off; with it on
            // they reach the external-handler branch.
            if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri uri1 = IntentFactory.buildUri(uri, 5432);
                launchIntentFor(uri1, scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                Uri uri1 = IntentFactory.buildUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, uri1, R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                Uri uri1 = IntentFactory.buildUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, uri1, R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                Uri uri1 = IntentFactory.buildUri(uri, 5432);
                launchIntent(Intent.ACTION_VIEW, uri1, R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                Uri uri1 = IntentFactory.buildUri(uri, 5383);
                launchIntent(Intent.ACTION_VIEW, uri1, R.string.no_app_found_to_open_url);
                return true;
            }

            // Web URIs stay in the WebView. Others are converted and opened by
            // IntentHelper.openUrl, and an exception during that sends control to the toasts
            // below.
            if (useExternalHandler) {
                Uri uri1 = null;
                String urlString1 = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = urlString;
                        return false;
                    }
                    uri1 = IntentFactory.toExternalUri(uri);
                    urlString1 = uri1.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), urlString1);
                    } catch (android.content.ActivityNotFoundException ae) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = urlString1;
                    return true;
                } catch (Exception e) {
                }

                // The toast shows the most specific URL reached: the original for web URIs, the
                // converted URI when conversion succeeded, otherwise the original.
                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.shortenDisplayUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = urlString;
                } else if (uri1 != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri1)), Toast.LENGTH_SHORT).show();
                    lastUrl = urlString1;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = urlString;
                }

                return true;
            }

            // Returning false lets the WebView load this bundled path itself.
            if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            }

            // A blank page after a non-web link: handle that link again or reload the last URL
            if ("about:blank".equalsIgnoreCase(urlString)) {
                Uri lastUri = Uri.parse(lastUrl);
                // If the last URL was a non-web link, for example a tel: link, handleUri processes
                // it again and it is dialed; if it was an ordinary http page, that page is loaded
                // instead of the blank one.
                if ("mivorio".equals(lastUri.getScheme()) ||
                        "tel".equals(lastUri.getScheme()) ||
                        "mailto".equals(lastUri.getScheme()) ||
                        "geo".equals(lastUri.getScheme()) ||
                        "market".equals(lastUri.getScheme()) ||
                        "vnd.youtube".equals(lastUri.getScheme()) ||
                        "sms".equals(lastUri.getScheme()) ||
                        "smsto".equals(lastUri.getScheme())) {
                    handleUri(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }

            // Ordinary URLs are recorded and left for the WebView to load.
            lastUrl = urlString;
            return false;
        }
    }
}
