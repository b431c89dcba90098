/*
 * Dialog offering two choices; each one closes the dialog and then calls the matching method on an
 * optional ConfirmCallBack. The layout is inflated in onCreate. Every show() after that hides the
 * navigation bar and gives the window the dp_270 width, centered, with wrap-content height.
 */
package com.talleto.skin.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.talleto.skin.R;
import com.talleto.skin.utils.SystemUtils;
import com.pelbero.kernel.base.EESmartAppContext;
import com.pelbero.kernel.utils.CheckNotNull;

/**
 * @Description: wireless connection type
 */
public class WiFiConnectTypeDialog extends Dialog {


    /**
     * A theme id of 0 leaves the dialog with the default dialog theme from the context.
     */
    public WiFiConnectTypeDialog(@NonNull Context context) {
        this(context, 0);
    }

    public WiFiConnectTypeDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Called from show() after super.show(), so the window already exists; it does nothing when
     * there is no window. The visibility listener hides the navigation bar again each time the
     * system UI visibility changes.
     */
    public void changeWindowParams() {
        Window window = getWindow();
        if (!CheckNotNull.isNull(window)) {
            if (SystemUtils.hasNavBar(EESmartAppContext.getContext())) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
            window.getDecorView().setOnSystemUiVisibilityChangeListener(
                    new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int arg0) {
                            SystemUtils.hideNavigationBar(window);
                        }
                    });
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.width = EESmartAppContext.getContext().getResources().getDimensionPixelOffset(R.dimen.dp_270);
            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
            attributes.gravity = Gravity.CENTER;
            window.setAttributes(attributes);
        }
    }

    /**
     * Receives the two choices; each call arrives after the dialog has begun dismissing.
     */
    public interface ConfirmCallBack {
        void openLocationPage();

        void judgeSysWiFiPage();
    }

    public ConfirmCallBack mConfirmCallBack;

    /**
     * May stay unset; both click handlers skip the call when it is null.
     */
    public void setmConfirmCallBack(ConfirmCallBack mConfirmCallBack) {
        this.mConfirmCallBack = mConfirmCallBack;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutInflater.from(getContext()).inflate(R.layout.dialog_wifi_connect_type, null, false));
        // Each handler dismisses first and then calls back, so the callback runs while the dialog
        // is already closing.
        findViewById(R.id.judge_sys_wifi_page).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if(!CheckNotNull.isNull(mConfirmCallBack)){
                    mConfirmCallBack.judgeSysWiFiPage();
                }
            }
        });

        findViewById(R.id.open_location_page).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if(!CheckNotNull.isNull(mConfirmCallBack)){
                    mConfirmCallBack.openLocationPage();
                }
            }
        });
        // Touching outside does not close the dialog; back presses still get the default Dialog
        // handling.
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void show() {
        super.show();
        changeWindowParams();
    }


}
