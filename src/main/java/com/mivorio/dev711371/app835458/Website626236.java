/*
 * Hosts one WebView that shows a bundled asset page named by the launching intent, a restored
 * session, or a default URL from resources, and ties it to the activity lifecycle, the options
 * menu and the back key. WebViewClientHandler tracks the current and last routed URLs, drives the
 * refresh item's loading animation, offers a retry dialog when the current page fails, and hands
 * non-web schemes such as tel, mailto, geo or sms to other apps through intents.
 * WebChromeClientHandler answers page geolocation prompts by storing the pending callback and
 * origin in fields that onRequestPermissionsResult later reads and clears. onResume and onPause
 * drive cookie syncing and the WebView's own resume and pause.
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

public class Website626236 extends MivorioActivity {
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult, so
     * location results are handled here and all other results go to the superclass.
     */
    private static final int LOCATION_PERMISSION = 1;

    /**
     * Both location permissions are requested together, and the page is granted access only if
     * every returned result is granted.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    /**
     * Static, so it is shared by every instance of this activity; isParentReachable queries it
     * with the fixed key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * -1 means unset; onCreate reads the id from the launching intent only while the field still
     * holds -1, so a value set earlier is kept.
     */
    int configId = -1;
    WebView webView;
    /**
     * Kept from onCreateOptionsMenu so page callbacks can expand or collapse its action view as a
     * loading indicator; it is null until the menu is built.
     */
    MenuItem refreshItem;
    /**
     * Last non-blank URL a page load started with. Refresh and Retry reload it, and
     * showRetryDialog only reacts to errors for this URL.
     */
    private String currentUrl;
    private int cacheMode = -1;
    private boolean customUrlHandling = false;
    /**
     * True between onResume and onPause; the retry dialog is shown only while this holds.
     */
    private boolean resumed;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu built in the middle of a load
     * can start its animation at once.
     */
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Pending geolocation callback and its origin, held while the system permission dialog is
     * open; onRequestPermissionsResult answers the page and then clears both.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website626236_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * The chrome and view clients are attached before any load, so the first page's start, finish,
     * errors and URL routing already pass through them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (configId == -1) {
            configId = ActivityIntents.getActivityId(this);
        }

        setToolbarTitle(R.string.Website626236_activity_title);

        // The cookie sync manager must exist before onResume and onPause call getInstance on it.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new WebChromeClientHandler());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new WebViewClientHandler());

        // JavaScript, script-opened windows, and DOM and database storage are enabled so that
        // pages relying on local storage work inside the view.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookies can only be set from API 21 on.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // One flag drives pinch zoom, zoom support, wide viewport and overview mode together, so
        // while zoomEnabled is true, pages are laid out at full width and scaled to fit the
        // screen.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Disable on-screen zoom buttons
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads leave the WebView. The first choice is any app that can view the URL with the
        // given MIME type; if none is found, the bare URL goes to IntentHelper.openUrl.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String url = "";
        // Handle navigation intent
        Intent intent = getIntent();
        if (intent != null) {
            url = intent.getStringExtra("com.mivorio.dev711371.app835458.NAVIGATION_PAGE");
        }
        if ((url != null) && !url.equals("")) {
            url = "file:///android_asset/Website626236" + url;
            webView.loadUrl(url);
        } else {
            // Saved state is restored only when no extra is given, so a navigation intent always
            // replaces the restored history.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Website626236_webview_content));
            }
        }

        // Fills the content ad slot; onDelayedAdLoad repeats the same call.
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentLayout, AdConfig.AdPlacement.CONTENT, false);
    }

    /**
     * Saves the WebView's back and forward list so onCreate can restore it. This is skipped once
     * onRenderProcessGone has set the view to null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    /**
     * Acts only when the result belongs to the location request and a prompt is pending. granted
     * stays false for an empty results array, so the page is refused rather than left waiting. For
     * example, results {GRANTED, DENIED} give false. The last argument, false, tells the WebView
     * not to remember the decision.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == LOCATION_PERMISSION && geoCallback != null && geoOrigin != null) {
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
            geoCallback.invoke(geoOrigin, granted, false);
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Expanding the refresh item's action view shows the loading indicator; nothing happens before
     * the menu exists.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Back first steps through the page history. The activity handles the key normally only when
     * there is no earlier page or no view.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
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

    /**
     * If a load began before the menu existed, onPageStarted found refreshItem null, so the
     * animation is started here from the pageLoading flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Refresh reloads currentUrl rather than calling reload, because after an error the view shows
     * about:blank and reload would only repeat that. reload is used only until a page has started.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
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

    /**
     * Pauses the WebView and cookie syncing. Clearing resumed stops retry dialogs from opening
     * while the activity is in the background.
     */
    @Override
    public void onPause() {
        super.onPause();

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
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentLayout, AdConfig.AdPlacement.CONTENT, false);
    }

    /**
     * Calls a public no-argument WebView method by name through reflection. Lookup and invocation
     * failures are swallowed, so on a platform without the method the call does nothing.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(name);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Routes navigations and reports load state and errors. lastUrl records the most recently
     * routed URL, which is replayed when the view is sent to about:blank.
     */
    class WebViewClientHandler extends WebViewClient {
        String lastUrl = "";

        /**
         * Destroys the dead view and nulls the field; onSaveInstanceState, onKeyDown, refresh and
         * invokeWebViewMethod check for null before using it. Returning true tells the system the
         * loss was handled.
         */
        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }

            // Return true so the app does not crash. The WebView will be destroyed.
            return true;
        }

        private void showRetryDialog(final WebView view, String url) {
            if (currentUrl == null || !currentUrl.equals(url)) {
                // Only show retry if the failing URL is the current page
                return;
            }
            // Clear the page content if error
            view.loadUrl("about:blank");

            // Blanking the page does not change currentUrl, because onPageStarted skips
            // about:blank, so Retry still targets the failed page. Outside the foreground, the
            // blank page stays and no dialog appears.
            if (resumed && !isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        Website626236.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");

                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    // Retry
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (currentUrl != null) {
                            view.loadUrl(currentUrl);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        }

        /**
         * Runs for every navigation, including redirects, so currentUrl follows the final address.
         */
        @Override
        public void onPageStarted(final WebView view, String url, Bitmap favicon) {
            // Page load started, set loading flag and indicate visually if refresh button is present.
            // If user clicks on about:blank here we don't want to reset the URL
            // to use if the refresh button is clicked.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            startRefreshAnimation();
        }

        /**
         * When the blank error page finishes, clearHistory drops the back list, so Back then
         * leaves the activity instead of returning to a failed page.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;

            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Flushes cookies to storage after each finished load.
            CookieSyncManager.getInstance().sync();

            // If url is about:blank a content error occurred
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        /**
         * The pre-API 23 callback passes the failing URL string directly.
         */
        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
            showRetryDialog(view, failingUrl);
        }

        /**
         * The API 23 variant reports per-request errors, and showRetryDialog filters them down to
         * the current page.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            showRetryDialog(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * A null or empty URL is consumed by returning true, so nothing loads, and it is recorded
         * as lastUrl. Any other URL is routed by handleUrlScheme.
         */
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!((url == null) || url.equals(""))) {
                return handleUrlScheme(view, Uri.parse(url));
            }
            lastUrl = url;
            // Invalid url
            return true;
        }

        /**
         * API 24 entry point with the same routing, using the request's URI.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlScheme(view, request.getUrl());
        }

        /**
         * Starts an activity for the action and URI. On any failure it shows the message resource
         * unless the id is 0, then returns false. Callers in handleUrlScheme ignore the result and
         * still return true, so the WebView never tries to load these schemes itself.
         */
        private boolean launchIntentForAction(String action, Uri uri, int messageId) {
            lastUrl = uri.toString();
            try {
                Intent i = new Intent(action, uri);
                startActivity(i);
                return true;
            } catch (Exception e) {
                if (messageId != 0) {
                    Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Like launchIntentForAction, but IntentHelper builds the intent from the scheme, and a
         * failure always shows the same message.
         */
        private boolean launchIntentForScheme(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent i = IntentHelper.createIntent(uri, scheme);
                startActivity(i);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Checks run in order: app links, then the fixed schemes, then custom handling, then the
         * asset and about:blank cases; anything else loads in the view. A return of true means the
         * URL is consumed and the WebView does not load it.
         */
        private boolean handleUrlScheme(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openUri(Website626236.this, uri)) {
                    String msg = getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri));
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            // The tel number is normalized first. ACTION_DIAL only opens the dialer and does not
            // place the call.
            if ("tel".equals(scheme)) {
                launchIntentForAction(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.normalizePhoneUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!customUrlHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntentForScheme(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntentForAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntentForAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntentForAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntentForAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (customUrlHandling) {
                Uri intentUri = null;
                String intentUrl = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        // User requested custom URL handling but still want to load Web URLs in the app.
                        lastUrl = url;
                        return false;
                    }

                    intentUri = IntentFactory.toExternalUri(uri);
                    intentUrl = intentUri.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), intentUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = intentUrl;
                    return true;
                } catch (Exception e) {
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.shortenDisplayUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    } else if (intentUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = intentUrl;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }
                    return true;
                }
            }
            // The webkit asset directory is allowed to load in the view as is.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Use last URL instead and treat this URL as blank for view rendering.
                Uri lastUri = Uri.parse(lastUrl);
                // about:blank is not shown; the last routed URL is replayed instead. Listed
                // schemes go back through handleUrlScheme, and anything else is loaded. For
                // example, a lastUrl of "tel:123" sends the dial intent again.
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    lastScheme = ("mivorio".equals(lastScheme)
                            || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme)
                            || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme)
                            || "smsto".equals((lastScheme))) ? lastScheme : null;
                    if (lastScheme != null) {
                        // Handle special schemes, this will prevent loading unsupported URI.
                        handleUrlScheme(view, lastUri);
                    } else {
                        view.loadUrl(lastUrl);
                    }
                }
                return true;
            } else {
                // Any other URL loads in the view and becomes the replay target.
                lastUrl = url;
            }
            return false;
        }
    }

    /**
     * Answers storage-quota and geolocation requests from pages.
     */
    class WebChromeClientHandler extends WebChromeClient {

        /**
         * The current quota and usage totals are not consulted. For example, an estimate of
         * 5,000,000 bytes sets a quota of 10,000,000.
         */
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Set quota to twice the estimated size
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * The prompt is denied at once if the feature is off and granted at once if both
         * permissions are already held. Otherwise the callback is kept and the system permission
         * flow starts.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            if (android.support.v4.content.ContextCompat.checkSelfPermission(Website626236.this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(Website626236.this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }

            // Stored before asking, because the answer arrives asynchronously in
            // onRequestPermissionsResult.
            geoCallback = callback;
            geoOrigin = origin;

            // When the system needs no rationale for either permission, the request goes out
            // directly; otherwise a dialog explains it first.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Website626236.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(Website626236.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ActivityCompat.requestPermissions(Website626236.this, locationPermissions, LOCATION_PERMISSION);
                return;
            }

            String msg = getString(R.string.location_permission_request);
            // OK sends the same permission request. Cancel, or dismissing the dialog, denies the
            // origin without remembering the decision.
            DialogInterface.OnClickListener dialogButtonListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Website626236.this,
                                    locationPermissions, LOCATION_PERMISSION);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            geoCallback.invoke(geoOrigin, false, false);
                            break;
                    }
                }
            };

            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    geoCallback.invoke(geoOrigin, false, false);
                }
            };

            new AlertDialog.Builder(Website626236.this)
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.ok, dialogButtonListener)
                    .setNegativeButton(android.R.string.cancel, dialogButtonListener)
                    .setOnCancelListener(cancelListener)
                    .create()
                    .show();
        }
    };
}
