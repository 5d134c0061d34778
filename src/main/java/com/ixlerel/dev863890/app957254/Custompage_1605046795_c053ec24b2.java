/*
 * Hosts one WebView that loads either a page under a bundled asset folder, named by an intent
 * extra, or a default URL from a string resource. A chrome client answers database quota and
 * geolocation prompts, keeping the geolocation callback in fields until onRequestPermissionsResult
 * or a dialog button answers it. A web view client tracks currentUrl and lastUrl, offers a retry
 * dialog when the main page fails, and sends tel, mailto, geo, market, vnd.youtube, store and
 * (depending on externalUrlHandling) SMS and other non-web links to outside apps. Lifecycle
 * callbacks pause and resume the WebView and cookie syncing, and the refresh menu item's expanded
 * state follows pageLoading.
 */
package com.ixlerel.dev863890.app957254;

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
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;

public class Custompage_1605046795_c053ec24b2 extends AndromoActivity {

	/**
	 * Set true in onResume and false in onPause; showConnectionErrorDialog builds a dialog only
	 * while this is true.
	 */
	private boolean pageVisible;
	/**
	 * Last non-blank URL seen by onPageStarted. The error dialog, its Retry button and the refresh
	 * item all use it. It stays null until the first page starts, and refresh then falls back to
	 * reload().
	 */
	private String currentUrl;
	
	WebView webView;
	MenuItem refreshItem;
	/**
	 * -1 means not looked up yet; onCreate fills it from AppUtils only in that case, so a theme
	 * already set is kept.
	 */
	int themeId = -1;

	private int menuResId = -1;

	/**
	 * When true, non-web links leave the WebView through handleUrlOverride's generic branch, and
	 * SMS links skip their own branch and reach that generic branch instead.
	 */
	private boolean externalUrlHandling = true;

	/**
	 * Whether the page is currently loading or not.
	 */
	private boolean pageLoading = false;

	/**
	 * When false, onCreate leaves WebView geolocation off and the chrome client denies every
	 * prompt at once without asking for permissions.
	 */
	private boolean geolocationEnabled = false;

	/**
	 * Feeds five zoom and viewport settings in onCreate; the on-screen zoom controls stay hidden
	 * either way.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Location permissions are requested separately.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;

	/**
	 * Retain the origin for which we requested permissions.
	 */
	private String pendingGeoOrigin = null;

	/**
	 * Both permissions are requested together under request code 1, the only code
	 * onRequestPermissionsResult answers itself.
	 */
	private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();

	/**
	 * Pages named by the intent extra are appended to this path and must still normalize to it or
	 * below it.
	 */
	private static final String ASSET_PAGE_PATH = "/android_asset/Custompage_1605046795_c053ec24b2";

	private final class PageChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {

			// Grants double the page's estimate; an estimated 5 MB asks for a 10 MB quota. The
			// current and total used quotas play no part.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {

			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}

			// A missing fine or coarse permission leads to the request path; both must already be
			// granted to allow the origin at once.
			if (ContextCompat.checkSelfPermission(Custompage_1605046795_c053ec24b2.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
					ContextCompat.checkSelfPermission(Custompage_1605046795_c053ec24b2.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

				// Kept in fields so the asynchronous permission result, or the dialog buttons, can
				// later answer the same origin.
				pendingGeoCallback = callback;
				pendingGeoOrigin = origin;

				// When the system says an explanation is due, a dialog explains first; otherwise
				// permissions are requested directly.
				if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage_1605046795_c053ec24b2.this,
						Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Custompage_1605046795_c053ec24b2.this,
						Manifest.permission.ACCESS_COARSE_LOCATION)) {

					DialogInterface.OnClickListener dialogListeners = new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:

								ActivityCompat.requestPermissions(Custompage_1605046795_c053ec24b2.this, locationPermissions, 1);
								break;

							case DialogInterface.BUTTON_NEGATIVE:

								// Declining the explanation denies the page without asking the
								// system.
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
								break;
							}
						}
					};

					android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(Custompage_1605046795_c053ec24b2.this)
							.setMessage(getString(com.ixlerel.dev863890.app957254.R.string.location_permission_request))
							.setPositiveButton(android.R.string.ok, dialogListeners)
							.setNegativeButton(android.R.string.cancel, dialogListeners)
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									// Dismissing the dialog by back or an outside tap counts as
									// declining.
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
								}
							})
							.create();

					alertDialog.show();
					
				} else {
					
					ActivityCompat.requestPermissions(Custompage_1605046795_c053ec24b2.this, locationPermissions, 1);
				}
			} else {

				// The third argument is false, so the WebView does not remember the grant and
				// prompts again for this origin next time.
				callback.invoke(origin, true, false);
			}
		}
	}
	
	private final class PageWebViewClient extends WebViewClient {

		/**
		 * Last URL that handleUrlOverride handled or let through. Its about:blank branch reloads
		 * or re-handles this URL. It starts empty.
		 */
		String lastUrl = "";

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {

			// After the renderer dies the WebView is destroyed and nulled; the null checks in
			// onSaveInstanceState, onKeyDown, the refresh item and invokeWebViewMethod rely on
			// this. Returning true reports the crash as handled, so the app process keeps running.
			if (webView != null) {

				webView.destroy();
				webView = null;
			}

			return true;
		}

		private void showConnectionErrorDialog(final WebView v, final String failingUrl) {
			// Only a failure of the main page (currentUrl) triggers this, so failed images or
			// scripts with other URLs are ignored. Loading about:blank hides the WebView's error
			// page, and onPageStarted skips blank, so currentUrl still holds the failed address
			// for Retry.
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				v.loadUrl("about:blank");
				// No dialog is built while the activity is paused or finishing.
				if (pageVisible && !isFinishing()) {
					final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage_1605046795_c053ec24b2.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							if (currentUrl != null) {
								v.loadUrl(currentUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			// Skipping about:blank keeps the failed URL in currentUrl after an error.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			// pageLoading lets onCreateOptionsMenu restart the indicator if the menu is created in
			// the middle of a load.
			pageLoading = true;
			startRefreshIndicator();
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			pageLoading = false;
			if (refreshItem != null) {
				// Collapsing the action view ends the indicator that onPageStarted expanded.
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			// Cookies are flushed after every finished page.
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank")) {
				// Clearing history on the blank page leaves canGoBack false, so after an error the
				// Back key leaves the activity instead of going back to the failed page.
				view.clearHistory();
			}
		}

		@Override
		public void onReceivedError(WebView v, int errorCode, String description, String failingUrl) {
			// Both onReceivedError overloads feed the same dialog logic.
			showConnectionErrorDialog(v, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView v, WebResourceRequest request, WebResourceError error) {
			// The newer overload gives a request; its URL is turned into a string so it can be
			// compared with currentUrl.
			showConnectionErrorDialog(v, request.getUrl().toString());
		}

		@Override
		public void onLoadResource(WebView view, String url) {

		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			// Non-empty URLs go through handleUrlOverride; a null or empty one is recorded and the
			// load is cancelled by returning true.
			if (url != null && !url.equals("")) {
				
				return handleUrlOverride(view, Uri.parse(url));
			}
			
			lastUrl = url;
			
			return true;
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

			return handleUrlOverride(view, request.getUrl());
		}

		/**
		 * Records lastUrl before launching. Any exception from startActivity, such as no matching
		 * app, shows errId as a toast unless it is 0 and returns false. Callers in
		 * handleUrlOverride ignore the result and return true anyway.
		 */
		private boolean openUriWithAction(String action, Uri uri, int errId) {
			lastUrl = uri.toString();
			try {
				final Intent intent = new Intent(action, uri);
				startActivity(intent);
			} catch (final Exception e) {
				if (errId != 0) {
					Toast.makeText(getApplicationContext(), errId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
			return true;
		}

		/**
		 * Same pattern as openUriWithAction, but MarketLauncher builds the intent from the URI and
		 * scheme, and a failure always shows the generic no-app toast.
		 */
		private boolean openMessageUri(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				final Intent intent = MarketLauncher.createMessageIntent(uri, scheme);
				startActivity(intent);
			} catch (final Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
		}
		
		/**
		 * Returns true when the WebView must not load the URL itself and false to let it load.
		 * Branches are tried in order and the first match wins, so a URI that isStoreLink accepts
		 * never reaches the scheme checks below.
		 */
		private boolean handleUrlOverride(WebView view, Uri uri) {

			final String scheme = uri.getScheme();
			final String url = uri.toString();
			
			if (UriUtils.isStoreLink(uri)) {
				if (!MarketLauncher.openStoreLink(Custompage_1605046795_c053ec24b2.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				// lastUrl is recorded even when opening the store link failed.
				lastUrl = uri.toString();
				return true;
			}

			// Handle Tel Scheme.
			if ("tel".equals(scheme)) {
				// Tel URIs are cleaned by UriUtils before rewriting; ACTION_DIAL opens the dialer
				// with the number filled in rather than placing the call.
				openUriWithAction(Intent.ACTION_DIAL, UriRewriter.rewrite(UriUtils.cleanTelUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}

			// Handle SMS links.
			if (!externalUrlHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				// Reached only with external handling off; with it on, SMS links go to the generic
				// branch below.
				openMessageUri(UriRewriter.rewrite(uri, 5432), scheme);
				return true;
			}
			
			// Handle Mailto Scheme.
			if ("mailto".equals(scheme)) {
				openUriWithAction(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}

			// Handle Geo URL.
			if ("geo".equals(scheme)) {
				openUriWithAction(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			
			// Handle Market link.
			if ("market".equals(scheme)) {
				openUriWithAction(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}

			// Handle vnd.youtube Scheme.
			if ("vnd.youtube".equals(scheme)) {
				openUriWithAction(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// Open all other links outside the WebView.
			if (externalUrlHandling) {

				Uri finalUri = null;
				String finalUrl = null;
				
				try {

					// Web URLs return false, so the WebView loads them in place even with external
					// handling on.
					if (UriUtils.isWebUrl(uri)) {
						lastUrl = url;
						return false;
					}

					// Resolve URL type.
					finalUri = UriRewriter.resolve(uri);
					finalUrl = finalUri.toString();
					
					try {

						MarketLauncher.openUrl(view.getContext(), finalUrl);
					} catch (ActivityNotFoundException e) {

						// A missing app still counts as handled: lastUrl is updated and true is
						// returned.
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					
					lastUrl = finalUrl;
					return true;
				} catch (Exception e) {

				}

				// Determine the most human-friendly URL to report.
				String best;
				// Picks the text for the failure toast: a shortened display URL for web URLs, else
				// the resolved URI if resolving succeeded, else the raw URI. Each path sets
				// lastUrl to match, and the branch always returns true.
				if (UriUtils.isWebUrl(uri)) {
					best = UriUtils.shortenDisplayUrl(UriUtils.getDisplayUrl(uri));
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, best), Toast.LENGTH_SHORT).show();
					lastUrl = url;
				} else if (finalUri != null) {
					best = UriUtils.getDisplayUrl(finalUri);
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, best), Toast.LENGTH_SHORT).show();
					lastUrl = finalUrl;
				} else {
					best = UriUtils.getDisplayUrl(uri);
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, best), Toast.LENGTH_SHORT).show();
					lastUrl = url;
				}

				return true;
			}
			
			// This asset URL is always left for the WebView to load itself.
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}

			// Reached only with external handling off. If lastUrl is "tel:123", a navigation to
			// about:blank re-runs handleUrlOverride on that tel URI; if lastUrl is an http page,
			// the WebView reloads it instead.
			if ("about:blank".equalsIgnoreCase(url)) {

				// Retrieve the last good URL and attempt to decide
				// if we should reparse that one.
				boolean specialScheme = false;
				Uri parsed = Uri.parse(lastUrl);
				if (parsed != null) {
					final String lastScheme = parsed.getScheme();
					specialScheme = "andromo".equals(lastScheme) ||
							"tel".equals(lastScheme) ||
							"mailto".equals(lastScheme) ||
						"geo".equals(lastScheme) ||
						"market".equals(lastScheme) ||
						"vnd.youtube".equals(lastScheme) ||
						"sms".equals(lastScheme) ||
						"smsto".equals(lastScheme);
				}

				if (specialScheme) {
					handleUrlOverride(view, parsed);
				} else {
					view.loadUrl(lastUrl);
				}

				return true;
			}

			// Everything else loads inside the WebView and is remembered as lastUrl.
			lastUrl = url;
			return false;
		}

	}
	
	@Override
	protected boolean isParentReachable() {
		
		return parentChecker.isReachable(this, "material");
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
	public String[] getParentClassNamesArray() {
		
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		
		return getString(R.string.Custompage_1605046795_c053ec24b2_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		
		return "Custom Page";
	}

	@Override
	protected void setContentView() {
		
		setContentView(R.layout.webview_main);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (themeId == -1) {
			themeId = AppUtils.getThemeId(this);
		}

		setToolbarTitle(R.string.Custompage_1605046795_c053ec24b2_activity_title);
		
		// CookieSyncManager.getInstance is called later in onPageFinished, onPause and onResume,
		// so the instance is created here before any page loads.
		CookieSyncManager.createInstance(this);
		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new PageChromeClient());

		// Mirrors the chrome client's check, so the WebView only shows geolocation prompts when
		// the flag allows it.
		if (geolocationEnabled) {

			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// The database path is built from the package name under the app's private data directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.setAcceptFileSchemeCookies(true);
		// On API 21 and up, mixed content runs in compatibility mode and third-party cookies are
		// accepted for this WebView.
		if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is handed to an outside viewer by URL and MIME type; if no app accepts it,
		// MarketLauncher.openUrl is tried with the URL alone.
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					MarketLauncher.openUrl(webView.getContext(), url);
				}
			}
		});
		
		String pageUrl = "";
		final Intent intent = getIntent();
		if (intent != null) {
			pageUrl = intent.getStringExtra("com.ixlerel.dev863890.app957254.NAVIGATION_PAGE");
		}

		// Without an extra, saved WebView state is restored (for example after rotation); on a
		// fresh start the default content URL is loaded.
		if (pageUrl == null || pageUrl.equals("")) {

			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Custompage_1605046795_c053ec24b2_webview_content));
			}
			
		} else {
			
			String finalUrl = "file://" + ASSET_PAGE_PATH + pageUrl;
			if (isInsideAssetPage(finalUrl)) {
				webView.loadUrl(finalUrl);
			} else {
				webView.loadUrl(getString(R.string.Custompage_1605046795_c053ec24b2_webview_content));
			}
		}
		AdManager.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		if (webView != null) {
			// Writes the WebView's back/forward state into the bundle that onCreate passes to
			// restoreState when no page extra is given.
			webView.saveState(outState);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Only code 1 with a pending callback is answered here; every other result goes to the
		// superclass.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {

			boolean allow = false;
			// The grant holds only if there is at least one result and all are granted. An empty
			// array counts as a denial, and fine granted with coarse denied gives false.
			if (grantResults.length > 0) {

				allow = true;
				for (int r : grantResults) {
					if (r != PackageManager.PERMISSION_GRANTED) {
						allow = false;
						break;
					}
				}
			}

			pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
			// Cleared so that a later prompt starts a new request.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;

		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Expands the refresh action view as a loading indicator. It does nothing until the menu
	 * exists, which is why onCreateOptionsMenu calls it again while a page is loading.
	 */
	protected final void startRefreshIndicator() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back steps through WebView history first and falls through to the activity when there is
		// no history or the WebView was destroyed.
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
	public boolean onCreateOptionsMenu(final Menu menu) {

		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.webview_options_menu, menu);

		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			startRefreshIndicator();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		if (item.getItemId() == R.id.refresh) {

			if (webView != null) {
				// currentUrl is preferred to reload() because after an error the WebView shows
				// about:blank while currentUrl still holds the failed address.
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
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
		// Calls WebView.onPause by name through reflection; lookup or call failures are swallowed,
		// so this does nothing where the method is missing.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		pageVisible = false;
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
		pageVisible = true;
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {

		super.onDelayedAdLoad();

		// Repeats the ad load from onCreate into the same content layout.
		AdManager.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
	}
	
	/**
	 * Normalizes "." and ".." segments with java.net.URI and accepts only the folder itself or
	 * paths below it. The "/" suffix keeps a sibling path such as ASSET_PAGE_PATH + "x" from
	 * matching. A null path or a URI syntax error gives false.
	 */
	private static boolean isInsideAssetPage(String url) {
		final String path = Uri.parse(url).getPath();
		if (path == null) {
			return false;
		}
		try {
			final String normalized = new URI(null, null, path, null).normalize().getPath();
			return normalized != null && (normalized.equals(ASSET_PAGE_PATH) || normalized.startsWith(ASSET_PAGE_PATH + "/"));
		} catch (URISyntaxException e) {
			return false;
		}
	}

	/**
	 * Does nothing when the WebView is gone, for example after the renderer crash handler nulled
	 * it.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView == null) {
			return;
		}
		try {
			Method method = WebView.class.getMethod(name);
			method.invoke(webView);
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
	}

}
