/*
 * Hosts a single in-app WebView screen that opens either a bundled asset page named by an intent
 * extra, a saved WebView state, or a default URL from resources. Link clicks go through
 * AppWebViewClient.handleUrl, which sends special schemes to other apps via intents and lets
 * ordinary links load in place, recording each in lastLoadedUrl so an about:blank navigation can
 * replay it. Page start, finish and error callbacks share reloadUrl, loading and resumed with the
 * activity to drive the refresh menu item and a retry dialog. AppWebChromeClient connects WebView
 * geolocation prompts to Android runtime permissions, parking the callback and origin in fields
 * until onRequestPermissionsResult answers request code 1.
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

public class Website642720 extends MivorioActivity
{
	/**
	 * Set in onCreate and set to null once the render process is gone, so later callers check it
	 * for null before use.
	 */
	WebView webView;
	/**
	 * Null until onCreateOptionsMenu runs, which is why updateRefreshItem and onPageFinished check
	 * it first.
	 */
	MenuItem refreshItem;
	/**
	 * -1 means not yet assigned; onCreate fills it from ActivityIntents only while it is still -1.
	 */
	int initCode = -1;
	/**
	 * Last non-blank URL whose load started; the refresh item and the retry button reload it, and
	 * showConnectionError only reacts to failures of this URL.
	 */
	private String reloadUrl;
	private int savedIndex = -1;
	/**
	 * When true, handleUrl lets web URIs load in place and converts every other scheme it has not
	 * already handled into an external open, and sms/smsto links skip their own branch.
	 */
	private boolean useExternalHandler = false;
    /**
     * True from onPageStarted to onPageFinished, so a menu built mid-load can show its refresh
     * state at once.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handler; while false,
     * every site's location request is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Both location permissions are requested together under request code 1, the code
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Held while a runtime permission request or rationale dialog is open;
     * onRequestPermissionsResult answers it and then clears it together with pendingGeoOrigin.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * True between onResume and onPause; the connection-error dialog is only built while this is
     * true.
     */
    private boolean resumed;

    /**
     * Static, so every instance shares one checker; isParentReachable passes it this activity and
     * the literal "material".
     */
    private static final MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website642720_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The layout must supply the webView1 and contentAdLayout views that onCreate and
     * onDelayedAdLoad look up.
     */
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    public void onCreate(Bundle b) {
        super.onCreate(b);        
		// Keeps an id already assigned before onCreate instead of asking ActivityIntents again.
		if (initCode == -1) {
			initCode = ActivityIntents.getActivityId(this);
		}
		setToolbarTitle(R.string.Website642720_activity_title);
        // Creates the CookieSyncManager instance that onPageFinished, onPause and onResume later
        // fetch with getInstance.
        CookieSyncManager.createInstance(this);
		webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new AppWebChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new AppWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
		// Points the WebView database at the app's private databases directory, built from the
		// package name.
		String databasePath = "/data/data/" + getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and per-WebView third-party cookie acceptance are both API 21 calls,
        // hence the version check.
        if (Build.VERSION.SDK_INT >= 21) {    
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
		if (Build.VERSION.SDK_INT>7) {
            // The anonymous Runnable gives the deprecation suppression a method to attach to,
            // limiting it to this one call.
            new Runnable() {
                @SuppressWarnings("deprecation")
                public void run() {
                    webView.getSettings().setPluginState(WebSettings.PluginState.ON);
                }
            }.run();
		}

        // Set the zoom options
        new Runnable() {
            @SuppressWarnings("deprecation")
            public void run() {
                webView.getSettings().setBuiltInZoomControls(zoomEnabled);
                // Hides the on-screen zoom buttons while pinch zoom still follows zoomEnabled.
                webView.getSettings().setDisplayZoomControls(false);
            }
        }.run();
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to another app as ACTION_VIEW with the URL and MIME type; if no app
        // matches that pair, IntentHelper.openUrl retries with the URL alone.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException err) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String url = "";

        Intent intent = getIntent();
        if (intent != null) {
            url = intent.getStringExtra("com.mivorio.dev711371.app835458.NAVIGATION_PAGE");
        }
        if ((url != null) && !url.equals("")) {
            url = "file:///android_asset/Website642720" + url;
            webView.loadUrl(url);
        } else if (b != null) {
            webView.restoreState(b);
        } else {
            webView.loadUrl(this.getString(R.string.Website642720_webview_content));
        }

        // onDelayedAdLoad repeats this same call with the same layout and placement.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT, false);
	}

    public void onSaveInstanceState (Bundle b) {
        super.onSaveInstanceState(b);
        if (webView != null) {
            // Pairs with restoreState in onCreate, which only uses it when the intent carries no
            // page extra.
            webView.saveState(b);
        }
    }

    /**
     * Consumes request code 1 only while a geolocation callback is pending; any other case falls
     * through to super.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: // Location permission
                if ((pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
                    boolean allGranted = true;
                    // An empty result array, as when the request is interrupted, counts as denied;
                    // otherwise one denied permission is enough to deny.
                    if (grantResults.length > 0) {
                        for (int grantResult : grantResults) {
                            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                                allGranted = false;
                                break;
                            }
                        }
                    } else {
                        allGranted = false;
                    }
                    // Passing false for retain makes WebView ask again on the next request instead
                    // of remembering this answer.
                    pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
                    // Clearing both fields keeps a later result from answering a callback that was
                    // already used.
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    return;
                }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    final class AppWebViewClient extends WebViewClient {        
        /**
         * Reacts only when the failing URL equals reloadUrl, so failed subresources with other
         * URLs are ignored. It swaps the browser error page for about:blank, and reloadUrl keeps
         * the failed URL because onPageStarted skips about:blank.
         */
        private void showConnectionError(final WebView view, String failedUrl) {
            if ((reloadUrl != null) && reloadUrl.equals(failedUrl)) {
                view.loadUrl("about:blank");
                if (resumed) {
                    // A finishing activity gets no dialog, though the page was still switched to
                    // about:blank above.
                    if (isFinishing()) return;
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website642720.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        // Retry reloads whatever reloadUrl holds when the button is pressed, which
                        // may be a newer page than the one that failed.
                        if (reloadUrl != null) {
                            view.loadUrl(reloadUrl);
                        }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Skipping about:blank keeps reloadUrl pointing at the real page after the error swap,
			// so refresh and Retry reload it rather than the blank page.
			if (!url.equals("about:blank")) {
				reloadUrl = url;
			} 
            loading = true;
            updateRefreshItem();
		}		

        public void onLoadResource (WebView view, String url) {
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        /**
         * Reverses updateRefreshItem by collapsing the refresh action view and flushes cookies to
         * storage.
         */
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
            // Clearing history on about:blank makes canGoBack false, so Back leaves the screen
            // instead of stepping through the failed page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
		}

		/**
		 * Both error overloads route to showConnectionError; the request-based one also fires for
		 * subresources, which the URL match there filters out.
		 */
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showConnectionError(view, failingUrl);
		}

        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            showConnectionError(view, request.getUrl().toString());
        }

        public WebResourceResponse shouldInterceptRequest (WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed here and never loaded, but is still recorded as the
            // last URL.
            if ((url == null) || url.equals("")) {
                lastLoadedUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        /**
         * Records the URI before trying so the about:blank branch can replay it. Any exception
         * shows the given toast unless its id is 0, and yields false, though every caller consumes
         * the URL regardless.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessageId) {
            lastLoadedUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                Website642720.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }


        /**
         * Same pattern as launchIntent, but the intent comes from IntentHelper.createIntent using
         * the scheme, and the failure toast is fixed.
         */
        private boolean startExternalIntent(Uri uri, String scheme) {
            lastLoadedUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                Website642720.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Starts empty and is updated on nearly every path through handleUrl; the about:blank
         * branch reads it to decide what to replay.
         */
        String lastLoadedUrl = "";

        /**
         * Returns true when the URL is consumed here and false to let WebView load it. Checks run
         * in order: app links, then tel, sms/smsto, mailto, geo, market and vnd.youtube, then the
         * external-handler mode, then the asset page, about:blank and the default.
         */
        private boolean handleUrl(WebView view, Uri uri) {            
            String scheme = uri.getScheme();
            String urlString = uri.toString();
            boolean isCustomScheme = UriUtils.isAppLink(uri);

            // App links are always consumed, whether IntentHelper.openUri succeeds or only a
            // failure toast is shown.
            if (isCustomScheme) {
                if (!IntentHelper.openUri(Website642720.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastLoadedUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // use telephony intent
                uri = IntentFactory.buildUri(UriUtils.normalizePhoneUri(uri), 5432);
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call.
                launchIntent(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
                return true;
            }

            // With useExternalHandler true these schemes skip this branch and reach the
            // external-handler branch below.
            if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                uri = IntentFactory.buildUri(uri, 5432);
                startExternalIntent(uri, scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                uri = IntentFactory.buildUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                uri = IntentFactory.buildUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                uri = IntentFactory.buildUri(uri, 5432);
                launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                uri = IntentFactory.buildUri(uri, 5383);
                launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
                return true;
            }

            // Web URIs still load in place; any other scheme is converted by
            // IntentFactory.toExternalUri and opened outside. Whether processedUri got set tells
            // the fallback below whether the conversion succeeded, which picks the URL shown in
            // the toast and recorded.
            if (useExternalHandler) {
                Uri processedUri = null;
                String processedUrl = null;
                try {
                    boolean isInternal = UriUtils.isWebUri(uri);
                    if (isInternal) {
                        lastLoadedUrl = urlString;
                        return false;
                    }
                    processedUri = IntentFactory.toExternalUri(uri);
                    processedUrl = processedUri.toString();

                    // Catch intent resolve errors
                    try {
                        // A missing handler only shows a toast; the URL is still recorded and
                        // consumed.
                        IntentHelper.openUrl(view.getContext(), processedUrl);
                    } catch (final ActivityNotFoundException err) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastLoadedUrl = processedUrl;
                    return true;
                } catch (Exception e) {
                }

                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.shortenDisplayUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    lastLoadedUrl = urlString;
                } else if (processedUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(processedUri)), Toast.LENGTH_SHORT).show();
                    lastLoadedUrl = processedUrl;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    lastLoadedUrl = urlString;
                }

                return true;
            }

            // This asset URL always loads inside the WebView.
            if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            }

            // A request for about:blank replays the last URL instead. If it carried one of the
            // listed schemes it goes back through handleUrl, so a blank page following a mailto
            // link relaunches the mail intent; otherwise the last URL is loaded in place.
            if ("about:blank".equalsIgnoreCase(urlString)) {
                Uri uriLast = Uri.parse(lastLoadedUrl);
                boolean handleLast = false;
                if (uriLast != null) {
                    scheme = uriLast.getScheme();
                    handleLast = "mivorio".equals(scheme) ||
                                   "tel".equals(scheme) ||
                                   "mailto".equals(scheme) ||
                                   "geo".equals(scheme) ||
                                   "market".equals(scheme) ||
                                   "vnd.youtube".equals(scheme) ||
                                   "sms".equals(scheme) ||
                                   "smsto".equals(scheme);
                }
                if (handleLast) {
                    handleUrl(view, uriLast);
                } else {
                    view.loadUrl(lastLoadedUrl);
                }
                return true;
            }

            // Any other URL is recorded and left for WebView to load normally.
            lastLoadedUrl = urlString;
            return false;
        }
    }

    final class AppWebChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // If we've already been granted permission, just invoke the callback
            boolean hasGranted = (android.support.v4.content.ContextCompat.checkSelfPermission(Website642720.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                    (android.support.v4.content.ContextCompat.checkSelfPermission(Website642720.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            if (hasGranted) {
                callback.invoke(origin, true, false);
                return;
            }
            pendingGeoCallback = callback;
            pendingGeoOrigin = origin;

            // Without a rationale to show, request the permissions directly.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Website642720.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Website642720.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ActivityCompat.requestPermissions(Website642720.this, locationPermissions, 1);
                return;
            }

            String message = getString(R.string.location_permission_request);

            // OK sends the permission request, answered later in onRequestPermissionsResult;
            // Cancel denies the parked callback directly.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case Dialog.BUTTON_POSITIVE: // OK
                            ActivityCompat.requestPermissions(Website642720.this, locationPermissions, 1);
                            break;
                        case Dialog.BUTTON_NEGATIVE: // Cancel
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            break;
                        default:
                    }
                }
            };
            // Dismissing the dialog by Back or an outside tap also denies the site.
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                }
            };
            AlertDialog dialog = new AlertDialog.Builder(Website642720.this).
                    setMessage(message).
                    setPositiveButton(android.R.string.ok, listener).
                    setNegativeButton(android.R.string.cancel, listener).
                    setOnCancelListener(cancelListener).
                    create();
            dialog.show();
        }
    }

    /**
     * Expands the refresh item's action view while a page loads; onPageFinished collapses it
     * again.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first; at the start of history, or once webView is
        // gone, the default handling runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // Covers a menu built after onPageStarted already ran, when updateRefreshItem found no
        // item to expand.
        if (loading) {
            updateRefreshItem();
        }
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Reloads reloadUrl rather than the current page, so after an error swap to
                    // about:blank it retries the failed page; reload() is only used before any
                    // page has started.
                    String url = reloadUrl;
                    if (url != null) {
                        webView.loadUrl(url);
                    } else {
                        webView.reload();
                    }
                }
                return true;
        }
		return super.onOptionsItemSelected(item);
	}
	
	public void onPause()
	{
		super.onPause();
		// Pauses the WebView, stops cookie syncing and clears resumed, which blocks the error
		// dialog until onResume.
		invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
	}
	
	public void onDestroy() {
		super.onDestroy();
	}
		
	public void onResume() {
		super.onResume();
		// Mirrors onPause: resumes the WebView, restarts cookie syncing and allows the error
		// dialog again.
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
		// Repeats the ad load from onCreate into the same content layout.
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT, false);
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it on webView; does nothing
	 * when webView is null, and swallows a missing method or one that throws so the lifecycle call
	 * still completes.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				Method m = WebView.class.getMethod(name);
				m.invoke(webView);
			} catch (NoSuchMethodException nsme) {
			 	// Can't find the method so ignore the error
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
				// This method caused an exception (ignore the error for the moment)
				return;
			}			
		}
	}
}
