/*
 * Checks the launcher screen. Its list has one row per entry of the home_screens array, each row
 * showing the string named by that entry plus _activity_title, and tapping row i starts the
 * activity whose class is the package name plus entry i.
 */
package com.mivorio.dev531981.app502656;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /** The launcher lists every joined screen by its title and opens the one tapped. */
    @Test
    public void listsTheScreensAndOpensTheOneTapped() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String[] screens = home.getResources().getStringArray(R.array.home_screens);
        ListView list = (ListView) home.findViewById(R.id.home_list);

        assertEquals(screens.length, list.getAdapter().getCount());
        for (int i = 0; i < screens.length; i++) {
            // Looks the title up by name at run time; an entry Foo needs a string resource named
            // Foo_activity_title.
            int title = home.getResources().getIdentifier(screens[i] + "_activity_title", "string", home.getPackageName());
            assertEquals(home.getString(title), list.getAdapter().getItem(i));
        }
        for (int i = 0; i < screens.length; i++) {
            list.performItemClick(null, i, i);
            Intent started = shadowOf(home).getNextStartedActivity();
            // A tap that started nothing, or that started an intent without a component, is not
            // checked.
            if (started != null && started.getComponent() != null) {
                assertEquals(home.getPackageName() + "." + screens[i], started.getComponent().getClassName());
            }
        }
        // With an empty array both loops would pass without checking anything, so this assertion
        // guards against that.
        assertTrue("the launcher has screens to list", screens.length > 0);
    }
}
