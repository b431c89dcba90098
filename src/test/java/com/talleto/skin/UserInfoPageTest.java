/*
 * Drives the customer page UserInfoActivity, opened with a user in its intent, while Robolectric
 * shadows set the connected SSID, location providers and permissions. Each test taps treat_skin or
 * another control and checks what follows: PhotoActivity, WifiConnectDialog,
 * WiFiConnectTypeDialog, the system Wi-Fi page or the permission dialog. awaitStarted polls the
 * main looper because the page works on another thread, and WifiConnectDialogTest reuses it.
 * tearDown restores CameraConstances.strIp, which one test changes, closes the latest dialog and
 * destroys the activity.
 */
package com.talleto.skin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.TextView;

import com.talleto.skin.entity.UserInfo;
import com.talleto.skin.ui.PhotoActivity;
import com.talleto.skin.ui.UserInfoActivity;
import com.talleto.skin.utils.CameraConstances;
import com.talleto.skin.widget.WiFiConnectTypeDialog;
import com.talleto.skin.widget.WifiConnectDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(SkinTestRunner.class)
public class UserInfoPageTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is built, before any test changes it.
     */
    private final String deviceIp = CameraConstances.strIp;
    private ActivityController<UserInfoActivity> controller;

    @After
    public void tearDown() {
        CameraConstances.strIp = deviceIp;
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
        // Every test here calls open, so controller is set.
        controller.pause().stop().destroy();
    }

    private UserInfoActivity open(boolean locationGranted) {
        // Without this grant the page asks for the permissions during setup, which
        // deniedLocationPermissionShowsSettingsDialog relies on.
        if (locationGranted) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        UserInfo user = new UserInfo();
        // Data is an inner class, so it is created through an existing UserInfo.
        UserInfo.Data data = user.new Data();
        data.setName("张伟");
        data.setMobile("13800000001");
        user.setData(data);
        Intent intent = new Intent(app, UserInfoActivity.class).putExtra(UserInfoActivity.userBean, user);
        controller = Robolectric.buildActivity(UserInfoActivity.class, intent).setup();
        return controller.get();
    }

    private void connectedTo(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    private void locationService(boolean on) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both providers are set together, so the page sees location as fully on or fully off.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    /** Polls until the page (on a ThreadUtils thread) starts PhotoActivity or shows a dialog. */
    static Intent awaitStarted(Activity activity, Class<?> target) throws InterruptedException {
        // Polls every 20 ms for up to 10 s, running the main looper each round so results posted
        // from the worker thread are handled.
        for (long end = System.currentTimeMillis() + 10_000; ; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                // Fails at once if some other activity was started first.
                assertEquals(target.getName(), next.getComponent().getClassName());
                return next;
            }
            assertTrue("nothing started", System.currentTimeMillis() < end);
        }
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void showsCustomerTreatsOnDeviceWifiAndLogsOut() throws Exception {
        UserInfoActivity activity = open(true);
        assertEquals("张伟", activity.userName.getText().toString());
        assertEquals("13800000001", activity.userTelephone.getText().toString());
        // With permissions granted, the page makes no request.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // The test expects this SSID to count as the device's network, so the photo page opens
        // with no dialog.
        connectedTo("Hicam-123");
        activity.findViewById(R.id.treat_skin).performClick();
        awaitStarted(activity, PhotoActivity.class);
        assertNull(ShadowDialog.getLatestDialog());

        activity.findViewById(R.id.log_out).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherWifiOffersConnectDialogByLocationService() {
        UserInfoActivity activity = open(true);
        // Another network with location on should give WifiConnectDialog; with location off,
        // WiFiConnectTypeDialog.
        connectedTo("Office");
        locationService(true);
        activity.findViewById(R.id.treat_skin).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof WifiConnectDialog && dialog.isShowing());
        dialog.dismiss();

        locationService(false);
        activity.findViewById(R.id.treat_skin).performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof WiFiConnectTypeDialog && dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Location off: the type dialog leads to the system Wi-Fi page; its return pings the device. */
    private void returnFromWifiSettings(UserInfoActivity activity) {
        activity.findViewById(R.id.treat_skin).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.judge_sys_wifi_page).performClick();
        // The system Wi-Fi page is opened for a result, so its return reaches the page.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.intent.getAction());
        // Robolectric also records this intent in the plain started list; taking it off leaves
        // awaitStarted only what comes next.
        shadowOf(activity).getNextStartedActivity();
        // A cancelled result with no data stands for the user coming back from the settings page.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
    }

    @Test
    public void returnFromWifiSettingsPingsDevice() throws Exception {
        UserInfoActivity activity = open(true);
        locationService(false);
        returnFromWifiSettings(activity);
        awaitStarted(activity, PhotoActivity.class);

        // With strIp changed and a non-device SSID, the same return is expected to show
        // disConnectWiFiDialog, not the photo page.
        CameraConstances.strIp = "0.0.0.1";
        connectedTo("Office");
        returnFromWifiSettings(activity);
        String reminder = app.getString(R.string.wifi_connect_dialog_defalut_pass_reminder);
        // Polls for up to 10 s, because the dialog is shown after work off the main thread.
        for (long end = System.currentTimeMillis() + 10_000; activity.disConnectWiFiDialog == null
                || !activity.disConnectWiFiDialog.isShowing(); Thread.sleep(20)) {
            assertTrue("no dialog", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(reminder, text(activity.disConnectWiFiDialog, R.id.content_tv));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void deniedLocationPermissionShowsSettingsDialog() {
        UserInfoActivity activity = open(false);
        // open(false) leaves the permissions ungranted, so setup recorded a request with the
        // page's request code.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(activity.requestPermissionCode, request.requestCode);
        // Answers the request with two denials, as the user would.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.ack_permission_title), text(dialog, R.id.content_tv));
        assertEquals(app.getString(R.string.ack_location_permission_content_go_page),
                text(dialog, R.id.sub_content_tv));
        // Confirming should open the app's details page in system settings for a result.
        dialog.findViewById(R.id.confirm_btn).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }
}
