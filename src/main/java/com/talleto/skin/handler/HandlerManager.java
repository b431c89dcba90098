/*
 * Lazily created singleton that hands out Handlers bound to the main Looper. It offers either one
 * shared Handler created on the first request, or a new Handler per call for a given callback.
 */
package com.talleto.skin.handler;

import android.os.Handler;
import android.os.Looper;

/**
 * 主线程Handler的提供者
 */
public class HandlerManager {

    public static volatile HandlerManager mHandlerManager;
    public Handler mainHandler;

    public static HandlerManager obtain() {
        if (null == mHandlerManager) {
            synchronized (HandlerManager.class) {
                if (null == mHandlerManager) {
                    mHandlerManager = new HandlerManager();
                }
            }
        }
        return mHandlerManager;
    }

    /**
     * 共享的主线程Handler，用来post任务
     */
    public synchronized Handler getHandlerInMainThread() {
        if (null == mainHandler) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * 每次新建一个主线程Handler，消息交给callback处理
     */
    public Handler getHandlerInMainThread(Handler.Callback callback) {
        return new Handler(Looper.getMainLooper(), callback);
    }
}
