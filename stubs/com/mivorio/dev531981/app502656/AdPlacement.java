package com.mivorio.dev531981.app502656;

/**
 * STAND-IN for the ad network's placement names (see {@link AdManager}); they select nothing.
 */
public final class AdPlacement {

    private AdPlacement() {
    }

    public enum BannerPlacement {
        DEFAULT,
        CONTENT
    }
}
