/*
 * Resolves text colours from a style that a theme attribute names, without the rest of the
 * caller's theme getting in. getThemeResId turns the attribute into a style id from the caller's
 * theme. getThemedContext builds a new theme from that style alone, and the colour getters read
 * single attributes from it, falling back when the style leaves one unset. Given an ordinary
 * context, the colour getters read that context's full theme instead.
 */
package com.mivorio.dev531981.app502656;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;

/**
 * Reads the colours of a style that a theme attribute names, such as the screens' toolbar
 * theme (R.attr.toolbar_theme): first {@link #getThemeResId}, then {@link #getThemedContext},
 * whose result goes to {@link #getPrimaryColor} and {@link #getSecondaryColor}.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * @return the style resource that the attribute of the context's theme names, 0 if none.
     */
    public static int getThemeResId(Context context, int attr) {
        // The attribute array has one entry, so its value sits at index 0; an undefined attribute,
        // or one that is not a resource reference, gives the default 0.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int resId = values.getResourceId(0, 0);
        // Recycled as soon as the id is read; the TypedArray is not touched afterwards.
        values.recycle();
        return resId;
    }

    /**
     * @return a context whose theme holds the given style alone, so that only the style's own
     *         attributes resolve in it.
     */
    public static Context getThemedContext(Context context, int styleResId) {
        // newTheme starts empty rather than as a copy of the context's theme, which is why only
        // the style's own attributes resolve.
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(styleResId, true);
        return new ContextThemeWrapper(context, theme);
    }

    /**
     * @return the style's primary text colour (android:textColorPrimary), black if it sets none.
     */
    public static int getPrimaryColor(Context themedContext) {
        return getColor(themedContext, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * @return the style's secondary text colour (android:textColorSecondary), or fallbackColor
     *         if it sets none.
     */
    public static int getSecondaryColor(Context themedContext, int fallbackColor) {
        return getColor(themedContext, android.R.attr.textColorSecondary, fallbackColor);
    }

    /**
     * Shared by both colour getters: a one-attribute lookup in the given context, recycled before
     * returning.
     */
    private static int getColor(Context themedContext, int attr, int fallbackColor) {
        TypedArray values = themedContext.obtainStyledAttributes(new int[]{attr});
        // Returns fallbackColor when the attribute is undefined; for a colour state list it gives
        // that list's default colour.
        int color = values.getColor(0, fallbackColor);
        values.recycle();
        return color;
    }
}
