/*
 * Shows the signed-in user's name and phone number from a UserInfo passed in the launching intent,
 * and sends the user to PhotoActivity once the phone is on the device's Wi-Fi. Each onStart checks
 * fine and coarse location permission, and the permission result either asks again or offers the
 * app settings page. Tapping treatSkin compares the current SSID with the device prefix; without a
 * match the user is led through location-service and Wi-Fi dialogs to the system Wi-Fi page. On
 * return, onActivityResult checks the SSID again or pings the device IP on a worker thread. A
 * WiFiConnectStutaEvent from the event bus can also open the photo screen, and onDestroy drops the
 * device Wi-Fi if still connected.
 */
package com.talleto.skin.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.talleto.skin.R;
import com.talleto.skin.biz.events.WiFiConnectStutaEvent;
import com.talleto.skin.entity.UserInfo;
import com.talleto.skin.utils.CameraConstances;
import com.talleto.skin.utils.DialogManager;
import com.talleto.skin.utils.EventsUtils;
import com.talleto.skin.utils.SystemUtils;
import com.talleto.skin.widget.DefaultIosSingleWidthSubContentDialog;
import com.talleto.skin.widget.DefaultIosWidthSubContentDialog;
import com.talleto.skin.widget.WiFiConnectTypeDialog;
import com.talleto.skin.widget.WifiConnectDialog;
import com.jaeger.library.StatusBarUtil;
import com.welmerio.mvpframework.view.AbstractMvpAppCompatActivity;
import com.welmerio.mvpframework.view.BaseMvpView;
import com.pelbero.kernel.base.EESmartAppContext;
import com.pelbero.kernel.utils.CheckNotNull;
import com.pelbero.kernel.utils.ThreadUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserInfoActivity extends AbstractMvpAppCompatActivity implements BaseMvpView {

    /**
     * Request code for the system Wi-Fi settings page (0x14, i.e. 20); onActivityResult tells it
     * apart from 2000 and 4000, so all three must stay distinct.
     */
    public final int jumpRequestCode = 0x14;
    /**
     * Request code for the runtime location permission request; only results carrying 3000 are
     * handled in onRequestPermissionsResult.
     */
    public int requestPermissionCode = 3000;
    /**
     * Request code for the app details settings page; returning with it makes the permission check
     * run again.
     */
    public int judgeAppPermissionPageCode = 2000;
    /**
     * Request code for the system location settings page; returning with it checks the location
     * service again.
     */
    public int openSysTemLocationPageCode = 4000;
    public UserInfo userInfo;

    public TextView userName;
    public TextView userTelephone;
    public TextView logOut;
    public ImageView treatSkin;
    /**
     * Created on first use in showDisConnectDeviceDialog and reused afterwards, so repeated failed
     * checks show the same dialog.
     */
    public DefaultIosSingleWidthSubContentDialog disConnectWiFiDialog;
    /**
     * Intent extra key; callers must put a Serializable UserInfo under "UserBean" or initData
     * leaves the views untouched.
     */
    public static String userBean="UserBean";



    @Override
    public void eventLinster() {
        logOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        treatSkin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A matching SSID prefix means the phone is already on the device network, so the
                // connection dialogs are skipped.
                String ssid = SystemUtils.getWIFISSID(EESmartAppContext.getContext());
                if (!ssid.startsWith(CameraConstances.DeviceSsidPrefix)) {
                    // 如果没有链接到wifi,则跳转到wifi链接页面
                    showConnectWifiTypeDialog();
                } else {
                    // 链接到wifi,则直接跳转到拍照页面
                    goPhotoPage();
                }
            }
        });
    }

    @Override
    public void initData() {
        Intent intent = getIntent();
        // Each level (intent, UserInfo, Data) is checked for null, and an empty name or mobile
        // keeps the layout's default text instead of blanking it.
        if(!CheckNotNull.isNull(intent)){
            userInfo = (UserInfo) intent.getSerializableExtra(userBean);
            if(!CheckNotNull.isNull(userInfo)){
                UserInfo.Data data = userInfo.getData();
                if(!CheckNotNull.isNull(data)){
                    if(!TextUtils.isEmpty(data.getName())){
                        userName.setText(data.getName());
                    }
                    if(!TextUtils.isEmpty(data.getMobile())){
                        userTelephone.setText(data.getMobile());
                    }
                }
            }
        }
    }

    @Override
    public void initView() {
        // eventLinster and initData use these fields, so the views must be bound first, and the
        // ids must exist in activity_user_info_page.
        userName = findViewById(R.id.user_sex);
        userTelephone = findViewById(R.id.user_telephone);
        logOut = findViewById(R.id.log_out);
        treatSkin = findViewById(R.id.treat_skin);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Coming back from the app settings page, the permission may now be granted, so the check
        // runs again.
        if(requestCode == judgeAppPermissionPageCode){
            checkLocationPermission();
        }else if(requestCode == openSysTemLocationPageCode){
            if(SystemUtils.isLocServiceEnable(getApplicationContext())){
                // 显示链接wi-fi弹框
                showWiFiConnectDialog();
            }else{
                // 打开系统Wifi设置界面
                openSystemWiFiPage();
            }
        }else if(requestCode == jumpRequestCode){
            // 需判断链接的是否是对的wifi
            ThreadUtils.execute(new Runnable() {
                @Override
                public void run() {
                    String ssid = SystemUtils.getWIFISSID(EESmartAppContext.getContext());
                    // An SSID containing "unknown" means Android would not report the network
                    // name, so the prefix test is skipped and the device is probed by IP instead.
                    if(!ssid.contains("unknown")){
                        if(ssid.startsWith(CameraConstances.DeviceSsidPrefix)){
                            // 跳转拍照界面
                            goPhotoPage();
                            return;
                        }
                    }
                    // This ping runs on the ThreadUtils worker, not the UI thread; a reply from
                    // strIp counts as being on the device network even when the SSID cannot be
                    // read.
                    boolean result =  SystemUtils.pingWiFiIp(CameraConstances.strIp);
                    if(result){
                        //跳转拍照界面
                        goPhotoPage();
                    }else{
                        // The failure dialog is shown through runOnUiThread because this code is
                        // still on the worker thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showDisConnectDeviceDialog();
                            }
                        });
                    }
                }
            });

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 解除注册事件
        EventsUtils.unRegisterEvent(this);
        // 判断链接是否是皮肤仪的wifi,如果自动链接了的话,直接断开
        String ssid = SystemUtils.getWIFISSID(EESmartAppContext.getContext());
        // Only a readable SSID with the device prefix leads to a disconnect, so other networks the
        // user joined are left alone.
        if(!ssid.contains("unknown")){
            if(ssid.startsWith(CameraConstances.DeviceSsidPrefix)){
                WifiManager wifiManager=(WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if(!CheckNotNull.isNull(wifiManager))
                    wifiManager.disconnect();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any result that is not PERMISSION_GRANTED counts as a denial; an empty grantResults
        // array leaves hasAllPermission true and nothing is shown.
        if(requestCode == requestPermissionCode){
            boolean hasAllPermission = true;
            for(int result:grantResults){
                if(result != PackageManager.PERMISSION_GRANTED){
                    hasAllPermission = false;
                    break;
                }
            }
            if(!hasAllPermission){
                // 点击拒绝获取权限
                boolean hasReject = false;
                // One permission returning false is enough. For example, if fine location was
                // denied with "don't ask again" and coarse was denied normally, hasReject becomes
                // true and the dialog offers the settings page.
                for (String permission : permissions) {
                    // 判断是否是 用户永久拒绝了获取权限的操作
                    // shouldShowRequestPermissionRationale返回false的两种情况:第一次打开app时,从未弹出过权限申请框,或者禁止申请并勾选不再提示
                    boolean result = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
                    if (!result) {
                        // 用户点击了不在提示允许获取权限
                        hasReject = true;
                        break;
                    }
                }
                if(hasReject){
                    // 跳转设置页面,获取位置设置权限
                    showGoPackagePageDialog(true);
                }else{
                    // 没有勾选不再提示,所以继续显示授权弹窗
                    showGoPackagePageDialog(false);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Running on every onStart means the check repeats each time the activity becomes visible
        // again, including after returning from a settings page.
        checkLocationPermission();
        EventsUtils.registerEvent(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveConnectCallBack(WiFiConnectStutaEvent evt){
        // Only a connected event acts; a disconnected event is ignored and the current dialogs
        // stay as they are.
        if(evt.isConnect){
            // 跳转拍照界面
            goPhotoPage();
            return;
        }
    }

    @Override
    public void setWindowParam() {
        // Keeps the screen on while this page is showing. setLightMode gives the status bar dark
        // icons over the title color.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        StatusBarUtil.setColor(this, ContextCompat.getColor(getApplicationContext(),R.color.qr_code_page_title), 0);
        StatusBarUtil.setLightMode(this);
    }

    @Override
    public int contentLayoutId() {
        return R.layout.activity_user_info_page;
    }

    /**
     * Nothing is saved; after recreation the views are filled again from the launching intent in
     * initData.
     */
    @Override
    public void saveInstanceState(Bundle outState) {

    }

    private void checkLocationPermission(){
        // Both SDK branches require fine and coarse location together; if either is missing, both
        // are requested. When both are granted the method does nothing.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q){
            boolean hasFineLocation = ContextCompat.checkSelfPermission(this.getApplicationContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean hasCoarseLocation = ContextCompat.checkSelfPermission(this.getApplicationContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if(!hasFineLocation||!hasCoarseLocation){
                // 开始申请权限
                requestLocationPermission();
                return;
            }
        }else{
            boolean hasFineLocation = ContextCompat.checkSelfPermission(this.getApplicationContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean hasCoarseLocation = ContextCompat.checkSelfPermission(this.getApplicationContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if(!hasFineLocation||!hasCoarseLocation){
                // 开始申请权限
                requestLocationPermission();
                return;
            }
        }
    }

    /**
     * Called both from the UI thread and from the worker in onActivityResult.
     * bindWifiBandInMainPreviewView is called with false before PhotoActivity is started.
     */
    private void goPhotoPage(){
        // 跳转拍照界面
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                SystemUtils.bindWifiBandInMainPreviewView(getApplicationContext(), false);
                Intent intent = new Intent(UserInfoActivity.this, PhotoActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * 跳转设置页执行性权限申请
     */
    private void judgeAppPermissionPage(){
        // The package URI opens this app's own details page, where the user must turn location
        // permission on by hand.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", this.getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent,judgeAppPermissionPageCode);
    }

    /**
     * 申请获取位置权限
     */
    private void requestLocationPermission() {
        // Both permissions go in one request under requestPermissionCode, so a single
        // onRequestPermissionsResult call sees both results.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}, requestPermissionCode);
    }

    /**
     * 打开设置页面执行授权操作.
     * @param isRejectAndNotTips 是否是拒绝了权限并且不再提示
     */
    private void showGoPackagePageDialog(final boolean isRejectAndNotTips){
        // Cancel falls back to offering the Wi-Fi settings page. Confirm either opens app settings
        // or asks again, and the message text follows the same flag.
        DialogManager.showDefaultIosWidthSubContentDialog(this, R.style.default_ios, R.string.ack_permission_title,
                new DefaultIosWidthSubContentDialog.ConfirmCallBack() {
                    @Override
                    public void cancel() {
                        openSystemWiFiPage();
                    }

                    @Override
                    public void confirm() {
                        if(isRejectAndNotTips){
                            // 打开设置页面,需要在设置页面手动打开位置权限设置开关
                            judgeAppPermissionPage();
                        }else{
                            // 继续允许点击获取位置权限申请
                            checkLocationPermission();
                        }
                    }
                }, R.string.cancel,R.string.confirm,null,isRejectAndNotTips?R.string.ack_location_permission_content_go_page:R.string.ack_location_permission_again,null).show();
    }

    private void showConnectWifiTypeDialog(){
        // With location services on, the connect dialog is shown directly; otherwise the user
        // chooses between turning location on and joining Wi-Fi by hand.
        if(SystemUtils.isLocServiceEnable(getApplicationContext())){
            // 显示链接wi-fi弹框
            showWiFiConnectDialog();
        }else{
            // 让用户选择打开位置服务,或者去Wi-fi页面打开
            DialogManager.showWiFiConnectTypeDialog(this, R.style.default_ios, new WiFiConnectTypeDialog.ConfirmCallBack() {
                @Override
                public void judgeSysWiFiPage() {
                    jumpWifiSetPage();
                }

                @Override
                public void openLocationPage() {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // Returning from the location settings page arrives in onActivityResult with
                    // openSysTemLocationPageCode.
                    startActivityForResult(intent, openSysTemLocationPageCode);
                }
            }).show();
        }
    }

    private void showWiFiConnectDialog(){
        // 显示连接wi-Fi弹框
        WifiConnectDialog wifiConnectDialog = new WifiConnectDialog(this,R.style.default_ios);
        // A new dialog is built on every call rather than reused.
        wifiConnectDialog.show();
    }

    private void openSystemWiFiPage(){
        // Cancel does nothing, so the user stays on this page without further prompts.
        DialogManager.showDefaultIosWidthSubContentDialog(this, R.style.default_ios, R.string.hint,
                new DefaultIosWidthSubContentDialog.ConfirmCallBack() {
                    @Override
                    public void cancel() {
                    }

                    @Override
                    public void confirm() {
                        jumpWifiSetPage();
                    }
                }, R.string.cancel, R.string.confirm, null, R.string.open_sys_wifi_tip, null).show();
    }

    private void showDisConnectDeviceDialog(){
        // Built only once; later calls just show the existing instance again.
        if(CheckNotNull.isNull(disConnectWiFiDialog)){
            // 没有链接到设备Wifi上,提示用户链接本机发出的wifi
            disConnectWiFiDialog = DialogManager.showDefaultIosSingleWidthSubContentDialog(this,
                    R.style.default_ios,
                    R.string.wifi_connect_dialog_defalut_pass_reminder,
                    null, R.string.confirm, 0, null, null);
        }
        disConnectWiFiDialog.show();
    }

    private void jumpWifiSetPage(){
        // 跳转wifi设置界面
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // Using startActivityForResult means returning from Wi-Fi settings triggers the SSID or
        // ping check in onActivityResult.
        startActivityForResult(intent,jumpRequestCode);
    }

}
