/*
 * Hosts a WebView that shows bundled HTML pages or a start URL from resources, keeps web links
 * inside the WebView and hands tel, mail, map, store, video and SMS links to other apps.
 * GeoChromeClient answers geolocation prompts, and UrlWebViewClient routes navigations, drives the
 * refresh indicator and reacts to load failures. Both inner classes work through the activity's
 * fields: currentUrl, loading, resumed, refreshItem and the pending geolocation callback and
 * origin. onCreate must configure webView before either client runs. A geolocation prompt may park
 * its callback until onRequestPermissionsResult answers it and clears it.
 */
package com.mivorio.dev531981.app502656;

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
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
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

public class Htmlarchive_1623179236_b633667ebb extends MivorioActivity {

	/**
	 * Request code that lets onRequestPermissionsResult tell the location request apart from
	 * results it passes to the superclass.
	 */
	private static final int PERMISSION_REQUEST_LOCATION = 1;
	/**
	 * Both permissions are requested together, and a prompt is granted without asking only when
	 * both are already held.
	 */
	private static String[] locationPermissions = new String[] {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static ParentChecker navigationChecker = new ParentChecker();

	WebView webView;
	MenuItem refreshItem;

	/**
	 * The last URL whose load started, excluding about:blank; refresh reloads it and
	 * showRetryDialog compares failing URLs against it.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; the retry dialog is shown only while this holds.
	 */
	private boolean resumed;

    /**
     * -1 means unset, and onCreate fills it only while it is still -1.
     */
    int windowColor = -1;
    private int lastRequestCode = -1;

    /**
     * While false, sms and smsto links go to openExternalApp and the generic fallback branch of
     * handleUrl is skipped; while true, those links reach the fallback branch instead.
     */
    private boolean fallbackEnabled = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu created mid-load can still
     * start the indicator.
     */
    private boolean loading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the prompt handling; while false
	 * every prompt is denied.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives built-in zoom, zoom support, overview mode and wide viewport together.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Held across the asynchronous permission request so the answer can be delivered once the user
	 * responds.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	/**
	 * Looks up a public no-argument WebView method by name and invokes it. Lookup, access and
	 * invocation failures are all swallowed, so the lifecycle continues, and it does nothing once
	 * webView is null, as after the render process is gone.
	 */
	private void callWebViewMethod(String methodName) {
		if (webView == null) {
			return;
		}

		try {
			Method webViewMethod = WebView.class.getMethod(methodName);
			webViewMethod.invoke(webView);
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
	}

    /**
     * Expanding the refresh item's action view serves as the loading indicator; before the menu
     * exists this does nothing, which is why onCreateOptionsMenu calls it again.
     */
    protected final void startLoadingAnimation() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }

	@NonNull
    @Override
    protected String getActivityTitleForAnalytics() {
	    return getString(R.string.Htmlarchive_1623179236_b633667ebb_activity_title);
    }

	@NonNull
    @Override
    protected String getActivityTypeForAnalytics() {
	    return "HTML Archive";
    }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
	protected boolean isParentReachable() {
		return navigationChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Fills windowColor from the station id the first time onCreate runs.
        if (windowColor == -1)
            windowColor = AppUtils.getStationId(this);

        setToolbarTitle(R.string.Htmlarchive_1623179236_b633667ebb_activity_title);

	    // Created here because onPause, onResume and onPageFinished all call
	    // CookieSyncManager.getInstance().
	    CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new GeoChromeClient());
		if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new UrlWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		// Set light touch enabled
		webView.getSettings().setLightTouchEnabled(true);

	    // Database cache
	    webView.getSettings().setDatabaseEnabled(true);
	    // Built from the package name, so for this package it is
	    // /data/data/com.mivorio.dev531981.app502656/databases/.
	    String databasePath = "/data/data/" + getPackageName() + "/databases/";
	    webView.getSettings().setDatabasePath(databasePath);

		// DOM Storage
		webView.getSettings().setDomStorageEnabled(true);

	    // Enable cookie support
	    CookieManager.getInstance().setAcceptCookie(true);
	    CookieManager.getInstance().setAcceptFileSchemeCookies(true);
	    // Mixed content mode and third-party cookies are set only on Lollipop and up, where those
	    // calls exist.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		    webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
	    }

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

	    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
	    // On-screen zoom buttons stay hidden even when zoom is enabled, so zooming is by gesture
	    // only.
	    webView.getSettings().setDisplayZoomControls(false);
	    webView.getSettings().setSupportZoom(zoomEnabled);
	    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
	    webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is offered to any app that can view the URL with its MIME type; if none can,
		// the URL goes to BrowserIntents.openInBrowser.
		webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		        Intent downloadIntent = new Intent(Intent.ACTION_VIEW);
		        downloadIntent.setDataAndType(Uri.parse(url), mimetype);
		        try {
			        startActivity(downloadIntent);
		        } catch (ActivityNotFoundException e) {
			        BrowserIntents.openInBrowser(webView.getContext(), url);
		        }
            }
        });

		String navigationActionId = "";
		final Intent intent = getIntent();
		if (intent != null) {
			String navActionIdInt = intent.getStringExtra("com.mivorio.dev531981.app502656.NAVIGATION_PAGE");
			if (navActionIdInt != null) navigationActionId = navActionIdInt;
		}
		if (navigationActionId != null && !navigationActionId.equals("")) {
            String url = "file:///android_asset/Htmlarchive_1623179236_b633667ebb" + navigationActionId;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
		    // Saved history is restored only when no navigation extra was given, so an explicit
		    // page wins over the restored one.
		    webView.restoreState(savedInstanceState);
        } else {
		    webView.loadUrl(getString(R.string.Htmlarchive_1623179236_b633667ebb_webview_content));
        }

	    // The banner is loaded here and again in onDelayedAdLoad.
	    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout),
			    AdPlacement.BannerPlacement.DEFAULT);
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.webview_options_menu, menu);

	    // The item is captured here; if a page is already loading, earlier startLoadingAnimation
	    // calls did nothing, so the indicator starts now.
	    refreshItem = menu.findItem(R.id.refresh);
	    if (loading) startLoadingAnimation();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
	    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout),
			    AdPlacement.BannerPlacement.DEFAULT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history and falls to the superclass only when there is none
        // or the WebView was destroyed.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    if (item.getItemId() == R.id.refresh) {
		    if (webView != null) {
			    // Prefers currentUrl because after a failure the WebView shows about:blank, and a
			    // plain reload would only reload the blank page.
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
		// The WebView is paused through reflection, and onResume undoes it the same way.
		callWebViewMethod("onPause");
        // Cookie syncing stops while paused and resumes in onResume.
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Consumed only when it is the location request and a prompt is pending; anything else
		// goes to the superclass.
		if (requestCode == PERMISSION_REQUEST_LOCATION && pendingGeoCallback != null && pendingGeoOrigin != null) {
			boolean allow = false;
			// Allows only if the result array is non-empty and every entry is granted, so
			// [GRANTED, DENIED] gives false and an empty array denies.
			if (grantResults.length > 0) {
				allow = true;
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						allow = false;
						break;
					}
				}
			}
			
			// The false third argument means the decision is not retained. Clearing both fields
			// afterwards keeps a later result from answering the same prompt twice.
			pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
			return;
		}
		
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onResume() {
		super.onResume();
		callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Pairs with restoreState in onCreate, which uses this history when there is no
			// navigation extra.
			webView.saveState(outState);
		}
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
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

	/**
	 * Supplies the WebView's storage quota and geolocation decisions.
	 */
	final class GeoChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the page's estimate, so an estimated 5 MB gets a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
    	}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				boolean hasFineLocation = (android.support.v4.content.ContextCompat.checkSelfPermission(Htmlarchive_1623179236_b633667ebb.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
				boolean hasCoarseLocation = (android.support.v4.content.ContextCompat.checkSelfPermission(Htmlarchive_1623179236_b633667ebb.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
				if (hasFineLocation && hasCoarseLocation) {
					callback.invoke(origin, true, false);
					return;
				}
				
				// Stored before any request so onRequestPermissionsResult can deliver the answer
				// later.
				pendingGeoCallback = callback;
				pendingGeoOrigin = origin;
				// The rationale dialog is shown only when the system asks for a rationale for at
				// least one of the two permissions.
				if (!ActivityCompat.shouldShowRequestPermissionRationale(Htmlarchive_1623179236_b633667ebb.this, Manifest.permission.ACCESS_FINE_LOCATION) && 
						!ActivityCompat.shouldShowRequestPermissionRationale(Htmlarchive_1623179236_b633667ebb.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
					// No rationale needs to be shown, so request the permission directly
					ActivityCompat.requestPermissions(Htmlarchive_1623179236_b633667ebb.this, locationPermissions, PERMISSION_REQUEST_LOCATION);
				} else {
					final String message = getString(R.string.location_permission_request);
					DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The same listener serves both buttons, so the decision is made by
							// which button was pressed: OK requests the permissions and Cancel
							// denies the prompt.
							switch (which){
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Htmlarchive_1623179236_b633667ebb.this, locationPermissions, PERMISSION_REQUEST_LOCATION);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									break;
							}

						}
					};
					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Dismissing the dialog by back or an outside tap denies the prompt.
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
						}
					};

					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Htmlarchive_1623179236_b633667ebb.this).setMessage(message).setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(cancelListener);
					builder.create().show();
				}

		    } else {
			    // With geolocation disabled, every prompt is denied without asking and the denial
			    // is not retained.
			    callback.invoke(origin, false, false);
		    }
		}
	}

    /**
     * Decides which navigations the WebView loads itself, tracks the loading state for the refresh
     * item, and turns main-page load errors into a retry dialog.
     */
    final class UrlWebViewClient extends WebViewClient {

        /**
         * Last URL handled or routed; when about:blank is requested, handleUrl replays it.
         */
        String lastUrl = "";

        private void showRetryDialog(final WebView v, final String failingUrl) {
            // Acts only when the failing URL is the current main page, so failures of other URLs
            // are ignored. The page is replaced with about:blank, and the dialog appears only
            // while the activity is resumed and not finishing.
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                v.loadUrl("about:blank");

                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Htmlarchive_1623179236_b633667ebb.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                // Retry reloads currentUrl, which onPageStarted kept from being
                                // overwritten by about:blank.
                                v.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        private boolean openExternalApp(Uri uri, String errorMessage) {
            // lastUrl is recorded before the launch; any launch failure shows a toast and returns
            // false.
            lastUrl = uri.toString();
            try {
                Intent intent = BrowserIntents.createMessageIntent(uri, errorMessage);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the WebView must not load the URL itself and false to let it load. The
         * checks run in order: app links, then fixed schemes, then the fallback branch, then
         * about:blank replay.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UriChecks.isAppLink(uri)) {
                if (!BrowserIntents.openAppUri(Htmlarchive_1623179236_b633667ebb.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;

            } else if ("tel".equals(scheme)) {
                // The tel URI is normalized before the dialer is opened.
                launchIntentWithFallback(Intent.ACTION_DIAL, UriBuilders.build(UriChecks.normalizeTel(uri), 5432), R.string.dialer_not_available);
                return true;

            } else if (!fallbackEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                    openExternalApp(UriBuilders.build(uri, 5432), scheme);
                    return true;

            } else if ("mailto".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriBuilders.build(uri, 5418), R.string.no_email_clients_configured);
                return true;

            } else if ("geo".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriBuilders.build(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;

            } else if ("market".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriBuilders.build(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;

            } else if ("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriBuilders.build(uri, 5383), R.string.no_app_found_to_open_url);
                return true;

            } else if (fallbackEnabled) { // Anything else is opened outside the WebView
                String uriString = null;
                Uri webUri = null;

                try {
                    // Web URLs stay in the WebView
                    if (UriChecks.isWebUri(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    // Any other URI is converted and opened in a browser. A missing browser only
                    // shows a toast, and the result is still true.
                    webUri = UriBuilders.toExternalUri(uri);
                    uriString = webUri.toString();
                    try {
                        BrowserIntents.openInBrowser(view.getContext(), uriString);
                    } catch (ActivityNotFoundException e) { // No app found to open the URL
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = uriString;
                    return true;
                } catch (Exception e) {
                    if (UriChecks.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (webUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(webUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = uriString;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                }

            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }

            // Intercepts about:blank and replays lastUrl. If lastUrl has an external scheme it
            // goes back through handleUrl, so "tel:123" reopens the dialer; otherwise lastUrl is
            // loaded in the WebView.
            if ("about:blank".equalsIgnoreCase(url)) {
                Uri backUri = Uri.parse(lastUrl);
                String backScheme;
                boolean valid = false;
                if (backUri != null) {
                    backScheme = backUri.getScheme();
                    if ("mivorio".equals(backScheme) ||
                            "tel".equals(backScheme) ||
                            "mailto".equals(backScheme) ||
                            "geo".equals(backScheme) ||
                            "market".equals(backScheme) ||
                            "vnd.youtube".equals(backScheme) ||
                            "sms".equals(backScheme)||
                            "smsto".equals(backScheme)) {
                        valid = true;
                    }
                }

                if (valid) {
                    handleUrl(view, backUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }

            // Anything not matched above loads in the WebView and becomes lastUrl.
            lastUrl = url;
            return false;
        }

        private boolean launchIntentWithFallback(String action, Uri uri, int errorMessage) {
            // lastUrl is recorded before the launch. An errorMessage of 0 suppresses the toast,
            // and callers in handleUrl ignore the return value.
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
            } catch (Exception e) {
                if (errorMessage != 0) {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
            return true;
        }

	    @Override
	    public void onLoadResource(WebView webView, String url) {
	    }

		@Override
        public void onPageFinished(WebView view, String url) {
			// Ends loading and collapses the indicator. After about:blank finishes, the history is
			// cleared so back does not return to the blank page or what came before it.
			loading = false;
            if (refreshItem != null)
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		    CookieSyncManager.getInstance().sync();

            // Clear the history once about:blank has finished loading
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

		@Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so currentUrl keeps the real page for refresh and retry.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
			loading = true;
			startLoadingAnimation();
        }

		@SuppressWarnings("deprecation")
		@Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Older error callback; it has only the failing URL, which showRetryDialog checks
			// against currentUrl.
			showRetryDialog(view, failingUrl);
		}

		@TargetApi(24)
	    @Override
	    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
		    error.getErrorCode();
		    // The newer callback passes the request URL, so failures of URLs other than the main
		    // page are filtered out by the same currentUrl check.
		    showRetryDialog(view, request.getUrl().toString());
	    }

		@TargetApi(26)
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Destroys the WebView and nulls the field, which the null checks in
			// callWebViewMethod, onKeyDown, onOptionsItemSelected and onSaveInstanceState then
			// respect. Returning true reports the crash as handled.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true; // The app continues executing.
		}

		@SuppressWarnings("deprecation")
		@Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

		@TargetApi(24)
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
		    // API 24 and up route through the same handleUrl as the string overload.
		    return handleUrl(webView, request.getUrl());
	    }

		@SuppressWarnings("deprecation")
		@Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A null or empty URL is consumed by returning true, so nothing is loaded.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrl(webView, Uri.parse(url));
        }
    }
	
}
