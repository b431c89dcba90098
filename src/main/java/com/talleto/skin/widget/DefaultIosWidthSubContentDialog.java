/*
 * A modal dialog with a main text, a second text, and cancel and confirm buttons, assembled by the
 * nested Builder. Builder.onCreate inflates the layout and fills the texts from whichever resource
 * ids or strings were set. It wires each button to call the matching ConfirmCallBack method and
 * then dismiss. Every show hides the navigation bar and keeps it hidden through a visibility
 * listener. It also sizes the window to the dp_270 dimension width with wrapped height, centered.
 * Outside touches do not cancel it, and the back key is consumed while it shows.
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

public class DefaultIosWidthSubContentDialog extends Dialog {
    public DefaultIosWidthSubContentDialog(Context context) {
        super(context);
    }

    public DefaultIosWidthSubContentDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * 完成UI的改造
     */
    public void changeWindowParams() {
        final Window window = getWindow();
        if (!CheckNotNull.isNull(window)) {
            // The bar is hidden once here; the listener then hides it again on every later system
            // UI visibility change.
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
                // Consuming the back key leaves the two buttons as the way the user closes the
                // dialog; other keys get the default handling.
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void show() {
        super.show();
        // Window settings are reapplied after super.show each time the dialog is displayed.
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
        //取消与确认按钮的文字
        @StringRes
        public int negativeText;
        @StringRes
        public int positiveText;


        //因为是回调这里特异定义了一个callback而已
        public ConfirmCallBack confirmCallBack;
        public Context context;
        public int themeResId;

        public Builder(Context context) {
            this(context, 0);
        }

        /**
         * A themeResId of 0, which the one-argument constructor passes, makes Dialog use its
         * default theme.
         */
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

        public Builder setNegativeText(@StringRes int negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        public Builder setPositiveText(@StringRes int positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        /**
         * 形成dialog的地方
         */
        public DefaultIosWidthSubContentDialog onCreate() {
            final DefaultIosWidthSubContentDialog dialog = new DefaultIosWidthSubContentDialog(context, themeResId);
            // Inflated with the app-wide context from EESmartAppContext and no parent; the
            // Builder's context is used only to construct the dialog.
            final View view = LayoutInflater.from(EESmartAppContext.getContext()).inflate(R.layout.dialog_default_ios__with_sub_content_main, null);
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
            // The sub text view's visibility is not changed here, so the text shows only if the
            // layout already makes that view visible.
            if (subContent != 0) {
                subContentTv.setText(subContent);
            }

            if (!TextUtils.isEmpty(showSubContent)) {
                subContentTv.setText(showSubContent);
            }

            //取消键
            Button cancelBtn = view.findViewById(R.id.cancel_btn);
            if (negativeText != 0) {
                cancelBtn.setText(negativeText);
            }
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both buttons read confirmCallBack from the Builder at click time and still
                    // dismiss when it is null; any callback has to implement both cancel and
                    // confirm.
                    if (!CheckNotNull.isNull(confirmCallBack)) {
                        confirmCallBack.cancel();
                    }
                    dialog.dismiss();
                }
            });

            //确认键
            Button confirmBtn = view.findViewById(R.id.confirm_btn);
            if (positiveText != 0) {
                confirmBtn.setText(positiveText);
            }
            confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!CheckNotNull.isNull(confirmCallBack)) {
                        confirmCallBack.confirm();
                    }
                    // Dismisses only after confirm returns, so the callback runs while the dialog
                    // is still showing.
                    dialog.dismiss();
                }
            });
            return dialog;
        }
    }

    public interface ConfirmCallBack {
        void confirm();

        void cancel();
    }

}
