/*
 * Reads resource ids and colors from a context's theme. Attributes are resolved with resolveRefs
 * true, so a reference to another attribute is followed to its end, and colors are read through
 * obtainStyledAttributes, which gives 0 when the attribute has none.
 */
package com.bellaria.laguniaspilihan;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public class ThemeUtils {
    /** The theme resource an attribute points at, or 0 when it is unset. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // An attribute that resolves to a plain value instead of a resource, such as a literal
        // color, also gives 0.
        if (context.getTheme().resolveAttribute(attr, value, true) && value.resourceId != 0) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        // Builds a new wrapper on every call; the base context is kept underneath it.
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    public static int getSecondaryTextColor(Context context, int fallback) {
        TypedValue value = new TypedValue();
        // The fallback is used only when the theme can't resolve the attribute at all; a resolved
        // attribute goes on to getAttrColor.
        if (!context.getTheme().resolveAttribute(android.R.attr.textColorSecondary, value, true)) {
            return fallback;
        }
        return getAttrColor(context, android.R.attr.textColorSecondary);
    }

    /** The attribute's color; a color state list gives its default color. */
    public static int getAttrColor(Context context, int attr) {
        // The TypedArray is recycled in finally, so it is recycled even when getColor throws.
        android.content.res.TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }
}
