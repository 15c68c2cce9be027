/*
 * Sorts page links by scheme and turns them into display text or tel URIs with bare numbers. Each
 * scheme test ignores case, and a URI with no scheme, such as a relative one, fails both tests
 * because equalsIgnoreCase(null) is false.
 */
package com.mivorio.dev531981.app502656;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Tests and display forms of the URIs that the web-archive screens meet in their pages.
 */
public final class UriChecks {
    /** The app's own link scheme, listed first among the special schemes of the screens. */
    private static final String APP_SCHEME = "mivorio";

    private UriChecks() {
    }

    /**
     * A web URI (http or https) stays in the WebView.
     */
    public static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * A link of the app's own scheme, which the screens always hand to an app and never load.
     */
    public static boolean isAppLink(Uri uri) {
        return APP_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    /**
     * The URI as a reader sees it, with its escapes decoded.
     */
    public static String toDisplayString(Uri uri) {
        // Uri.decode turns escapes such as %20 into their characters, so the result is for reading
        // only and may not parse back to the same URI.
        return Uri.decode(uri.toString());
    }

    /**
     * Shortens a web URI's display string to what follows its http:// or https:// prefix.
     */
    public static String formatForDisplay(String text) {
        int start = text.indexOf("://");
        return start < 0 ? text : text.substring(start + 3);
    }

    /**
     * A tel: URI with the separators (spaces, dashes, brackets, dots) taken out of its number, so
     * that the dialer gets the digits alone.
     */
    public static Uri normalizeTel(Uri uri) {
        // The scheme-specific part is already decoded; "tel:555-0100" gives "tel:5550100", and
        // fromParts encodes the result again.
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
    }
}
