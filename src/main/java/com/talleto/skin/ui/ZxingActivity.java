/*
 * Runs a QR scan screen that checks camera and storage permissions, hosts a scanner fragment, and
 * sends the decoded text to a server to log a user in. Startup calls checkPermissions, which
 * either shows the scanner or requests permissions; the result handler and the settings-page
 * return both loop back into that same check. A successful scan posts the code off the main
 * thread, then saves the returned UserInfo and opens UserInfoActivity, or shows a retry dialog
 * that restarts the scanner. The loading and error dialogs are created lazily and reused across
 * attempts.
 */
package com.talleto.skin.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.talleto.skin.R;
import com.talleto.skin.biz.api.ApiHttp;
import com.talleto.skin.entity.UserInfo;
import com.talleto.skin.handler.HandlerManager;
import com.talleto.skin.utils.CameraConstances;
import com.talleto.skin.utils.DialogManager;
import com.talleto.skin.utils.SystemUtils;
import com.talleto.skin.utils.ToastUtil;
import com.talleto.skin.widget.DefaultIosSingleWidthSubContentDialog;
import com.talleto.skin.widget.DefaultIosWidthSubContentDialog;
import com.talleto.skin.widget.DefaultLoadingDialog;
import com.jaeger.library.StatusBarUtil;
import com.welmerio.mvpframework.view.AbstractMvpAppCompatActivity;
import com.welmerio.mvpframework.view.BaseMvpView;
import com.pelbero.kernel.base.EESmartAppContext;
import com.pelbero.kernel.goballog.GobalLogger;
import com.pelbero.kernel.store.shared.SPStoreManager;
import com.pelbero.kernel.utils.CheckNotNull;
import com.pelbero.kernel.utils.SizeTool;
import com.uuzuche.lib_zxing.activity.CaptureFragment;
import com.uuzuche.lib_zxing.activity.CodeUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Screen that turns a scanned code into a logged-in user; layout, views, data and listeners come
 * in through the base activity's overridden hooks.
 */
@SuppressLint("Registered")
public class ZxingActivity extends AbstractMvpAppCompatActivity implements BaseMvpView {

    public ImageView backIv;

    public TextView qrCodeTip;

    public RelativeLayout headAreaPal;

    /**
     * Created on the first showLoadingDialog call and reused afterwards, so it is null until a
     * scan has succeeded.
     */
    public DefaultLoadingDialog defaultLoadingDialog;

    /**
     * Created once by showLoginInError and kept, so later failures reshow the same dialog instead
     * of stacking new ones.
     */
    public DefaultIosSingleWidthSubContentDialog failedLoginDialog;

    /**
     * The two request codes must differ so the permission result and the settings-page return can
     * be told apart.
     */
    public int queryPermissionCode = 1000;

    public int judgeAppPermissionPageCode = 2000;

    /**
     * Receives the scanner fragment's decode result; it is attached to each new fragment in
     * showQrCodeView.
     */
    public CodeUtils.AnalyzeCallback analyzeCallback = new CodeUtils.AnalyzeCallback() {
        @Override
        public void onAnalyzeSuccess(Bitmap mBitmap, final String result) {
            //重新开启了WiFi，在对应的界面上需要绑定当前的WiFi
            if (SystemUtils.isNetWorkConnect(EESmartAppContext.getContext())) {
                // The SSID is only logged here; it does not affect the flow.
                GobalLogger.M_GOBAL_LOGGER.logMessage("onAnalyzeSuccess = "+ SystemUtils.getWIFISSID(getApplicationContext()));
                SystemUtils.bindWifiBandInMainPreviewView(getApplicationContext(), true);
                // The lookup starts 500 ms later on the main thread, so the loading dialog is
                // created and shown on the UI thread.
                HandlerManager.obtain().getHandlerInMainThread().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showLoadingDialog();
                        queryUserInfo(result);
                    }
                }, 500);
            } else {
                //网络未连接，弹出提示信息
                ToastUtil.showToast(getApplicationContext(), R.string.error_network, 3000);
                // With permissions already granted this goes straight to showQrCodeView, which
                // builds a fresh scanner so the user can scan again.
                checkPermissions();
            }
        }

        @Override
        public void onAnalyzeFailed() {
            // A failed decode only shows a toast; the scanner is not rebuilt here.
            Log.e("gag","onAnalyzeFailed");
            ToastUtil.showToast(getApplicationContext(), R.string.scan_error, 3000);
        }
    };

    @Override
    public int contentLayoutId() {
        return R.layout.activity_qr_code;
    }

    @Override
    public void initView() {
        backIv = findViewById(R.id.back_iv);
        qrCodeTip = findViewById(R.id.qrCode_tip);
        headAreaPal = findViewById(R.id.head_area_pal);
    }

    @Override
    public void initData() {
        // Scanning starts only through this check, so the scanner never appears before camera and
        // storage permissions are held.
        checkPermissions();
    }

    @Override
    public void eventLinster() {
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void saveInstanceState(Bundle outState) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the app settings page repeats the check, because the user may have
        // granted the permissions there.
        if (requestCode == judgeAppPermissionPageCode) {
            checkPermissions();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // isGranted only ever flips to false, so the scanner opens only when no entry in
        // grantResults is a denial.
        if (requestCode == queryPermissionCode) {
            boolean isGranted = true;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    isGranted = false;
                }
            }
            if (!isGranted) {
                boolean isShowTip = false;
                for (int i = 0; i < permissions.length; i++) {
                    // If any denied permission reports no rationale, the system will not ask
                    // again, so only the app settings page can grant it. If every denied
                    // permission still reports a rationale, the plain request can simply be
                    // repeated. A granted permission reports no rationale and is skipped.
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED
                            && !(ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) ) {
                        isShowTip = true;
                        break;
                    }
                }
                // true sends the user to the settings page, false asks the system again; see
                // showGoPackagePageDialog.
                if (isShowTip) {
                    showGoPackagePageDialog(true);
                } else {
                    showGoPackagePageDialog(false);
                }
            } else {
                showQrCodeView();
            }
        }
    }

    private void checkPermissions() {
        // 1 means missing and 0 means held; both start as missing.
        int hasStoragePermission = 1;
        int hasCameraPermission = 1;
        // Storage counts as held only when both read and write are granted; one of the two alone
        // still triggers a request.
        if (ContextCompat.checkSelfPermission(ZxingActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(ZxingActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            //拥有权限，执行操作
            hasStoragePermission = 0;
        }

        if (ContextCompat.checkSelfPermission(ZxingActivity.this, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            hasCameraPermission = 1;
        } else {
            hasCameraPermission = 0;
        }

        if (hasStoragePermission == 0 && hasCameraPermission == 0) {
            showQrCodeView();
        } else {
            //请求权限
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.CAMERA}, queryPermissionCode);
        }
    }

    /**
     * Opens this app's system details page; its return is caught in onActivityResult under
     * judgeAppPermissionPageCode.
     */
    private void judgeAppPermissionPage() {
        startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.fromParts("package", getPackageName(), null)), judgeAppPermissionPageCode);
    }


    /**
     * Builds the dialog but does not show it, so callers must call show() on the result.
     */
    public DefaultIosWidthSubContentDialog showDefaultIosWidthSubContentDialog(Context context,
                           int style, @StringRes int showContent, DefaultIosWidthSubContentDialog.ConfirmCallBack confirmCallBack,
                                               @StringRes int negative, @StringRes int positive, String contentText,
                           @StringRes int subContent, String showSubContent) {
            return new DefaultIosWidthSubContentDialog.Builder(context, style).setShowContent(showContent)
                    .setNegativeText(negative).setPositiveText(positive).setContentText(contentText)
                    .setConfirmCallBack(confirmCallBack).setSubContent(subContent)
                    .setShowSubContent(showSubContent)
                    .onCreate();
    }

    /**
     * Both branches use the same title and buttons; only the sub content text and the confirm
     * action depend on isGoPackage. Cancel does nothing, which leaves the screen without a scanner
     * until the user acts again.
     */
    private void showGoPackagePageDialog(final boolean isGoPackage){
        showDefaultIosWidthSubContentDialog(this, R.style.default_ios, R.string.ack_permission_title,
                new DefaultIosWidthSubContentDialog.ConfirmCallBack(){
            @Override
            public void confirm() {
                if (isGoPackage) {
                    judgeAppPermissionPage();
                } else {
                    checkPermissions();
                }
            }

            @Override
            public void cancel() {

            }
        }, R.string.cancel, R.string.confirm, null, isGoPackage
                ? R.string.ack_permission_content_go_page : R.string.ack_permission_again, null).show();
    }

    /**
     * Sends the scanned text as the form field code in a POST and handles the reply on OkHttp's
     * background thread, so UI work in the callbacks goes through runOnUiThread.
     */
    private void queryUserInfo(String code) {
        OkHttpClient client = ApiHttp.obtain().getOkHttpClient();
        RequestBody requestBody = new FormBody.Builder().
                        add("code", code).build();
        Request request = new Request.Builder().url("https://api.skin.example/public/app/getUserInfo.do").
                post(requestBody).addHeader("Content-Type", "application/json").build();
        //创建一个Call
        final Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("gaga","result onFailure ="+e.toString());
                // The error dialog is shown and the loading dialog is dismissed when the request
                // cannot complete, for example on a network failure.
                showLoginInError();
                if (!CheckNotNull.isNull(defaultLoadingDialog)) {
                    defaultLoadingDialog.dismiss();
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!CheckNotNull.isNull(defaultLoadingDialog)) {
                        defaultLoadingDialog.dismiss();
                    }
                    // Any exception from reading or parsing the body lands in the catch below and
                    // shows the same error dialog.
                    String resultJson = response.body().string();
                    UserInfo bean = JSON.parseObject(resultJson, UserInfo.class);

                    if (!CheckNotNull.isNull(bean)) {
                        // Only a response code of 0 counts as success; any other code, a null
                        // parse result or an exception all go to showLoginInError.
                        if (bean.getResponeCode() == 0) {
                            // The user is stored in shared storage under the loginUserInfo key
                            // before the next screen opens, and the same object is also handed
                            // over in the intent extras.
                            SPStoreManager.getInstance().saveObject(CameraConstances.loginUserInfo, bean);
                            Intent intent = new Intent(ZxingActivity.this, UserInfoActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable(UserInfoActivity.userBean, bean);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            // finish removes the scanner from the back stack, so going back from
                            // the user screen does not return here.
                            finish();
                        } else {
                            showLoginInError();
                        }
                    } else {
                        showLoginInError();
                    }
                } catch (Exception e) {
                    showLoginInError();
                }
            }
        });
    }

    /**
     * Posts to the UI thread because it is called from OkHttp callbacks running off the main
     * thread.
     */
    private void showLoginInError(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (CheckNotNull.isNull(failedLoginDialog)) {
                    failedLoginDialog = DialogManager.showDefaultIosSingleWidthSubContentDialog(ZxingActivity.this,
                            R.style.default_ios, R.string.query_userInfo_error, null, R.string.confirm, 0,
                            null, new DefaultIosSingleWidthSubContentDialog.ConfirmCallBack() {
                        @Override
                        public void confirm() {
                            // Confirming rebuilds the scanner so the user can try another code.
                            showQrCodeView();
                        }
                    });
                }
                // The isShowing check stops a second failure from reshowing an open dialog, and
                // isFinishing avoids showing a dialog on a closing activity.
                if (!failedLoginDialog.isShowing() && !isFinishing()) {
                    failedLoginDialog.show();
                }
            }
        });
    }

    /**
     * Always installs a new CaptureFragment in the container, removing any existing one first, so
     * each call restarts scanning from a clean fragment.
     */
    private void showQrCodeView() {
        CaptureFragment captureFragment = (CaptureFragment) getSupportFragmentManager().findFragmentById(R.id.fl_my_container);
        if (CheckNotNull.isNull(captureFragment)) {
            captureFragment = new CaptureFragment();
        }else {
            getSupportFragmentManager().beginTransaction().remove(captureFragment).commit();
            captureFragment = new CaptureFragment();
        }
        /**
         * 替换自己的布局
         */
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_my_container, captureFragment).commit();
        // The arguments and callback are set right after commit; commit is asynchronous, so the
        // fragment is not yet attached when they are set.
        CodeUtils.setFragmentArgs(captureFragment, R.layout.qr_code);
        captureFragment.setAnalyzeCallback(analyzeCallback);
        // The tip is made visible and positioned only on the first call; later calls leave its
        // layout alone.
        if (qrCodeTip.getVisibility() != View.VISIBLE) {
            qrCodeTip.setVisibility(View.VISIBLE);
            changeQrCodeTipParams();
        }
    }

    private void showLoadingDialog(){
        if (CheckNotNull.isNull(defaultLoadingDialog)) {
            // Uses a 15000 ms timeout; when it runs out only a toast is shown, and the pending
            // request itself is not cancelled here.
            defaultLoadingDialog = DialogManager.showDefaultLoadingDialog(this, R.style.default_ios,
                    R.string.login_in_wait_tip, true, 15000,
                    new DefaultLoadingDialog.OutTimeListener() {
                @Override
                public void outTimeLoadingStatus() {
                    ToastUtil.showToast(getApplicationContext(), R.string.query_userInfo_error, 3000);
                }
            });
        }
        if (!isFinishing()) {
            defaultLoadingDialog.show();
        }
    }

    /**
     * Centres the tip horizontally and places it 22.7% of the real screen height plus 238 dp from
     * the top. With a 2000 px screen and, if dip2px scales by a density of 3, 454 px plus 714 px
     * gives a top margin of 1168 px.
     */
    private void changeQrCodeTipParams(){
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);

        params.topToTop = ConstraintSet.PARENT_ID;
        params.startToStart = ConstraintSet.PARENT_ID;
        params.endToEnd = ConstraintSet.PARENT_ID;
        params.topMargin = (int) (SystemUtils.getRealScreenHeight(EESmartAppContext.getContext()) * 0.227)
                + SizeTool.dip2px(getApplicationContext(), 238);
        qrCodeTip.setLayoutParams(params);
    }

    @Override
    public void onResume() {
        super.onResume();
        float notch = SystemUtils.queryNotchLength(getWindow());
        int status = (int) SystemUtils.getStatusBarHeight();
        // Takes the larger of the status bar height and the notch length and adds 15 dp. At
        // density 3 with a 72 px status bar and no notch this is 72 + 45 = 117 px.
        int notchInStatus = (status >= notch) ? (status + SizeTool.dip2px(getApplicationContext(), 15))
                : ((int) notch + SizeTool.dip2px(getApplicationContext(), 15));
        // The margin is never below 30 dp. At density 3, status and notch of 0 give 0 + 45 = 45
        // px, which is raised to 90 px, while 117 px from the example above stays as it is.
        int topMargin = notchInStatus < SizeTool.dip2px(getApplicationContext(), 30)
                ? SizeTool.dip2px(getApplicationContext(), 30) : notchInStatus;

        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        params.topToTop = ConstraintSet.PARENT_ID;
        params.leftToLeft = ConstraintSet.PARENT_ID;
        params.topMargin = topMargin;
        headAreaPal.setLayoutParams(params);
    }

    @Override
    public void setWindowParam() {
        // An alpha of 0 leaves the status bar fully transparent, and the screen is kept on while
        // the scanner is open.
        StatusBarUtil.setTranslucent(this, 0);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
