/*
 * Single-instance enum logger that writes every message at info level under one fixed tag.
 */
package com.pelbero.kernel.goballog;

import android.util.Log;

/**
 * 全局日志，所有模块的日志都写到同一个标签下
 */
public enum GobalLogger {
    M_GOBAL_LOGGER;

    public static final String TAG = "GobalLogger";

    public void logMessage(String message) {
        // A null message is logged as the text "null".
        Log.i(TAG, String.valueOf(message));
    }
}
