package com.synerio.library.utils;

import android.content.Context;

/**
 * Screen measures, read once from the application context.
 */
public class ViewUtils {
    private static float mDensity = 1f;

    public static void init(Context context) {
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    public static int dp2px(int dp) {
        return Math.round(dp * mDensity);
    }
}
