/*
 * Every method returns at once and leaves the given layout unchanged.
 */
package com.mivorio.dev531981.app502656;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad network's banner manager, which no package registry serves. It shows no
 * ad: the ad layout stays empty and the screens run as they would without a fill.
 */
public final class AdManager {

    private AdManager() {
    }

    /**
     * Would load a banner into adLayout; shows none.
     */
    public static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    /**
     * Would load a banner for the placement into adLayout; shows none.
     */
    public static void loadBanner(Activity activity, LinearLayout adLayout, AdPlacement.BannerPlacement placement) {
    }

    /**
     * Would refresh the ads when a screen restarts; there are none.
     */
    public static void refresh() {
    }
}
