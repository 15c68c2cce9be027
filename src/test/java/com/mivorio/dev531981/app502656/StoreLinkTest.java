package com.mivorio.dev531981.app502656;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** The store link of the home screen's list. */
@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void storeLinkSendsAViewIntentForTheMarketLink() {
        new Googleplay_1623179315_30b1df876f().runIntent(activity);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://" + activity.getString(R.string.Googleplay_1623179315_30b1df876f_sublink),
                intent.getDataString());
    }

    @Test
    public void withoutAStoreAppTheStorePageOpensInTheBrowser() {
        // With checkActivities on, startActivity fails for intents no registered activity
        // resolves. Only the browser intent is registered, so the market intent fails and the web
        // page must be what gets started.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent browser = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://play.google.com/store/apps/"
                + activity.getString(R.string.Googleplay_1623179315_30b1df876f_sublink)));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(browser, new android.content.pm.ResolveInfo());

        new Googleplay_1623179315_30b1df876f().runIntent(activity);

        assertEquals(browser.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void amazonPathWithoutAnAppIdShowsItsToast() {
        // ShadowBuild changes the reported manufacturer for this test only, because Robolectric
        // resets it between tests.
        ShadowBuild.setManufacturer("Amazon");

        new Googleplay_1623179315_30b1df876f().runIntent(activity);

        // Nothing at all may be started on this path; only the toast tells the user.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }
}
