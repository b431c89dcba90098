/*
 * Static factory methods for the app's dialogs, with no fields and no shared state, so calls are
 * independent and can come in any order. The Wi-Fi connection-type method calls the dialog's
 * constructor directly and attaches the callback afterwards. The other three forward every
 * argument to the dialog's Builder in one chain and return whatever onCreate or create produces.
 * Whether the dialog is shown is left to that returned object and its caller.
 */
package com.talleto.skin.utils;

import android.content.Context;

import androidx.annotation.StringRes;

import com.talleto.skin.widget.DefaultIosSingleWidthSubContentDialog;
import com.talleto.skin.widget.DefaultIosWidthSubContentDialog;
import com.talleto.skin.widget.DefaultLoadingDialog;
import com.talleto.skin.widget.WiFiConnectTypeDialog;

/**
 * Every method is static and the class holds nothing, so it is used without creating an instance.
 */
public class DialogManager {


    /**
     * 选择wifi的连接模式（无线连接 有线连接）
     *
     * @param context       上下文
     * @param themeResId   主题
     * @param confirmCallBack 点击的接口事件
     * @return {@link WiFiConnectTypeDialog}
     */
    public static WiFiConnectTypeDialog showWiFiConnectTypeDialog(Context context,
                                                                  int themeResId,
                                                                  WiFiConnectTypeDialog.ConfirmCallBack confirmCallBack) {
        // The theme id goes straight to the constructor. The callback is attached in a second
        // step, so until that step runs the dialog exists with no callback set.
        WiFiConnectTypeDialog dialog = new WiFiConnectTypeDialog(context, themeResId);
        dialog.setmConfirmCallBack(confirmCallBack);
        // Only the constructor and one setter run here, so whether the dialog appears is up to the
        // caller.
        return dialog;
    }

    /**
     * 默認左右宽度dialog（不显示标题，确认内容和取消，确认）
     *
     * @param context              上下文
     * @param themeResId          主题
     * @param showContentResId     中心内容Id
     * @param confirmCallBack        点击事件
     * @param negativeTextResId    取消的内容id
     * @param positiveTextResId    确定的内容id
     * @param contentText          内容
     * @param subContentResId      二级内容id
     * @param showSubContent       显示  二级内容
     *
     * @return {@link DefaultIosWidthSubContentDialog}
     */
    public static DefaultIosWidthSubContentDialog showDefaultIosWidthSubContentDialog(Context context,
                                                                                      int themeResId,
                                                                                      @StringRes int showContentResId,
                                                                                      DefaultIosWidthSubContentDialog.ConfirmCallBack confirmCallBack,
                                                                                      @StringRes int negativeTextResId,
                                                                                      @StringRes int positiveTextResId,
                                                                                      String contentText,
                                                                                      @StringRes int subContentResId,
                                                                                      String showSubContent) {

        // Both a string resource id and a plain string are passed for the main content. Which one
        // the dialog shows is decided inside the Builder. showSubContent is forwarded as a String,
        // not a flag.
        return new DefaultIosWidthSubContentDialog.Builder(context, themeResId)
                .setShowContent(showContentResId)
                .setNegativeText(negativeTextResId)
                .setPositiveText(positiveTextResId)
                .setContentText(contentText)
                .setConfirmCallBack(confirmCallBack)
                .setSubContent(subContentResId)
                .setShowSubContent(showSubContent)
                .onCreate();

    }

    /**
     * 默認左右宽度单按钮dialog（不显示标题，确认内容和确认）
     *
     * @param context              上下文
     * @param themeResId          主题
     * @param showContentResId     中心内容Id
     * @param contentText          内容
     * @param positiveTextResId    确定的内容
     * @param subContentResId      二级内容
     *
     * @param showSubContent       显示  二级内容
     * @param confirmCallBacks     点击事件
     *
     * @return {@link DefaultIosSingleWidthSubContentDialog}
     */
    public static DefaultIosSingleWidthSubContentDialog showDefaultIosSingleWidthSubContentDialog(Context context,
                                                                                      int themeResId,
                                                                                      @StringRes int showContentResId,
                                                                                      String contentText,
                                                                                      @StringRes int positiveTextResId,
                                                                                      @StringRes int subContentResId,
                                                                                                  String showSubContent,
                                                                                                  DefaultIosSingleWidthSubContentDialog.ConfirmCallBack  confirmCallBacks) {

        // This is the single-button form, so no negative text is set. Its parameter order differs
        // from the two-button method: contentText comes before positiveTextResId, and the callback
        // comes last. Moving a call between the two methods therefore needs its arguments
        // reordered.
        return new DefaultIosSingleWidthSubContentDialog.Builder(context, themeResId)
                .setShowContent(showContentResId)
                .setContentText(contentText)
                .setPositiveText(positiveTextResId)
                .setSubContent(subContentResId)
                .setShowSubContent(showSubContent)
                .setConfirmCallBack(confirmCallBacks)
                .onCreate();

    }

    /**
     * 加载
     *
     * @param context              上下文
     * @param themeResId          主题
     * @param loadingContentResId  加载具体内容
     * @param isNeddOutTimeDismiss 是否需要超时自动消失
     * @param syncOutTime          延遲超时時間
     * @param outTimeListener      超时时间回调
     *
     * @return {@link DefaultLoadingDialog}
     */
    public static DefaultLoadingDialog showDefaultLoadingDialog(Context context,
                                                                int themeResId,
                                                                @StringRes int loadingContentResId,
                                                                boolean isNeddOutTimeDismiss,
                                                                int syncOutTime,
                                                                DefaultLoadingDialog.OutTimeListener outTimeListener) {
        // Unlike the other builders, this one finishes with create rather than onCreate.
        // syncOutTime and the listener are forwarded even when isNeddOutTimeDismiss is false, and
        // whether they are then used is up to the Builder. The unit of syncOutTime is not set
        // here.
        return new DefaultLoadingDialog.Builder(context, themeResId)
                .setLoadingContentText(loadingContentResId)
                .setIsNeedOutTimeDismiss(isNeddOutTimeDismiss)
                .setSyncOutTime(syncOutTime)
                .setOutTimeListener(outTimeListener)
                .create();
    }
}
