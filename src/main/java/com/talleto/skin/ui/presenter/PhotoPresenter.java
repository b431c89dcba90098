/*
 * Drives a skin-camera page: it plays the device's H.264 live stream, listens on a separate
 * command channel, and turns device commands into photo captures, lamp switches, moisture readings
 * and power-off. Both channels are opened through the Dllipcsdk native SDK, and each handle uses
 * -1 to mean closed. Captures go through the synchronized snap, which blocks on the device, saves
 * the JPEG under saveDir and then hands it to queryUri. queryUri stores the URI in shared
 * preferences and, depending on currentMode, relights the lamp. A burst is a timer-driven sequence
 * of snaps, while a freeze capture is debounced through the main-thread handler. Dialogs and the
 * page itself are reached through photoActivity, which exists only between attach and detch.
 */
package com.talleto.skin.ui.presenter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.talleto.skin.R;
import com.talleto.skin.base.GreeDaoContext;
import com.talleto.skin.contract.IPhotoPageContract;
import com.talleto.skin.entity.UserInfo;
import com.talleto.skin.entity.UserInfoDB;
import com.talleto.skin.greendao.UserInfoDBDao;
import com.talleto.skin.handler.HandlerManager;
import com.talleto.skin.ui.PhotoActivity;
import com.talleto.skin.ui.SoulMainActivity;
import com.talleto.skin.utils.ByteUtil;
import com.talleto.skin.utils.CameraConstances;
import com.talleto.skin.utils.DialogManager;
import com.talleto.skin.utils.FileTool;
import com.talleto.skin.utils.SystemUtils;
import com.talleto.skin.widget.DefaultIosSingleWidthSubContentDialog;
import com.talleto.skin.widget.DefaultLoadingDialog;
import com.quavavex.ipcplay.FileSave;
import com.quavavex.ipcplay.H264Play;
import com.quavavex.ipcsdk.Dllipcsdk;
import com.welmerio.mvpframework.presenter.BaseMvpPresenter;
import com.pelbero.kernel.base.EESmartAppContext;
import com.pelbero.kernel.goballog.GobalLogger;
import com.pelbero.kernel.store.shared.SPStoreManager;
import com.pelbero.kernel.utils.CheckNotNull;
import com.pelbero.kernel.utils.DateFormater;
import com.pelbero.kernel.utils.ThreadUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;

import org.greenrobot.greendao.AbstractDao;

public class PhotoPresenter extends BaseMvpPresenter<IPhotoPageContract.View> implements IPhotoPageContract.Presenter, Dllipcsdk.CBRawData, Dllipcsdk.CBCmdData, Handler.Callback {
    /**
     * Set by attach and cleared by detch; it is read from timer, handler and SDK callbacks, so
     * each user checks it for null first.
     */
    @SuppressLint("StaticFieldLeak")
    public volatile PhotoActivity photoActivity;
    /**
     * Handle of the live raw-data stream, with -1 meaning no stream; isPlayingVideo derives from
     * it, and RawData feeds the decoder only while it is not -1.
     */
    public volatile long lRawData = -1;
    /**
     * Handle of the command channel, -1 when closed; startCmdData and stopCmdData use that value
     * to stay idempotent.
     */
    public long lCmdHandle = -1;
    public final static int BURST_MODE = 1;// 连拍模式
    public final static int SINGLE_MODE = 3;// 单拍模式
    public final static int IDEL = 2;// 空闲模式
    public final static int WHOLE_SNAP = 4;// 超清拍照
    /**
     * Read by queryUri (relight the lamp only outside BURST_MODE), dismissSnapDialog and the
     * loading-dialog timeout (switch to white only in BURST_MODE), and snapAgainPhoto (SINGLE_MODE
     * re-freezes, any other mode starts a burst).
     */
    @SnapMode
    public int currentMode = BURST_MODE;
    /**
     * Step counter of the running burst, reset to 0 before each burst and advanced once per timer
     * tick; being static, it is shared by every presenter instance.
     */
    public static int startIndex;
    public File saveDir;//照片保存的目录
    /**
     * Last lamp code taken from byte 5 of a state-switch command; freezeSnap maps 2 to a UV shot,
     * 4 to a polarization shot and every other value to a white shot.
     */
    public int lightValue = 1;//白光灯
    public H264Play h264Play;
    /**
     * Non-null exactly while a burst is scheduled; sendBurstPhoto refuses to start another until
     * dismissSnapDialog cancels and clears it.
     */
    public volatile ScheduledFuture snapCountDownTimer;//截图定时器
    public DefaultLoadingDialog snapLoadingDialog;
    /**
     * Target of the system camera capture; it is replaced only when openCamera finds an SD card,
     * otherwise it keeps the previous file.
     */
    public File takePhotoFile;//全幅拍照保存的文件
    //缓存摄像头错误码，以免弹出重复的错误码
    public int cacheErrorType;
    //抓拍失败弹框
    public DefaultIosSingleWidthSubContentDialog failedSnapDialog;
    //设置异常错误码弹框。
    public DefaultIosSingleWidthSubContentDialog errorDialog;
    //伪造水分值
    public int[] unValidDatas = new int[]{30, 31, 32, 33, 34, 35};
    /**
     * Position in unValidDatas for the next substituted moisture value; CmdData wraps it to 0 once
     * it reaches the array length.
     */
    public int unValidDataIndex;


    @SuppressWarnings("Annotator")
    @IntDef(value = {BURST_MODE, SINGLE_MODE, IDEL, WHOLE_SNAP})
    public @interface SnapMode {

    }


    /**
     * Main-thread handler with this presenter as its callback, so the delayed freeze message is
     * delivered to handleMessage.
     */
    public Handler handler = HandlerManager.obtain().getHandlerInMainThread(this);


    public void setCurrentMode(@SnapMode int currentMode) {
        this.currentMode = currentMode;
    }

    /**
     * Creates the decoder wrapper and picks the save directory, DCIM/skin when it exists or can be
     * created, otherwise DCIM itself.
     */
    public PhotoPresenter() {
        h264Play = new H264Play();
        String rootDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/skin";
        File root = new File(rootDir);
        if (!root.exists()) {
            if (root.mkdirs()) {
                saveDir = root;
            } else {
                // Falling back keeps saveDir non-null, which snap and openCamera rely on when they
                // build file paths.
                saveDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            }
        } else {
            saveDir = root;
        }
        // Starts idle, overriding the BURST_MODE field initializer.
        setCurrentMode(IDEL);
    }

    @Override
    public void startPlayVideo(String ip, int port, int channel, String username, String password, int streamtype, Dllipcsdk.CBRawData cbRawData) {
        // A second start while a stream is open is ignored, so the native handle is not replaced
        // and leaked.
        if (lRawData == -1) {
            // The decoder is started before the stream, so the first frames delivered to RawData
            // already have a running codec.
            onStartMediaCodec();
            lRawData = Dllipcsdk.IPCNET_StartRawData(ip, port, channel, username, password, streamtype, cbRawData);
        }
    }

    @Override
    public void stopPlayVideo() {
        if (lRawData != -1) {
            // The decoder is stopped before the native stream and the handle reset, which also
            // makes isPlayingVideo false for later callbacks.
            onStopMediaCodec();
            Dllipcsdk.IPCNET_StopRawData(lRawData);
            lRawData = -1;
        }
    }

    @Override
    public void startCmdData(String ip, int port, String username, String password, Dllipcsdk.CBCmdData cbCmdData) {
        // Ignored while a channel is already open, which keeps exactly one command callback
        // registration per presenter.
        if (lCmdHandle == -1) {
            lCmdHandle = Dllipcsdk.IPCNET_StartCmdData(ip, port, username, password, cbCmdData);
        }
    }

    @Override
    public void stopCmdData() {
        if (lCmdHandle != -1) {
            Dllipcsdk.IPCNET_StopCmdData(lCmdHandle);
            lCmdHandle = -1;
        }
    }

    @Override
    public void openCamera() {
        // Without an attached page there is nothing to start the capture activity from, so the
        // mode stays unchanged as well.
        if (CheckNotNull.isNull(photoActivity)) {
            return;
        }
        // Set before launching so queryUri and the burst code see the full-resolution capture
        // mode.
        setCurrentMode(WHOLE_SNAP);
        int currentapiVersion = Build.VERSION.SDK_INT;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String timeStamp;
        // With no SD card, no output file is set on the intent and takePhotoFile keeps its older
        // value.
        if (SystemUtils.hasSdcard()) {
            // US locale keeps the timestamp digits ASCII in the file name.
            timeStamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US).format(new Date());
            takePhotoFile = new File(saveDir.getAbsolutePath() + "/" + timeStamp + ".jpg");
            if (currentapiVersion < Build.VERSION_CODES.N) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(takePhotoFile));
            } else {
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(EESmartAppContext.getContext(), CameraConstances.providerAuthority, takePhotoFile));
            }
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The request code identifies this capture in the activity's result.
        photoActivity.startActivityForResult(intent, PhotoActivity.TAKE_PHOTO_REQUEST_CODE);
    }

    @Override
    public void sendBurstPhoto() {
        // Locks the same monitor as snap, so a burst request waits until any capture in progress
        // has returned.
        synchronized (this) {
            if (!CheckNotNull.isNull(photoActivity)) {
                photoActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        photoActivity.dismissCoverPhoto();
                    }
                });
            }
            // A second burst request is ignored while the timer is set. The timer is cleared only
            // in dismissSnapDialog, so a new burst can start only after the previous one has been
            // dismissed.
            if (CheckNotNull.isNull(snapCountDownTimer)) {
                // Shown before the timer starts, so the dialog is up during the first step, which
                // runs immediately.
                showLoadingDialog();
                /*
                 * 启动一个周期任务，每800ms执行一步，
                 * 依次开启水分检查，抓拍白光照片，UV照片，偏振光照片，然后关灯，
                 * 之后关闭加载框*/
                startIndex = 0;
                // Each 800 ms tick runs one step: index 0 starts the moisture check at 0 ms,
                // indices 1 to 3 capture white, UV and polarization at 800, 1600 and 2400 ms,
                // index 4 turns the lamp off at 3200 ms, and indices 5 to 11 do nothing.
                snapCountDownTimer = ThreadUtils.runCycleTask(new Runnable() {
                    @Override
                    public void run() {
                        // The moisture and lamp-off steps are silent, while the three photo steps
                        // show the failure dialog if they get no data. None of them shows its
                        // result, so queryUri stores their paths instead.
                        if (startIndex == 0) {
                            snap(CameraConstances.START_ANALYSE, "开启水分检查", CameraConstances.strIp, true, false);
                        } else if (startIndex == 1) {
                            snap(CameraConstances.WHITE_LIGHT_SNAP, "白光", CameraConstances.strIp, false, false);
                        } else if (startIndex == 2) {
                            snap(CameraConstances.UV_SNAP, "UV抓拍", CameraConstances.strIp, false, false);
                        } else if (startIndex == 3) {
                            snap(CameraConstances.POLARIZATION_SNAP, "偏振", CameraConstances.strIp, false, false);
                        } else if (startIndex == 4) {
                            snap(CameraConstances.CLOSE_LIGHT, "关灯", CameraConstances.strIp, true, false);
                        } else if (startIndex >= 12) {
                            // Every tick from index 12 on posts another dismissal until the cancel
                            // lands; later dismissals find the timer already null.
                            HandlerManager.obtain().getHandlerInMainThread().post(new Runnable() {
                                @Override
                                public void run() {
                                    dismissSnapDialog();
                                }
                            });
                        }
                        // Incremented after the step, so the first tick executes index 0.
                        startIndex++;
                    }
                }, 0, 800);
            }
        }
    }

    /**
     * 显示加载框
     */
    private void showLoadingDialog() {
        // The loading dialog is built once with its timeout listener and reused; later bursts only
        // show it again.
        if (!CheckNotNull.isNull(photoActivity)) {
            photoActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (CheckNotNull.isNull(snapLoadingDialog)) {
                        snapLoadingDialog = DialogManager.showDefaultLoadingDialog(photoActivity, R.style.default_ios, R.string.burst_snap_wait_tip, true, 7000, new DefaultLoadingDialog.OutTimeListener() {
                            @Override
                            public void outTimeLoadingStatus() {
                                // The dialog times out after 7000 ms, before the burst finishes at
                                // about 9.6 s. Its timeout also switches the lamp to white while
                                // still in burst mode, so the switch can be sent twice. The device
                                // call blocks, so it runs off the main thread.
                                if (currentMode == BURST_MODE) {
                                    // 切换到白光
                                    switchWhiteLight();
                                }
                            }
                        });
                    }
                    // Called on each burst, including when the dialog already exists.
                    snapLoadingDialog.show();
                }
            });
        }
    }

    /**
     * 取消定时器和LOading Dialog
     */
    private void dismissSnapDialog() {
        // cancel(true) may interrupt a step that is still blocked inside snap; clearing the field
        // is what allows the next burst.
        if (!CheckNotNull.isNull(snapCountDownTimer)) {
            snapCountDownTimer.cancel(true);
            snapCountDownTimer = null;
        }
        if (!CheckNotNull.isNull(snapLoadingDialog)) {
            snapLoadingDialog.dismiss();
        }
        // currentMode stays BURST_MODE after the burst; only freezeSnap, openCamera, CmdData or
        // the constructor change it.
        if (currentMode == BURST_MODE) {
            // 切换到白光
            switchWhiteLight();
        }
    }

    /**
     * Sends the white light on a worker thread, since snap blocks on the device and its lock.
     */
    private void switchWhiteLight() {
        // snap is synchronized and blocks on the device, so running it here keeps the caller,
        // which may be the main thread, free.
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                snap(CameraConstances.SWITCH_WHITE_LIGHT, "切换白灯", CameraConstances.strIp, true, false);
            }
        });
    }


    @Override
    public void CmdData(int lCmdTaskHandle, int msgType, int rec, byte[] bData, int nSize) {
        try {
            // Frames shorter than 7 bytes are dropped because bytes 1, 5 and 6 are read below.
            if (CheckNotNull.isNull(bData) || bData.length < 7) {
                return;
            }
            GobalLogger.M_GOBAL_LOGGER.logMessage(ByteUtil.bytesToHexString(bData));
            // Byte 1 selects the command group; in group 5, byte 6 selects the action and byte 5
            // carries the lamp code.
            if (bData[1] == 5) {
                if (bData[6] == 2) {// 连拍
                    setCurrentMode(BURST_MODE);
                    sendBurstPhoto();
                } else if (bData[6] == 3) {// 核心板超清拍照
                    if (!CheckNotNull.isNull(photoActivity)) {
                        photoActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                photoActivity.openWholePage();
                            }
                        });
                    }
                } else if (bData[6] == 1) {// 状态切换
                    // Codes other than 0, 1, 2 and 4 are stored but send no lamp command;
                    // freezeSnap then treats them as white.
                    lightValue = bData[5];
                    //核心板发过来的亮灯字节是0x01,他的意思是白灯，下面依次也是同理
                    if (lightValue == 1) {
                        snap(CameraConstances.SWITCH_WHITE_LIGHT, "切换白灯", CameraConstances.strIp, true, false);
                    } else if (lightValue == 2) {
                        snap(CameraConstances.UV_LIGHT, "切换UV灯", CameraConstances.strIp, true, false);
                    } else if (lightValue == 4) {
                        snap(CameraConstances.POLARIZATION_LIGHT, "切换偏振灯", CameraConstances.strIp, true, false);
                    } else if (lightValue == 0) {
                        snap(CameraConstances.CLOSE_LIGHT, "关灯", CameraConstances.strIp, true, false);
                    }
                } else if (bData[6] == 4) {// 冻结
                    // Freeze commands go through the debounced handler path instead of calling the
                    // page directly from this callback.
                    handleFreezeFrameSnap(false);
                } else if (bData[6] == 5) {// 关机
                    powerOff();
                }
            } else if (bData[1] == (byte) 0x86) {//获取水分干燥值
                //水分值 f(x) = 20 + (x – 16)/6
                //干度 = 100 – 水分值
                int moist = 20 + ((bData[6] & 0xFF) - 16) / 6;
                // 0x86 is compared after a byte cast because Java bytes are signed, and byte 6 is
                // read unsigned via & 0xFF. Integer division truncates toward zero: raw 64 gives
                // 20 + 48 / 6 = 28, dryness 72. Raw 0 to 4 all give 18, and that value is replaced
                // by the next entry of unValidDatas, 30 then 31 up to 35, then back to 30.
                if (moist == 18) {
                    if (unValidDataIndex >= unValidDatas.length) {
                        unValidDataIndex = 0;
                    }
                    moist = unValidDatas[unValidDataIndex++];
                }
                // Dryness is derived from the possibly substituted moisture, so the two always add
                // to 100.
                int drynessValue = 100 - moist;
                //存一下用户当前测试的的最新的水分值和干燥值
                SPStoreManager.getInstance().saveInt(CameraConstances.MOISTURE_LEVEL, moist);
                SPStoreManager.getInstance().saveInt(CameraConstances.DRYNESS_LEVEL, drynessValue);
                // The reading is kept in preferences in any case, but written to the database only
                // when a logged-in user object is stored.
                UserInfo userInfo = SPStoreManager.getInstance().getObject(CameraConstances.loginUserInfo, UserInfo.class);
                if (!CheckNotNull.isNull(userInfo)) {
                    String userId = userInfo.getData().getCustomerId();
                    String onlyTime = DateFormater.dateString(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
                    saveUserSkinInfo(moist + "", drynessValue + "", userId, onlyTime);
                }
            }
        } catch (Exception e) {
            // Any parsing or capture error is logged and swallowed, so a bad frame never breaks
            // the command callback.
            Log.e("gaga", "parse receive cmd data error =" + e.toString());
        }
    }

    /**
     * Upsert of one row per customer: the latest reading and its time overwrite the previous ones.
     * Synchronized so two readings cannot both find no row and insert twice.
     */
    public synchronized void saveUserSkinInfo(String moisture, String dryness, @NonNull String customerId, String time) {
        AbstractDao<UserInfoDB, Long> mDao = GreeDaoContext.obtain().getDaoSession().getUserInfoDBDao();
        // GreenDAO's unique() returns null for no match and throws for more than one, and the
        // throw would reach the caller's catch in CmdData.
        UserInfoDB userInfoDB = mDao.queryBuilder().where(UserInfoDBDao.Properties.CustomerId.eq(customerId)).build().unique();//查询方式
        if (CheckNotNull.isNull(userInfoDB)) {
            UserInfoDB insertUserInfoDB = new UserInfoDB();
            insertUserInfoDB.setCustomerId(customerId);
            insertUserInfoDB.setDryness(dryness);
            insertUserInfoDB.setMoisture(moisture);
            insertUserInfoDB.setCreateTime(time);
            mDao.insert(insertUserInfoDB);
        } else {
            userInfoDB.setCustomerId(customerId);
            userInfoDB.setDryness(dryness);
            userInfoDB.setMoisture(moisture);
            userInfoDB.setCreateTime(time);
            mDao.update(userInfoDB);
        }
    }

    /**
     * Native stream callback: a frame type of 0 is video for the decoder, and a negative one is an
     * error code with a secondary code in ShiJianZhong; positive types are ignored.
     */
    @Override
    public void RawData(int hRawData, int nMainFrameType, int ShiJianZhong, int nBufLen, int FrameRate, int AudioLine, int VideoLine, int nVideoPicX, int nVideX, int nVideoPicY, int nVideoY, int nAudioMinBuf, int nAudioBufLen, byte[] pbBuf, int nbBufLen) {
        // 主帧类型 0 为视频，负数为错误类型
        if (nMainFrameType == 0) {
            // 处理实时视频流
            if (!CheckNotNull.isNull(h264Play) && isPlayingVideo()) {
                try {
                    // Decoder failures are logged per frame, so one bad frame does not stop the
                    // stream callback.
                    h264Play.InputRawData(pbBuf, nbBufLen);
                } catch (Exception e) {
                    Log.e("gaga", "error push video data " + e.toString());
                }
            }
        } else if (nMainFrameType < 0) {
            // 错误类型
            String str = null;
            // -1000 and -999 and any unlisted negative code raise the error dialog, which drops a
            // code equal to the last one shown.
            if (nMainFrameType == -1000) { // 连接设备失败
                str = String.format(Locale.getDefault(), "连接设备失败:%d_%d\n", nMainFrameType, ShiJianZhong);
                showErrorDialog(str, nMainFrameType);
            } else if (nMainFrameType == -999) { // 用户名或密码错误
                str = String.format(Locale.getDefault(), "登录设备失败，用户名或密码错误:%d_%d\n", nMainFrameType, ShiJianZhong);
                showErrorDialog(str, nMainFrameType);
            } else if (nMainFrameType == -998) { // 请求视频失败，不弹框
                // -998 only builds the text for the log below; no dialog is raised.
                str = String.format(Locale.getDefault(), "请求视频失败，一般为设备原因:%d_%d\n", nMainFrameType, ShiJianZhong);
            } else {
                str = String.format(Locale.getDefault(), "其它错误:%d_%d\n", nMainFrameType, ShiJianZhong);
                showErrorDialog(str, nMainFrameType);
            }
            GobalLogger.M_GOBAL_LOGGER.logMessage("RawData nErrorType str =" + str + "--" + isPlayingVideo());
        }
    }

    /**
     * Skips the dialog while the app is in the background, and for a code equal to the cached one.
     * Synchronized because stream callbacks can arrive from another thread.
     */
    private synchronized void showErrorDialog(final String errorStr, final int errCode) {
        if (SystemUtils.isRunBackGroup(EESmartAppContext.getContext())) {
            return;
        }
        // Nothing in this class resets the cache, so an identical code shows again only after a
        // different code was cached in between.
        if (cacheErrorType == errCode) {
            return;
        }
        //重复的不弹框
        cacheErrorType = errCode;
        // On the main thread the dialog is shown directly; from other threads it is posted to the
        // page's UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showRealErrorMessage(errorStr);
        } else {
            // The code is cached before this check, so an error dropped for lack of an activity
            // also suppresses the next identical one.
            if (CheckNotNull.isNull(photoActivity)) {
                return;
            }
            photoActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    /// 显示错误框，如果不是主线程弹框需要这样调用
                    showRealErrorMessage(errorStr);
                }
            });
        }
    }

    /**
     * Must run on the main thread; the dialog is created once and its text replaced on each call.
     */
    private void showRealErrorMessage(String errorStr) {
        if (!CheckNotNull.isNull(photoActivity)) {
            // Showing a dialog on a finishing activity can fail, so nothing is shown then.
            if (photoActivity.isFinishing()) {
                return;
            }
            if (CheckNotNull.isNull(errorDialog)) {
                errorDialog = DialogManager.showDefaultIosSingleWidthSubContentDialog(photoActivity, R.style.default_ios, 0, errorStr, R.string.confirm, 0, null, null);
            }
            // A dialog closed earlier still holds the old text, so the text is set in both cases.
            errorDialog.updateContent(errorStr);
            if (!errorDialog.isShowing()) {
                errorDialog.show();
            }
        }
    }

    /*
     * 暂停实时画面，停止视频流，再恢复实时画面*/
    private void stopAndStart(int err) {
        // Shares cacheErrorType with showErrorDialog, so a code shown as a dialog will not trigger
        // this restart, and the reverse.
        if (cacheErrorType == err) {
            return;
        }
        cacheErrorType = err;
        if (!CheckNotNull.isNull(photoActivity)) {
            if (photoActivity.isFinishing()) {
                return;
            }
            if (SystemUtils.isRunBackGroup(EESmartAppContext.getContext())) {
                return;
            }
            photoActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The stream handle is closed between pause and resume and not reopened here,
                    // so isPlayingVideo stays false until startPlayVideo runs again.
                    photoActivity.getCornerLiveView().onPause();
                    stopPlayVideo();
                    photoActivity.getCornerLiveView().onResume();
                }
            });
        }
    }

    /**
     * Registers a saved capture with the media store, builds a URI the page and other apps can
     * use, optionally shows it, and then records or relights per capture type.
     */
    public void queryUri(File savefile, int nType, boolean needShow) {
        // 插入到系统媒体数据库
        FileTool.updateDownLoadItem2SystemAlbum(EESmartAppContext.getContext(), savefile, 1);
        Uri uri = null;
        int currentapiVersion = Build.VERSION.SDK_INT;
        // Same API split as openCamera: a file URI before N, a FileProvider content URI from N on.
        if (currentapiVersion < Build.VERSION_CODES.N) {
            uri = Uri.fromFile(savefile);
        } else {
            uri = FileProvider.getUriForFile(EESmartAppContext.getContext(), CameraConstances.providerAuthority, savefile);
        }
        // needShow is true for freeze captures; burst captures pass false and are only recorded.
        if (needShow) {
            if (!CheckNotNull.isNull(photoActivity)) {
                photoActivity.showPhtotUri(uri);
            } else {
                GobalLogger.M_GOBAL_LOGGER.logMessage("queryUri null photoActivity");
            }
        }
        switch (nType) {
            // For the white, UV and polarization shots the URI is stored only when not shown, so
            // the stored paths come from burst shots. Outside BURST_MODE the matching lamp is
            // relit afterwards through a nested snap, which the reentrant monitor allows.
            case CameraConstances.WHITE_LIGHT_SNAP: {
                /*存照片的路径*/
                if (!needShow) {
                    SPStoreManager.getInstance().saveString(CameraConstances.rgbPhotoPath, uri.toString());
                }
                // 切换到白光灯
                if (currentMode != BURST_MODE) {
                    //非连拍模式时才重新点亮对应的灯
                    snap(CameraConstances.SWITCH_WHITE_LIGHT, "切换白灯", CameraConstances.strIp, true, false);
                }
            }
            break;
            case CameraConstances.UV_SNAP: {
                if (!needShow) {
                    SPStoreManager.getInstance().saveString(CameraConstances.uvPhotoPath, uri.toString());
                }
                // 切换到UV灯
                if (currentMode != BURST_MODE) {
                    //非连拍模式时才重新点亮对应的灯
                    snap(CameraConstances.UV_LIGHT, "切换uv灯", CameraConstances.strIp, true, false);
                }
            }
            break;
            case CameraConstances.POLARIZATION_SNAP: {
                /*存照片的路径*/
                if (!needShow) {
                    SPStoreManager.getInstance().saveString(CameraConstances.plPhotoPath, uri.toString());
                }
                // 切换到偏振灯
                if (currentMode != BURST_MODE) {
                    //非连拍模式时才重新点亮对应的灯
                    snap(CameraConstances.POLARIZATION_LIGHT, "切换偏振灯", CameraConstances.strIp, true, false);
                }
            }
            break;
            // Full-resolution captures are stored and shown regardless of needShow.
            case CameraConstances.WHOLE_SNAP: {// 超清拍照
                SPStoreManager.getInstance().saveString(CameraConstances.wholePhotoPath, uri.toString());
                if (!CheckNotNull.isNull(photoActivity)) {
                    photoActivity.showPhtotUri(uri);
                }
            }
            break;
        }
    }

    /**
     * Called from the view's retake action: SINGLE_MODE repeats a freeze capture, and every other
     * mode, including idle, starts a new burst.
     */
    @Override
    public void snapAgainPhoto() {
        //实现冻结拍照和连拍的逻辑切换
        if (currentMode == SINGLE_MODE) {//冻结点击重拍
            getMvpView().freezeFrameSnap(false);
        } else {
            //假如是连拍点击重拍
            setCurrentMode(BURST_MODE);
            sendBurstPhoto();
        }
    }

    /**
     * Sends the power-off command silently, then closes the page and restarts the main screen as a
     * fresh task.
     */
    @SuppressLint("WrongConstant")
    @Override
    public void powerOff() {
        // snap blocks until the device answers, so the page closes only after the command returns
        // or fails.
        snap(CameraConstances.POWER_OFF, "关机", CameraConstances.strIp, true, false);
        if (!CheckNotNull.isNull(photoActivity)) {
            photoActivity.finish();
            Intent intent = new Intent(photoActivity, SoulMainActivity.class);
            // NEW_TASK with CLEAR_TASK drops every activity of the task, so back navigation cannot
            // return to this page.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            photoActivity.startActivity(intent);
        }
    }

    //专门实现冻结拍照在主线程
    public final int handle_freeze_snap = 1000;

    /**
     * Debounces freeze commands: each request removes the pending message and schedules a new one
     * 100 ms later, so commands arriving within 100 ms of each other lead to one freeze.
     */
    private void handleFreezeFrameSnap(boolean isRgb) {
        GobalLogger.M_GOBAL_LOGGER.logMessage("handleFreezeFrameSnap ingoreSnap =" + isRgb);
        handler.removeMessages(handle_freeze_snap);
        Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putBoolean("ignoreSnap", isRgb);
        msg.setData(bundle);
        msg.what = handle_freeze_snap;
        // The delay also moves the work from the command callback onto the main thread, where
        // handleMessage calls the page.
        handler.sendMessageDelayed(msg, 100);
    }

    /**
     * Picks the capture type from lightValue: 2 captures UV, 4 captures polarization, and any
     * other value captures white. The result is shown, and failures raise the dialog.
     */
    @Override
    public void freezeSnap() {
        GobalLogger.M_GOBAL_LOGGER.logMessage("freezeSnap =" + lightValue);
        if (lightValue == 2) {
            /**调用拍照抓拍照片*/
            setCurrentMode(SINGLE_MODE);
            snap(CameraConstances.UV_SNAP, "UV抓拍", CameraConstances.strIp, false, true);
        } else if (lightValue == 4) {
            /**调用拍照抓拍照片*/
            setCurrentMode(SINGLE_MODE);
            snap(CameraConstances.POLARIZATION_SNAP, "偏振", CameraConstances.strIp, false, true);
        } else {//此时的LED是白光
            setCurrentMode(SINGLE_MODE);
            snap(CameraConstances.WHITE_LIGHT_SNAP, "白光", CameraConstances.strIp, false, true);
        }
    }

    /**
     * The cast requires a PhotoActivity; any other activity throws a ClassCastException.
     */
    @Override
    public void attach(Activity view) {
        photoActivity = (PhotoActivity) view;
        GobalLogger.M_GOBAL_LOGGER.logMessage("resume =" + photoActivity.toString());
    }

    /**
     * After this, callbacks and pending messages find photoActivity null and skip UI work.
     */
    @Override
    public void detch() {
        photoActivity = null;
    }

    /**
     * 启动媒体解码对象
     */
    @Override
    public void onStartMediaCodec() {
        h264Play.onStartMediaCodec();
    }


    /**
     * 停止使用媒体解码器对象
     */
    @Override
    public void onStopMediaCodec() {
        h264Play.onStopMediaCodec();
    }

    /**
     * 释放媒体解码器对象
     */
    @Override
    public void onReleaseMeidaCodec() {
        h264Play.releaseMediaCodec();
    }

    public H264Play getH264Play() {
        return h264Play;
    }

    /**
     * True from a successful startPlayVideo until stopPlayVideo resets the handle.
     */
    @Override
    public boolean isPlayingVideo() {
        return lRawData != -1;
    }

    @Override
    public boolean isOpenCmdPort() {
        return lCmdHandle != -1;
    }

    public File getTakePhotoFile() {
        return takePhotoFile;
    }

    /**
     * Returning false lets the Handler's own handleMessage run as well, as Handler.Callback
     * defines.
     */
    @Override
    public boolean handleMessage(Message msg) {
        // photoActivity is null after detch(), when the page closed before the delay ran out.
        if (msg.what == handle_freeze_snap && !CheckNotNull.isNull(photoActivity)) {
            photoActivity.freezeFrameSnap(msg.getData().getBoolean("ignoreSnap"));
        }
        return false;
    }

    /**
     * The failure dialog is built on first use with the given activity and reused afterwards; it
     * is shown only if not already visible.
     */
    private void showSnapFailedDialog(PhotoActivity photoActivity) {
        if (CheckNotNull.isNull(failedSnapDialog)) {
            failedSnapDialog = DialogManager.showDefaultIosSingleWidthSubContentDialog(photoActivity, R.style.default_ios, R.string.snap_failed, null, R.string.confirm, 0, null, null);
        }
        if (!failedSnapDialog.isShowing()) {
            failedSnapDialog.show();
        }
    }

    /**
     * nType 0 关灯，1:白光，2:UV，4:偏振，7:切换白灯，10:关机，11:切换uv灯，12:切换偏振灯，13:水分检查
     * silent 为 true 时抓拍失败不弹框，showResult 为 true 时显示抓拍结果
     */
    @Override
    public synchronized void snap(int nType, String typeDesc, String ip, boolean silent, boolean showResult) {
        // A 3 MiB buffer (3,145,728 bytes) receives the image; IPCNET_GetFDImageInfo returns the
        // byte count, and zero or less counts as a failure. All captures and lamp commands run
        // here one at a time under the presenter's lock.
        int buffSize = 3 * 1024 * 1024;
        byte[] bData = new byte[buffSize];
        // 传入buffer大小，获取截图数据
        int nCount = Dllipcsdk.IPCNET_GetFDImageInfo(ip, CameraConstances.defaultPort, nType, 10, bData, buffSize);
        GobalLogger.M_GOBAL_LOGGER.logMessage("snap nType =" + nType + "===" + nCount);
        // Only the first nCount bytes are image data, so they are copied into an exact-size array
        // before saving.
        if (nCount > 0) {
            // 将截图数据变成 nCount 长度
            byte[] sData = new byte[nCount];
            System.arraycopy(bData, 0, sData, 0, nCount);
            // 24-hour clock with milliseconds, so the shots of a burst (800 ms apart) never share a name.
            String fileName = new SimpleDateFormat("yyyy_MM_dd HH_mm_ss_SSS", Locale.getDefault()).format(System.currentTimeMillis()) + ".jpg";
            // 创建并保存文件
            if (!TextUtils.isEmpty(FileSave.createFileWithByte(saveDir, fileName, sData))) {
                // FileSave reports success with a non-empty string; on an empty result nothing is
                // registered and queryUri is not called.
                File file = new File(saveDir, fileName);
                // 插入到系统媒体数据库
                FileTool.updateDownLoadItem2SystemAlbum(EESmartAppContext.getContext(), file, 1);
                // showResult decides whether queryUri displays the photo or only records its path.
                queryUri(file, nType, showResult);
            }
        } else {
            // Silent calls, used for lamp, moisture and power commands, fail without any UI.
            if (silent) return;
            // The dialog is shown on the main thread; photoActivity is read when the posted task
            // runs, not when it is posted.
            HandlerManager.obtain().getHandlerInMainThread().post(new Runnable() {
                @Override
                public void run() {
                    showSnapFailedDialog(photoActivity);
                }
            });
        }
    }
}
