/*
 * Wraps theme lookups: getThemeResId resolves an attribute such as the toolbar theme to a style
 * resource, createThemedContext applies that style, and the tint getters read colours from
 * whatever context they are given. Callers pass the themed context to get that theme's tints
 * rather than the activity's.
 */
package com.telretra.wahiliaudiobible;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours from the app's themes, such as the tints of the toolbar's theme.
 */
public final class ThemeHelper {
    private ThemeHelper() {
    }

    /**
     * The theme an attribute such as R.attr.toolbar_theme points at, or 0 when the theme sets none.
     */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references to the final resource; false means the theme does not
        // define the attribute.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context createThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The theme's primary text colour, which stands out on its background.
     */
    public static int getPrimaryTint(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text colour, or the primary tint when the theme has none.
     */
    public static int getSecondaryTint(Context context, int primary) {
        // The array is read from this context's theme and recycled in finally, even when getColor
        // throws.
        TypedArray values = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        try {
            return values.getColor(0, primary);
        } finally {
            values.recycle();
        }
    }

    /**
     * A colour attribute, or a colour state list's default colour; 0 when unset.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            // An unset attribute gives 0, which is also fully transparent black, so callers can't
            // tell the two apart.
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }
}
