/*
 * Base fragment that builds its presenter proxy from its own runtime class in onCreate, hands
 * itself to that proxy as view both in onCreate and in every onResume, and forwards save, destroy
 * and factory calls to it. onCreateView inflates the subclass layout and runs the setup hooks in a
 * fixed order. The first visible hint that arrives with a view in place runs lazyLoadData, at most
 * once per instance, and later hints report visibility through onVisibleChanged.
 */
package com.welmerio.mvpframework.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.welmerio.mvpframework.factory.PresenterMvpFactory;
import com.welmerio.mvpframework.factory.PresenterMvpFactoryImpl;
import com.welmerio.mvpframework.presenter.BaseMvpPresenter;
import com.welmerio.mvpframework.proxy.BaseMvpProxy;
import com.welmerio.mvpframework.proxy.PresenterProxyInterface;
import com.welmerio.mvpframework.utils.ScreenOriention;

public abstract class AbstractAttachOnCreateFragment<V extends BaseMvpView, P extends BaseMvpPresenter<V>> extends Fragment implements PresenterProxyInterface<V,P> {
    public BaseMvpProxy<V,P> mProxy;
    public View contentView;
    public boolean isFirstVisible;
    public boolean isFragmentVisible;
    /**
     * Key under which onSaveInstanceState nests the proxy's bundle inside the fragment's saved
     * state.
     */
    public static final String PRESENTER_SAVE_KEY = "presenter_save_key";
    public boolean isReuseView;

    /**
     * Called at the end of onCreate, so contentView is cleared and the first-visible flag re-armed
     * before onCreateView; hasLoadData is left alone, so a finished load is never repeated.
     */
    private void initVariable(){
        isFirstVisible = true;
        isFragmentVisible = false;
        contentView = null;
        isReuseView = true;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Hints that arrive before onCreateView are applied at the end of it, so only a visible
        // hint with the view in place starts loading.
        if(contentView==null){
            return;
        }

        if(isFirstVisible&&isVisibleToUser){
            loadDataOnce();
            isFirstVisible = false;
        }

        // Every visible hint calls onVisibleChanged(true), even a repeated one, while false is
        // reported only once after a visible state.
        if(isVisibleToUser){
            onVisibleChanged(true);
            isFragmentVisible = true;
        }else {
            if(isFragmentVisible){
                isFragmentVisible = false;
                onVisibleChanged(false);
            }
        }
    }

    public void onVisibleChanged(boolean visible){

    }

    //    预加载数据保证只加载一次
    public boolean hasLoadData;
    public void loadDataOnce(){
        if(!hasLoadData){
            lazyLoadData();
            hasLoadData = true;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The factory comes from the runtime subclass; mProxy stays null until this line, so the
        // forwarding getters and setPresenterFactory fail if called earlier.
        mProxy = new BaseMvpProxy<>(PresenterMvpFactoryImpl.createFactory(this.getClass()));

        if (savedInstanceState != null) {
            // The whole saved bundle is passed in, with the proxy's own state nested under
            // PRESENTER_SAVE_KEY.
            mProxy.onRestoreInstanceState(savedInstanceState);
        }

        // 检查屏幕横屏还是竖屏
        Configuration configuration;
        if (getActivity() != null) {
            configuration = getActivity().getResources().getConfiguration();
            ScreenOriention.isLanspace = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        }
        // The cast to V is unchecked, so the subclass must implement V; the proxy receives the
        // fragment here before any view exists.
        mProxy.onResume((V) this);
        initVariable();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Layout id 0 falls back to Fragment's own onCreateView; a null result leaves contentView
        // null, so visibility hints keep returning early.
        if(contentLayoutId()==0){
            contentView = super.onCreateView(inflater,container,savedInstanceState);
        }else {
            contentView = inflater.inflate(contentLayoutId(),container,false);
        }
        if(savedInstanceState != null){
            reSavedInstanceState(savedInstanceState);
        }
        initView(contentView);
        initData();
        eventLinster();
        // A visible hint that came before the view existed was dropped: it is applied now.
        if (getUserVisibleHint()) {
            setUserVisibleHint(true);
        }
        return contentView;
    }


    public abstract void reSavedInstanceState(@Nullable Bundle savedInstanceState);

    public abstract void eventLinster();

    public abstract void initView(View contentView);

    //    界面的布局
    public abstract int contentLayoutId();
    public abstract void initData();
    public abstract void lazyLoadData();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mProxy.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume in addition to the call in onCreate, so the proxy gets the fragment
        // again every time it returns to the foreground.
        mProxy.onResume((V) this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle(PRESENTER_SAVE_KEY,mProxy.onSaveInstanceState());
    }


//    设置presenter的工厂类
    @Override
    public void setPresenterFactory(PresenterMvpFactory<V,P> factory){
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
