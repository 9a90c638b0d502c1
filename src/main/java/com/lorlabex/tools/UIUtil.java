package com.lorlabex.tools;

import android.content.Context;
import android.util.DisplayMetrics;

public final class UIUtil {

    /**
     * The scale that fits a design of size {width, height} into the screen, taking the landscape
     * sides of both.
     */
    public static float calculateScale(int[] designSize) {
        DisplayMetrics metrics = KGTools.getActivity().getResources().getDisplayMetrics();
        int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        int designLong = Math.max(designSize[0], designSize[1]);
        int designShort = Math.min(designSize[0], designSize[1]);
        return Math.min((float) longSide / designLong, (float) shortSide / designShort);
    }

    /**
     * 0 when the app has no color of that name.
     */
    public static int findColorId(Context context, String name) {
        return context.getResources().getIdentifier(name, "color", context.getPackageName());
    }

    /**
     * 0 when the app has no integer of that name.
     */
    public static int findIntId(Context context, String name) {
        return context.getResources().getIdentifier(name, "integer", context.getPackageName());
    }
}
