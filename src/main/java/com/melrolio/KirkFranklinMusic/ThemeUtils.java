package com.melrolio.KirkFranklinMusic;

import android.content.Context;
import android.util.TypedValue;

public class ThemeUtils {

    /** The colour a theme attribute points at in the context's theme. */
    public static int resolveColor(Context context, int attrId) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attrId, value, true);
        return value.data;
    }

}
