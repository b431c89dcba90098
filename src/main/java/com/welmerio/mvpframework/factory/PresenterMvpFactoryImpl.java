/*
 * Builds presenters by reflection. createFactory reads the presenter class named in a view class's
 * CreatePresenter annotation. createMvpPresenter then instantiates that class through its
 * no-argument constructor on every call.
 */
package com.welmerio.mvpframework.factory;

import com.welmerio.mvpframework.presenter.BaseMvpPresenter;
import com.welmerio.mvpframework.view.BaseMvpView;

/**
 * 根据View类上的@CreatePresenter注解创建Presenter的工厂
 */
public class PresenterMvpFactoryImpl<V extends BaseMvpView, P extends BaseMvpPresenter<V>> implements PresenterMvpFactory<V, P> {

    /**
     * 需要创建的Presenter的类型
     */
    private final Class<P> mPresenterClass;

    private PresenterMvpFactoryImpl(Class<P> presenterClass) {
        this.mPresenterClass = presenterClass;
    }

    /**
     * 根据注解创建Presenter的工厂实现类，没有注解时返回null
     *
     * @param viewClazz 需要创建Presenter的V层实现类
     */
    @SuppressWarnings("unchecked")
    public static <V extends BaseMvpView, P extends BaseMvpPresenter<V>> PresenterMvpFactoryImpl<V, P> createFactory(Class<?> viewClazz) {
        // Only the annotation on the given class is read. Without one, no factory is made and the
        // caller gets null.
        CreatePresenter annotation = viewClazz.getAnnotation(CreatePresenter.class);
        if (annotation == null) {
            return null;
        }
        // The cast is unchecked, so a presenter class that does not fit P is not caught here.
        return new PresenterMvpFactoryImpl<V, P>((Class<P>) annotation.value());
    }

    @Override
    public P createMvpPresenter() {
        try {
            // Each call makes a new instance. A missing accessible no-argument constructor, or an
            // exception from the constructor, is rethrown as RuntimeException with the cause kept.
            return mPresenterClass.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Presenter创建失败，请检查是否声明了@CreatePresenter(xx.class)注解及无参构造", e);
        }
    }
}
