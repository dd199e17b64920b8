/*
 * Hosts one WebView screen that shows a bundled asset page named by the launch intent, a restored
 * state, or a default URL from resources, and routes link taps by URL scheme. WebPageClient
 * intercepts navigation. handleUrlScheme sends dial, SMS, mail, map, store and video links to
 * other apps through intents, can open other non-web links outside the app, and keeps the last
 * target in lastUrl so a later about:blank navigation can replay it. ChromeClient grants
 * geolocation prompts when the runtime permissions are held. Otherwise it parks the callback and
 * origin in fields that onRequestPermissionsResult answers and clears. pageUrl keeps the last real
 * page for refresh and error retry, and the lifecycle callbacks pause and resume the WebView and
 * cookie sync.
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
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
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

public class Website775583 extends MivorioActivity {
    int requestCode = -1;
    private int unusedCounter = -1;
    WebView webView;
    /**
     * Last URL that started loading, other than about:blank. Refresh and the error dialog's Retry
     * reload it, and showConnectionError compares failing URLs against it so only main-page
     * failures react.
     */
    private String pageUrl;
    MenuItem refreshItem;
    /**
     * When true, handleUrlScheme skips the in-app SMS handling and opens every non-web URL not
     * matched earlier in another app. While false, such URLs fall through to loading in the
     * WebView.
     */
    private boolean handleExternally = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
     * built mid-load still shows the expanded refresh action.
     */
    private boolean loading = false;
    /**
     * Read in onCreate before enabling WebView geolocation and in the prompt handler; while false,
     * every page request for location is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch drives zoom support, built-in pinch zoom, overview mode and wide viewport
     * together in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Both location permissions are requested together under request code 1, the code
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Pending geolocation answer, kept while the rationale dialog or the system permission request
     * is open. It is set only when a prompt arrives without both permissions held.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * True between onResume and onPause; showConnectionError builds its dialog only while this is
     * set.
     */
    private boolean resumed;

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website775583_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Website775583_activity_title);

        // The instance must exist before onPageFinished, onPause and onResume call
        // CookieSyncManager.getInstance.
        CookieSyncManager.createInstance(this);
        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new WebPageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases go under the app's private data directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie settings exist only from API 21, hence the
        // guard.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays available through built-in controls while the on-screen zoom buttons
        // are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // A download is handed to another app as a VIEW intent typed with the server's MIME type.
        // If no activity accepts that, IntentHelper.openUrl gets the bare URL instead.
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

        // Empty default, so a missing intent leaves url empty and the check below falls through to
        // state restore or the default page.
        String url = "";

        Intent startIntent = getIntent();
        if (startIntent != null) {
            url = startIntent.getStringExtra("com.mivorio.dev711371.app835458.NAVIGATION_PAGE");
        }

        if (url != null && !url.equals("")) {
            String pageToLoad = "file:///android_asset/Website775583" + url;
            webView.loadUrl(pageToLoad);
        } else {
            // With no extra, a saved bundle restores the WebView's back/forward list instead of
            // loading the default URL again.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Website775583_webview_content));
            }
        }

        ViewGroup adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, (LinearLayout) adLayout, AdConfig.AdPlacement.CONTENT, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The WebView state goes into the same bundle that onCreate later passes to restoreState.
        // It is skipped when a renderer crash has already destroyed the WebView.
        super.onSaveInstanceState(outState);
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    /**
     * WebChromeClient that sizes database quotas and answers geolocation prompts against the app's
     * runtime location permissions.
     */
    final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url,
                                            String databaseIdentifier,
                                            long currentQuota,
                                            long estimatedSize,
                                            long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimate whatever the current quota is, so an estimate of 5
            // MB yields a 10 MB quota.
            final long doubleQuota = estimatedSize * 2;
            quotaUpdater.updateQuota(doubleQuota);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // There are three outcomes. If both permissions are held, access is granted at once.
            // If not, the callback is parked and either a rationale dialog or the system request
            // follows. If geolocation is disabled, access is denied.
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Website775583.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Website775583.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before any dialog so the listeners and onRequestPermissionsResult can
                    // answer later. A second prompt arriving before the result replaces the first.
                    geoCallback = callback;
                    geoOrigin = origin;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website775583.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website775583.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        final String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // OK starts the system request, whose result arrives in
                                // onRequestPermissionsResult; Cancel denies at once.
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website775583.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Dismissing the dialog with the back key or an outside tap counts as a
                        // denial.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Website775583.this);
                        dialogBuilder.setMessage(message);
                        dialogBuilder.setPositiveButton(android.R.string.ok, listener);
                        dialogBuilder.setNegativeButton(android.R.string.cancel, listener);
                        dialogBuilder.setOnCancelListener(cancelListener);
                        AlertDialog dialog = dialogBuilder.create();
                        dialog.show();
                    } else {
                        ActivityCompat.requestPermissions(Website775583.this, locationPermissions, 1);
                    }
                }
            } else {
                // A false retain flag means WebView keeps no decision beyond the current page, so
                // the page can prompt again later.
                callback.invoke(origin, false, false);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 1 with a pending geolocation callback is consumed here; every other
        // result goes to the superclass.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean granted = false;
            // Access is granted only if at least one result came back and each entry is granted.
            // An empty array counts as denial, and {GRANTED, DENIED} also gives false.
            if (grantResults.length > 0) {
                granted = true;
                for (int i : grantResults) {
                    if (i != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }
            geoCallback.invoke(geoOrigin, granted, false);
            // Cleared so a later result with code 1 and no pending prompt goes to the superclass
            // instead of a used callback.
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Tracks page loads for the refresh action and error dialog, and intercepts navigations to
     * route them by scheme.
     */
    final class WebPageClient extends WebViewClient {
        /**
         * Latest navigation target seen by the routing code; an about:blank navigation replays it.
         */
        String lastUrl = "";

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        /**
         * Only a failure of the current page reacts, so failed sub-resources are ignored. The page
         * is replaced by about:blank, which onPageStarted keeps out of pageUrl, so Retry and
         * refresh still target the failed page.
         */
        private void showConnectionError(final WebView view, String url) {
            if (pageUrl != null && pageUrl.equals(url)) {
                view.loadUrl("about:blank");
                // The dialog appears only while the activity is resumed and not finishing;
                // otherwise only the blank page is loaded.
                if (resumed && (!isFinishing())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website775583.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Try to reload the page
                            if (pageUrl != null) {
                                view.loadUrl(pageUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    final AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank comes from the error path, and skipping it keeps pageUrl on the real
            // page.
            if (!url.equals("about:blank")) {
                pageUrl = url;
            }

            loading = true;
            updateRefreshIcon();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Collapsing the refresh item's action view undoes updateRefreshIcon's loading state.
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
            // Clearing the history when the blank error page finishes removes it and everything
            // before it, so the back key cannot land on it.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        /**
         * Legacy overload, reached on older platforms for main-page failures.
         */
        @Override
        public final void onReceivedError(final WebView view, int errorCode, String description, String url) {
            showConnectionError(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            showConnectionError(view, request.getUrl().toString());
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
            // An empty or null URL is consumed without loading, since true stops WebView, and it
            // is recorded as lastUrl.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);

            return handleUrlScheme(view, uri);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlScheme(view, request.getUrl());
        }

        /**
         * Records the target in lastUrl before trying, so a following about:blank replays it. A
         * zero errorMessage suppresses the toast. The return value says whether an activity
         * started, but handleUrlScheme reports the URL as consumed either way.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessage) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                if (errorMessage != 0) {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Like launchIntent, except the intent comes from IntentHelper.createIntent with the
         * scheme, and a failure always shows the generic no-app toast.
         */
        private boolean launchIntentForUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the navigation is consumed (sent elsewhere or blocked) and false to
         * let WebView load it. Checks run in a fixed order: app links, the dial, SMS, mail, map,
         * store and video schemes, the external branch, then the asset and about:blank special
         * cases, and finally plain loading.
         */
        private boolean handleUrlScheme(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // App links are consumed even if opening fails; the failure only shows a toast with
            // the display form of the URL.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openUri(Website775583.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            // ACTION_DIAL opens the dialer with the normalized number filled in, without placing
            // the call.
            if ("tel".equals(scheme)) {
                Uri telUri = UriUtils.normalizePhoneUri(uri);
                Uri normalizedUri = IntentFactory.buildUri(telUri, 5432);
                launchIntent(Intent.ACTION_DIAL, normalizedUri, R.string.dialer_not_available);
                return true;
            }

            // When handleExternally is set, SMS links skip this branch and are handled by the
            // generic external branch below.
            if (!handleExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri normalizedUri = IntentFactory.buildUri(uri, 5432);
                launchIntentForUri(normalizedUri, scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                Uri normalizedUri = IntentFactory.buildUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, normalizedUri, R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                Uri normalizedUri = IntentFactory.buildUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, normalizedUri, R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                Uri normalizedUri = IntentFactory.buildUri(uri, 5432);
                launchIntent(Intent.ACTION_VIEW, normalizedUri, R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                Uri normalizedUri = IntentFactory.buildUri(uri, 5383);
                launchIntent(Intent.ACTION_VIEW, normalizedUri, R.string.no_app_found_to_open_url);
                return true;
            }

            // Web URLs still load in the WebView. Any other scheme is converted by
            // IntentFactory.toExternalUri and opened elsewhere. A missing app gives the no-app
            // toast, and any other exception falls through to the failure toasts below.
            if (handleExternally) {
                Uri normalizedUri = null;
                String normalizedUrl = null;
                try {
                    boolean webUri = UriUtils.isWebUri(uri);
                    if (webUri) {
                        lastUrl = url;
                        return false;
                    }

                    normalizedUri = IntentFactory.toExternalUri(uri);
                    normalizedUrl = normalizedUri.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), normalizedUrl);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = normalizedUrl;
                    return true;
                } catch (Exception e) {
                }

                // Reached only after an exception. The toast names the converted URI when
                // conversion had succeeded, and the original URI otherwise.
                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.shortenDisplayUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                } else {
                    if (normalizedUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(normalizedUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = normalizedUrl;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }
                }
                return true;
            }

            // This exact asset directory URL loads in place without being recorded in lastUrl.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }

            // about:blank is never loaded here. If lastUrl had one of the listed schemes, it is
            // routed through this method again. Otherwise lastUrl is loaded in the WebView. For
            // example, a blank navigation right after a mailto link launches the mail intent
            // again.
            if ("about:blank".equalsIgnoreCase(url)) {
                Uri lastUri = Uri.parse(lastUrl);

                boolean handled = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("mivorio".equals(lastScheme) ||
                            "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) ||
                            "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) ||
                            "smsto".equals(lastScheme)) {
                        handled = true;
                    }
                }

                if (handled) {
                    handleUrlScheme(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }

            // Ordinary URLs are recorded and left to the WebView to load.
            lastUrl = url;

            return false;
        }
    }

    /**
     * Expands the refresh item's action view to mark loading; does nothing until
     * onCreateOptionsMenu has found the item.
     */
    protected final void updateRefreshIcon() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {

        // Back walks the WebView history first; the activity's own back handling applies only when
        // the history is empty or the WebView is gone.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);

    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
        // A load that started before the menu existed found no item to update, so the loading
        // state is applied now.
        if (loading) {
            updateRefreshIcon();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reloads pageUrl instead of the current URL, so after an error swapped in about:blank,
        // refresh restores the failed page. reload() is the fallback before any page has started.
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                if (pageUrl != null) {
                    webView.loadUrl(pageUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView and stops cookie syncing; resumed goes false so error dialogs are not
        // shown in the background.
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
        // Mirrors onPause. Setting resumed again lets showConnectionError show dialogs.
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
        // Same ad load as at the end of onCreate, repeated when the delayed load fires.
        ViewGroup adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, (LinearLayout) adLayout, AdConfig.AdPlacement.CONTENT, false);
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it on the current WebView. It
     * does nothing once the WebView has been destroyed and swallows lookup and call failures.
     */
    private void invokeWebViewMethod(String name) {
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

}
