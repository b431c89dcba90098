package com.welmerio.mvpframework.view;

/*
* MVPView层基类
* */
public interface BaseMvpView {
}
