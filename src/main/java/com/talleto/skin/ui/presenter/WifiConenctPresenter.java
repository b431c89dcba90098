/*
 * Drives a Wi-Fi picker dialog: it scans, lists only networks whose SSID starts with the device
 * prefix, and connects to the chosen one. A network that is already saved is joined through its
 * saved configuration; any other network is joined with the password the adapter reports. Results
 * and failures come back through the listener methods that the broadcast receiver calls. Those
 * methods switch between the list, connecting and error panels. The connect button's label acts as
 * state, deciding what a tap does. A caller constructs the presenter, calls
 * setWifiBroadcastReceiver and then checkWifiStatus, and ends with removeLinster.
 */
package com.talleto.skin.ui.presenter;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.talleto.skin.R;
import com.talleto.skin.adapter.WifiAdapter;
import com.talleto.skin.biz.events.WiFiConnectStutaEvent;
import com.talleto.skin.broadcast.WifiBroadcastReceiver;
import com.talleto.skin.contract.IShowWiFiConnectBtn;
import com.talleto.skin.contract.IWiFiStatusListener;
import com.talleto.skin.handler.HandlerManager;
import com.talleto.skin.utils.CameraConstances;
import com.talleto.skin.utils.EventsUtils;
import com.talleto.skin.utils.ToastUtil;
import com.talleto.skin.utils.ViewHelpUtils;
import com.talleto.skin.widget.WifiConnectDialog;
import com.pelbero.kernel.base.EESmartAppContext;
import com.pelbero.kernel.percentview.PercentRelativeLayout;
import com.pelbero.kernel.utils.CheckNotNull;
import com.pelbero.kernel.utils.WiFiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WifiConenctPresenter implements IWiFiStatusListener, IShowWiFiConnectBtn {

    /**
     * Current stage of the flow. While it is scanWiFi, further scans are skipped, and once it is
     * connect, connectWiFi ignores more success callbacks. Only connecting and connectFail change
     * the layout in updateViewStatus.
     */
    public WiFiStatus status = WiFiStatus.normal;
    WifiBroadcastReceiver wifiBroadcastReceiver;
    private WifiAdapter mWifiAdapter;
    /**
     * The same list object is handed to the adapter in the constructor, and filter refills it in
     * place instead of replacing it. Positions from list clicks and selectPosition index into it.
     */
    private volatile List<ScanResult> scanList = new ArrayList<>();
    /**
     * SSID of the network a connection was started for. connectWiFi matches it against the
     * connection info, the error text shows it, and a wrong password removes its saved
     * configuration.
     */
    private volatile String currentConnectSSid;
    //当前选择位置
    private int selectPosition;
    /**
     * Password last reported by the adapter through callBackCurrentPass, and read when the connect
     * button starts a password connection.
     */
    private String currentPassWord;
    private WifiManager wifiManager;
    private ListView wifiListView;
    private ImageButton reflushIB;
    private TextView listHeadlineTv;
    private Button connectBtn;
    private TextView describeTv;
    private TextView headLineTv;
    private PercentRelativeLayout connectpl;
    private TextView wifiConnectRemiderTv;
    private PercentRelativeLayout connecterrorpl;
    private TextView wifiConnectErrorRemiderTv;
    /**
     * Whether the connect button was showing when refresh was tapped. scanWiFi keeps the button
     * visible when this is true.
     */
    private boolean reflushState;
    private String errorconnectssid;
    private Animation wifiAnimation;
    private WifiConnectDialog mWifiConnectDialog;


    /**
     * Views are looked up first because initTrans attaches listeners to them and the adapter must
     * already be set on the list. The WifiManager comes from the application context.
     */
    public WifiConenctPresenter(View wifiView, WifiConnectDialog wifiConnectDialog) {
        this.mWifiConnectDialog = wifiConnectDialog;
        wifiListView = ViewHelpUtils.findView(wifiView, R.id.wifi_lsv);
        reflushIB = ViewHelpUtils.findView(wifiView, R.id.reflush_ib);
        listHeadlineTv = ViewHelpUtils.findView(wifiView, R.id.list_headline_tv);
        connectBtn = ViewHelpUtils.findView(wifiView, R.id.connect_btn);
        describeTv = ViewHelpUtils.findView(wifiView, R.id.describe_tv);
        headLineTv = ViewHelpUtils.findView(wifiView, R.id.head_line_tv);
        connectpl = ViewHelpUtils.findView(wifiView, R.id.connect_pl);
        wifiConnectRemiderTv = ViewHelpUtils.findView(wifiView, R.id.wifi_connect_remider_tv);
        connecterrorpl = ViewHelpUtils.findView(wifiView, R.id.connect_error_pl);
        wifiConnectErrorRemiderTv = ViewHelpUtils.findView(wifiView, R.id.wifi_connect_error_remider_tv);

        // The adapter gets this presenter as its callback, which is how the password and
        // show-button requests reach it.
        mWifiAdapter = new WifiAdapter(scanList, this);
        wifiListView.setAdapter(mWifiAdapter);
        initTrans();
        //初始化wifi管理器
        wifiManager = (WifiManager) EESmartAppContext.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * 开启wifi广播接收
     */
    public void setWifiBroadcastReceiver(WifiBroadcastReceiver wifiBroadcastReceiver) {
        // A receiver is created and registered only when none is held, so repeated calls do not
        // register twice. removeLinster nulls the field so a later call registers again.
        if (CheckNotNull.isNull(this.wifiBroadcastReceiver)) {
            this.wifiBroadcastReceiver = new WifiBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            EESmartAppContext.getContext().registerReceiver(this.wifiBroadcastReceiver, filter);
            // The listener is added after registration. From then on the receiver drives
            // wifiStatus, scanWiFiResult, connectWiFi and inCorrectPassword.
            this.wifiBroadcastReceiver.addWiFiStatusListener(this);
        }
    }

    /**
     * 默认扫描
     */
    public void checkWifiStatus() {
        // With Wi-Fi off, the button is relabelled with the open-Wi-Fi text. The click handler
        // matches that label and enables Wi-Fi.
        if (!wifiManager.isWifiEnabled()) {
            connectBtn.setVisibility(View.VISIBLE);
            connectBtn.setText(EESmartAppContext.getContext().getResources().getString(R.string.wifi_connect_dialog_open_telephone_wifi));
            describeTv.setVisibility(View.VISIBLE);
            describeTv.setText(EESmartAppContext.getContext().getResources().getString(R.string.wifi_connect_dialog_wifi_close));
        } else {
            scanWiFi();
        }
    }

    /**
     * 初始化事件
     */
    private void initTrans() {
        //刷新wifi
        reflushIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //如果wifi可用
                if (wifiManager.isWifiEnabled()) {
                    reflushState = connectBtn.isShown();
                    // Resetting status first is what lets scanWiFi run. scanWiFi returns early
                    // while status is scanWiFi, and receiving results does not change it.
                    status = WiFiStatus.normal;
                    scanWiFi();
                    startRotateReFlush();
                }
            }
        });

        //列表选项点击事件
        wifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The clicked position indexes scanList, the list the adapter was built with.
                ScanResult data = scanList.get(position);
                //新连接wifi与当前wifi不同
                if (!CheckNotNull.isNull(data) && !CheckNotNull.isNull(mWifiAdapter)
                        && !data.SSID.equals(mWifiAdapter.getCurrentSelectSSID())) {
                    // A result of -1 means no saved network configuration matches this scan
                    // result.
                    int netId = WiFiUtils.isConfiguration(data, EESmartAppContext.getContext());
                    //记录当前点击位置
                    selectPosition = position;
                    //没有网络id
                    if (netId == -1) {
                        listHeadlineTv.setText(EESmartAppContext.getContext().getString(R.string.wifi_connect_dialog_defalut_pass_reminder));
                        // Recording the SSID in the adapter makes a second click on the same row
                        // fail the SSID check above and do nothing.
                        mWifiAdapter.setCurrentSSID(data.SSID, true);
                        //存在上次扫描结果时移除该wifi的网络配置
                        if (WiFiUtils.scanResult != null) {
                            WiFiUtils.removeNetId(EESmartAppContext.getContext(), data.SSID);
                        }
                    } else {
                        //获取当前连接的id
                        WifiInfo currentWifiInfo = wifiManager.getConnectionInfo();
                        //0.点中的id属于当前手机id
                        if (!CheckNotNull.isNull(currentWifiInfo) && currentWifiInfo.getNetworkId() == netId) {
                            // The phone is already on this network, so no connection is made. The
                            // connecting view is shown, and after 2000 ms status becomes connect
                            // and the success event is sent.
                            mWifiAdapter.hidePositionItem(selectPosition);
                            status = WiFiStatus.connecting;
                            updateViewStatus(status);
                            HandlerManager.obtain().getHandlerInMainThread().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    status = WiFiStatus.connect;
                                    EventsUtils.sendNormalEvent(new WiFiConnectStutaEvent(true));
                                }
                            }, 2000);
                        } else {
                            //1.点中的id不是当前连接的wifi，则用已保存的配置进行连接
                            mWifiAdapter.hidePositionItem(selectPosition);
                            status = WiFiStatus.connecting;
                            updateViewStatus(status);
                            currentConnectSSid = data.SSID;
                            // Success arrives later through connectWiFi, which accepts it only if
                            // the joined SSID equals currentConnectSSid.
                            WiFiUtils.connectWifi(wifiManager, netId);
                        }
                    }
                }
            }
        });

        //连接按钮
        connectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action is picked by comparing the button label to string resources. For
                // example, after showConnectView the label is the stop text, so the next tap
                // disconnects instead of connecting.
                if (EESmartAppContext.getContext().getResources().getString(R.string.wifi_connect_dialog_connect_device)
                        .contentEquals(connectBtn.getText())) {
                    // A non-empty password shorter than 8 characters is rejected with a toast. An
                    // empty or null password passes this check.
                    if (!TextUtils.isEmpty(currentPassWord) && currentPassWord.length() < 8) {
                        ToastUtil.showToast(EESmartAppContext.getContext(),
                                EESmartAppContext.getContext().getString(R.string.wifi_connect_dialog_warn_pass), 3000);
                        return;
                    }
                    // selectPosition is -1 after a stop, and it can point past the end after a
                    // rescan shrinks scanList, so out-of-range values end the tap here.
                    if (selectPosition < 0 || selectPosition >= scanList.size()) {
                        return;
                    }
                    mWifiAdapter.hidePositionItem(selectPosition);
                    status = WiFiStatus.connecting;
                    updateViewStatus(status);
                    ScanResult data = scanList.get(selectPosition);
                    currentConnectSSid = data.SSID;
                    WiFiUtils.connectToAP(data, currentPassWord, EESmartAppContext.getContext());
                } else if (EESmartAppContext.getContext().getResources().getString(R.string.wifi_connect_dialog_connect_stop_device)
                        .contentEquals(connectBtn.getText())) {
                    // Stop returns to the list layout and clears selectPosition and
                    // currentConnectSSid. Any success callback that arrives afterward then fails
                    // the guards in connectWiFi.
                    WiFiUtils.disConnectCurWifi(EESmartAppContext.getContext());
                    showHideViewStatus(View.GONE, connectpl);
                    showHideViewStatus(View.VISIBLE, connectBtn, wifiListView, listHeadlineTv, reflushIB);
                    showHideViewStatus(View.GONE, connecterrorpl);
                    headLineTv.setText(EESmartAppContext.getContext().getResources().getText(R.string.wifi_connect_dialog_headline));
                    connectBtn.setText(EESmartAppContext.getContext().getResources().getString(R.string.wifi_connect_dialog_connect_device));
                    selectPosition = -1;
                    currentConnectSSid = null;
                    mWifiAdapter.notifyDataSetChanged();
                } else if (EESmartAppContext.getContext().getResources().getString(R.string.wifi_connect_dialog_open_telephone_wifi)
                        .contentEquals(connectBtn.getText()) && !wifiManager.isWifiEnabled()) {
                    // Enabling only starts the change. The WIFI_STATE_ENABLED broadcast later
                    // reaches wifiStatus, which starts the scan.
                    wifiManager.setWifiEnabled(true);
                } else if (EESmartAppContext.getContext().getResources().getString(R.string.wifi_connect_dialog_open_location)
                        .contentEquals(connectBtn.getText())) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // Starting an activity from a non-activity context requires
                    // FLAG_ACTIVITY_NEW_TASK.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    EESmartAppContext.getContext().startActivity(intent);
                }
            }
        });
    }

    /**
     * 根据WiFi状态更新界面
     */
    private void updateViewStatus(WiFiStatus status) {
        // Only connecting and connectFail change the layout. Every other value leaves the views
        // untouched.
        switch (status) {
            case finish:
                break;
            case connect:
                break;
            case connecting:
                showConnectView();
                break;
            case connectFail:
                hideConnectView();
                break;
            case incorrect:
                break;
            case normal:
                break;
            case scanOutTime:
                break;
            case scanWiFi:
                break;
        }
    }

    private void stopRotateReFlush() {
        if (!CheckNotNull.isNull(wifiAnimation)) {
            // Cancelling the animation and also clearing it from the button stops the spin and
            // detaches it, so the next start begins fresh.
            wifiAnimation.cancel();
            reflushIB.clearAnimation();
        }
    }

    private void startRotateReFlush() {
        // The rotation animation is loaded once and reused on each refresh.
        if (CheckNotNull.isNull(wifiAnimation)) {
            wifiAnimation = AnimationUtils.loadAnimation(EESmartAppContext.getContext(), R.anim.wifi_reflush);
        }
        reflushIB.startAnimation(wifiAnimation);
    }

    private void showHideViewStatus(int visibility, View... views) {
        for (View view : views) {
            view.setVisibility(visibility);
        }
    }

    private void showConnectView() {
        // Without a valid selection the connecting view is not shown, because its text needs the
        // SSID at selectPosition.
        if (selectPosition < 0 || scanList.size() <= 0 || selectPosition >= scanList.size()) return;
        showHideViewStatus(View.INVISIBLE, wifiListView, listHeadlineTv, reflushIB, describeTv);
        showHideViewStatus(View.VISIBLE, connectpl, connectBtn);
        headLineTv.setText(EESmartAppContext.getContext().getResources().getText(R.string.wifi_connect_dialog_wifi_connec_head));
        connectBtn.setText(EESmartAppContext.getContext().getResources().getString(R.string.wifi_connect_dialog_connect_stop_device));
        // The SSID of the selected result is inserted into the reminder format string.
        wifiConnectRemiderTv.setText(String.format(EESmartAppContext.getContext().getResources().getString(R.string.wifi_connect_dialog_connect_remider), scanList.get(selectPosition).SSID));
    }

    /**
     * 当wifi连接错误
     */
    private void hideConnectView() {
        showHideViewStatus(View.GONE, connectpl);
        showHideViewStatus(View.INVISIBLE, connectBtn, wifiListView, listHeadlineTv, reflushIB);
        showHideViewStatus(View.VISIBLE, connecterrorpl);
        // The error text names currentConnectSSid, which can be null here when the saved-network
        // branch was not used.
        wifiConnectErrorRemiderTv.setText(String.format(EESmartAppContext.getContext().getResources().getString(R.string.wifi_connect_dialog_connect_error_remider), currentConnectSSid));
        // After 3000 ms the list layout comes back, as in the stop branch. Unlike that branch,
        // selectPosition and currentConnectSSid are kept.
        HandlerManager.obtain().getHandlerInMainThread().postDelayed(new Runnable() {
            @Override
            public void run() {
                showHideViewStatus(View.GONE, connectpl);
                showHideViewStatus(View.VISIBLE, connectBtn, wifiListView, listHeadlineTv, reflushIB);
                showHideViewStatus(View.GONE, connecterrorpl);
                headLineTv.setText(EESmartAppContext.getContext().getResources().getText(R.string.wifi_connect_dialog_headline));
                connectBtn.setText(EESmartAppContext.getContext().getResources().getString(R.string.wifi_connect_dialog_connect_device));
                if (mWifiAdapter != null) {
                    mWifiAdapter.notifyDataSetChanged();
                }
            }
        }, 3000);
    }


    @Override
    public void wifiStatus(int curWifiStatus) {
        //WiFi已开启且未在扫描时开始扫描
        if (curWifiStatus == WifiManager.WIFI_STATE_ENABLED && this.status != WiFiStatus.scanWiFi) {
            scanWiFi();
        }
    }

    @Override
    public void scanWiFiResult(List<ScanResult> list) {
        // A null list is ignored, leaving the views and scanList as they were.
        if (!CheckNotNull.isNull(list)) {
            showHideViewStatus(View.GONE, describeTv);
            // The results are copied into a CopyOnWriteArrayList before filtering.
            CopyOnWriteArrayList<ScanResult> scanResults = new CopyOnWriteArrayList<ScanResult>(list);
            stopRotateReFlush();
            // filter clears scanList only for a non-empty input. With an empty scan, the previous
            // entries stay and the adapter is refreshed with them.
            filter(scanResults);
            //扫描到设备wifi则刷新列表，否则提示扫描失败
            if (scanList.size() > 0) {
                mWifiAdapter.updateListChange(scanList);
            } else {
                showHideViewStatus(View.GONE, connectpl);
                showHideViewStatus(View.INVISIBLE, connectBtn, wifiListView, listHeadlineTv, reflushIB);
                showHideViewStatus(View.VISIBLE, reflushIB, describeTv);
                describeTv.setText(EESmartAppContext.getContext().getResources().getString(R.string.wifi_connect_dialog_scanwifi_fail));
                showHideViewStatus(View.GONE, connecterrorpl);
                headLineTv.setText(EESmartAppContext.getContext().getResources().getText(R.string.wifi_connect_dialog_headline));
                connectBtn.setText(EESmartAppContext.getContext().getResources().getString(R.string.wifi_connect_dialog_connect_device));
            }
        }
    }

    /**
     * 扫描可用Wifi
     */
    public void scanWiFi() {
        // While status is scanWiFi, the call does nothing.
        if (status == WiFiStatus.scanWiFi) return;
        // The button is hidden only if it was not showing when refresh was tapped. On other paths
        // reflushState keeps its last value.
        if (!reflushState) {
            showHideViewStatus(View.GONE, describeTv, connectBtn);
        }
        connectBtn.setText(EESmartAppContext.getContext().getString(R.string.wifi_connect_dialog_connect_device));
        status = WiFiStatus.scanWiFi;
        // startScan only requests a scan. The list is updated when the receiver delivers results
        // to scanWiFiResult.
        wifiManager.startScan();
        startRotateReFlush();
    }

    @Override
    public void callBackCurrentPass(String password) {
        // The value is stored as given. The length check happens when the connect button is
        // tapped.
        this.currentPassWord = password;
    }

    /**
     * 当wifi连接成功
     */
    @Override
    public void connectWiFi(WifiInfo wifiInfo) {
        //已处于连接状态则不处理
        if (TextUtils.isEmpty(status.name()) || status == WiFiStatus.connect) return;
        // A valid selection and a pending SSID are required. The next check strips the double
        // quotes WifiInfo adds around SSIDs, so "\"ABC\"" becomes ABC before comparing.
        if (scanList.size() <= 0 || selectPosition >= scanList.size() || selectPosition < 0 || TextUtils.isEmpty(currentConnectSSid)) {
            return;
        }
        //当前连接的wifi不是正确的wifi
        if (!currentConnectSSid.equals(wifiInfo.getSSID().replace("\"", ""))) {
            Log.e("gaga", "connectWiFi------" + wifiInfo.getSSID().replace("\"", "") + "--" + currentConnectSSid);
            return;
        }
        // Status becomes connect only when the dialog is non-null. The event is sent and dismiss
        // is called either way.
        if (!CheckNotNull.isNull(mWifiConnectDialog))
            status = WiFiStatus.connect;
        EventsUtils.sendNormalEvent(new WiFiConnectStutaEvent(true));
        mWifiConnectDialog.dismiss();
    }


    @Override
    public void disConnectWiFi() {
    }


    @Override
    public void inCorrectPassword() {
        //设置出错误，则清除wifi配置，这样可以重新连接
        if (!TextUtils.isEmpty(currentConnectSSid)) {
            // The saved configuration is dropped so the next attempt with a new password builds a
            // fresh one instead of reusing the failed entry.
            WiFiUtils.removeNetId(EESmartAppContext.getContext(), currentConnectSSid);
        }
        // connectFail makes updateViewStatus show the error panel, which then reverts to the list
        // after 3000 ms.
        this.status = WiFiStatus.connectFail;
        updateViewStatus(status);
        ToastUtil.showToast(EESmartAppContext.getContext(),
                EESmartAppContext.getContext().getString(R.string.wifi_connect_dialog_error_pass), 3000);
    }

    private void filter(List<ScanResult> scanResults) {
        // Only SSIDs starting with CameraConstances.DeviceSsidPrefix are kept. For example, of
        // three results where one matches, scanList ends with that one.
        if (null != scanResults && scanResults.size() > 0) {
            scanList.clear();
            for (ScanResult scanResult : scanResults) {
                //只显示以设备SSID前缀开头的wifi
                if (!TextUtils.isEmpty(scanResult.SSID) && scanResult.SSID.startsWith(CameraConstances.DeviceSsidPrefix)) {
                    scanList.add(scanResult);
                }
            }
        }
    }


    /**
     * 移除wifi广播状态接听
     */
    public void removeLinster() {
        // After unregistering, the field is nulled so this method is a no-op when called twice and
        // setWifiBroadcastReceiver can register again.
        if (!CheckNotNull.isNull(wifiBroadcastReceiver)) {
            wifiBroadcastReceiver.removeWiFiStatusLinster(this);
            EESmartAppContext.getContext().unregisterReceiver(wifiBroadcastReceiver);
            wifiBroadcastReceiver = null;
        }
    }


    @Override
    public void showWiFiConnectBtn(boolean show) {
        // This can only reveal the button, never hide it. isShown is also false when an ancestor
        // is hidden.
        if (!connectBtn.isShown() && show) {
            showHideViewStatus(View.VISIBLE, connectBtn);
        }
    }

    //Wifi连接状态
    public enum WiFiStatus {
        /**
         * Stages stored in status. Only scanWiFi, connect, connecting, normal and connectFail are
         * assigned in this class.
         */
        scanWiFi, connect, connecting, normal, connectFail, incorrect, scanOutTime, finish;
    }


}
