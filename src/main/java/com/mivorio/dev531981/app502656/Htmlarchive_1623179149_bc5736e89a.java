/*
 * Shows pages of a bundled HTML archive in a WebView and sends links with special schemes to other
 * apps through intents. onCreate configures the WebView and chooses the first page: a page named
 * by an intent extra, then saved state, then a default URL from resources. PageWebViewClient
 * decides for each navigation whether the WebView loads it or an intent handles it. It also
 * records currentUrl and lastUrl, which the refresh item, the offline dialog and the about:blank
 * retry reuse, and it drives the loading flag behind the refresh item. PageChromeClient hands web
 * geolocation prompts to Android runtime permissions, keeping geoCallback and geoOrigin until
 * onRequestPermissionsResult answers them.
 */
package com.mivorio.dev531981.app502656;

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

public class Htmlarchive_1623179149_bc5736e89a extends MivorioActivity {
    /**
     * Both location permissions are requested together under request code 1, which
     * onRequestPermissionsResult matches to find the pending geolocation prompt.
     */
    private static String[] locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    WebView webView;
    /**
     * -1 marks the colour as not yet set; onCreate then fills it from AppUtils.getStationId.
     */
    int customWindowColor = -1;
    MenuItem refreshItem;
    private int requestCode = -1;
    /**
     * Holds the last URL whose load started, except about:blank; the refresh item and the offline
     * dialog use it to reload the real page after an error.
     */
    private String currentUrl;
    private boolean openExternally = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it because the
     * menu can be built after a load has already started.
     */
    private boolean loading = false;
    /**
     * True between onResume and onPause; the offline dialog is built only while this is true.
     */
    private boolean resumed;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Pending WebView geolocation callback, stored with geoOrigin while a runtime permission
     * request or rationale dialog is open.
     */
    private GeolocationPermissions.Callback geoCallback = (GeolocationPermissions.Callback)null;
    private static MivorioActivity.ParentChecker navHelper = new MivorioActivity.ParentChecker();
    private String geoOrigin = null;

    // Calls a WebView lifecycle method by name, ignoring it when unavailable.
    private void invokeWebViewMethod(String methodName) {
        if(this.webView != null) {
            try {
                // Looks the method up by name with no parameters; if the WebView lacks it or the
                // call fails, the exception is swallowed and nothing happens.
                WebView.class.getMethod(methodName, new Class[0]).invoke(this.webView, new Object[0]);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }

    }

    // Reports whether any decoded path segment of the URI refers to a parent folder.
    private static boolean hasParentSegment(Uri uri) {
        // getPathSegments returns decoded segments, so an encoded "%2E%2E" is also seen here as
        // "..".
        for(String segment : uri.getPathSegments()) {
            if("..".equals(segment)) {
                return true;
            }
        }

        return false;
    }

    protected final void updateRefreshIcon() {
        if(this.refreshItem != null) {
            // Expands the refresh item's action view while a page loads; onPageFinished collapses
            // it again.
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() { return this.getString(R.string.Htmlarchive_1623179149_bc5736e89a_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() { return this.getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(this.customWindowColor == -1) {
            this.customWindowColor = AppUtils.getStationId(this);
        }

        this.setToolbarTitle(R.string.Htmlarchive_1623179149_bc5736e89a_activity_title);
        // Must run before the CookieSyncManager.getInstance calls in onPause, onResume and
        // onPageFinished, which expect an instance to exist.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView)this.findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new PageChromeClient());
        if(this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }

        this.webView.setWebViewClient(new PageWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Keeps WebView databases in the app's own data directory.
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance();
        CookieManager.setAcceptFileSchemeCookies(true);

        // Third-party cookie control was
        // added in API 21.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets pages mix secure and insecure content in compatibility mode; like third-party
            // cookies, this needs API 21.
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }

        // ECLAIR_MR1 is API 7, so plugin state is set only from API 8 onward.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // zoomEnabled drives all five zoom and viewport settings together; on-screen zoom buttons
        // stay hidden either way.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Downloads are handed to any app that can VIEW the URL with its MIME type; if none
        // exists, the URL goes to a browser instead.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimeType);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    BrowserIntents.openInBrowser(webView.getContext(), url);
                }

            }
        });
        String page = "";
        Intent intent = this.getIntent();
        if(intent != null) {
            page = intent.getStringExtra("com.mivorio.dev531981.app502656.NAVIGATION_PAGE");
        }

        if(page != null && !page.equals("") && !hasParentSegment(Uri.parse("file:///android_asset/Htmlarchive_1623179149_bc5736e89a" + page))) {
            String pageUrl = "file:///android_asset/Htmlarchive_1623179149_bc5736e89a" + page;
            this.webView.loadUrl(pageUrl);
        } else if(savedInstanceState != null) {
            // Saved history is restored only when no usable page extra was given.
            this.webView.restoreState(savedInstanceState);
        } else {
            this.webView.loadUrl(this.getString(R.string.Htmlarchive_1623179149_bc5736e89a_webview_content));
        }

        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this same banner load into the same layout.
        AdManager.loadBanner(this, adLayout, AdPlacement.BannerPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);
        // A load may already be running when the menu is created, so the refresh item is expanded
        // at once to match.
        if(this.loading) {
            this.updateRefreshIcon();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout, AdPlacement.BannerPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves through WebView history first and leaves the
        // activity only when there is none.
        if(keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        } else {
            if(this.webView != null) {
                // Loads currentUrl rather than calling reload, because after an error the view
                // shows about:blank and reload would only reload that blank page.
                if(this.currentUrl != null) {
                    this.webView.loadUrl(this.currentUrl);
                } else {
                    this.webView.reload();
                }
            }

            return true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        this.invokeWebViewMethod("onPause");
        // Cookie syncing stops while paused and restarts in onResume.
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        // Handles only request code 1, and only while a geolocation prompt is pending; any other
        // result goes to the superclass.
        if(code == 1 && this.geoCallback != null && this.geoOrigin != null) {
            // Location is allowed only when every requested permission was granted.
            boolean granted = grantResults.length > 0;
            for(int index = 0; index < grantResults.length; ++index) {
                if(grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }

            // The last argument false tells WebView not to remember the decision, so the origin is
            // asked again next time.
            this.geoCallback.invoke(this.geoOrigin, granted, false);

            // Clearing the pending prompt stops a later result from answering the same callback
            // twice.
            this.geoCallback = (GeolocationPermissions.Callback)null;
            this.geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(code, permissions, grantResults);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.webView != null) {
            // Pairs with restoreState in onCreate so WebView history survives recreation.
            this.webView.saveState(outState);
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
        this.setContentView(R.layout.webview_main);
    }

    final class PageChromeClient extends WebChromeClient {
        private PageChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size each time the quota is exceeded. Example: an
            // estimate of 5 MB sets the quota to 10 MB.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2L);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
            // With geolocation disabled, every origin is refused at once.
            if(Htmlarchive_1623179149_bc5736e89a.this.geolocationEnabled) {
                // If both permissions are already held, the origin is allowed without asking the
                // user.
                if(ContextCompat.checkSelfPermission(Htmlarchive_1623179149_bc5736e89a.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Htmlarchive_1623179149_bc5736e89a.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Kept for onRequestPermissionsResult or the dialog listeners, which answer
                    // the WebView later.
                    Htmlarchive_1623179149_bc5736e89a.this.geoCallback = callback;
                    Htmlarchive_1623179149_bc5736e89a.this.geoOrigin = origin;
                    // When Android wants no rationale for either permission, the system request is
                    // made directly; otherwise an explanation dialog is shown first.
                    if(!ActivityCompat.shouldShowRequestPermissionRationale(Htmlarchive_1623179149_bc5736e89a.this, "android.permission.ACCESS_FINE_LOCATION") && !ActivityCompat.shouldShowRequestPermissionRationale(Htmlarchive_1623179149_bc5736e89a.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                        ActivityCompat.requestPermissions(Htmlarchive_1623179149_bc5736e89a.this, Htmlarchive_1623179149_bc5736e89a.locationPermissions, 1);
                    } else {
                        String message = Htmlarchive_1623179149_bc5736e89a.this.getString(R.string.location_permission_request);
                        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without a button refuses location to the
                                // pending origin.
                                Htmlarchive_1623179149_bc5736e89a.this.geoCallback.invoke(Htmlarchive_1623179149_bc5736e89a.this.geoOrigin, false, false);
                            }
                        };
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // -2 is DialogInterface.BUTTON_NEGATIVE, which refuses; -1 is
                                // BUTTON_POSITIVE, which makes the system request whose result
                                // arrives in onRequestPermissionsResult.
                                switch(which) {
                                    case -2:
                                        Htmlarchive_1623179149_bc5736e89a.this.geoCallback.invoke(Htmlarchive_1623179149_bc5736e89a.this.geoOrigin, false, false);
                                        break;
                                    case -1:
                                        ActivityCompat.requestPermissions(Htmlarchive_1623179149_bc5736e89a.this, Htmlarchive_1623179149_bc5736e89a.locationPermissions, 1);
                                        return;
                                    default:
                                        break;
                                }

                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Htmlarchive_1623179149_bc5736e89a.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }

        }
    }

    final class PageWebViewClient extends WebViewClient {
        /**
         * Last URL this client handled or let load; the about:blank branch of handleUrl uses it to
         * retry after the offline page.
         */
        String lastUrl = "";

        private PageWebViewClient() {
        }

        /**
         * Returns true when the navigation was handled here and the WebView must not load it, and
         * false to let the WebView load it. Checks run in order, so app links win over every
         * scheme and openExternally is consulted only after the fixed schemes.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            boolean handled = false;
            String url = uri.toString();
            if(UriChecks.isAppLink(uri)) {
                if(!BrowserIntents.openAppUri(Htmlarchive_1623179149_bc5736e89a.this, uri)) {
                    Toast.makeText(Htmlarchive_1623179149_bc5736e89a.this.getApplicationContext(), Htmlarchive_1623179149_bc5736e89a.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                }

                this.lastUrl = uri.toString();
                handled = true;
            } else if("tel".equals(scheme)) {
                // The tel URI is normalized before the dial intent is built. The branch counts as
                // handled even if no dialer exists, in which case launchIntent shows a toast.
                this.launchIntent("android.intent.action.DIAL", UriBuilders.build(UriChecks.normalizeTel(uri), 5432), R.string.dialer_not_available);
                handled = true;
            } else if(!Htmlarchive_1623179149_bc5736e89a.this.openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                this.openExternalUri(UriBuilders.build(uri, 5432), scheme);
                handled = true;
            } else if("mailto".equals(scheme)) {
                this.launchIntent("android.intent.action.VIEW", UriBuilders.build(uri, 5418), R.string.no_email_clients_configured);
                handled = true;
            } else if("geo".equals(scheme)) {
                this.launchIntent("android.intent.action.VIEW", UriBuilders.build(uri, 5418), R.string.no_app_found_to_open_map_location);
                handled = true;
            } else if("market".equals(scheme)) {
                this.launchIntent("android.intent.action.VIEW", UriBuilders.build(uri, 5432), R.string.no_app_found_to_open_market_link);
                handled = true;
            } else if("vnd.youtube".equals(scheme)) {
                this.launchIntent("android.intent.action.VIEW", UriBuilders.build(uri, 5383), R.string.no_app_found_to_open_url);
                handled = true;
            } else if(Htmlarchive_1623179149_bc5736e89a.this.openExternally) {
                Uri externalUri = null;
                String externalUrl = null;

                try {
                    if(UriChecks.isWebUri(uri)) {
                        this.lastUrl = url;
                        return false;
                    }

                    externalUri = UriBuilders.toExternalUri(uri);
                    externalUrl = externalUri.toString();

                    try {
                        BrowserIntents.openInBrowser(view.getContext(), externalUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Htmlarchive_1623179149_bc5736e89a.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    this.lastUrl = externalUrl;
                    return true;
                } catch (Exception e) {
                    if(UriChecks.isWebUri(uri)) {
                        Toast.makeText(Htmlarchive_1623179149_bc5736e89a.this.getApplicationContext(), Htmlarchive_1623179149_bc5736e89a.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.formatForDisplay(UriChecks.toDisplayString(uri))}), Toast.LENGTH_SHORT).show();
                    } else if(externalUri != null) {
                        Toast.makeText(Htmlarchive_1623179149_bc5736e89a.this.getApplicationContext(), Htmlarchive_1623179149_bc5736e89a.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.toDisplayString(externalUri)}), Toast.LENGTH_SHORT).show();
                        this.lastUrl = externalUrl;
                        return true;
                    } else {
                        Toast.makeText(Htmlarchive_1623179149_bc5736e89a.this.getApplicationContext(), Htmlarchive_1623179149_bc5736e89a.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                    }

                    this.lastUrl = url;
                    return true;
                }
            } else if("file:///android_asset/webkit/".equals(url)) {
                handled = false;
            } else if("about:blank".equalsIgnoreCase(url)) {
                // Leaving the error page: retry the last URL, through its handler if it was a special scheme.
                Uri lastUri = Uri.parse(this.lastUrl);
                boolean special = false;
                if(lastUri != null) {
                    scheme = lastUri.getScheme();
                    if("mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme)) {
                        special = true;
                    }
                }

                if(special) {
                    // The recursive call cannot come back to this branch, because lastUri has one
                    // of the listed schemes and is never about:blank.
                    this.handleUrl(view, lastUri);
                } else {
                    view.loadUrl(this.lastUrl);
                }

                handled = true;
            } else {
                this.lastUrl = url;
                // Ordinary URLs are recorded and left to the WebView.
                handled = false;
            }

            return handled;
        }

        /**
         * Records the URI before starting the intent so the about:blank retry can dispatch it
         * again. An errorMessageId of 0 suppresses the toast. handleUrl ignores the return value
         * and treats the link as handled either way.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessageId) {
            this.lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                Htmlarchive_1623179149_bc5736e89a.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                if(errorMessageId != 0) {
                    Toast.makeText(Htmlarchive_1623179149_bc5736e89a.this.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }

        private boolean openExternalUri(Uri uri, String scheme) {
            // Recorded first for the same retry reason as in launchIntent; the intent itself comes
            // from BrowserIntents.createMessageIntent with the original scheme.
            this.lastUrl = uri.toString();

            try {
                Intent intent = BrowserIntents.createMessageIntent(uri, scheme);
                Htmlarchive_1623179149_bc5736e89a.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Htmlarchive_1623179149_bc5736e89a.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        private void showOfflineDialog(final WebView view, String failingUrl) {
            // Reacts only when the failing URL is the page in currentUrl, so errors for other URLs
            // change nothing.
            if(currentUrl != null && currentUrl.equals(failingUrl)) {
                // Replaces the failed page with a blank one; onPageStarted leaves currentUrl
                // untouched for about:blank, so Retry still reloads the failed page.
                view.loadUrl("about:blank");
                // No dialog is built while the activity is paused or finishing; the blank page is
                // shown regardless.
                if(resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Htmlarchive_1623179149_bc5736e89a.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            if(currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }

                        }
                    };
                    builder.setPositiveButton("Retry", retryListener);
                    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    };
                    builder.setNegativeButton("Cancel", cancelListener);
                    builder.create().show();
                }
            }

        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            loading = false;
            if(refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            // Flushes cookies after each finished page so they are stored without waiting for the
            // periodic sync.
            CookieSyncManager.getInstance().sync();
            if(url.equals("about:blank")) {
                // Clearing history on the blank error page means the back key no longer steps into
                // the failed page or the pages before it.
                view.clearHistory();
            }

        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            if(!url.equals("about:blank")) {
                // about:blank is skipped so currentUrl keeps the real page that the offline dialog
                // and refresh reload.
                currentUrl = url;
            }

            loading = true;
            updateRefreshIcon();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            this.showOfflineDialog(view, failingUrl);
        }

        @Override
        @TargetApi(24)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // Passes the request URL on as a string, so the same currentUrl comparison applies as
            // in the older overload.
            Uri requestUri = request.getUrl();
            this.showOfflineDialog(view, requestUri.toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Destroys the dead WebView and clears the field; onKeyDown, onOptionsItemSelected,
            // onSaveInstanceState and invokeWebViewMethod all check for null. Returning true tells
            // the system the crash was handled, so the app process is not killed.
            if(webView != null) {
                webView.destroy();
                webView = null;
            }

            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The newer overload gives a Uri directly, so it goes straight to handleUrl without an
            // empty check.
            return this.handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled = false;
            // A null or empty URL is not loaded: it is recorded in lastUrl and reported as
            // handled.
            if(url != null && !url.equals("")) {
                handled = this.handleUrl(view, Uri.parse(url));
            } else {
                this.lastUrl = url;
                handled = true;
            }

            return handled;
        }
    }
}
