/*
 * Runs the same WebView checks for each of three web-archive activities. Robolectric's WebView
 * loads nothing itself, so open, tap and load play the WebView's part. They record history, call
 * the screen's WebViewClient and idle the looper, so that links, the back key, outside intents and
 * the error dialog act as they would on a device. Each test builds a fresh screen, and the first
 * page's URL comes from the string resource "<class>_webview_content".
 */
package com.mivorio.dev531981.app502656;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** Each web-archive screen over its bundled pages. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class WebArchiveTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> archives() {
        // Each run is named after its activity class.
        return Arrays.asList(new Object[][]{
                {Htmlarchive_1623179149_bc5736e89a.class},
                {Htmlarchive_1623179236_b633667ebb.class},
                {Htmlarchive_1623179277_39fe23123f.class}});
    }

    private final Class<? extends Activity> archive;

    public WebArchiveTest(Class<? extends Activity> archive) {
        this.archive = archive;
    }

    /** The screen, with a WebView that loads what its client lets through and runs the callbacks. */
    private Activity open() {
        Activity activity = Robolectric.buildActivity(archive).setup().get();
        ShadowWebView webView = shadowOf(webView(activity));
        // The first URL is pushed into history so that a later goBack has an entry to return to.
        webView.pushEntryToHistory(webView.getLastLoadedUrl());
        // Page-finished callbacks are fired so the screen's client acts as though the first page
        // loaded.
        webView.performSuccessfulPageLoadClientCallbacks();
        return activity;
    }

    private static WebView webView(Activity activity) {
        return (WebView) activity.findViewById(R.id.webView1);
    }

    private String firstPage(Activity activity) {
        return activity.getString(activity.getResources().getIdentifier(
                archive.getSimpleName() + "_webview_content", "string", activity.getPackageName()));
    }

    /** The links of the screen's first page, as its bundled file holds them. */
    private List<String> links(Activity activity) throws IOException {
        List<String> links = new ArrayList<>();
        try (InputStream in = activity.getAssets().open(archive.getSimpleName() + "/index.html");
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            // Only double-quoted href values are captured, in the order they appear in the file.
            Matcher href = Pattern.compile("href=\"([^\"]+)\"").matcher(scanner.next());
            while (href.find()) {
                links.add(href.group(1));
            }
        }
        return links;
    }

    /** Hands a link to the screen's client, as a tap on it in the WebView does. */
    private static boolean tap(WebView webView, String url) {
        // True means the client handled the URL itself, for example with an outside intent. False
        // means the WebView should load it.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /** Loads a page and records it in the WebView's history, as a WebView does. */
    private static void load(WebView webView, String url) {
        webView.loadUrl(url);
        shadowOf(webView).pushEntryToHistory(url);
        // Idling runs anything the load posted before the caller checks the WebView.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensItsPageFollowsALinkToTheSecondPageAndGoesBack() throws IOException {
        Activity activity = open();
        WebView webView = webView(activity);
        String index = firstPage(activity);
        assertEquals(index, webView.getUrl());
        // The second page is the first link resolved against the index's folder. For example,
        // ".../A/index.html" with link "page2.html" gives ".../A/page2.html".
        String second = index.substring(0, index.lastIndexOf('/') + 1) + links(activity).get(0);

        // An in-archive page is not taken over by the client, so the WebView loads it.
        assertFalse(tap(webView, second));
        load(webView, second);
        assertEquals(second, webView.getUrl());

        // The back key must be consumed and must return the WebView to the first page.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(index, webView.getUrl());
    }

    @Test
    public void theBackKeyStillWorksAfterTheRendererIsGone() {
        Activity activity = open();
        WebView webView = webView(activity);

        // The client must report that it handled the lost renderer, and the back key must still be
        // consumed after that.
        assertTrue(shadowOf(webView).getWebViewClient().onRenderProcessGone(webView, null));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void opensMailTelAndMarketLinksThroughAnOutsideIntent() throws IOException {
        Activity activity = open();
        WebView webView = webView(activity);
        List<String> schemes = new ArrayList<>();

        for (String link : links(activity)) {
            // Links without a colon are relative pages inside the archive, which the WebView loads
            // itself.
            if (!link.contains(":")) {
                continue;
            }
            // Every link with a scheme must be handled by the client and must start exactly one
            // activity.
            assertTrue(link, tap(webView, link));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            schemes.add(intent.getScheme());
            if (link.startsWith("tel:")) {
                // The dialer gets the number without its separators.
                assertEquals(Intent.ACTION_DIAL, intent.getAction());
                assertEquals("+15550100", intent.getData().getSchemeSpecificPart());
            } else {
                assertEquals(Intent.ACTION_VIEW, intent.getAction());
                assertEquals(link, intent.getDataString());
            }
        }
        // The first page must hold exactly these three outside links, in this order.
        assertEquals(Arrays.asList("mailto", "tel", "market"), schemes);
        // Handing out those links must not change the page the WebView shows.
        assertEquals(firstPage(activity), webView.getUrl());
    }

    @Test
    public void aFailedPageOffersARetryThatLoadsItAgain() {
        Activity activity = open();
        WebView webView = webView(activity);
        String page = firstPage(activity);
        // The page is loaded and recorded in history before the error arrives.
        load(webView, page);

        shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_CONNECT, "offline", page);
        shadowOf(Looper.getMainLooper()).idle();
        // On a connection error the client replaces the page with about:blank.
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
    }
}
