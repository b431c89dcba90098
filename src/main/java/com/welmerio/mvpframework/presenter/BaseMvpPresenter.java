/*
 * Keeps the bound view between onAttachMvpView and onDetachMvpView. The other hooks are empty, for
 * subclasses to override. BaseMvpProxy calls them in the order create, attach, detach, destroy.
 */
package com.welmerio.mvpframework.presenter;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.welmerio.mvpframework.view.BaseMvpView;

/**
 * MVP中Presenter的基类，持有当前绑定的View，并提供代理调用的生命周期方法。
 * 绑定的View在解绑后为null。
 */
public class BaseMvpPresenter<V extends BaseMvpView> {

    private V mMvpView;

    /**
     * Presenter被创建时调用，savedState是上次保存的状态，没有时为null
     */
    public void onCreatePersenter(@Nullable Bundle savedState) {
    }

    /**
     * 绑定View
     */
    public void onAttachMvpView(V mvpView) {
        this.mMvpView = mvpView;
    }

    /**
     * 解除绑定View
     */
    public void onDetachMvpView() {
        this.mMvpView = null;
    }

    /**
     * Presenter被销毁时调用
     */
    public void onDestroyPersenter() {
    }

    /**
     * 在Presenter意外销毁的时候被调用，保存自己的状态
     */
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Null before the first attach and after detach, so callers must check it before use.
     */
    public V getMvpView() {
        return mMvpView;
    }
}
