/*
 * Hosts one WebView screen that first loads an asset page named by a start-intent extra, or else
 * restores saved WebView state, or else loads a URL from a string resource. ChromeClient answers
 * database-quota and geolocation prompts; a geolocation prompt may need a runtime permission
 * request, whose result arrives in onRequestPermissionsResult through the pendingGeoCallback and
 * pendingGeoOrigin fields. WebClient records currentUrl and lastUrl and drives the refresh menu
 * item's action view through the loading flag. It also shows a retry dialog when the current page
 * fails and sends non-web schemes to other apps through intents. Lifecycle callbacks pause and
 * resume the WebView and start and stop cookie syncing, and the resumed flag gates the retry
 * dialog.
 */
package com.mivorio.dev711371.app835458;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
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

/**
 * Fills in MivorioActivity's hooks for layout, toolbar, analytics labels and parent reachability,
 * then does its own WebView setup in onCreate.
 */
public class Website635814 extends MivorioActivity {
    /**
     * Declared inner so it can read geolocationEnabled and write the pending geolocation fields
     * that onRequestPermissionsResult later reads.
     */
    final class ChromeClient extends WebChromeClient {
        @TargetApi(Build.VERSION_CODES.ECLAIR)
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimate with no upper bound, so an estimate of 1,000,000
            // bytes yields a quota of 2,000,000.
            quotaUpdater.updateQuota(estimatedSize*2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(
            final String origin,
            final GeolocationPermissions.Callback geoCallback
        ) {
            // While geolocationEnabled is false, its initial value, every request is rejected.
            // When it is true, a request is answered at once only if both fine and coarse location
            // are already granted.
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Website635814.this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Website635814.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // The last argument false tells the WebView not to retain the decision, so the
                    // next request from this origin comes back through this method.
                    geoCallback.invoke(origin, true, false);
                } else {
                    // Store the callback and origin so that it can be invoked later after permission is granted.
                    pendingGeoCallback = geoCallback;
                    // A second prompt that arrives before the permission result replaces both
                    // fields, so only the latest callback gets the answer.
                    pendingGeoOrigin = origin;

                    // Asks the system directly when it would show no rationale for either
                    // permission. Otherwise a dialog explains the request first and lets the user
                    // go on or decline.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Website635814.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Website635814.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // Request code 1 is the case matched in onRequestPermissionsResult; the
                        // dialog's positive button uses the same code, so all three must change
                        // together.
                        ActivityCompat.requestPermissions(Website635814.this, locationPermissions, 1);
                    } else {
                        final String messageBody = getString(R.string.location_permission_request);

                        // One listener serves both buttons and tells them apart by the button id
                        // passed to onClick.
                        final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website635814.this, locationPermissions, 1);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                        // Declining denies the pending request without asking the
                                        // system for any permission.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Dismissing the dialog with Back or an outside tap also sends a denial,
                        // so the page still gets an answer.
                        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        new AlertDialog.Builder(Website635814.this)
                            .setMessage(messageBody)
                            .setPositiveButton(android.R.string.ok, buttonListener)
                            .setNegativeButton(android.R.string.cancel, buttonListener)
                            .setOnCancelListener(cancelListener)
                            .create()
                            .show();
                    }
                }
            } else {
                // Reject geolocation request.
                geoCallback.invoke(origin, false, false);
            }

        }
    }

    /**
     * True between onResume and onPause; showRetryDialog builds its dialog only while this is set.
     */
    private boolean resumed;

    /**
     * Package-visible and set to null by onRenderProcessGone, which is why the back key, refresh,
     * state saving and lifecycle calls check it for null first.
     */
    WebView webView;

    /**
     * Stays null until onCreateOptionsMenu runs, so startRefreshAnimation and onPageFinished check
     * it before touching the action view.
     */
    MenuItem refreshItem;
    /**
     * The last URL whose load started, other than about:blank. Refresh and Retry reload it, and
     * showRetryDialog ignores errors for any other URL.
     */
    private String currentUrl;
    int requestCode = -1;
    private int lastErrorCode = -1;
    private boolean useExternalHandlers = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu created during a load can
     * still start the refresh animation.
     */
    private boolean loading = false;

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Both permissions are requested together, and onRequestPermissionsResult grants location only
     * if every returned result is granted.
     */
    private static String[] locationPermissions = new String[]{
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds the WebView's geolocation callback while a permission request or rationale dialog is
     * outstanding; onRequestPermissionsResult clears it after answering.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    protected boolean isParentReachable() {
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website635814_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Website635814_activity_title);

        // Creates the CookieSyncManager instance that onPageFinished, onPause and onResume later
        // fetch with getInstance.
        CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);
        // Both clients are set before any loadUrl, so the very first navigation already goes
        // through WebClient's URL handling.
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new WebClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Builds the path from the package name, so a package named a.b gives
        // /data/data/a.b/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie settings exist only from API 21, so older
        // devices skip them.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // The plugin setting is applied only above API 7.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // Zoom flags are applied together, while setDisplayZoomControls(false) hides the on-screen
        // zoom buttons whatever the flag says.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are not saved by the WebView. The URL and MIME type go to any activity that
        // can view them, and IntentHelper.openUrl is the fallback when none matches.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String navigationPage = "";
        Intent startIntent = getIntent();
        if (startIntent != null) {
            navigationPage = startIntent.getStringExtra("com.mivorio.dev711371.app835458.NAVIGATION_PAGE");
        }

        // getStringExtra returns null when the extra is absent, so null and the empty string both
        // fall through to state restore or the default page.
        if ((navigationPage != null) && (!navigationPage.equals(""))) {
            String url = "file:///android_asset/Website635814" + navigationPage;
            webView.loadUrl(url);
        } else {
            if (savedInstanceState != null) {
                // Restores the back/forward list stored by onSaveInstanceState instead of
                // reloading the default page.
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Website635814_webview_content));
            }
        }

        // The same ad placement is loaded again by onDelayedAdLoad.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT, false);
    }


    //////////////////////
    // State saving
    //////////////////////
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Stores the WebView's back/forward list in the bundle, which onCreate restores only
            // when no navigation page extra is present.
            webView.saveState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 1 gets its own handling here; every other code goes to the superclass.
        switch (requestCode) {
            case 1: {
                // With no callback pending, case 1 falls through into the default branch, so the
                // superclass still sees the result.
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    boolean allPermitted = false;

                    // An empty result array, which Android returns when the request is
                    // interrupted, leaves allPermitted false, so the page gets a denial.
                    if (grantResults.length > 0) {
                        // Permission counts as granted only if every result is granted.
                        allPermitted = true;
                        for (int grantResult : grantResults) {
                            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                                allPermitted = false;
                                break;
                            }
                        }
                    }

                    pendingGeoCallback.invoke(pendingGeoOrigin, allPermitted, false);
                    // Clearing both fields sends any later result for code 1 to the superclass
                    // instead of reusing an answered callback.
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    return;
                }
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * lastUrl holds the most recent URL that the override logic handled or passed on, and an
     * about:blank navigation replays it.
     */
    final class WebClient extends WebViewClient {
        String lastUrl = "";

        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true keeps the app running, but the WebView is destroyed and the field
            // nulled, so every later null-checked use simply skips it.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }

            // If we didn't handle this the app would crash, so handle it and keep going
            // regardless of the cause.
            return true;
        }

        public void onLoadResource(WebView view, String url) {

        }

        private void showRetryDialog(final WebView view, String failingUrl) {
            // Errors for subresources or earlier pages carry a URL other than currentUrl and are
            // ignored, so only a failure of the current page shows the dialog.
            if (currentUrl == null || !currentUrl.equals(failingUrl)) {
                return;
            }
            // Replaces the error page with a blank one. onPageStarted leaves currentUrl unchanged
            // for about:blank, so Retry still targets the failed page, and onPageFinished clears
            // history so Back does not return to the blank page.
            view.loadUrl("about:blank");

            // The retry dialog is skipped entirely when the activity is paused or finishing,
            // leaving just the blank page.
            if (resumed && !isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Website635814.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        if (currentUrl != null) {
                            // Reads currentUrl at click time, so a newer page started meanwhile is
                            // the one reloaded.
                            view.loadUrl(currentUrl);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog al = builder.create();
                al.show();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not recorded, which keeps currentUrl pointing at the real page after
            // showRetryDialog blanks the view.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            startRefreshAnimation();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            // Flushes cookies after every finished page load.
            CookieSyncManager.getInstance().sync();

            // Clearing history after the blank page makes it the history's only entry, so
            // canGoBack is false and Back goes to the activity.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showRetryDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            showRetryDialog(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // An empty or null URL is recorded and returns true, so the WebView does not try to
            // load it.
            if (url != null && !url.equals("")) {
                final Uri uri = Uri.parse(url);
                return handleUrlOverride(view, uri);
            } else {
                // No url
                lastUrl = url;
                return true;
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overloads route through handleUrlOverride, so each scheme is handled the same
            // way on every API level.
            return handleUrlOverride(view, request.getUrl());
        }

        /**
         * Sets lastUrl before trying, treats any exception from startActivity as failure, and
         * shows no toast when the fallback resource is 0. The handleUrlOverride branches ignore
         * the returned value.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int fallbackStringResource) {
            boolean rc;

            lastUrl = uri.toString();

            try {
                Intent i = new Intent(action, uri);
                startActivity(i);
                rc = true;
            } catch(Exception e) {
                if (fallbackStringResource != 0) {
                    Toast.makeText(getApplicationContext(), fallbackStringResource, Toast.LENGTH_SHORT).show();
                }
                rc = false;
            }

            return rc;
        }

        /**
         * Builds the intent with IntentHelper.createIntent for the given scheme and shows the
         * generic no-app toast when it cannot be started.
         */
        private boolean launchUriWithHandler(Uri uri, String scheme) {
            boolean rc;

            lastUrl = uri.toString();

            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                rc = true;
            } catch (Exception e) {
                rc = false;

                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return rc;
        }

        /**
         * Returns true when the URL was handled here and the WebView must not load it, or false to
         * let the WebView load it. The checks run in order: app links, fixed schemes, the
         * external-handler branch, then in-WebView loading.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            boolean rc;

            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openUri(Website635814.this, uri)) {
                    String message = getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri));

                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The phone URI is normalized by UriUtils before IntentFactory.buildUri wraps it.
                // Like the other fixed schemes, this branch reports handled even if no dialer
                // starts, so the WebView never loads a tel URL.
                launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.normalizePhoneUri(uri),
                    5432), R.string.dialer_not_available);
                rc = true;
            } else if (!useExternalHandlers && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUriWithHandler(IntentFactory.buildUri(uri, 5432), scheme);
                rc = true;
            } else if ("mailto".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418),
                    R.string.no_email_clients_configured);
                rc = true;
            } else if ("geo".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418),
                    R.string.no_app_found_to_open_map_location);
                rc = true;
            } else if ("market".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432),
                    R.string.no_app_found_to_open_market_link);
                rc = true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383),
                    R.string.no_app_found_to_open_url);
                rc = true;
            } else if (useExternalHandlers) {
                // Try to convert to an intent and launch it externally.

                String formattedUrl = null;
                Uri rawUri = null;

                try {
                    // Returning from inside the try hands web URIs to the WebView before any
                    // conversion is attempted.
                    if (UriUtils.isWebUri(uri)) {
                        // App schemes are left to the embedded browser.
                        lastUrl = url;
                        return false;
                    }

                    // An exception from the conversion, or anything other than
                    // ActivityNotFoundException from opening, goes to the outer catch and sets rc
                    // to false.
                    rawUri = IntentFactory.toExternalUri(uri);
                    formattedUrl = rawUri.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), formattedUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = formattedUrl;

                    rc = true;
                } catch(Exception e) {
                    rc = false;
                }

                // Every failure path still returns true, so a URI that could not be opened never
                // reaches the WebView. The toast names the converted URI if conversion succeeded,
                // otherwise the original.
                if (!rc) {
                    if (UriUtils.isWebUri(uri)) {
                        // For app schemes, if we could not resolve an intent show the message.
                        String message = getString(R.string.failed_to_open_url, UriUtils.shortenDisplayUrl(UriUtils.getDisplayUrl(uri)));
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

                        lastUrl = url;
                        rc = true;
                    } else {
                        if (rawUri == null) {
                            String message = getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri));
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

                            lastUrl = url;
                        } else {
                            String message = getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(rawUri));
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

                            lastUrl = formattedUrl;
                        }

                        rc = true;
                    }
                }
            } else {
                // This exact asset URL is handed straight back to the WebView.
                if ("file:///android_asset/webkit/".equals(url)) {
                    // Let the WebView load it itself.
                    rc = false;
                } else if ("about:blank".equalsIgnoreCase(url)) {
                    // An about:blank navigation replays lastUrl: one of the listed schemes is sent
                    // back through handleUrlOverride, and anything else loads in the WebView. For
                    // example, with lastUrl set to an https page, that page loads instead of a
                    // blank one.
                    boolean processLastUrl = false;
                    Uri rawUri = Uri.parse(lastUrl);
                    if (rawUri != null) {
                        String scheme2 = rawUri.getScheme();
                        String[] schemeArray = {
                            "mivorio",
                            "tel",
                            "mailto",
                            "geo",
                            "market",
                            "vnd.youtube",
                            "sms",
                            "smsto",
                        };
                        for (String currentScheme : schemeArray) {
                            if (currentScheme.equals(scheme2)) {
                                processLastUrl = true;
                                break;
                            }
                        }
                    }

                    // The recursive call's return value is ignored; this branch reports true
                    // either way.
                    if (processLastUrl) {
                        // Handle other schemes so that they do not load into the embedded browser.
                        handleUrlOverride(view, rawUri);
                    } else {
                        view.loadUrl(lastUrl);
                    }

                    rc = true;
                } else {
                    // Handle this URL internally.
                    lastUrl = url;

                    // Plain URLs are recorded in lastUrl first, so a later about:blank can return
                    // to them.
                    rc = false;
                }
            }

            return rc;
        }
    }

    /**
     * Expands the refresh item's action view; onPageFinished collapses it, and onCreateOptionsMenu
     * calls this again if a load is still running.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null){
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks WebView history. When there is none, or the WebView was destroyed, the
        // superclass handles the key.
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
        // The item is captured on every menu creation, and the animation restarts if a page began
        // loading before the menu existed.
        refreshItem = menu.findItem(R.id.refresh);

        if (loading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:

                if (webView != null) {
                    // Loads currentUrl rather than calling reload, so after an error, when the
                    // view shows about:blank, refresh goes back to the failed page. reload() is
                    // used only when no page has started yet.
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

        // Invoked by name at runtime, so a missing or failing onPause on the WebView is skipped
        // without an exception here.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();

        // Cleared after pausing so showRetryDialog stops showing dialogs until onResume sets it
        // again.
        resumed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onResume() {
        super.onResume();

        callWebViewMethod("onResume");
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
        // Reloads the ad into the same layout and placement that onCreate used.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT, false);
    }

    /**
     * Invokes the public no-argument WebView method named s by reflection. Lookup, access and
     * invocation exceptions are swallowed, and nothing is called once the WebView is null.
     */
    private void callWebViewMethod(String s) {
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(s);

                m.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }
}
