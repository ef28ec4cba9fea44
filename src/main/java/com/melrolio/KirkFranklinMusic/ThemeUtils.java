package com.melrolio.KirkFranklinMusic;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;
import android.util.TypedValue;

public class ThemeUtils {

    /** The resource a theme attribute points at, or 0 when the theme does not set it. */
    public static int resolveResourceId(Context context, int attrId) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attrId, value, true) ? value.resourceId : 0;
    }

    public static Context themedContext(Context context, int styleResId) {
        return new ContextThemeWrapper(context, styleResId);
    }

    public static int primaryTextColor(Context context) {
        return textColor(context, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's secondary text colour, or fallbackColor when it has none. */
    public static int secondaryTextColor(Context context, int fallbackColor) {
        return textColor(context, android.R.attr.textColorSecondary, fallbackColor);
    }

    private static int textColor(Context context, int attrId, int fallbackColor) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attrId});
        int color = a.getColor(0, fallbackColor);
        a.recycle();
        return color;
    }

    /** The colour a theme attribute points at in the context's theme. */
    public static int resolveColor(Context context, int attrId) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attrId, value, true);
        return value.data;
    }

}
