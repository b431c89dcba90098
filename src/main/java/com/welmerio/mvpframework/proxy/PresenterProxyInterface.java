/*
 * Contract for an object that exposes its presenter and lets callers read or replace the factory
 * that builds it; both fragments here forward these calls to a proxy.
 */
package com.welmerio.mvpframework.proxy;

import com.welmerio.mvpframework.factory.PresenterMvpFactory;
import com.welmerio.mvpframework.presenter.BaseMvpPresenter;
import com.welmerio.mvpframework.view.BaseMvpView;

public interface PresenterProxyInterface<V extends BaseMvpView, P extends BaseMvpPresenter<V>>{

    P getMvpPresenter();

    PresenterMvpFactory<V, P> getPresenterFactory();
    //    设置presenter的工厂类
    void setPresenterFactory(PresenterMvpFactory<V, P> factory);
}
