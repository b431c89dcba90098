/*
 * Static holder for a single Context: each init call replaces the stored value, and getContext
 * returns the latest one.
 */
package com.pelbero.kernel.base;

import android.content.Context;

/**
 * 全局的Application上下文，由BaseApplication在启动时设置
 */
public class EESmartAppContext {

    public static Context mContext;

    public static void init(Context context) {
        mContext = context;
    }

    /**
     * 应用启动之前为null
     */
    public static Context getContext() {
        return mContext;
    }
}
