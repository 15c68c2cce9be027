/*
 * Lists the screens given as simple class names in a string array, finds each title by building a
 * resource name from that class name, and opens a tapped entry by reflection. The list and the
 * array share one index, so a tap's position leads straight back to its class name. The overrides
 * make this a top-level screen: no parents, no Up arrow, not a detail screen and no custom window
 * colour.
 */
package com.mivorio.dev531981.app502656;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher and every screen's parent (its class name is the value of
 * {@code R.array.activity_000_classes}). Lists the screens named in {@code R.array.home_screens}
 * by their {@code <name>_activity_title} string and opens the one tapped: an activity is started,
 * any other class (the store link) is run through its {@code runIntent(Context)}.
 */
public class HomeActivity extends MivorioActivity implements AdapterView.OnItemClickListener {

    /**
     * Filled in onCreate and kept in the same order as the adapter's titles, so onItemClick can
     * turn a position back into a class name.
     */
    private String[] screens;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        screens = getResources().getStringArray(R.array.home_screens);
        List<String> titles = new ArrayList<String>();
        for (String screen : screens) {
            // For an entry "Foo" this looks up the string named "Foo_activity_title".
            // getIdentifier returns 0 for a missing name and getString(0) throws, so every listed
            // screen needs that string.
            titles.add(getString(getResources().getIdentifier(screen + "_activity_title", "string", getPackageName())));
        }
        ListView list = (ListView) findViewById(R.id.home_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // An entry "Foo" loads the class getPackageName() + ".Foo", so each listed class must
            // sit directly in that package.
            Class<?> screen = Class.forName(getPackageName() + "." + screens[position]);
            if (Activity.class.isAssignableFrom(screen)) {
                startActivity(new Intent(this, screen));
            } else {
                // A class that is not an activity needs a public no-argument constructor and a
                // public runIntent(Context). Every tap creates a new instance.
                screen.getMethod("runIntent", android.content.Context.class).invoke(screen.getDeclaredConstructor().newInstance(), this);
            }
        } catch (ReflectiveOperationException e) {
            // Any reflection failure, such as an unknown class name, crashes the app with the
            // entry's name rather than being ignored.
            throw new IllegalStateException("Cannot open " + screens[position], e);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.home_main);
    }

    /** The home screen has no parent. */
    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected boolean isParentReachable() {
        // Matches the empty parent array, so onCreate shows no Up arrow and onOptionsItemSelected
        // never opens a parent from here.
        return false;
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
        return "Home";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }
}
