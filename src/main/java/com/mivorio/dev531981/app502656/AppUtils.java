/*
 * Static helpers for the app's label: getStationId returns the label's resource id, and getAppName
 * turns that id into text.
 */
package com.mivorio.dev531981.app502656;

import android.content.Context;

/**
 * The app's name, which the screens share when there is no track to name.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /**
     * @return the string resource of the app's name (its label in the manifest).
     */
    public static int getStationId(Context context) {
        // labelRes is 0 when the manifest gives the label as plain text instead of a resource
        // reference.
        return context.getApplicationInfo().labelRes;
    }

    /**
     * @return the name that {@link #getStationId} gave the resource of.
     */
    public static String getAppName(Context context, int id) {
        return context.getString(id);
    }
}
