/*
 * Launches Htmlarchive_1623179149_bc5736e89a with a NAVIGATION_PAGE extra and reads the URL its
 * WebView last loaded. A plain page name is appended to the archive's asset folder. A name
 * containing a ".." segment is refused, and the folder's index.html is loaded instead.
 */
package com.mivorio.dev531981.app502656;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The page that a launch names in NAVIGATION_PAGE, within the archive's own folder. */
@RunWith(RobolectricTestRunner.class)
public class WebArchivePageTest {
    private static final String FOLDER = "file:///android_asset/Htmlarchive_1623179149_bc5736e89a";

    private static String pageLoadedFor(String page) {
        // The extra key is the app package name followed by ".NAVIGATION_PAGE".
        Intent intent = new Intent().putExtra("com.mivorio.dev531981.app502656.NAVIGATION_PAGE", page);
        Htmlarchive_1623179149_bc5736e89a activity =
                Robolectric.buildActivity(Htmlarchive_1623179149_bc5736e89a.class, intent).setup().get();
        return shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl();
    }

    @Test
    public void aNamedPageOpensAndOneWithAParentSegmentIsRefused() {
        assertEquals(FOLDER + "/page2.html", pageLoadedFor("/page2.html"));
        // This name would reach the next archive's folder through "..", so the screen must fall
        // back to its own index page.
        assertEquals(FOLDER + "/index.html", pageLoadedFor("/../Htmlarchive_1623179236_b633667ebb/index.html"));
    }
}
