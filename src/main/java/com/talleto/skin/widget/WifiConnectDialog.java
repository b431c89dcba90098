/*
 * A full-width dialog anchored to the bottom of the screen that hosts a Wi-Fi connection view
 * driven by WifiConenctPresenter. Construction registers the dialog with the event bus, inflates
 * the layout, builds the presenter on it and sizes the window. show asks the presenter to check
 * the Wi-Fi status and then hands it a null receiver, and dismiss unregisters from the event bus
 * and removes the presenter's listener. Registration happens only in the constructor while
 * unregistration happens on every dismiss, so a dialog shown again after dismiss is no longer
 * registered.
 */
package com.talleto.skin.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.talleto.skin.R;
import com.talleto.skin.biz.events.WiFiConnectStutaEvent;
import com.talleto.skin.broadcast.WifiBroadcastReceiver;
import com.talleto.skin.ui.presenter.WifiConenctPresenter;
import com.talleto.skin.utils.EventsUtils;
import com.pelbero.kernel.base.EESmartAppContext;
import com.pelbero.kernel.utils.SizeTool;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WifiConnectDialog extends Dialog {
    public WifiConenctPresenter mWifiConenctPresenter;

    public WifiConnectDialog(@NonNull Context context) {
        this(context, 0);
    }


    /**
     * Field initializers run after super() and before initDialogView, so 320 is already set when
     * the height is computed; it is passed through SizeTool.pixToDp with the application context.
     */
    public   int         defaultDialogHeight = 320;

    public WifiConnectDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        initDialogView();
    }

    private void initDialogView() {
        EventsUtils.registerEvent(this);
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.wifi_connect_dialog, null, false);
        mWifiConenctPresenter = new WifiConenctPresenter(view, this);
        setContentView(view);

        // The window attributes are changed after setContentView and written back with
        // setAttributes, because changes to the params object alone are not applied.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.height = SizeTool.pixToDp(defaultDialogHeight, EESmartAppContext.getContext());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.BOTTOM;
        getWindow().setAttributes(params);
        getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(EESmartAppContext.getContext(), R.color.color_translucent));
    }


    @Override
    public void dismiss() {
        // super.dismiss runs first, and the event bus and presenter cleanup follows it.
        super.dismiss();
        EventsUtils.unRegisterEvent(this);
        mWifiConenctPresenter.removeLinster();
    }

    @Override
    public void show() {
        super.show();
        mWifiConenctPresenter.checkWifiStatus();
        // The presenter gets a null receiver on every show, after the status check.
        setWifiBroadcastReceiver(null);
    }


    public void setWifiBroadcastReceiver(WifiBroadcastReceiver mWifiReceiver) {
        mWifiConenctPresenter.setWifiBroadcastReceiver(mWifiReceiver);
    }


    /**
     * Does nothing with the event; ThreadMode.MAIN delivers it on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveConnectCallBack(WiFiConnectStutaEvent stutaEvent) {
    }
}
