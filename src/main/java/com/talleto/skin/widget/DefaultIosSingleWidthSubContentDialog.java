/*
 * A modal dialog with a main text, an optional second text and one confirm button, assembled by
 * the nested Builder. Builder.onCreate inflates the layout, fills the texts from whichever
 * resource ids or strings were set, and wires the button to run the callback and then dismiss.
 * Every show hides the navigation bar and keeps it hidden through a visibility listener. It also
 * sizes the window to the dp_270 dimension width with wrapped height, centered. Touching outside
 * does not cancel it, and the back key is consumed while it is showing.
 */
package com.talleto.skin.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.talleto.skin.R;
import com.talleto.skin.utils.SystemUtils;
import com.pelbero.kernel.base.EESmartAppContext;
import com.pelbero.kernel.utils.CheckNotNull;

public class DefaultIosSingleWidthSubContentDialog extends Dialog {
    public DefaultIosSingleWidthSubContentDialog(Context context) {
        super(context);
    }

    public DefaultIosSingleWidthSubContentDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * 完成UI的改造
     */
    public void changeWindowParams() {
        final Window window = getWindow();
        if (!CheckNotNull.isNull(window)) {
            // The bar is hidden once here, and the listener below hides it again each time the
            // system UI visibility changes.
            if (SystemUtils.hasNavBar(EESmartAppContext.getContext())) {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
            window.getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    SystemUtils.hideNavigationBar(window);
                }
            });
            final WindowManager.LayoutParams params = window.getAttributes();
            params.width = EESmartAppContext.getContext().getResources().getDimensionPixelOffset(R.dimen.dp_270);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER;
            window.setAttributes(params);

        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (this.isShowing()) {
            //按回退键不响应

            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                // Returning true consumes the back key, so the dialog cannot be closed that way;
                // other keys get the default handling.
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void show() {
        super.show();
        // Runs after super.show on every show, so the window settings are reapplied each time the
        // dialog is displayed.
        changeWindowParams();
    }

    public static class Builder {

        //显示的带主内容
        @StringRes
        public int showContent;
        public String contentText;
        @StringRes
        public int subContent;
        public String showSubContent;
        //下面的多一个确认按钮而已
        @StringRes
        public int positiveText;


        //因为是回调这里特异定义了一个callback而已
        public ConfirmCallBack confirmCallBack;
        public Context context;
        public int themeResId;

        public Builder(Context context) {
            this(context, 0);
        }

        public Builder(Context context, int themeResId) {
            this.context = context;
            this.themeResId = themeResId;
        }

        public Builder setConfirmCallBack(ConfirmCallBack confirmCallBack) {
            this.confirmCallBack = confirmCallBack;
            return this;
        }

        public Builder setShowContent(@StringRes int showContent) {
            this.showContent = showContent;
            return this;
        }

        public Builder setContentText(String contentText) {
            this.contentText = contentText;
            return this;
        }

        public Builder setSubContent(@StringRes int subContent) {
            this.subContent = subContent;
            return this;
        }

        public Builder setShowSubContent(String showSubContent) {
            this.showSubContent = showSubContent;
            return this;
        }

        public Builder setPositiveText(@StringRes int positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        /**
         * 形成dialog的地方
         */
        public DefaultIosSingleWidthSubContentDialog onCreate() {
            // A themeResId of 0, as the one-argument Builder constructor passes, makes Dialog use
            // its default theme.
            final DefaultIosSingleWidthSubContentDialog dialog = new DefaultIosSingleWidthSubContentDialog(context, themeResId);
            dialog.setCanceledOnTouchOutside(false);
            // Inflated with the app-wide context from EESmartAppContext rather than the Builder's
            // context, and with no parent.
            final View view = LayoutInflater.from(EESmartAppContext.getContext()).inflate(R.layout.dialog_default_ios_single_with_sub_content_main, null);
            dialog.setContentView(view);
            dialog.setCanceledOnTouchOutside(false);

            //展示的主内容
            TextView contentTv = view.findViewById(R.id.content_tv);
            if (showContent != 0) {
                contentTv.setText(showContent);
            }
            // A non-empty string wins over a resource id when both are set, because it is applied
            // second; an id of 0 counts as unset.
            if (!TextUtils.isEmpty(contentText)) {
                contentTv.setText(contentText);
            }

            //子类内容
            TextView subContentTv = view.findViewById(R.id.sub_content_tv);
            // The second text view is made visible only when a sub text is given; otherwise it
            // keeps the visibility the layout sets.
            if (subContent != 0) {
                subContentTv.setVisibility(View.VISIBLE);
                subContentTv.setText(subContent);
            }

            if (!TextUtils.isEmpty(showSubContent)) {
                subContentTv.setVisibility(View.VISIBLE);
                subContentTv.setText(showSubContent);
            }

            //确认键
            Button confirmBtn = view.findViewById(R.id.confirm_btn);
            if (positiveText != 0) {
                confirmBtn.setText(positiveText);
            }
            confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // confirmCallBack is read from the Builder at click time, so one set after
                    // onCreate still applies; the dialog is dismissed after confirm returns,
                    // whether or not a callback exists.
                    if (!CheckNotNull.isNull(confirmCallBack)) {
                        confirmCallBack.confirm();
                    }
                    dialog.dismiss();
                }
            });
            return dialog;
        }
    }

    public interface ConfirmCallBack {
        void confirm();
    }

    /**
     * Looks the main text view up in the decor view on each call, so it works only after onCreate
     * has set the content view.
     */
    public void updateContent(String content){
        ((TextView) (getWindow().getDecorView().findViewById(R.id.content_tv))).setText(content);
    }
}
