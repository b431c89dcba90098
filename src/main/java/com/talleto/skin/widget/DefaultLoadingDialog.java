/*
 * A loading dialog that can close itself after a timeout. Builder.create inflates the tips layout
 * and links the dialog back to its Builder. When isNeedOutTimeDismiss is set, it obtains a Handler
 * from HandlerManager, passing in the Builder, which implements Handler.Callback. It then
 * schedules message 200 after syncOutTime milliseconds, 5000 by default. show re-arms that timer,
 * while dismiss and the dismiss listener remove it. When the message arrives and an
 * OutTimeListener is set, handleMessage notifies the listener and dismisses the dialog.
 */
package com.talleto.skin.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.talleto.skin.R;
import com.talleto.skin.handler.HandlerManager;
import com.talleto.skin.utils.SystemUtils;
import com.pelbero.kernel.base.EESmartAppContext;
import com.pelbero.kernel.utils.CheckNotNull;

public class DefaultLoadingDialog extends Dialog {

    /**
     * Set only by Builder.create; a dialog made through its constructors alone has none, and then
     * show and dismiss skip all timeout handling.
     */
    public Builder mBuilder;

    public DefaultLoadingDialog(Context context) {
        super(context);
    }

    public DefaultLoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
    }


    @Override
    public void show() {
        super.show();
        changeWindowParam();
        if(CheckNotNull.isNull(mBuilder)){
            return;
        }
        // Restarts the countdown at show time: with the default 5000 ms, a dialog created at 0 ms
        // and shown at 1000 ms times out at 6000 ms.
        if(mBuilder.isNeedOutTimeDismiss){
            mBuilder.handler.removeMessages(mBuilder.OUT_TIME_EMPTY_TAG);
            // handler is null unless create() ran with isNeedOutTimeDismiss set; enabling it
            // only afterwards would throw here.
            mBuilder.handler.sendEmptyMessageDelayed(mBuilder.OUT_TIME_EMPTY_TAG,
                    mBuilder.syncOutTime);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if(CheckNotNull.isNull(mBuilder)){
            return;
        }
        // Removes the pending timeout so a closed dialog does not reach the listener later; the
        // listener set in create removes it as well.
        if(mBuilder.isNeedOutTimeDismiss){
            mBuilder.handler.removeMessages(mBuilder.OUT_TIME_EMPTY_TAG);
        }
    }

    private void changeWindowParam(){
        final Window window = getWindow();
        if(CheckNotNull.isNull(window)){
            return;
        }
        final WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
        if (SystemUtils.hasNavBar(EESmartAppContext.getContext())) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        // Hides the navigation bar again after each system UI visibility change, so it stays
        // hidden while the dialog is up.
        window.getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> SystemUtils.hideNavigationBar(window));

    }

    public static class Builder implements Handler.Callback {
        public Context context;
        public int themeResId;
        public Handler handler;
        /**
         * Message code used for the timeout; although an instance field, it holds the same value
         * in every Builder.
         */
        public final int OUT_TIME_EMPTY_TAG = 200;
        /**
         * Timeout in milliseconds, used both when create schedules the message and when show
         * re-arms it.
         */
        public int syncOutTime = 5 * 1000;
        public boolean isNeedOutTimeDismiss;
        @StringRes
        public int loadingContentText;
        public DefaultLoadingDialog mDefaultLoadingDialog;
        public OutTimeListener mOutTimeListener;

        public Builder(Context context) {
            this(context,0);
        }

        public Builder(Context context ,int themeResId){
            this.context = context;
            this.themeResId = themeResId;
        }

        public Builder setIsNeedOutTimeDismiss(boolean isNeedOutTimeDismiss) {
            this.isNeedOutTimeDismiss = isNeedOutTimeDismiss;
            return this;
        }

        public Builder setOutTimeListener(OutTimeListener outTimeListener){
            mOutTimeListener = outTimeListener;
            return this;
        }

        public Builder setLoadingContentText(@StringRes int loadingContentText) {
            this.loadingContentText = loadingContentText;
            return this;
        }

        public Builder setSyncOutTime(int syncOutTime) {
            this.syncOutTime = syncOutTime;
            return this;
        }

        public DefaultLoadingDialog create() {
            mDefaultLoadingDialog = new DefaultLoadingDialog(context, themeResId);
            mDefaultLoadingDialog.setCanceledOnTouchOutside(false);
            mDefaultLoadingDialog.mBuilder = this;
            final View view = LayoutInflater.from(EESmartAppContext.getContext()).inflate(R.layout.device_sync_dialog, null);
            mDefaultLoadingDialog.setContentView(view);
            final TextView showTips = view.findViewById(R.id.show_tips);
            if (loadingContentText != 0) {
                showTips.setText(loadingContentText);
            }
            if (isNeedOutTimeDismiss) {
                // One Handler per Builder, reused if create is called again on the same Builder.
                if (CheckNotNull.isNull(handler)) {
                    handler = HandlerManager.obtain().getHandlerInMainThread(this);
                }
                handler.removeMessages(OUT_TIME_EMPTY_TAG);
                handler.sendEmptyMessageDelayed(OUT_TIME_EMPTY_TAG, syncOutTime);
            }
            // The dismiss listener runs on every way the dialog closes, including cancel, so no
            // timeout stays pending afterwards.
            mDefaultLoadingDialog.setOnDismissListener(dialog -> {
                if (!CheckNotNull.isNull(handler)) {
                    handler.removeMessages(OUT_TIME_EMPTY_TAG);
                }
            });
            return mDefaultLoadingDialog;
        }

        @Override
        public boolean handleMessage(Message msg) {
            // Without an OutTimeListener the timeout message is ignored, and the dialog stays
            // open.
            if(msg.what == OUT_TIME_EMPTY_TAG && !CheckNotNull.isNull(mOutTimeListener)){
                mOutTimeListener.outTimeLoadingStatus();
                // Dismisses the dialog most recently made by this Builder; that dismiss also
                // removes any further pending timeout message.
                if(!CheckNotNull.isNull(mDefaultLoadingDialog)){
                    mDefaultLoadingDialog.dismiss();
                }
            }
            // Returning false from a Handler.Callback lets the Handler's own handleMessage run as
            // well.
            return false;
        }
    }


    public interface OutTimeListener{
        void outTimeLoadingStatus();
    }
}
