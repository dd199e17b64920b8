/*
 * Shows one page in a WebView under a toolbar, taking its content from an asset page named by an
 * intent extra, from a saved WebView state, or from a string resource, in that order.
 * WebPageClient records the page being loaded in currentUrl and the last link it handled in
 * lastUrl. It sends non-web schemes to other apps through intents, and replaces a failed main-page
 * load with a blank page and a retry dialog. WebChromeHandler raises storage quota and handles
 * geolocation prompts, parking the WebView's callback in geoCallback and geoOrigin until
 * onRequestPermissionsResult answers it. The lifecycle methods pause and resume the WebView and
 * cookie syncing, and the resumed flag decides whether dialogs may appear.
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

public class Custompage871484 extends MivorioActivity {
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker checker = new MivorioActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return checker.isReachable(this, "material");
	}

	//derived from super
	@Override public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}

	@Override protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage871484_activity_title);
	}

	@Override protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override protected boolean isToolbarEnabled() {
		return true;
	}

	@Override protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * -1 means no id has been taken yet; onCreate fills it once from ActivityIntents.
	 */
	int themeId = -1;

	//Topline Views
	MenuItem refreshItem;

	// Shows the loading state on the refresh item
	protected final void updateRefreshItem() {
		// refreshItem stays null until onCreateOptionsMenu runs, so early calls do nothing;
		// onCreateOptionsMenu replays the call when pageLoading is already true.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	//Web View which holds the page
	WebView webView;

	/**
	 * The latest non-blank URL seen by onPageStarted; the error dialog, its Retry button and the
	 * refresh item all rely on it.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; the error dialog is only built while it is true.
	 */
	private boolean resumed;

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);	
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Keep the theme id
		if(themeId == -1)
			themeId = ActivityIntents.getActivityId(this);
		
		setToolbarTitle(R.string.Custompage871484_activity_title);

		// Prepare Cookies
		CookieSyncManager.createInstance(this);

		webView =(WebView)findViewById(R.id.webView1);

		webView.setWebChromeClient(new WebChromeHandler());

		//Enables Geolocation
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);


		webView.setWebViewClient(new WebPageClient());

		// Enable Javascript and localstorage
		webView.getSettings().setJavaScriptEnabled(true);

		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// For a package named a.b this gives "/data/data/a.b/databases/".
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed-content mode and per-WebView third-party cookie settings exist only from API 21,
		// hence the guard.
		if (Build.VERSION.SDK_INT >= 21) {
			// Configure for Lollipop
			// -> Mixed HTTP/HTTPS content
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			// -> Third Party Cookies
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(webView, true);
		}

		if(android.os.Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Enable Zoom
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);


		//Sets the Download Listener
		webView.setDownloadListener(new DownloadListener() {

			// First offers the download to any app that views this URL and MIME type; if none
			// exists, falls back to IntentHelper.openUrl with the URL alone.
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Catches posted media
				final Intent downloadIntent = new Intent(Intent.ACTION_VIEW);
				downloadIntent.setDataAndType(Uri.parse(url), mimetype);

				try {
					startActivity(downloadIntent);
				}
				catch (ActivityNotFoundException ex) {
					// No application supports the media
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		// getStringExtra returns null when the extra is absent, so the check below must handle
		// both null and the initial empty string.
		String pageId = "";
		// Check the intent for additional parameters to see what page we're on
		Intent intent = getIntent();
		if (intent != null) {
			pageId = intent.getStringExtra("com.mivorio.dev711371.app835458.NAVIGATION_PAGE");
		}

		// Check to see if we have a page to load. We should still have one on the intent
		if (pageId != null && !pageId.equals("")) {
			String pageUrl = "file:///android_asset/" + ("Custompage871484").concat(pageId);
			webView.loadUrl(pageUrl);
		}
		// Otherwise, try to load it cleanly
		else if (savedInstanceState != null) {
			// Saved state is only used when the intent names no page, so an explicit page always
			// wins over restored history.
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Custompage871484_webview_content));
		}

		// Load an ad
		LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		// onDelayedAdLoad repeats this same call into the same layout.
		AdManager.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT, false);	
	}

	// Web Page Client
	final class WebPageClient extends WebViewClient {
		/**
		 * Returning true tells the WebView the loss was handled so the app process is not killed;
		 * webView is nulled, and the back key, refresh, state saving and reflection calls all
		 * check for null.
		 */
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// destroys WebView if the process died -> prevents app from crashing
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}
		
		/**
		 * The second argument is the failing URL; only a failure of the page in currentUrl reacts,
		 * so failed images or scripts inside a page are ignored. onPageStarted skips about:blank,
		 * so currentUrl keeps the failed address for Retry.
		 */
		private void showErrorDialog(final WebView view, String description) {
			if (currentUrl != null && currentUrl.equals(description)) {
				view.loadUrl("about:blank");
				// Show a dialog for connecting
				if (resumed && !isFinishing()) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(Custompage871484.this);
					dialog.setTitle("No Internet connection");
					dialog.setMessage("Please check your connection and try again.");
					dialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (currentUrl != null)
								view.loadUrl(currentUrl);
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
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Both onReceivedError overloads pass the failing URL into showErrorDialog.
			showErrorDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			showErrorDialog(view, request.getUrl().toString());
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is excluded so the blank placeholder loaded after an error never
			// replaces the address Retry and refresh will use.
			if (!url.equals("about:blank"))
				currentUrl = url;
			pageLoading = true;
			updateRefreshItem();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clearing pageLoading and collapsing the action view ends the loading indicator
			// started in onPageStarted.
			pageLoading = false;
			if (refreshItem != null) {
				MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank")) {
				// Wipes the whole back history once a blank page finishes, so after an error the
				// back key leaves the WebView instead of returning to earlier pages.
				view.clearHistory();
			}
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		/**
		 * Last URL that handleUrl or the launch helpers dealt with; when about:blank is requested,
		 * it decides whether to relaunch an intent link or reload a page.
		 */
		private String lastUrl = "";

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is blocked, and lastUrl takes that value.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			
			final Uri uri = Uri.parse(url);
			return handleUrl(view, uri);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Newer request-based overload; both overloads go through handleUrl, whose return
			// value is passed straight back to the WebView.
			Uri uri = request.getUrl();
			return handleUrl(view, uri);
		}

		/**
		 * lastUrl is recorded before the attempt, so a failed launch is still remembered; an
		 * errMsgResId of 0 suppresses the toast. The boolean tells whether an activity started,
		 * but handleUrl returns true either way.
		 */
		private boolean launchIntent(String action, Uri uri, int errMsgResId) {
			lastUrl = uri.toString();
			try {
				Intent i = new Intent(action, uri);
				startActivity(i);
				return true;
			} catch(Exception e) {
				if(errMsgResId != 0)
					Toast.makeText(getApplicationContext(), errMsgResId, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Like launchIntent but builds the intent from the scheme through IntentHelper, and on any
		 * failure shows the generic no-app toast.
		 */
		private boolean launchUriIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent i = IntentHelper.createIntent(uri, scheme);
				startActivity(i);
				return true;
			} catch(Exception e) {
					Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Returns true to block the WebView load and false to let it load. App links are checked
		 * first, then tel, sms and smsto (lax mode only), mailto, geo, market and vnd.youtube,
		 * then strict or lax handling of everything else.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			
			String url = uri.toString();

			//This overrides all else and opens something inside the application		
			if (UriUtils.isAppLink(uri)) {
				boolean isOpen = IntentHelper.openUri(Custompage871484.this, uri);
				if (!isOpen) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}

			// Start an Android Web Intent if required
			if ("tel".equals(scheme)) {
				// The phone URI is normalized before the intent is built; ACTION_DIAL opens the
				// dialer without placing the call.
				launchIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.normalizePhoneUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}

			// In strict mode sms and smsto skip this block and go to the strict branch below,
			// which converts them with toExternalUri.
			if (!strictSchemeHandling) {

				// Standard SMS
				if ("sms".equals(scheme) || "smsto".equals(scheme)) {
					launchUriIntent(IntentFactory.buildUri(uri, 5432), scheme);
					return true;
				}
			}

			if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}


			// This is the strict behavior mode. In this case, links are handed to the OS, and if that
			// doesn't work, an error is shown and the load is blocked.
			if (strictSchemeHandling) {
				// Declared outside the try so the error toasts after it can still report a
				// converted link.
				String newUrl = null;
				Uri newUri = null;
				try {

					// Web URIs are the only case in strict mode that the WebView may load itself.
					if (UriUtils.isWebUri(uri)) {
						// Let the WebView load it
						lastUrl = url;
						return false;
					} else {
						// Build the intent for this link, and launch it.
						newUri = IntentFactory.toExternalUri(uri);
						newUrl = newUri.toString();
						try {
							// A missing handler is reported here and the load is still blocked by
							// returning true.
							IntentHelper.openUrl(view.getContext(), newUrl);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}

						//Starts the intent
						lastUrl = newUrl;					
						return true;
					}
				} catch (Exception e) {}

				//Shows an error message and remains on the current page						
				if (UriUtils.isWebUri(uri)) {
					// Reached only when the try throws something other than the
					// ActivityNotFoundException caught inside it. The toast names the shortened
					// web URI, the converted URI if conversion succeeded, or the original, and
					// lastUrl follows the same choice.
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.shortenDisplayUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					lastUrl = url;
				} else if (newUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(newUri)), Toast.LENGTH_SHORT).show();
					lastUrl = newUrl;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
					lastUrl = url;
				}
				return true;
			}

			// Otherwise, just open in the WebView
			
			// Don't load it or launch it.
			if ("file:///android_asset/webkit/".equals(url))
				return false;

			// A blank page after a launched intent: relaunch the last intent link, or
			// redirect back to the last url.
			if ("about:blank".equalsIgnoreCase(url)) {
				// For example, if lastUrl is "tel:123", its scheme is in the list, so handleUrl
				// dials again; if it is an http page, that page is loaded over the blank one.
				Uri intentUri = Uri.parse(lastUrl);
				if (intentUri != null) {
					String intentScheme = intentUri.getScheme();
					// Mirrors the schemes handled above, plus one more literal scheme.
					boolean shouldLaunchIntent = "mivorio".equals(intentScheme) || "tel".equals(intentScheme) ||
							"mailto".equals(intentScheme) || "geo".equals(intentScheme) || "market".equals(intentScheme) ||
							"vnd.youtube".equals(intentScheme) || "sms".equals(intentScheme) || "smsto".equals(intentScheme);

					if (shouldLaunchIntent) {
						// Build the intent for this link, and launch it.
						handleUrl(view, intentUri);
						return true;
					}
				}
				// If it isn't an intent, load the last url to overwrite this one and return true.
				view.loadUrl(lastUrl);
				return true;
			}

			//Load webpage inside the WebView
			lastUrl = url;
			// Any other URL, including http and https in lax mode, is recorded and loaded in
			// place.
			return false;
		}
	}
	
	/**
	 * Fine and coarse location are requested together under request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	/**
	 * Holds the one pending prompt between the request and its answer; a new prompt replaces any
	 * earlier one.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	//Web Chrome Client
	final class WebChromeHandler extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants double the estimate, so an estimatedSize of 5 MB becomes a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		// Handle request to access geolocation
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Only when both permissions are already granted is the origin allowed at once;
				// otherwise the callback is parked.
				if (ContextCompat.checkSelfPermission(Custompage871484.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
						|| ContextCompat.checkSelfPermission(Custompage871484.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					// Do we have to ask the user
					geoCallback = callback;
					geoOrigin = origin;

					// The explanation dialog appears only when the system advises a rationale for
					// either permission; otherwise the request goes out directly.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage871484.this, Manifest.permission.ACCESS_FINE_LOCATION)
							&& !ActivityCompat.shouldShowRequestPermissionRationale(Custompage871484.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// If we don't need the rationale, just request
						ActivityCompat.requestPermissions(Custompage871484.this, locationPermissions, 1);
					} else {
						// Ask the user for the permissions first
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK requests the permissions, Cancel denies; the cancel listener
								// below also denies when the dialog is dismissed by back or an
								// outside touch.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Custompage871484.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										//No button clicked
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
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						new AlertDialog.Builder(Custompage871484.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, clickListener)
								.setNegativeButton(android.R.string.cancel, clickListener)
								.setOnCancelListener(cancelListener)
								.create()
								.show();
					}
				} else {
					// A retain value of false means the WebView does not remember the answer and
					// asks again on later requests.
					callback.invoke(origin, true, false);
				}
			} else {
				// With geolocation off in this activity, every origin is denied.
				callback.invoke(origin, false, false);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The break sits inside the if, so code 1 with no pending callback falls through to
		// default and goes to super.
		switch(requestCode) {
			case 1: {
				// We only ask for location here
				if (geoCallback != null && geoOrigin != null) {
					boolean allowLocation = true;
					// An empty result array, as when the request is interrupted, counts as a
					// denial; any single non-granted result also denies.
					if(grantResults.length > 0) {
						for(int result : grantResults) {
							if (result != PackageManager.PERMISSION_GRANTED) {
								allowLocation = false;
								break;
							}
						}
					} else {
						allowLocation = false;
					}

					// After answering, both fields are cleared, so a later result with code 1
					// falls through to super.
					geoCallback.invoke(geoOrigin, allowLocation, false);

					// Clear this out
					geoCallback = null;
					geoOrigin = null;
					break;
				}
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/////////////////////////////////////////////////////////////////
	////////////////////////Configuration Flags//////////////////////
	/////////////////////////////////////////////////////////////////

	private int pendingCode = -1;
	/**
	 * False selects the lax path in handleUrl, where sms links are launched directly and unmatched
	 * URLs load in the WebView.
	 */
	private boolean strictSchemeHandling = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu built mid-load can show the
	 * loading state.
	 */
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	/////////////////////////////////////////////////////////////////	
	//////////////////////Menu and Action Items//////////////////////
	/////////////////////////////////////////////////////////////////

	//On Create Options Menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// If a page began loading before the menu existed, updateRefreshItem had no item then, so
		// the loading state is applied here.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading)
			updateRefreshItem();

		return super.onCreateOptionsMenu(menu);
	}

	//Console Events
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	//On Options Item Selected
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			// refresh current page
			if (webView != null) {
				// After an error currentUrl still holds the failed address rather than
				// about:blank, so refresh acts like Retry; reload() is used only when nothing has
				// started loading.
				if (currentUrl != null)
					webView.loadUrl(currentUrl);
				else
					webView.reload();
			}
			return true;

		}
		return super.onOptionsItemSelected(item);
	}


	/////////////////////////////////////////////////////////////////
	////////////////////////Application Events///////////////////////
	/////////////////////////////////////////////////////////////////

	@Override
	public void onPause() {
		super.onPause();
		// Uses reflection to call the WebView's public no-argument onPause; a missing method is
		// ignored. Cookie syncing stops while paused and restarts in onResume.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();

		resumed = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	//onResume: This may happen lots of times
	@Override
	public void onResume() {
		super.onResume();
		// Mirrors onPause: resumes the WebView, restarts cookie syncing, and re-enables the error
		// dialog through resumed.
		invokeWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();

		resumed = true;
	}

	// Handle Back Button
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back first walks the WebView's history; the activity handles the key only when there is
		// no history or the WebView is gone.
		if(keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	//Handle back press
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/////////////////////////////////////////////////////////////////
	////////////////////////////Restore//////////////////////////////
	/////////////////////////////////////////////////////////////////

	// Loads the ad once delayed ad loading fires
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the content ad the same way onCreate does.
		LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT, false);	
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Writes the WebView history into the same bundle onCreate restores from when the
			// intent names no page.
			webView.saveState(outState);
		}
	}	

	// Call a webview method via reflection
	private void invokeWebViewMethod(String mn) {
		if (webView != null) {
            try {
                // getMethod with no parameter types finds only a public no-argument method by that
                // name; all failures are swallowed, so the call is best-effort.
                java.lang.reflect.Method method = WebView.class.getMethod(mn);
                method.invoke(webView);
            } catch (NoSuchMethodException nsme) {
                // Silently fail
            } catch (IllegalAccessException iae) {
                // Silently fail
            } catch (InvocationTargetException ite) {
                // Silently fail
            }
        }
	}
}
