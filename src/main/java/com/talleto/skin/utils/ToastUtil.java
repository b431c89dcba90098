/*
 * Shows toasts from any thread using shared static state. That state is one reused Toast whose
 * text is swapped on repeat calls, with its cancel scheduled on a main-looper Handler; a second
 * reused Toast for showSingleToast; and the last Context passed to several entry points. The
 * showToastInThread variants put the text in a Bundle under "TEXT" and send it to baseHandler. Its
 * handleMessage calls showToast on the main looper with the stored Context and a length of 1000.
 * Since 1000 matches neither Toast constant, that path cancels the toast after 1000 milliseconds.
 */
package com.talleto.skin.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelbero.kernel.utils.CheckNotNull;

public class ToastUtil {
    /**
     * 参照Toast的常量参数，传入的时长以毫秒为单位，那么时间越长弹窗显示时间越长
     */
    public static int LENGTH_SHORT = 0;
    public static int LENGTH_LONG = 1;
    public static Toast mToast;
    public static Toast mSingleTosat;//单例Toast，可以防止点击多次，重复Toast
    public static Context mContext;

    public static Handler mHandler;

    public static final int SHOW_TOAST = 0;

    /**
     * Cancels whatever mToast holds at the moment it runs, so a reused toast is closed by the
     * delay of the latest showToast call.
     */
    public static Runnable r = new Runnable() {
        @Override
        public void run() {
            if (!CheckNotNull.isNull(getToast())) {
                getToast().cancel();
            }
        }
    };


    public static Toast getToast() {
        return mToast;
    }

    public static Context getContext() {
        return mContext;
    }


    /**
     * 只展示最后一次的Toast，防止多次毫无意义的提示
     */
    public static void showSingleToast(Context context, String text, int length) {
        if (context == null) {
            return;
        }
        // A length that is neither Toast.LENGTH_SHORT (0) nor Toast.LENGTH_LONG (1), such as 2000,
        // creates nothing, so the null check below skips show until a call with a valid length.
        if (mSingleTosat == null) {//只有mSingleTosat==null才重新创建，否则只需更改提示文字
            if (length == Toast.LENGTH_SHORT) {
                mSingleTosat = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            } else if (length == Toast.LENGTH_LONG) {
                mSingleTosat = Toast.makeText(context, text, Toast.LENGTH_LONG);
            }
        } else {
            // Only the text changes here; the duration chosen when the toast was first created
            // stays for every later call.
            mSingleTosat.setText(text);
        }
        if (!CheckNotNull.isNull(mSingleTosat)) {
            mSingleTosat.show();
        }
    }

    public static void showSingleToast(Context context, int resId, int length) {
        if (context != null) {
            showSingleToast(context, context.getString(resId), length);
        }
    }

    public static void showToast(Context context, String text) {
        mContext = context;
        if (!TextUtils.isEmpty(text)) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    //显示toast,开子线程要用到Handler转换到UI线程
    public static void showToastInThread(Context context, int resId) {
        mContext = context;
        Message msg = baseHandler.obtainMessage(SHOW_TOAST);
        Bundle bundle = new Bundle();
        if (context == null) {
            return;
        }
        // The string resource is resolved on the calling thread, so the handler only receives
        // plain text.
        bundle.putString("TEXT", context.getResources().getString(resId));
        msg.setData(bundle);
        baseHandler.sendMessage(msg);
    }

    public static void showToast(Context context, int resId)
    {
        mContext = context;
        // Concatenating with "" turns the CharSequence into a String, which drops any styling
        // spans the resource carries.
        Toast.makeText(context, "" + context.getResources().getText(resId), Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String text, int length) {
        if (context == null) {
            return;
        }
        // One Handler serves every call, so removeCallbacks clears r posted by an earlier call.
        if (mHandler == null) {
            // Created on the first call with the main looper of that call's context, then kept for
            // all later calls.
            mHandler = new Handler(context.getMainLooper());
        }
        mHandler.removeCallbacks(r);
        if (mToast != null) {//只有mToast==null才重新创建，否则只需更改提示文字
            mToast.setText(text);
        } else {
            // Any length other than Toast.LENGTH_SHORT yields a LENGTH_LONG toast, including
            // millisecond values such as 1000.
            if (length == Toast.LENGTH_SHORT) {
                mToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            } else {
                mToast=Toast.makeText(context,text,Toast.LENGTH_LONG);
            }
        }
        // The cancel delay is 3500 ms for LENGTH_LONG, 2000 ms for LENGTH_SHORT, and otherwise the
        // length itself in milliseconds; for example, length 1000 shows a LENGTH_LONG toast and
        // cancels it after one second.
        if (Toast.LENGTH_LONG == length) {
            mHandler.postDelayed(r, 3500);
        } else if (length == Toast.LENGTH_SHORT) {
            mHandler.postDelayed(r, 2000);
        } else {
            mHandler.postDelayed(r, length);
        }
        mToast.show();
    }

    public static void showToast(Context context, int resId, int length) {
        // context must be non-null, because the resource is read before showToast reaches its own
        // null check.
        showToast(context, context.getResources().getString(resId), length);
    }


    //显示toast,开子线程要用到Handler转换到UI线程
    public static void showToastInThread(Context context, String text) {
        mContext = context;
        Message msg = baseHandler.obtainMessage(SHOW_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString("TEXT", text);
        msg.setData(bundle);
        baseHandler.sendMessage(msg);
    }

    /**
     * Bound to the main looper, whichever thread first loads this class; messages from worker
     * threads run there.
     */
    public static Handler baseHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (msg.what == SHOW_TOAST) {
                // Uses the Context stored by the most recent call of any method that sets
                // mContext, not necessarily the one whose call sent this message.
                showToast(getContext(), msg.getData().getString("TEXT"), 1000);
            }
        }
    };

}
