/*
 * Shows bundled HTML pages in a WebView and routes links that the WebView should not open itself
 * to other apps. onCreate configures the WebView and picks what to load: an asset path from the
 * launching intent, then the saved back/forward state, then a URL from a string resource.
 * Navigation passes through WebArchiveViewClient.handleUri, which sends phone, mail, map, store,
 * video and message links to intents and remembers the last URL it handled. When a load fails,
 * that client swaps the page for about:blank and offers a retry, and a later about:blank
 * navigation replays the remembered URL. WebView callbacks and the activity lifecycle share
 * currentUrl, loading and resumed, while geolocation prompts wait in pendingGeoCallback and
 * pendingGeoOrigin until the permission result (request code 1) arrives.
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

public class Htmlarchive_1623179277_39fe23123f extends MivorioActivity {

    /**
     * Shared helper whose only use here is the reachability check in isParentReachable.
     */
    private static MivorioActivity.ParentChecker appHelper = new MivorioActivity.ParentChecker();
    /**
     * URL of the last page load that started, skipping about:blank, so it still names the failed
     * page after an error; stays null until the first onPageStarted.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; the retry dialog is shown only while this holds.
     */
    private boolean resumed;
    WebView webView;
    MenuItem refreshMenuItem;
    /**
     * -1 means unset; onCreate fills it once from AppUtils.getStationId.
     */
    int themeResId = -1;
    private int savedIndex = -1;
    /**
     * Assigned nowhere else in this class, so handleUri takes the non-external branch and
     * sms/smsto links go to openSmsIntent.
     */
    private boolean externalSchemesEnabled = false;
    private boolean loading = false;
    /**
     * Assigned nowhere else in this class, so onCreate leaves WebView geolocation off and the
     * chrome client denies every prompt at its first check.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Both location permissions are requested together under request code 1.
     */
    private static String[] locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * With pendingGeoOrigin, this holds an unanswered WebView geolocation prompt while the system
     * permission dialog is open; onRequestPermissionsResult answers it and then clears both.
     */
    private android.webkit.GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    // Calls a no-argument WebView method by name, ignoring failures
    private void invokeWebViewMethod(String methodName) {
        // webView can be null after onRenderProcessGone destroys it, so lifecycle calls made after
        // a renderer crash do nothing.
        if (this.webView != null) {
            try {
                // getMethod only finds public methods; a missing method or a throwing call is
                // swallowed, so pause and resume of the WebView are best effort.
                WebView.class.getMethod(methodName).invoke(this.webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            }
        }
    }

    /**
     * Expands the refresh item's action view while a page loads. onPageStarted calls this,
     * onPageFinished collapses it, and onCreateOptionsMenu calls it when a load began before the
     * menu existed.
     */
    protected final void updateRefreshItem() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Htmlarchive_1623179277_39fe23123f_activity_title);
    }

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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return appHelper.isReachable(this, "material");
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
        // Only fills the value while it is still the -1 sentinel.
        if (this.themeResId == -1) {
            this.themeResId = AppUtils.getStationId(this);
        }
        this.setToolbarTitle(R.string.Htmlarchive_1623179277_39fe23123f_activity_title);
        // Creates the sync manager that onResume, onPause and onPageFinished later reach through
        // getInstance; onResume always runs after onCreate, so the instance exists by then.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) this.findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new WebArchiveChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }

        this.webView.setWebViewClient(new WebArchiveViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases are stored under the app's own data directory for its package name.
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance();
        CookieManager.setAcceptFileSchemeCookies(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Both calls in this block need API 21.
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }

        // Plugin state is set only above ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // zoomEnabled drives all four zoom and viewport settings together; the on-screen zoom
        // buttons stay hidden, so only pinch zoom is offered.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are not saved by the WebView: the URL and MIME type go to whichever app
        // handles that type, and BrowserIntents.openInBrowser is the fallback when no such app
        // exists.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    Htmlarchive_1623179277_39fe23123f.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    BrowserIntents.openInBrowser(Htmlarchive_1623179277_39fe23123f.this.webView.getContext(), url);
                }

            }
        });
        // Starts empty so a missing intent falls through to the saved-state or default branch;
        // getStringExtra can still return null, hence the null check below.
        String selectedHtmlFile = "";
        Intent intent = this.getIntent();
        if (intent != null) {
            selectedHtmlFile = intent.getStringExtra("com.mivorio.dev531981.app502656.NAVIGATION_PAGE");
        }

        // The intent extra takes priority over saved state, so if the activity is recreated with
        // the same intent, the page is reloaded instead of restoring the history.
        if (selectedHtmlFile != null && !selectedHtmlFile.equals("")) {
            String url = "file:///android_asset/Htmlarchive_1623179277_39fe23123f" + selectedHtmlFile;
            this.webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        } else {
            // Fresh start with no page extra and no saved state: loads the URL held in the string
            // resource.
            this.webView.loadUrl(this.getString(R.string.Htmlarchive_1623179277_39fe23123f_webview_content));
        }


        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdPlacement.BannerPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so the loading callbacks can expand and collapse it. If a load is already in
        // progress when the menu is built, the item is expanded right away.
        this.refreshMenuItem = menu.findItem(R.id.refresh);
        if (this.loading) {
            this.updateRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdPlacement.BannerPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history before leaving the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the refresh item is handled here; all other items go to the superclass.
        if (item.getItemId() != R.id.refresh)
            return super.onOptionsItemSelected(item);
        // After an error the WebView shows about:blank, but currentUrl still names the failed
        // page, so refresh loads that URL; reload is used only before any page has started.
        if (this.webView != null)
            if (this.currentUrl != null) {
                this.webView.loadUrl(this.currentUrl);
            } else {
                this.webView.reload();
            }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses WebView timers and media through reflection; onResume mirrors this with
        // "onResume".
        this.invokeWebViewMethod("onPause");
        // Cookie syncing stops while the activity is in the background and restarts in onResume.
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending prompt is answered here; any other request goes to
        // the superclass unchanged.
        if (requestCode != 1 || this.pendingGeoCallback == null || this.pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // An empty result array counts as denied, as does any entry other than
        // PERMISSION_GRANTED. Passing false for retain means the page is asked again next time.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        // For example, grantResults {GRANTED, DENIED} stops at the second entry with granted
        // false, and the page is denied location access.
        this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
        this.pendingGeoCallback = null;
        this.pendingGeoOrigin = null;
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
        if (this.webView != null) {
            // Writes the WebView back/forward list into the bundle, which onCreate restores when
            // no page extra is present.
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

    /**
     * Decides for each navigation whether the WebView loads it or another app gets it. lastUrl
     * records the most recent URL handled so it can be replayed when about:blank is reached.
     */
    final class WebArchiveViewClient extends WebViewClient {
        /**
         * Starts empty and is updated by nearly every handleUri branch, and also by startIntent
         * and openSmsIntent before they try to launch.
         */
        String lastUrl = "";

        private void showRetryDialog(final WebView view, String url) {
            // Only a failure of the page in currentUrl counts; errors for subresources with other
            // URLs are ignored. The error page is then replaced with about:blank.
            if (currentUrl != null && currentUrl.equals(url)) {
                view.loadUrl("about:blank");
                // The dialog is shown only while the activity is resumed and not finishing;
                // otherwise the page stays blank until refresh or navigation.
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Htmlarchive_1623179277_39fe23123f.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                // Retry loads currentUrl, which still holds the failed URL because
                                // onPageStarted skipped about:blank.
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        private boolean openSmsIntent(Uri website, String scheme) {
            // Recorded before the launch attempt, so a later about:blank replay targets this
            // message URI even if no app handled it.
            this.lastUrl = website.toString();

            try {
                Intent i = BrowserIntents.createMessageIntent(website, scheme);
                Htmlarchive_1623179277_39fe23123f.this.startActivity(i);
                return true;
            } catch (Exception e) {
                Toast.makeText(Htmlarchive_1623179277_39fe23123f.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the WebView must not load the URL itself and false when it should.
         * Checks run in this order: app links, tel, sms/smsto, mailto, geo, market, vnd.youtube,
         * then the external or in-WebView branch.
         */
        private boolean handleUri(WebView view, Uri website) {
            String scheme = website.getScheme();
            String url = website.toString();
            if (UriChecks.isAppLink(website)) {
                // A failed app-link launch only shows a toast; the URL is still recorded and the
                // WebView load is still cancelled.
                if (!BrowserIntents.openAppUri(Htmlarchive_1623179277_39fe23123f.this, website)) {
                    Toast.makeText(Htmlarchive_1623179277_39fe23123f.this.getApplicationContext(), Htmlarchive_1623179277_39fe23123f.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.toDisplayString(website)}), Toast.LENGTH_SHORT).show();
                }

                this.lastUrl = website.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // DIAL opens the dialer with the number filled in and does not place a call.
                this.startIntent("android.intent.action.DIAL", UriBuilders.build(UriChecks.normalizeTel(website), 5432), R.string.dialer_not_available);
                return true;
            }

            if (!Htmlarchive_1623179277_39fe23123f.this.externalSchemesEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                this.openSmsIntent(UriBuilders.build(website, 5432), scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                this.startIntent("android.intent.action.VIEW", UriBuilders.build(website, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                this.startIntent("android.intent.action.VIEW", UriBuilders.build(website, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                this.startIntent("android.intent.action.VIEW", UriBuilders.build(website, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                this.startIntent("android.intent.action.VIEW", UriBuilders.build(website, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // In external mode, web URIs stay in the WebView and other schemes are converted and
            // passed to the browser; returns true unless the URI is a web URI.
            if (Htmlarchive_1623179277_39fe23123f.this.externalSchemesEnabled) {
                Uri finalUri = null;
                String finalUrl = null;

                try {
                    if (UriChecks.isWebUri(website)) {
                        this.lastUrl = url;
                        return false;
                    }

                    finalUri = UriBuilders.toExternalUri(website);
                    finalUrl = finalUri.toString();

                    try {
                        BrowserIntents.openInBrowser(view.getContext(), finalUrl);
                    } catch (ActivityNotFoundException error) {
                        Toast.makeText(Htmlarchive_1623179277_39fe23123f.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    this.lastUrl = finalUrl;
                    return true;
                } catch (Exception e) {
                    if (UriChecks.isWebUri(website)) {
                        Toast.makeText(Htmlarchive_1623179277_39fe23123f.this.getApplicationContext(), Htmlarchive_1623179277_39fe23123f.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.formatForDisplay(UriChecks.toDisplayString(website))}), Toast.LENGTH_SHORT).show();
                    } else if (finalUri != null) {
                        Toast.makeText(Htmlarchive_1623179277_39fe23123f.this.getApplicationContext(), Htmlarchive_1623179277_39fe23123f.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.toDisplayString(finalUri)}), Toast.LENGTH_SHORT).show();
                        this.lastUrl = finalUrl;
                        return true;
                    } else {
                        Toast.makeText(Htmlarchive_1623179277_39fe23123f.this.getApplicationContext(), Htmlarchive_1623179277_39fe23123f.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.toDisplayString(website)}), Toast.LENGTH_SHORT).show();
                    }

                    this.lastUrl = url;
                    return true;
                }
            } else if (!"file:///android_asset/webkit/".equals(url)) {
                // On about:blank, re-handle or reload the last URL
                if ("about:blank".equalsIgnoreCase(url)) {
                    // For example, with lastUrl "tel:123", the scheme tel is in the list below, so
                    // handleUri opens the dialer again; with an http lastUrl, the WebView loads it
                    // instead. In both cases the blank page itself is never loaded.
                    Uri lastWebsite = Uri.parse(this.lastUrl);
                    boolean processedIntent = false;
                    if (lastWebsite != null) {
                        String lastWebsiteScheme = lastWebsite.getScheme();
                        processedIntent = "mivorio".equals(lastWebsiteScheme) || "tel".equals(lastWebsiteScheme) || "mailto".equals(lastWebsiteScheme) || "geo".equals(lastWebsiteScheme) || "market".equals(lastWebsiteScheme) || "vnd.youtube".equals(lastWebsiteScheme) || "sms".equals(lastWebsiteScheme) || "smsto".equals(lastWebsiteScheme);
                    }

                    if (processedIntent) {
                        this.handleUri(view, lastWebsite);
                    } else {
                        view.loadUrl(this.lastUrl);
                    }

                    return true;
                } else {
                    // An ordinary URL is recorded for later replay and left for the WebView to
                    // load.
                    this.lastUrl = url;
                    return false;
                }
            } else {
                // The webkit asset directory URL is loaded by the WebView without updating
                // lastUrl.
                return false;
            }
        }

        /**
         * Records the URI before trying to launch it. An errorMessageId of 0 suppresses the toast.
         * Callers ignore the result and always return true.
         */
        private boolean startIntent(String action, Uri uri, int errorMessageId) {
            this.lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                Htmlarchive_1623179277_39fe23123f.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(Htmlarchive_1623179277_39fe23123f.this.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the loading flag and collapses the refresh indicator, then flushes cookies to
            // storage.
            Htmlarchive_1623179277_39fe23123f.this.loading = false;
            if (Htmlarchive_1623179277_39fe23123f.this.refreshMenuItem != null) {
                MenuItemCompat.collapseActionView(Htmlarchive_1623179277_39fe23123f.this.refreshMenuItem);
            }

            CookieSyncManager.getInstance().sync();
            // Once the blank placeholder finishes loading, the history is cleared, so canGoBack in
            // onKeyDown is false and the back key leaves the activity.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }

        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so that refresh and retry still target the real page.
            if (!url.equals("about:blank")) {
                Htmlarchive_1623179277_39fe23123f.this.currentUrl = url;
            }

            Htmlarchive_1623179277_39fe23123f.this.loading = true;
            Htmlarchive_1623179277_39fe23123f.this.updateRefreshItem();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // This older callback is also routed to the retry logic, keyed by the failing URL.
            this.showRetryDialog(view, failingUrl);
        }

        @Override
        @TargetApi(24)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // Uses the request URL, so failures of resources other than currentUrl are ignored by
            // showRetryDialog.
            this.showRetryDialog(view, request.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true keeps the app process alive after the renderer dies. The WebView is
            // destroyed and nulled, which is why the other methods null-check webView.
            if (Htmlarchive_1623179277_39fe23123f.this.webView != null) {
                Htmlarchive_1623179277_39fe23123f.this.webView.destroy();
                Htmlarchive_1623179277_39fe23123f.this.webView = null;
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
            // The API 24 callback gets a Uri directly and hands it to handleUri.
            return this.handleUri(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean returnValue;
            // A null or empty URL is recorded as lastUrl and its load is cancelled; any other URL
            // goes to handleUri.
            if (url != null && !url.equals("")) {
                returnValue = this.handleUri(view, Uri.parse(url));
            } else {
                this.lastUrl = url;
                returnValue = true;
            }

            return returnValue;
        }
    }

    final class WebArchiveChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; an estimate of 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2L);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Three outcomes: deny when geolocation is off, allow when both permissions are
            // already granted, otherwise store the prompt and ask the user. retain is false, so
            // the answer is not remembered for the origin.
            if (!Htmlarchive_1623179277_39fe23123f.this.geolocationEnabled) {
                callback.invoke(origin, false, false);
            } else if (ContextCompat.checkSelfPermission(Htmlarchive_1623179277_39fe23123f.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Htmlarchive_1623179277_39fe23123f.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            } else {
                Htmlarchive_1623179277_39fe23123f.this.pendingGeoCallback = callback;
                Htmlarchive_1623179277_39fe23123f.this.pendingGeoOrigin = origin;
                // When neither permission needs a rationale, the system dialog is shown directly;
                // otherwise an explanation dialog comes first and leads to the same request.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Htmlarchive_1623179277_39fe23123f.this, "android.permission.ACCESS_FINE_LOCATION") && !ActivityCompat.shouldShowRequestPermissionRationale(Htmlarchive_1623179277_39fe23123f.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    ActivityCompat.requestPermissions(Htmlarchive_1623179277_39fe23123f.this, Htmlarchive_1623179277_39fe23123f.locationPermissions, 1);
                } else {
                    String message = Htmlarchive_1623179277_39fe23123f.this.getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener clickAction = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // -2 and -1 are DialogInterface.BUTTON_NEGATIVE and BUTTON_POSITIVE.
                            // Cancel denies the pending prompt; OK requests the permissions under
                            // code 1, answered in onRequestPermissionsResult.
                            switch (which) {
                                case -2:
                                    Htmlarchive_1623179277_39fe23123f.this.pendingGeoCallback.invoke(Htmlarchive_1623179277_39fe23123f.this.pendingGeoOrigin, false, false);
                                    break;
                                case -1:
                                    ActivityCompat.requestPermissions(Htmlarchive_1623179277_39fe23123f.this, Htmlarchive_1623179277_39fe23123f.locationPermissions, 1);
                                    break;
                                default:
                                    break;
                            }

                        }
                    };
                    DialogInterface.OnCancelListener cancelAction = new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Dismissing the explanation dialog with back or an outside tap denies
                            // the pending prompt, the same as Cancel.
                            Htmlarchive_1623179277_39fe23123f.this.pendingGeoCallback.invoke(Htmlarchive_1623179277_39fe23123f.this.pendingGeoOrigin, false, false);
                        }
                    };
                    (new AlertDialog.Builder(Htmlarchive_1623179277_39fe23123f.this)).setMessage(message).setPositiveButton(android.R.string.ok, clickAction).setNegativeButton(android.R.string.cancel, clickAction).setOnCancelListener(cancelAction).create().show();
                }
            }

        }
    }
}
