/*
 * Holds two process-wide static sizes that one layout fills and any other code reads afterwards.
 */
package com.mivorio.dev531981.app502656;

/**
 * The largest bitmap a hardware canvas takes, in pixels. MaxTextureSizeLinearLayout writes both on
 * its first hardware-accelerated draw; 0 means not read yet.
 */
public final class TextureLimits {
    public static int maxWidth;
    public static int maxHeight;

    private TextureLimits() {
    }
}
