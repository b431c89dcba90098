/*
 * Application subclass that, on each process start, stores itself as the global context and then
 * initializes MMKV with it.
 */
package com.pelbero.kernel.base;

import android.app.Application;

import com.tencent.mmkv.MMKV;

/**
 * 应用基类：在子类的onCreate继续之前，设置全局上下文并准备好键值存储
 */
public class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        EESmartAppContext.init(this);
        MMKV.initialize(this);
    }
}
