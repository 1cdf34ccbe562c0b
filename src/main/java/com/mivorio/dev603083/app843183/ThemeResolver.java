/*
 * Stateless static helpers; a caller chains them itself, passing each result to the next.
 */
package com.mivorio.dev603083.app843183;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Finds the icon colour of a theme named by an attribute of the screen's theme, such as
 * R.attr.toolbar_theme: attribute, then theme resource, then the theme's text colour, then tint.
 */
public final class ThemeResolver {

    /** Alpha of the screens' default icon tint, 0xDFFFFFFF. */
    private static final int ICON_ALPHA = 0xDF000000;

    private ThemeResolver() {
    }

    /** The resource the attribute names in the context's theme; 0 when it names none. */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs false keeps the reference, so the theme's resource id is returned rather
        // than the values inside it; any non-reference value gives 0.
        if (context.getTheme().resolveAttribute(attr, value, false)
                && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    /** The primary text colour the given theme sets; 0 when it sets none. */
    public static int getTextColor(Context context, int themeResId) {
        TypedArray values = context.obtainStyledAttributes(themeResId,
                new int[] { android.R.attr.textColorPrimary });
        int color = values.getColor(0, 0);
        // The TypedArray is handed back to the platform before returning.
        values.recycle();
        return color;
    }

    /** The colour as an icon tint: its red, green and blue with the default tint's alpha. */
    public static int toIconColor(int color) {
        // Keeps the low 24 bits and replaces the top byte: 0xFF212121 becomes 0xDF212121.
        return (color & 0x00FFFFFF) | ICON_ALPHA;
    }
}
