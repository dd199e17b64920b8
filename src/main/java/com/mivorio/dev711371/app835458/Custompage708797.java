/*
 * Shows one configured page in a WebView inside a toolbar activity and keeps it working across the
 * activity lifecycle. onCreate sets up the WebView and attaches the chrome and page clients. It
 * then picks the first page from an intent extra, from saved state or from a string resource.
 * PageWebClient records the current URL for the refresh item and for error retry, sends links with
 * special schemes to other apps through intents, and keeps ordinary web links inside the WebView.
 * PageChromeClient answers geolocation prompts and parks the WebView callback in shared fields
 * until the permission result or a dialog resolves it. onPause and onResume forward to the WebView
 * and cookie sync, and track whether the activity is in the foreground so error dialogs appear
 * only then.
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

public class Custompage708797 extends MivorioActivity
{
	/**
	 * Index of -1 means unset; onCreate fills it from ActivityIntents only while it is still -1,
	 * so a value set earlier is kept.
	 */
	int contentIndex;
	WebView webView;
    /**
     * Last URL that started loading, excluding about:blank; used by refresh and retry, and
     * compared with a failing URL to tell main-page errors from others.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; handleLoadError shows its dialog only while this holds.
     */
    private boolean resumed;
    /**
     * True from onPageStarted to onPageFinished, so a menu created mid-load can expand the refresh
     * item at once.
     */
    private boolean loading;
    /**
     * Null until onCreateOptionsMenu runs; every use checks for null first.
     */
    MenuItem refreshItem;
	private boolean geolocationEnabled;
	/**
	 * Set when a geolocation prompt needs a runtime permission request; resolved and cleared by
	 * onRequestPermissionsResult for request code 1.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback;
	private String pendingGeoOrigin;

	private int pendingCode;
	/**
	 * When true, handleUrl opens every non-web URI it has no special case for in another app; when
	 * false, sms links use launchIntentForUri and about:blank triggers a retry of the last URL.
	 */
	private boolean handleExternalSchemes;
	/**
	 * One switch for built-in zoom, zoom support, overview mode and wide viewport, all applied
	 * together in onCreate.
	 */
	private boolean zoomEnabled;

	/**
	 * Both are requested together with request code 1; access is granted only if every entry comes
	 * back granted.
	 */
	private static String[] locationPermissions = new String[] {
			 Manifest.permission.ACCESS_FINE_LOCATION
			,Manifest.permission.ACCESS_COARSE_LOCATION
	  };
	  
	private static ParentChecker parentChecker;
	
	/**
	 * Built once when the class loads and shared by all instances.
	 */
	static
	{
		parentChecker = new ParentChecker();
	}
	
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	 
    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage708797_activity_title);
	}

	@Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}

	/**
	 * Defaults read later in onCreate: geolocation off, zoom on, external scheme handling on, no
	 * content index or pending code yet.
	 */
	public Custompage708797()
    {
		contentIndex = -1;
		pendingCode = -1;
		handleExternalSchemes = true;
		loading = false;
		geolocationEnabled = false;
		zoomEnabled = true;
    }
    
    @Override
	protected void setContentView()
    {
    	setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
	public void onCreate(Bundle savedInstanceState)
    {
	    super.onCreate(savedInstanceState);
	    
	    if (contentIndex == -1) {
	    	contentIndex = ActivityIntents.getActivityId(this);
	    }
	    
	    setToolbarTitle(R.string.Custompage708797_activity_title);

		// Creates the sync manager that onPageFinished, onPause and onResume later reach through
		// getInstance, so it must exist first.
		CookieSyncManager.createInstance(this);
		this.webView = (WebView)findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new PageChromeClient());
		// Geolocation is enabled in the settings only when the flag is set; the chrome client also
		// refuses prompts otherwise.
		if (this.geolocationEnabled) {
			this.webView.getSettings().setGeolocationEnabled(true);
		}
        this.webView.setWebViewClient(new PageWebClient());
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's private data directory, built from the package name.
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and third-party cookie settings need API 21, hence the guard.
        if (Build.VERSION.SDK_INT >= 21) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
		if (Build.VERSION.SDK_INT > 7) {
			this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
		this.webView.getSettings().setSupportZoom(this.zoomEnabled);
		this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
		// Downloads are handed to another app as ACTION_VIEW with URL and MIME type; if no app
		// matches, IntentHelper.openUrl gets the bare URL instead.
		this.webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimeType);
				try {
					Custompage708797.this.startActivity(i);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(Custompage708797.this.webView.getContext(), url);
				}
			}
		});
		String path = null;
		Intent intent = getIntent();
		if (intent != null) {
			path = intent.getStringExtra("com.mivorio.dev711371.app835458.NAVIGATION_PAGE");
		}
		if (path != null && !path.equals("")) {
			String url = "file:///android_asset/" + "Custompage708797" + path;
			this.webView.loadUrl(url);
		} else
		if (savedInstanceState != null) {
			this.webView.restoreState(savedInstanceState);
		} else {
	    	String contentUrl = getString(R.string.Custompage708797_webview_content);
	    	this.webView.loadUrl(contentUrl);
    	}
		
		// Ad goes into contentAdLayout; onDelayedAdLoad repeats the same call.
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
    	AdManager.loadAd(this, layout, AdConfig.AdPlacement.CONTENT, false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The WebView can be null after onRenderProcessGone destroyed it, so state is saved only
		// when it exists.
		if (this.webView != null) {
			this.webView.saveState(outState);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Only request code 1 with both pending fields set belongs to the geolocation flow;
		// anything else goes to the superclass.
		if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		// Granted only if at least one result exists and all are granted: [GRANTED, DENIED] gives
		// false, and an empty array gives false.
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
		// The fields are cleared after use so a later result cannot reach a stale callback.
		pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
		pendingGeoCallback = null;
		pendingGeoOrigin = null;
	}

    /**
     * Expands the refresh item's action view while a page loads; onPageFinished collapses it
     * again.
     */
    protected final void updateRefreshItem()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

	final class PageChromeClient extends WebChromeClient
	{
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
		    // Disabled geolocation falls through to a denial. If both permissions are already
		    // held, the origin is allowed at once. Otherwise the callback is parked and permission
		    // is asked for, with a rationale dialog first when the platform asks for one. Every
		    // answer passes retain=false, so the WebView does not remember it.
		    if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Custompage708797.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Custompage708797.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
					return;
				}
					// Stored before asking, because the answer arrives later in
					// onRequestPermissionsResult or a dialog listener.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage708797.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Custompage708797.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String text = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Custompage708797.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Cancel and dismissing the dialog deny the origin
										// directly without any permission request.
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						AlertDialog.Builder builder = new AlertDialog.Builder(Custompage708797.this);
						builder.setMessage(text);
						builder.setPositiveButton(android.R.string.ok, listener);
						builder.setNegativeButton(android.R.string.cancel, listener);
						builder.setOnCancelListener(cancel);
						AlertDialog dialog = builder.create();
						dialog.show();
					} else {
						ActivityCompat.requestPermissions(Custompage708797.this, locationPermissions, 1);
					}
				return;
		    }
			callback.invoke(origin, false, false);
		}

		@Override
		@SuppressWarnings("deprecation")
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grant twice the estimated size.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
	}

	final class PageWebClient extends WebViewClient
	{
		/**
		 * Last URL that handleUrl let through or handed off; the about:blank branch reloads or
		 * re-dispatches it.
		 */
		String lastLoadedUrl = "";

		@Override
		public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
		{
			// The crashed WebView is destroyed and the field nulled; returning true tells the
			// platform the app handled the loss, and later uses of webView check for null.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		private void handleLoadError(final WebView view, final String failUrl)
		{
			// Only a failure of the main URL blanks the page and offers a dialog; failures of
			// other resources are ignored here. No dialog is built while the activity is paused or
			// finishing.
			if (currentUrl != null && currentUrl.equals(failUrl)) {
				view.loadUrl("about:blank");
				if (resumed && !isFinishing()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Custompage708797.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							if (currentUrl != null) {
								// Retry works because onPageStarted does not overwrite currentUrl
								// with about:blank.
								view.loadUrl(currentUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			}
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// Skipping about:blank keeps currentUrl on the failed page after handleLoadError loads
			// the blank page.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			loading = true;
			updateRefreshItem();
		}

		@Override
		public final void onPageFinished(WebView view, String url)
		{
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
			// Clearing history once the blank error page finishes leaves onKeyDown nothing to go
			// back to, so Back falls through to the activity.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failUrl)
		{
			handleLoadError(view, failUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@SuppressWarnings("deprecation")
		@Override
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			error.getErrorCode();
			handleLoadError(view, request.getUrl().toString());
		}

		@Override
		public final void onLoadResource(WebView view, String url)
		{
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(24)
		@SuppressWarnings("deprecation")
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			return handleUrl(view, request.getUrl());
		}

		@SuppressWarnings("deprecation")
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL is recorded and swallowed, never loaded.
			if (url == null || url.equals("")) {
				lastLoadedUrl = url;
				return true;
			}
			Uri uri = Uri.parse(url);
			return handleUrl(view, uri);
		}

		/**
		 * Records the URI before launching, so a later about:blank retry re-dispatches it even if
		 * the launch failed. Any exception becomes a toast, shown only when failRid is non-zero,
		 * and a false result. handleUrl ignores the result and returns true anyway.
		 */
		private boolean launchIntentWithAction(String action, Uri uri, int failRid)
		{
			lastLoadedUrl = uri.toString();
			Intent intent;
			try {
				intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch(Exception e) {
				if(failRid != 0) {
					Toast.makeText(getApplicationContext(), failRid, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Like launchIntentWithAction, but IntentHelper builds the intent from the scheme and
		 * failure always shows the generic message.
		 */
		private boolean launchIntentForUri(Uri uri, String scheme)
		{
			lastLoadedUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		private boolean handleUrl(WebView view, Uri uri)
		{
			String scheme = uri.getScheme();
			String uriString = uri.toString();
			if (UriUtils.isAppLink(uri)) {
				if (!IntentHelper.openUri(Custompage708797.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastLoadedUrl = uri.toString();
				return true;
			}
			if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in but does not place the
				// call.
				launchIntentWithAction(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.normalizePhoneUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else
			if (!handleExternalSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchIntentForUri(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			} else
			if ("mailto".equals(scheme)) {
				launchIntentWithAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else
			if ("geo".equals(scheme)) {
				launchIntentWithAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else
			if ("market".equals(scheme)) {
				launchIntentWithAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else
			if ("vnd.youtube".equals(scheme)) {
				launchIntentWithAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else
			if (handleExternalSchemes) {
				String uriString2 = null;
				Uri uri2 = null;
				try {
					if (UriUtils.isWebUri(uri)) {
						lastLoadedUrl = uriString;
						return false;
					} else {
						uri2 = IntentFactory.toExternalUri(uri);
						uriString2 = uri2.toString();
						try {
							IntentHelper.openUrl(view.getContext(), uriString2);
						} catch (ActivityNotFoundException e) {
							// No apps can handle this. Don't treat this as an error.
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastLoadedUrl = uriString2;
						return true;
					}
				} catch (Exception e) {
					if (UriUtils.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.shortenDisplayUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
						lastLoadedUrl = uriString;
					} else {
						if (uri2 != null) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri2)), Toast.LENGTH_SHORT).show();
							lastLoadedUrl = uriString2;
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
							lastLoadedUrl = uriString;
						}
					}
					return true;
				}
			} else
			if ("file:///android_asset/webkit/".equals(uriString)) {
				return false;
			} else
			if ("about:blank".equalsIgnoreCase(uriString)) {
				// Retry the last URL: special schemes are handled again, anything else is loaded in the WebView.
				Uri lastUri = Uri.parse(lastLoadedUrl);
				// Schemes in this fixed list were handed to other apps, so they go through
				// handleUrl again; anything else is reloaded. For example, lastLoadedUrl "tel:123"
				// opens the dialer again.
				boolean wasExternal = false;
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					wasExternal = "mivorio".equals(lastScheme)
							|| "tel".equals(lastScheme)
							|| "mailto".equals(lastScheme)
							|| "geo".equals(lastScheme)
							|| "market".equals(lastScheme)
							|| "vnd.youtube".equals(lastScheme)
							|| "sms".equals(lastScheme)
							|| "smsto".equals(lastScheme);
				}
				if (wasExternal) {
					handleUrl(view, lastUri);
				} else {
					view.loadUrl(lastLoadedUrl);
				}
				return true;
			} else {
				// Any remaining URI is recorded and loaded by the WebView.
				lastLoadedUrl = uriString;
				return false;
			}
		}
	}
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	     // Back walks the WebView history first; the activity handles it only when there is no
	     // history or the WebView was destroyed.
	     if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView != null && this.webView.canGoBack()) {
	         this.webView.goBack();
	         return true;
	     }
	     return super.onKeyDown(keyCode, event);
	}
	
    @Override
    public void onStart()
    {
		super.onStart();
    }
        
    @Override
    public void onStop()
    {
		super.onStop();	
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// If a load began before the menu existed, the item is expanded now, because onPageStarted
		// could not reach it earlier.
		this.refreshItem = menu.findItem(R.id.refresh);
	    if (loading) {
	    	updateRefreshItem();
	    }
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		switch (id) {
		case R.id.refresh:
			if (webView != null) {
				// Loading currentUrl rather than calling reload fetches the failed page again
				// instead of about:blank; reload is used only before any page has started.
				if (this.currentUrl != null) {
					webView.loadUrl(this.currentUrl);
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
    public void onPause()
    {
		super.onPause();
		// Order on pause: pause the WebView, stop cookie sync, then mark the activity as not
		// resumed.
		invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    }

    @Override
    public void onResume()
    {
    	super.onResume();
		// Mirrors onPause: resume the WebView, restart cookie sync, then mark the activity as
		// resumed.
		invokeWebViewMethod("onResume");
    	CookieSyncManager.getInstance().startSync();
    	this.resumed = true;
    }

    @Override
    public void onBackPressed()
    {
    	super.onBackPressed();
    }

    @Override
	public void onDelayedAdLoad()
    {
      	super.onDelayedAdLoad();
      	// Same ad placement and layout as in onCreate.
      	LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
      	AdManager.loadAd(this, layout, AdConfig.AdPlacement.CONTENT, false);
    }

	/**
	 * Looks up a public no-argument WebView method by name and calls it. It does nothing when
	 * webView is null, and a missing or inaccessible method, or an exception thrown inside it, is
	 * swallowed.
	 */
	private void invokeWebViewMethod(String name)
	{
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
				// Ignored.
			} catch (IllegalAccessException e) {
				// Ignored.
			} catch (InvocationTargetException e) {
				// Ignored.
			}
		}
	}
}
