/*
 * Shows a web page inside an in-app WebView. onCreate turns on JavaScript, storage, cookies and
 * zoom, then loads an asset page named by the launching intent, a saved state, or a default URL
 * from resources, in that order. PageClient decides for each navigation whether the WebView loads
 * it or an external app opens it, and keeps pendingUrl so an about:blank placeholder can be
 * replaced by the intended target. It also tracks currentUrl for the refresh item and the retry
 * dialog. ChromeClient turns WebView geolocation prompts into runtime permission requests, parking
 * the callback and origin in fields that onRequestPermissionsResult answers later.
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

public class Website735777 extends MivorioActivity {
	/**
	 * Set to null by onRenderProcessGone after the view is destroyed, which is why most uses check
	 * for null first.
	 */
	WebView webView;
	/**
	 * Stays null until onCreateOptionsMenu runs. Its action view is expanded while a page loads
	 * and collapsed when the load finishes, acting as a loading indicator.
	 */
	MenuItem refreshItem;
	/**
	 * Last URL other than about:blank whose load started. Refresh reloads it, and handleLoadError
	 * compares against it to decide whether a failure concerns the visible page.
	 */
	private String currentUrl;
	/**
	 * True only between onResume and onPause, so the connection dialog is never built for a paused
	 * activity.
	 */
	private boolean resumed;
	int pendingIndex = -1;
	private int lastIndex = -1;
	/**
	 * When true, sms/smsto links and every URI that no earlier scheme check matches go through the
	 * custom branch of handleUrl. That branch replaces both the sms handler and plain WebView
	 * loading.
	 */
	private boolean useCustomHandling = false;
	/**
	 * Records that a load is in progress, so a menu created after onPageStarted can still show the
	 * loading state.
	 */
	private boolean loadingPage = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and ChromeClient's prompt handling;
	 * while false, every site request is denied.
	 */
	private boolean geolocationEnabled = false;
    /**
     * Drives all five zoom and viewport settings in onCreate at once.
     */
    private boolean zoomEnabled = true;
    /**
     * Held only while a runtime permission request is pending, together with geoOrigin.
     * onRequestPermissionsResult answers it and then clears both.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Both permissions are requested together with request code 1, the code
     * onRequestPermissionsResult matches on.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
	protected String getActivityTitleForAnalytics(){
		return getString(R.string.Website735777_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Website735777_activity_title);

		// Must run before the CookieSyncManager.getInstance calls in onPause, onResume and
		// onPageFinished, which fail if no instance was created.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());
		if(geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // Points WebView databases at the app's private databases directory, built from the
        // package name.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and per-view third-party cookie settings exist only from API 21, so
        // older devices keep the defaults.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        // Plugin state is only set on API 8 and above.
        if(Build.VERSION.SDK_INT > 7)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Keeps pinch zoom while hiding the on-screen zoom buttons.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Hands each download to an app that can view its URL and MIME type. If no activity
        // resolves, it falls back to IntentHelper.openUrl with the bare URL.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try{
                    startActivity(intent);
                } catch(ActivityNotFoundException ex) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

		String page = "";
        Intent i = getIntent();
        if(i != null) {
            page = i.getStringExtra("com.mivorio.dev711371.app835458.NAVIGATION_PAGE");
        }

        if( (page != null) && (!page.equals("")) ) {
            page = "file:///android_asset/Website735777" + page;
			webView.loadUrl(page);
        } else if(savedInstanceState != null){
			webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website735777_webview_content));
        }

        // onDelayedAdLoad repeats this same call into the same layout.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT, false);
	}

	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Save the web view's state
    	if( webView != null) {
    		// Saves the back/forward list so onCreate can rebuild it with restoreState when no
    		// page extra is given.
    		webView.saveState(savedInstanceState);
    	}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        //Result of the location permission request
        if(requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean permitted = false;
            if (grantResults.length > 0) {
                permitted = true;
                for (int r : grantResults) {
                    // Every requested permission has to be granted
                    if (r != PackageManager.PERMISSION_GRANTED) {
                        permitted = false;
                        break;
                    }
                }
            }
            //Pass geo-location response back to webview
            geoCallback.invoke(geoOrigin, permitted, false);
            geoCallback = null;
            geoOrigin = null;
            return;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Does nothing until the menu exists; onCreateOptionsMenu covers loads that start earlier.
     */
    protected final void refreshMenuItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }
    
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  { 
        // Back steps through WebView history first. Only when there is no history, or the view is
        // gone, does the activity handle the key.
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
        // Expands the item right away if a page load started before the menu was created.
        this.refreshItem = menu.findItem(R.id.refresh);
        if(loadingPage) refreshMenuItem();
        return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.refresh:
	        	// Uses loadUrl(currentUrl) rather than reload, so after an error has swapped in
	        	// about:blank, refresh retries the failed page. It falls back to reload only when
	        	// no load has started yet.
	        	if(webView != null) {
                    if(currentUrl != null)
	        		    webView.loadUrl(currentUrl);
                    else
        			    webView.reload();
	        	}
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
    public void onPause(){
        super.onPause();

        // Pauses the WebView and stops cookie syncing; onResume reverses both in the opposite
        // order.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
	public void onDestroy() {
		super.onDestroy();
	}

    @Override
    public void onResume(){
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
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT, false);
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it. Lookup or invocation
     * failures are swallowed, so a platform without that method simply skips the call.
     */
    private void invokeWebViewMethod(String name) {
    	if(webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch ( NoSuchMethodException e) {
                // ignored
            } catch ( IllegalAccessException e) {
                // ignored
            } catch ( InvocationTargetException e) {
                // ignored
            }
    	}
    }
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	/**
	 * Each navigation request either returns false to let the WebView load it, or true after
	 * sending it elsewhere. pendingUrl remembers the last target for the about:blank case in
	 * handleUrl.
	 */
	final class PageClient extends WebViewClient {

		/**
		 * Starts empty; updated on almost every navigation decision.
		 */
		String pendingUrl = "";

		/**
		 * Records the URI as pendingUrl before trying to start the activity. Any failure shows the
		 * given toast unless its id is 0, and returns false. Callers in handleUrl ignore the
		 * result and report the link as handled either way.
		 */
		private boolean openExternalIntent(final String action, Uri uri, int errorToastRes) {
			pendingUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
			} catch(Exception e) {
				if(errorToastRes != 0) {
					Toast toast = Toast.makeText(getApplicationContext(), errorToastRes, Toast.LENGTH_SHORT);
					toast.show();
				}
				return false;
			}
			return true;
		}

        /**
         * Like openExternalIntent, but the intent comes from IntentHelper.createIntent with the
         * scheme, and failure always shows the generic no-app toast.
         */
        private boolean openIntentForUri(Uri uri, String scheme){
            pendingUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
            } catch(Exception e) {
                Toast toast = Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
                toast.show();
                return false;
            }
            return true;
        }
                
        @Override
        public void onLoadResource(WebView view, String url) {
        }

        /**
         * Destroys and drops the view so nothing touches the dead renderer. Returning true tells
         * the system the app dealt with the crash, so the process is not killed.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            //Free resources
            if(webView != null) {
                webView.destroy();
                webView = null;
            }

            //Handled even though we are no longer listening for new events
            return true;
        }

        /**
         * Acts only when the failing URL is the page in currentUrl, so failed subresources are
         * ignored. The page is replaced by about:blank; onPageStarted skips that URL, so
         * currentUrl still holds the failed page for Retry. The dialog appears only while the
         * activity is resumed and not finishing.
         */
        private void handleLoadError(final WebView view, String url){
            if (currentUrl != null && currentUrl.equals(url)) {
                view.loadUrl("about:blank");
                //Display message not connected
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder b = new AlertDialog.Builder(Website735777.this);
                    b.setTitle("No Internet connection");
                    b.setMessage("Please check your connection and try again.");
                    b.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    b.create().show();
                }
            }
        }

        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl){
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            // Newer error callback; passes the request URL to the same check as the older
            // overload.
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url){
            return super.shouldInterceptRequest(view, url);
        }

                
        /**
         * Checks run in a fixed order: app links, tel, sms/smsto, mailto, geo, market,
         * vnd.youtube, then everything else. For example, a tel: URI is normalized and opened in
         * the dialer. Each matched case returns true so the WebView does not load it.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            if(UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openUri(Website735777.this, uri)) {
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT);
                    toast.show();
                }
                pendingUrl = uri.toString();
                return true;
            } else if("tel".equals(scheme)) {
                openExternalIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.normalizePhoneUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if(!useCustomHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				openIntentForUri(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
            } else if("mailto".equals(scheme)) {
				openExternalIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
            } else if("geo".equals(scheme)) {
				openExternalIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
            }  else if("market".equals(scheme)) {
			    openExternalIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
			    return true;
            } else if("vnd.youtube".equals(scheme)) {
                openExternalIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else {
                // Web URIs still load in the WebView. Any other URI is converted by
                // IntentFactory.toExternalUri and opened outside. If anything throws, the toasts
                // below name the most specific URL known.
                if(useCustomHandling) {
                    String newUrl = null;
                    Uri newUri = null;
                    try {
                        if(UriUtils.isWebUri(uri)) {
                            pendingUrl = url;
                            return false;
                        } else {
                            newUri = IntentFactory.toExternalUri(uri);
                            newUrl = newUri.toString();
                            try{
                                IntentHelper.openUrl(view.getContext(), newUrl);
                            } catch(ActivityNotFoundException  ex) {
                                Toast toast = Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
                                toast.show();
                            }
                            pendingUrl = newUrl;
                            return true;
                        }
                    } catch (Exception e) {
                        // fall through to the error message below
                    }

                    //Switch url back to previous http page and display error message.
                    if(UriUtils.isWebUri(uri)) {
                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.shortenDisplayUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT);
                        toast.show();
                        pendingUrl = url;
                    } else if(newUri != null) {
                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(newUri)), Toast.LENGTH_SHORT);
                        toast.show();
                        pendingUrl = newUrl;
                    } else {
                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT);
                        toast.show();
                        pendingUrl = url;
                    }
                    return true;
                } else if("file:///android_asset/webkit/".equals(url)){
                    return false;
                } else if("about:blank".equalsIgnoreCase(url)) {
                    Uri pendingUri = Uri.parse(pendingUrl);
                    boolean isDeepLink = false;
                    if(pendingUri != null) {
                        String pendingScheme = pendingUri.getScheme();
                        isDeepLink = "mivorio".equals(pendingScheme)
                                || "tel".equals(pendingScheme)
                                || "mailto".equals(pendingScheme)
                                || "geo".equals(pendingScheme)
                                || "market".equals(pendingScheme)
                                || "vnd.youtube".equals(pendingScheme)
                                || "sms".equals(pendingScheme)
                                || "smsto".equals(pendingScheme);
                    }

                    if(isDeepLink)
                        handleUrl(view, pendingUri);
                    else
                        view.loadUrl(pendingUrl);

                    return true;
                }
                // Plain navigation: remember the target and let the WebView load it.
                pendingUrl = url;
                return false;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Null or empty URLs are blocked but still recorded as pending.
            if((url == null) || (url.equals(""))) {
                pendingUrl = url;
                return true;
            }
            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request) {
            // Newer overload; same routing, using the request's URI directly.
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            // Skipping about:blank keeps currentUrl on the real page after handleLoadError swaps
            // in the placeholder.
            if(!url.equals("about:blank")) currentUrl = url;
            loadingPage = true;
            refreshMenuItem();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loadingPage = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Flushes cookies to storage after each finished page.
            CookieSyncManager.getInstance().sync();
            // Wipes history once the placeholder finishes, so Back closes the screen instead of
            // stepping onto the blank page.
            if(url.equals("about:blank")) {
                view.clearHistory();
            }
        }
    }

    final class ChromeClient extends WebChromeClient {

        /**
         * Grants double the estimated size, for example 10 MB for an estimate of 5 MB, whatever
         * the current quota is.
         */
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grant double the estimated size
            long newSize = estimatedSize * 2;

            // call to change the quota in the webstorage
            quotaUpdater.updateQuota(newSize);
        }

        /**
         * If both location permissions are already granted, the site is answered at once.
         * Otherwise the callback is parked and answered later by onRequestPermissionsResult, or by
         * the explanation dialog's Cancel or dismissal.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
            if(geolocationEnabled) {
                if(ContextCompat.checkSelfPermission(Website735777.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Website735777.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                    callback.invoke(origin, true, false);
                } else {
                    geoCallback = callback;
                    geoOrigin = origin;
                    // When no rationale is needed for either permission, the system request is
                    // made directly. Otherwise an explanation is shown first, and OK starts the
                    // same request.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Website735777.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Website735777.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Website735777.this, locationPermissions, 1);
                    } else {
                        //Explain why the permission is needed before asking again
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website735777.this, locationPermissions, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        //Pass geo-location fail response back to webview
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;

                                    default:
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                //Pass geo-location fail response back to webview
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        new AlertDialog.Builder(Website735777.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    }
                }
            } else {
                //Geolocation is disabled: deny the request
                callback.invoke(origin, false, false);
            }
        }
    }
}
