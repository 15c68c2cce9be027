/*
 * Checks the MivorioActivity behaviour that every station screen inherits: its layout, toolbar
 * title and colours, and the up arrow back to the parent screen. Screen fills in the subclass
 * hooks the way stations do. OrphanScreen changes only its parent list, so the up behaviour can be
 * compared when no parent resolves. Screen is added to the package manager before each test.
 */
package com.mivorio.dev531981.app502656;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /** A screen built on MivorioActivity the way the stations build theirs. */
    public static class Screen extends MivorioActivity {
        /**
         * One static checker shared by every Screen instance, OrphanScreen included;
         * isParentReachable hands it the key "material".
         */
        private static final ParentChecker parentChecker = new ParentChecker();

        /**
         * Filled by onToolbarSwatchReady so the test can compare them with the resource colours.
         */
        int swatchColor;
        int swatchTextColor;

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.app_name);
        }

        @Override
        protected void setContentView() {
            // The recycler the first test finds comes from this layout; BaseAdapterTest uses it as
            // well.
            setContentView(R.layout.audio_main);
        }

        @Override
        public String[] getParentClassNamesArray() {
            // Parents come from a resource array; the up test expects the started parent to be
            // HomeActivity.
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected boolean isParentReachable() {
            return parentChecker.isReachable(this, "material");
        }

        @Override
        protected void onToolbarSwatchReady(int swatchColor, int textColor) {
            this.swatchColor = swatchColor;
            this.swatchTextColor = textColor;
        }

        @Override
        protected boolean isDetailActivity() {
            return false;
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Radio";
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return getString(R.string.app_name);
        }
    }

    /** A screen whose parent is not declared in the manifest. */
    public static class OrphanScreen extends Screen {
        @Override
        public String[] getParentClassNamesArray() {
            // Names a class that does not exist, so no parent can resolve.
            return new String[]{"com.mivorio.dev531981.app502656.NoSuchActivity"};
        }
    }

    @Before
    public void declareScreens() {
        // Declares Screen as one of the app's activities so Robolectric can resolve it;
        // OrphanScreen is not added.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .addActivityIfNotPresent(new ComponentName(RuntimeEnvironment.getApplication(), Screen.class));
    }

    @Test
    public void screenOpensWithLayoutTitleAndUpToHome() {
        // setup runs create, start, postCreate, resume and visible, so the toolbar hooks have all
        // fired by now.
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

        assertNotNull(screen.findViewById(R.id.recycler));
        ActionBar actionBar = screen.getSupportActionBar();
        assertEquals(screen.getString(R.string.app_name), actionBar.getTitle().toString());
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(screen.getResources().getColor(R.color.primary), screen.swatchColor);
        assertEquals(screen.getResources().getColor(R.color.toolbar_text), screen.swatchTextColor);

        // A menu item with the home id is what a tap on the toolbar's up arrow delivers.
        MenuItem up = new RoboMenuItem(android.R.id.home);
        assertTrue(screen.onOptionsItemSelected(up));
        // The base class starts the parent by intent and finishes this screen, not only finishing
        // it.
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.mivorio.dev531981.app502656.HomeActivity", started.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void undeclaredParentShowsNoUpArrow() {
        // Built the same way, but its only parent cannot resolve, so no up arrow is shown and home
        // is left unhandled.
        OrphanScreen screen = Robolectric.buildActivity(OrphanScreen.class).setup().get();

        assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertFalse(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
    }
}
