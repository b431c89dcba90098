/*
 * Shows a dialog that downloads an APK with RxDownload and installs it. Each show() resizes the
 * window, resets the bar to 0% and calls startDownLoadApp. That call either installs a cached APK
 * whose version matches upgradeBean or starts a new download mission. Download statuses arrive on
 * the main thread through dispatchStatus, which turns them into UPDATE_PROGRESS, UPDATE_COMPLETE
 * or UPDATE_ERROR messages for progressHandler; that handler updates the views, installs the file
 * or shows a failure toast. setUpgradeBean has to be called before show(), and dismiss() disposes
 * the status subscription.
 */
package com.talleto.skin.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talleto.skin.R;
import com.talleto.skin.entity.UpgradeBean;
import com.talleto.skin.utils.CameraConstances;
import com.talleto.skin.utils.FileTool;
import com.talleto.skin.utils.SystemUtils;
import com.talleto.skin.utils.ToastUtil;
import com.pelbero.kernel.base.EESmartAppContext;
import com.pelbero.kernel.utils.CheckNotNull;
import com.pelbero.kernel.utils.DirectoryPath;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

import zlc.season.rxdownload3.RxDownload;
import zlc.season.rxdownload3.core.Deleted;
import zlc.season.rxdownload3.core.Downloading;
import zlc.season.rxdownload3.core.Failed;
import zlc.season.rxdownload3.core.Mission;
import zlc.season.rxdownload3.core.Normal;
import zlc.season.rxdownload3.core.Status;
import zlc.season.rxdownload3.core.Succeed;
import zlc.season.rxdownload3.core.Suspend;

public class DownLoadAppProgressDialog extends Dialog {

    public DownLoadAppProgressDialog(Context context) {
        super(context);
    }

    public DownLoadAppProgressDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public TextView headTitleTv;
    public TextView progressTv;
    public ProgressBar progress;
    /**
     * Tag passed into every Mission this dialog creates.
     */
    public static final String APP_VERSION_UPDATE_BEAN = "App_Version_Update_Bean";
    /**
     * File name of the downloaded APK inside DirectoryPath.getDownLoadApp(); the cache check, the
     * mission and both install calls all build the path from it.
     */
    public static final String APP_NAME = CameraConstances.SAVE_APP_NAME;
    public UpgradeBean upgradeBean ;
    /**
     * Set each time a download starts; the cancel button stops it, and dispatchStatus removes it
     * once it succeeds.
     */
    public Mission mission;
    /**
     * Subscription to the current mission's status stream, disposed in dismiss().
     */
    public Disposable disposable;
    /**
     * Message codes sent from dispatchStatus and handleDownLoadProgress and matched in
     * progressHandler.
     */
    public final int UPDATE_PROGRESS = 30;
    public final int UPDATE_COMPLETE = 40;
    public final int UPDATE_ERROR = 60;
    /**
     * Bundle keys that carry the byte counts of an UPDATE_PROGRESS message.
     */
    public final String DOWNLOADSIZE = "DownLoadSize";
    public final String TOTALSIZE = "TotalSize";


    /**
     * Centers the window and sets its width to 0.8138 of the screen width in portrait or of the
     * screen height in landscape, with the height wrapping the content; a 1080 px wide portrait
     * screen gives (int) 878.904 = 878 px. Does nothing if the dialog has no window.
     */
    private void changeWindowParams() {
        Window window = getWindow();
        if (!CheckNotNull.isNull(window)) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.gravity = Gravity.CENTER;
            if (!SystemUtils.isScreenLanspace(EESmartAppContext.getContext())) {
                attributes.width = (int) (SystemUtils.getScreenWidth(EESmartAppContext.getContext()) * 0.8138);
                attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                attributes.width = (int) (SystemUtils.getScreenHeight(EESmartAppContext.getContext()) * 0.8138);
                attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            window.setAttributes(attributes);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        if (!CheckNotNull.isNull(window)) {
            // Hides the navigation bar if the device has one, and the listener hides it again
            // whenever the system UI visibility changes, so it stays hidden while the dialog is
            // up.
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
        }

        setContentView(R.layout.dialog_download_app);
        // initView looks its views up in this layout, so the content view has to be set first.
        initView();
        // Together with onKeyDown swallowing the back key, neither an outside touch nor a back
        // press closes the dialog.
        setCanceledOnTouchOutside(false);
    }


    /**
     * 拦截回退
     *
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, @NotNull KeyEvent event) {
        // Consumes the back key so it cannot dismiss the dialog or interrupt a download; other
        // keys get the default handling.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initView() {
        headTitleTv = findViewById(R.id.head_title_tv);
        progressTv = findViewById(R.id.progress_tv);
        progress = findViewById(R.id.progress);

        TextView cancelTv = findViewById(R.id.cancel_download_tv);
        // Stops the running mission, if one was created, before closing; dismiss() then disposes
        // the status subscription.
        cancelTv.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!CheckNotNull.isNull(mission)){
                    RxDownload.INSTANCE.stop(mission)
                            .subscribe();
                }
                dismiss();
            }
        });
    }
    public void setUpgradeBean(UpgradeBean upgradeBean) {
        this.upgradeBean = upgradeBean;
    }

    @Override
    public void show() {
        // super.show() runs onCreate on the first show, so the views used below exist by now; the
        // window params are applied after it.
        super.show();
        changeWindowParams();
        progress.setProgress(0);
        // Resets the label to 0% using the same format resource that progressHandler fills in.
        String progress = String.format(Locale.getDefault(), EESmartAppContext.getContext().getResources().getString(R.string.upgrade_upload_firmware_progress), 0) + "%";
        progressTv.setText(progress);
        // A new cache check and download start on every show.
        startDownLoadApp();
    }

    /**
     * Creates the download directory if it is missing and retries once mkdirs succeeds; if mkdirs
     * fails, nothing more happens. With no upgradeBean set it returns without doing anything.
     */
    public synchronized void startDownLoadApp() {
        String downLoadApp = DirectoryPath.getDownLoadApp();
        File file = new File(downLoadApp);
        if (!file.exists()) {
            if (file.mkdirs()) {
                startDownLoadApp();
            }
        } else {
            if(CheckNotNull.isNull(upgradeBean)){
                return;
            }
            // A cached APK is used only if its version name compares equal to upgradeBean's new
            // version. Any other result deletes it and downloads again; an equal version is
            // installed at once and the dialog closes.
            String appPath = DirectoryPath.getDownLoadApp()+ "/" +APP_NAME;
           File newFile = new File(appPath);
           // 当前缓存存在
           if(newFile.exists()){
               String cacheApkVersion = SystemUtils.getVersionNameFromApk(EESmartAppContext.getContext(), appPath);
               //不同 就删掉 重新下载
               int result = SystemUtils.compareVersion(upgradeBean.getNewApkVersion(), cacheApkVersion);
               // 缓存版本不是最新版本
               if(result != 0){
                    FileTool.deleteFile(appPath); //删除文件
                    // The mission writes APP_NAME into the download directory; statuses are
                    // produced on the io scheduler and delivered to dispatchStatus on the main
                    // thread.
                    mission = new Mission(upgradeBean.getNewApkUrl(), APP_NAME, DirectoryPath.getDownLoadApp(), APP_VERSION_UPDATE_BEAN, 8);
                    disposable = RxDownload.INSTANCE.create(mission, true)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe(new Consumer<Status>() {
                                @Override
                                public void accept(Status status) {
                                    dispatchStatus(status, mission);
                                }
                            });
               }else if(result == 0){
                   SystemUtils.installNewApp(DirectoryPath.getDownLoadApp()+ "/" +APP_NAME);
                   dismiss();
               }
           }else{
               // 当前缓存不存在
               mission = new Mission(upgradeBean.getNewApkUrl(), APP_NAME, DirectoryPath.getDownLoadApp(), APP_VERSION_UPDATE_BEAN, 8);
               // Same mission and subscription as the stale-cache branch, used here because no APK
               // is cached.
               disposable = RxDownload.INSTANCE.create(mission, true)
                       .observeOn(AndroidSchedulers.mainThread())
                       .subscribeOn(Schedulers.io())
                       .subscribe(new Consumer<Status>() {
                           @Override
                           public void accept(Status status) {
                               dispatchStatus(status, mission);
                           }
                       });
           }
        }
    }


    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * constructs the dialog.
     */
    @SuppressLint("HandlerLeak")
    public Handler progressHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == UPDATE_PROGRESS) {
                Bundle bundle = msg.getData();
                // The byte counts become doubles so the percentage uses floating division; for
                // example, 512 of 2048 bytes sets max 2048, progress 512 and the label to 25%. An
                // update where both counts are equal, including 0 of 0, is skipped.
                double downSize = bundle.getLong(DOWNLOADSIZE);
                double totalSize = bundle.getLong(TOTALSIZE);
                if (downSize != totalSize) {
                    progress.setMax((int) totalSize);
                    progress.setProgress((int) downSize);
                    String progress = String.format(Locale.getDefault(), EESmartAppContext.getContext().getResources().getString(R.string.upgrade_upload_firmware_progress), (int)((downSize/ totalSize) * 100)) + "%";
                    progressTv.setText(progress);
                }
            } else if (msg.what == UPDATE_COMPLETE) {
               // Completion installs the APK from the same path the mission wrote to, then closes
               // the dialog.
               SystemUtils.installNewApp(DirectoryPath.getDownLoadApp()+ "/" +APP_NAME);
               dismiss();
            } else if (msg.what == UPDATE_ERROR) {
                // On failure the dialog closes before the toast is shown.
                dismiss();
                ToastUtil.showToast(EESmartAppContext.getContext(), R.string.download_app_failed, Toast.LENGTH_SHORT);
            }
        }
    };


    /**
     * Maps each RxDownload status to handler work: Downloading forwards the byte counts, Failed
     * and Succeed post their messages, and Normal, Suspend and Deleted are ignored.
     */
    private void dispatchStatus(Status status, Mission mission) {
        if (status instanceof Normal) {
            // start normal
        } else if (status instanceof Downloading) {
            long size = status.getDownloadSize();
            long total = status.getTotalSize();
            handleDownLoadProgress(size, total);
            // updating
        } else if (status instanceof Suspend) {
            //pause
        } else if (status instanceof Failed) {
            progressHandler.sendEmptyMessage(UPDATE_ERROR);
        } else if (status instanceof Succeed) {
            // Removes the finished mission from RxDownload before the install message is posted.
            RxDownload.INSTANCE.delete(mission, false)
                    .subscribe();
            progressHandler.sendEmptyMessage(UPDATE_COMPLETE);

        } else if (status instanceof Deleted) {
            // deleted
        }
    }


    /**
     * Packs both counts into a Bundle on a pooled Message so progressHandler can read them back
     * under DOWNLOADSIZE and TOTALSIZE.
     */
    private void handleDownLoadProgress(long downLoadSize, long totalSize) {
        Message msg = Message.obtain();
        msg.what = UPDATE_PROGRESS;
        Bundle bundle = new Bundle();
        bundle.putLong(DOWNLOADSIZE, downLoadSize);
        bundle.putLong(TOTALSIZE, totalSize);
        msg.setData(bundle);
        progressHandler.sendMessage(msg);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // A closed dialog stops following the mission.
        if (!CheckNotNull.isNull(disposable)) {
            disposable.dispose();
        }
    }
}
