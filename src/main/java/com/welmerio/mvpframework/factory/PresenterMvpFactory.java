package com.welmerio.mvpframework.factory;

import com.welmerio.mvpframework.presenter.BaseMvpPresenter;
import com.welmerio.mvpframework.view.BaseMvpView;

/**
 * 该接口用于创建MvpPresenter类
 * @param <V> MVP中的View
 * @param <P> MVP中的Presenter
 */
public interface PresenterMvpFactory<V extends BaseMvpView, P extends BaseMvpPresenter<V>> {
    /**
     * Takes no arguments, so anything the presenter needs must come from the factory itself.
     */
    P createMvpPresenter();
}
