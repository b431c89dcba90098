/*
 * Static view helpers: the screen rectangle a view covers, one visibility value applied to several
 * views, and a findViewById whose return type is inferred by the caller.
 */
package com.talleto.skin.utils;

import android.graphics.RectF;
import android.view.View;

public class ViewHelpUtils {

    /**
     * view 显示在屏幕的什么位置
     *
     * @param v
     * @return
     */
    public static RectF calcViewScreenLocation(View v){
        int[ ] location = new int [2] ;
        v.getLocationOnScreen(location);
        // Left and top come from the screen position, and right and bottom add the size; a view at
        // (100, 200) sized 50 by 30 gives (100, 200, 150, 230).
        RectF r = new RectF(location [0] , location [1] , location [0] + v.getWidth() , location[1] + v.getHeight());
        return r;
    }

    /**
     * 控制View的显示状态
     *
     * @param state
     * @param views
     */
    public static void changeViewState(int state , View... views){
        for(View v : views){
            v.setVisibility(state);
        }
    }

    /**
     * 查找View
     * @param parent
     * @param viewID
     * @return
     */
    public static <T extends View> T findView(View parent , int viewID){
        return parent.findViewById(viewID);
    }
}
