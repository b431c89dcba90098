/*
 * Base Activity that forwards presenter access to a BaseMvpProxy and drives it from lifecycle
 * callbacks. It restores state in onCreate, attaches the view in onResume, destroys the presenter
 * in onDestroy and saves state in onSaveInstanceState. Subclasses supply the window setup, layout
 * and hooks, which onCreate calls in a fixed order.
 */
package com.welmerio.mvpframework.view;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.welmerio.mvpframework.factory.PresenterMvpFactory;
import com.welmerio.mvpframework.factory.PresenterMvpFactoryImpl;
import com.welmerio.mvpframework.presenter.BaseMvpPresenter;
import com.welmerio.mvpframework.proxy.BaseMvpProxy;
import com.welmerio.mvpframework.proxy.PresenterProxyInterface;

/**
 * Activity的MVP基类：Presenter由子类的@CreatePresenter注解通过代理创建，在onResume时绑定，
 * 状态保存在PRESENTER_SAVE_KEY下。
 */
public abstract class AbstractMvpAppCompatActivity<V extends BaseMvpView, P extends BaseMvpPresenter<V>> extends AppCompatActivity implements PresenterProxyInterface<V, P> {

    public static final String PRESENTER_SAVE_KEY = BaseMvpProxy.PRESENTER_SAVE_KEY;

    /**
     * Set during construction, when getClass() already returns the concrete subclass, so the
     * annotation is read from the subclass. Without one the factory is null and no presenter ever
     * exists.
     */
    public BaseMvpProxy<V, P> mProxy = new BaseMvpProxy<V, P>(PresenterMvpFactoryImpl.<V, P>createFactory(getClass()));

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring runs before the setup hooks, so a presenter first requested in initView or
        // initData still receives its saved state.
        if (savedInstanceState != null) {
            mProxy.onRestoreInstanceState(savedInstanceState);
        }
        // Window parameters are set before setContentView installs the decor.
        setWindowParam();
        setContentView(contentLayoutId());
        initView();
        initData();
        eventLinster();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onResume() {
        super.onResume();
        // The cast assumes the subclass implements V.
        mProxy.onResume((V) this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mProxy.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The proxy's bundle goes under the key that BaseMvpProxy reads back in
        // onRestoreInstanceState.
        outState.putBundle(PRESENTER_SAVE_KEY, mProxy.onSaveInstanceState());
        saveInstanceState(outState);
    }

    /**
     * 设置窗口参数，在设置布局之前调用
     */
    public abstract void setWindowParam();

    /**
     * 界面的布局
     */
    public abstract int contentLayoutId();

    public abstract void initView();

    public abstract void initData();

    public abstract void eventLinster();

    public abstract void saveInstanceState(Bundle outState);

    @Override
    public void setPresenterFactory(PresenterMvpFactory<V, P> factory) {
        mProxy.setPresenterFactory(factory);
    }

    @Override
    public P getMvpPresenter() {
        return mProxy.getMvpPresenter();
    }

    @Override
    public PresenterMvpFactory<V, P> getPresenterFactory() {
        return mProxy.getPresenterFactory();
    }
}
