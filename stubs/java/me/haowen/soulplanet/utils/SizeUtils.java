// Stand-in for the SoulPlanet library (me.haowen.soulplanet), which no registry here serves.
package me.haowen.soulplanet.utils;

import android.content.Context;

public class SizeUtils {

    /** Converts dp to whole pixels, rounded to the nearest pixel. */
    public static int dp2px(Context context, float dpValue) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * density + 0.5f);
    }
}
