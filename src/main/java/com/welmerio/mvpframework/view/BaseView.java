/*
 * View contract that adds progress, error and completion callbacks to BaseMvpView.
 */
package com.welmerio.mvpframework.view;

public interface BaseView extends BaseMvpView {

    void showProgress();
    void onError(Throwable throwable);
    void onCompleted();
}
