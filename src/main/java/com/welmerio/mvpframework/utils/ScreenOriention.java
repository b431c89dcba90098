/*
 * Holds one process-wide static flag for landscape orientation, written in the fragments'
 * onCreate.
 */
package com.welmerio.mvpframework.utils;

public class ScreenOriention {
    //    声明当前手机的屏幕方向
    public static boolean isLanspace = false;
}
