/*
 * Static helpers that resolve theme attributes against a context. getThemeResId follows an
 * attribute to a resource id, and the colour getters read one attribute through
 * obtainStyledAttributes, with a fallback for when it is unset.
 */
package com.ixlerel.dev863890.app957254;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and themes the screens take from the app's theme attributes.
 */
public class ThemeUtils {

    /** The theme resource a theme attribute points to, or 0 where it points to none. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References are resolved, so an attribute that ends in a literal value rather than a
        // resource also gives resourceId 0.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** A context styled with the given theme. */
    public static Context obtainTheme(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour. */
    public static int getPrimaryTextColor(Context themed) {
        // An unset attribute gives 0, a fully transparent colour.
        return getColor(themed, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's secondary text colour, or the fallback where the theme has none. */
    public static int getSecondaryTextColor(Context themed, int fallback) {
        return getColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour a colour attribute of the context's theme holds. */
    public static int resolveColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallback) {
        // The attribute array has one element, so the value sits at index 0; a colour state list
        // yields its default colour.
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, fallback);
        // The array goes back to the pool here and must not be read after this.
        a.recycle();
        return color;
    }
}
