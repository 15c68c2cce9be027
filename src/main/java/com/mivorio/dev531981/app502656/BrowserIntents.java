/*
 * Builds ACTION_VIEW or ACTION_SENDTO intents for links and starts them, and each entry point
 * handles a missing handler its own way. openInBrowser lets ActivityNotFoundException escape,
 * openAppUri turns it into false, and openLink tries the browser next and then shows a toast.
 * resolveMarketId checks through the package manager without starting anything. isAmazon and
 * isChromebook read Build fields to tell the device kind, and extractAppId parses a store
 * sub-link.
 */
package com.mivorio.dev531981.app502656;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Opens links in other apps: the browser, the app for a URI, the messaging app and the store.
 */
public final class BrowserIntents {
    private BrowserIntents() {
    }

    /**
     * Opens the URL in the browser. Throws ActivityNotFoundException when no app takes it.
     */
    public static void openInBrowser(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens the URI in the app that handles it, and returns false if no app did.
     */
    public static boolean openAppUri(Context context, Uri uri) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * The intent for an sms: or smsto: link: smsto writes a message to the number, sms views it.
     */
    public static Intent createMessageIntent(Uri uri, String scheme) {
        // The match is exact and case-sensitive, so null, "sms" or "SMSTO" all give ACTION_VIEW.
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /**
     * Opens the primary URI; when no app takes it, opens the fallback URL in the browser, and
     * when none takes that either, says so in a toast.
     */
    public static void openLink(Context context, String primaryUri, String fallbackUrl) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(primaryUri)));
        } catch (ActivityNotFoundException e) {
            try {
                openInBrowser(context, fallbackUrl);
            } catch (ActivityNotFoundException fallbackError) {
                // Reached only when neither the primary URI nor the fallback URL found a handler.
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * True on an Amazon device, whose store is Amazon's rather than Google Play.
     */
    public static boolean isAmazon() {
        // equalsIgnoreCase also accepts "amazon" or "AMAZON", and returns false when MANUFACTURER
        // is null.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * True on a Chromebook, which runs Android apps in a container whose device name ends in
     * "_cheets".
     */
    public static boolean isChromebook() {
        return Build.DEVICE != null && Build.DEVICE.endsWith("_cheets");
    }

    /**
     * The app id of a store sub-link of the form details?id=..., or "" when it names none.
     */
    public static String extractAppId(String subLink) {
        // Any other sub-link, such as "search?q=x", names no app. A null subLink throws
        // NullPointerException here.
        if (!subLink.startsWith("details?")) {
            return "";
        }
        // The scheme prefix turns the text into a hierarchical URI that getQueryParameter can
        // read. "details?id=abc" gives "abc", and "details?x=1" has no id, so the method returns
        // "".
        String appId = Uri.parse("market://" + subLink).getQueryParameter("id");
        return appId == null ? "" : appId;
    }

    /**
     * The market link of the sub-link when an app on this device opens market links, or null
     * when none does.
     */
    public static String resolveMarketId(Context context, String subLink) {
        String marketUri = "market://" + subLink;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri));
        // resolveActivity only asks the package manager, so nothing is opened here; the caller
        // gets the full market link to open.
        return intent.resolveActivity(context.getPackageManager()) != null ? marketUri : null;
    }
}
