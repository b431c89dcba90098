/*
 * Converts dp values to pixels using the display density.
 */
package com.pelbero.kernel.utils;

import android.content.Context;

/**
 * 尺寸换算
 */
public class SizeTool {

    /**
     * dp转像素，四舍五入
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel: 10dp at
        // density 2.75 gives 27.5 + 0.5 = 28.0, which becomes 28 px.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 设计稿上的dp值换算成窗口需要的像素，例如320dp的弹框高度
     */
    public static int pixToDp(int value, Context context) {
        return dip2px(context, value);
    }
}
