/*
 * Creates the presenter lazily through a factory, attaches the view once, and nests the saved
 * state. The page stores the proxy's bundle under PRESENTER_SAVE_KEY, and that bundle holds the
 * presenter's own bundle under PRESENTER_KEY. onRestoreInstanceState must come before the first
 * getMvpPresenter, or the presenter misses its state. onDestroy clears the presenter, so a later
 * getMvpPresenter builds a new one.
 */
package com.welmerio.mvpframework.proxy;

import android.os.Bundle;

import com.welmerio.mvpframework.factory.PresenterMvpFactory;
import com.welmerio.mvpframework.presenter.BaseMvpPresenter;
import com.welmerio.mvpframework.view.BaseMvpView;

/**
 * 代理实现类，用来管理Presenter的生命周期，以及和View之间的关联。
 * Presenter只创建一次、只绑定一次，它的状态保存在自己的键下。
 */
public class BaseMvpProxy<V extends BaseMvpView, P extends BaseMvpPresenter<V>> implements PresenterProxyInterface<V, P> {

    /**
     * 页面把代理的状态保存在这个键下
     */
    public static final String PRESENTER_SAVE_KEY = "presenter_save_key";
    /**
     * 代理的状态里Presenter自己的状态的键
     */
    public static final String PRESENTER_KEY = "presenter_key";

    private PresenterMvpFactory<V, P> mFactory;
    private P mPresenter;
    /**
     * The restored proxy bundle. It stays set, so any presenter created later gets its
     * PRESENTER_KEY entry.
     */
    private Bundle mBundle;
    /**
     * Whether the current presenter has a view. This keeps repeated onResume calls from attaching
     * again.
     */
    private boolean mIsAttachedView;

    public BaseMvpProxy(PresenterMvpFactory<V, P> presenterMvpFactory) {
        this.mFactory = presenterMvpFactory;
    }

    /**
     * 只能在Presenter创建之前调用
     */
    @Override
    public void setPresenterFactory(PresenterMvpFactory<V, P> presenterFactory) {
        if (mPresenter != null) {
            throw new IllegalArgumentException("这个方法只能在getMvpPresenter()之前调用，如果Presenter已经创建则不能再修改");
        }
        this.mFactory = presenterFactory;
    }

    @Override
    public PresenterMvpFactory<V, P> getPresenterFactory() {
        return mFactory;
    }

    /**
     * 第一次调用时用工厂创建Presenter，并交给它上次保存的状态
     */
    @Override
    public P getMvpPresenter() {
        // With a null factory nothing is created and null is returned. onResume and
        // onSaveInstanceState then leave out the presenter.
        if (mFactory != null && mPresenter == null) {
            mPresenter = mFactory.createMvpPresenter();
            mPresenter.onCreatePersenter(mBundle == null ? null : mBundle.getBundle(PRESENTER_KEY));
        }
        return mPresenter;
    }

    /**
     * 绑定Presenter和View，已绑定时不重复绑定
     */
    public void onResume(V mvpView) {
        getMvpPresenter();
        // Once attached, later calls keep the first view, even if a different one is passed, until
        // onDestroy detaches it.
        if (mPresenter != null && !mIsAttachedView) {
            mPresenter.onAttachMvpView(mvpView);
            mIsAttachedView = true;
        }
    }

    private void onDetachMvpView() {
        if (mPresenter != null && mIsAttachedView) {
            mPresenter.onDetachMvpView();
            mIsAttachedView = false;
        }
    }

    /**
     * 解绑并销毁Presenter
     */
    public void onDestroy() {
        // Detaching first means the presenter's destroy hook runs with its view already null.
        if (mPresenter != null) {
            onDetachMvpView();
            mPresenter.onDestroyPersenter();
            mPresenter = null;
        }
    }

    /**
     * 返回代理的状态，页面把它存在PRESENTER_SAVE_KEY下
     */
    public Bundle onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // This may create the presenter, so saving before any resume still builds one to collect
        // its state.
        getMvpPresenter();
        if (mPresenter != null) {
            Bundle presenterBundle = new Bundle();
            mPresenter.onSaveInstanceState(presenterBundle);
            bundle.putBundle(PRESENTER_KEY, presenterBundle);
        }
        return bundle;
    }

    /**
     * 取出页面保存的代理状态，Presenter创建时交给它
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // savedInstanceState must not be null; the activity calls this only with a non-null
        // bundle. If nothing is stored under PRESENTER_SAVE_KEY, mBundle becomes null and the
        // presenter is created with null state.
        mBundle = savedInstanceState.getBundle(PRESENTER_SAVE_KEY);
    }
}
