// Stand-in for the ZXingLib library (com.uuzuche.lib_zxing), which no registry here serves.
package com.uuzuche.lib_zxing.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Scanner screen. It shows the layout named by its arguments (see CodeUtils.setFragmentArgs) and
 * decodes the camera frames handed to onPreviewFrame. Every frame ends in exactly one callback
 * on the main thread, until a frame yields a code: that ends the scan, and later frames are
 * ignored (a new scan uses a new fragment).
 */
public class CaptureFragment extends Fragment {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AtomicBoolean scanned = new AtomicBoolean(false);
    private volatile CodeUtils.AnalyzeCallback analyzeCallback;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        int layoutId = getArguments() == null ? 0 : getArguments().getInt(CodeUtils.LAYOUT_ID, 0);
        if (layoutId == 0) {
            return new FrameLayout(inflater.getContext());
        }
        return inflater.inflate(layoutId, container, false);
    }

    public void setAnalyzeCallback(CodeUtils.AnalyzeCallback analyzeCallback) {
        this.analyzeCallback = analyzeCallback;
    }

    public CodeUtils.AnalyzeCallback getAnalyzeCallback() {
        return analyzeCallback;
    }

    /**
     * Where the camera delivers a frame. Decodes on the calling thread; the callback runs on the
     * main thread, directly when called from it, otherwise posted there.
     */
    public void onPreviewFrame(final Bitmap frame) {
        if (scanned.get()) {
            return;
        }
        final String result = CodeUtils.decodeQrCode(frame);
        if (result != null && !scanned.compareAndSet(false, true)) {
            return;
        }
        Runnable deliver = new Runnable() {
            @Override
            public void run() {
                CodeUtils.AnalyzeCallback callback = analyzeCallback;
                if (callback == null) {
                    return;
                }
                if (result != null) {
                    callback.onAnalyzeSuccess(frame, result);
                } else {
                    callback.onAnalyzeFailed();
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver.run();
        } else {
            mainHandler.post(deliver);
        }
    }
}
