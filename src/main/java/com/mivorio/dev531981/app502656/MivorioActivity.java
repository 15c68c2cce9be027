/*
 * The screen layout and the action bar are set up in onCreate, after NetworkState receives the
 * application context. onPostCreate reads the toolbar theme's colours and posts the delayed ad
 * load. Subclasses supply their layout, parent names and flags through abstract methods, and Up
 * navigation needs getParentClassNamesArray and isParentReachable to agree. ParentChecker answers
 * reachability separately, through the manifest.
 */
package com.mivorio.dev531981.app502656;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen. Its onCreate lays out the screen through the subclass's
 * {@link #setContentView()} and then sets up the action bar: hidden unless
 * {@link #isToolbarEnabled()}, with an Up arrow to the first class of
 * {@link #getParentClassNamesArray()} when {@link #isParentReachable()}. Once the screen is
 * built, the toolbar theme's colours go to {@link #onToolbarSwatchReady(int, int)} and the ads
 * left out at startup to {@link #onDelayedAdLoad()}.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent screen can be opened from it, which is when the parent it
     * names is another screen that this app declares.
     */
    public static class ParentChecker {

        /**
         * @param activity  a MivorioActivity; any other activity names no parent
         * @param themeName the navigation style, "material" in every caller, whose Up arrow sits
         *                  in the action bar
         * @return true if the first of the activity's parent class names is another activity
         *         declared in the manifest.
         */
        public boolean isReachable(Activity activity, String themeName) {
            if (!(activity instanceof MivorioActivity)) {
                return false;
            }
            String[] parents = ((MivorioActivity) activity).getParentClassNamesArray();
            // A screen that names its own class as parent counts as unreachable, so no Up arrow
            // would reopen that same screen.
            if (parents == null || parents.length == 0 || parents[0].equals(activity.getClass().getName())) {
                return false;
            }
            try {
                // The package manager lookup confirms that the class is a declared activity. An
                // undeclared name throws NameNotFoundException and counts as unreachable.
                // themeName is never read.
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, parents[0]), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    /**
     * Sets the screen's layout; called by onCreate before the action bar is set up, so the
     * subclass's onCreate finds its views right after super.onCreate.
     */
    protected abstract void setContentView();

    /**
     * @return the class names of the screen's parents; Up opens the first.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * @return true if the parent screen can be opened, which shows the Up arrow.
     */
    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * @return false to hide the action bar.
     */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Receives the toolbar's colours once the screen is built.
     *
     * @param swatchColor background colour, -1 for none
     * @param textColor   title colour, -1 to take the toolbar theme's own
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /**
     * Loads the ads that were not loaded at startup; posted once the screen is built. The base
     * loads none.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Sets the action bar's title.
     */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // NetworkState receives the application context, which outlives this activity, before the
        // subclass's layout and onCreate code run.
        NetworkState.setContext(getApplicationContext());
        // Calls the subclass's no-argument overload, which in turn sets a framework layout, as
        // HomeActivity does with its layout resource.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is null when the theme provides no action bar, and then the hide and
        // Up settings are skipped.
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            // Runs even when the bar has just been hidden, so the Up setting matches
            // isParentReachable either way.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // When ThemeUtils returns 0, onToolbarSwatchReady is never called.
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // The two attributes are in ascending order, as obtainStyledAttributes needs.
            TypedArray colors = obtainStyledAttributes(toolbarTheme, new int[]{android.R.attr.colorBackground,
                                                                               android.R.attr.textColorPrimary});
            // -1 is also the int value of opaque white (0xFFFFFFFF), so a white background arrives
            // as -1 as well.
            int swatchColor = colors.getColor(0, -1);
            int textColor = colors.getColor(1, -1);
            // Returns the TypedArray to the framework for reuse, so it must come after both colour
            // reads.
            colors.recycle();
            onToolbarSwatchReady(swatchColor, textColor);
        }
        // Posting to the decor view runs the ad load on a later main-thread turn, after
        // onPostCreate has returned.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /**
     * Finishes the setup of a menu that the subclass has inflated: its icons take the toolbar
     * theme's text colour.
     *
     * @param flag false in every caller; not read
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    // mutate gives the icon its own state, so the filter does not tint other uses
                    // of the same drawable. SRC_IN keeps the icon's shape and paints it in the
                    // given colour.
                    icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        // This overload is not a framework callback, so a subclass has to call it from its own
        // onCreateOptionsMenu after inflating the menu.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up opens the parent screen, bringing an open one back to the top, and closes this one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The isParentReachable check keeps a screen without parents from indexing [0] below. Any
        // other item, including home on such a screen, goes to the framework.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            // CLEAR_TOP closes the screens above an open parent, and SINGLE_TOP hands the intent
            // to that open instance instead of creating a new one. When no parent is open, a new
            // one is started.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            // Also closes this screen when the parent was started fresh and CLEAR_TOP had nothing
            // to clear.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
