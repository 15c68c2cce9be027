/*
 * Both builders only lower-case the scheme through normalizeScheme, leaving host, path and query
 * as given.
 */
package com.mivorio.dev531981.app502656;

import android.net.Uri;

/**
 * Builds the URIs that the web-archive screens hand to other apps.
 */
public final class UriBuilders {
    private UriBuilders() {
    }

    /**
     * The URI for the intent of a special-scheme link, with its scheme in lower case. The int is
     * the code the screens pass for the link's scheme; it does not change the URI.
     */
    public static Uri build(Uri uri, int code) {
        return uri.normalizeScheme();
    }

    /**
     * The URI under which a link that is not a web URI is opened outside the WebView, with its
     * scheme in lower case.
     */
    public static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
