/*
 * Tests WifiConnectDialog as the customer page shows it, feeding it scan results, supplicant
 * errors and connectivity broadcasts through Robolectric's Wi-Fi and connectivity shadows. The
 * tests cover the list filtered to the device networks, the password field's clear icon, the
 * length check before a WPA configuration is added, the error panel's timeout, reuse of a saved
 * network, stopping a connection attempt and turning Wi-Fi on. Every test calls showDialog, so
 * tearDown can dismiss the dialog; it also clears the statics WiFiUtils.scanResult and
 * ToastUtil.mToast, so the next test starts empty.
 */
package com.talleto.skin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbero.kernel.utils.WiFiUtils;
import com.talleto.skin.ui.PhotoActivity;
import com.talleto.skin.ui.UserInfoActivity;
import com.talleto.skin.utils.ToastUtil;
import com.talleto.skin.widget.WifiConnectDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The Wi-Fi dialog as the customer page shows it: location granted and on, not on a device network. */
@RunWith(SkinTestRunner.class)
public class WifiConnectDialogTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private final ShadowWifiManager shadowWifi = shadowOf(wifi);
    private ActivityController<UserInfoActivity> controller;
    private WifiConnectDialog dialog;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Built with no user extra; these tests only need the treat_skin button.
        controller = Robolectric.buildActivity(UserInfoActivity.class).setup();
    }

    @After
    public void tearDown() {
        dialog.dismiss();
        controller.pause().stop().destroy();
        WiFiUtils.scanResult = null;
        ToastUtil.mToast = null;
    }

    private void showDialog() {
        controller.get().findViewById(R.id.treat_skin).performClick();
        // The cast fails if the click shows any other kind of dialog, for example when the page
        // finds location off.
        dialog = (WifiConnectDialog) ShadowDialog.getLatestDialog();
        ShadowLooper.idleMainLooper();
    }

    /** Shows the dialog and delivers a scan of two device networks and one other. */
    private ListView showScanned() {
        showDialog();
        // Office has the strongest signal but is not a device network, so the tests expect only
        // the two Hicam entries in the list.
        shadowWifi.setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Hicam-A", "00:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -40, 2412),
                ShadowScanResult.newInstance("Office", "00:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -30, 2437),
                ShadowScanResult.newInstance("Hicam-B", "00:00:00:00:00:03", "[ESS]", -50, 2462)));
        // The dialog reads the shadow's scan results when this broadcast arrives.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        ShadowLooper.idleMainLooper();
        return dialog.findViewById(R.id.wifi_lsv);
    }

    /** A finger lifted at x within the view, which lies left px from the screen's left edge. */
    private static MotionEvent tapUp(float x, float left) {
        // Built at screen x + left, then shifted back by left, so getX() is x and getRawX() is x +
        // left; for x = width - 60 and left = 100, raw x is width + 40.
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + left, 10, 0);
        event.offsetLocation(-left, 0);
        return event;
    }

    private static void pick(ListView list, int position) {
        // The row's position is also passed as its id.
        list.performItemClick(list.getChildAt(position), position, position);
        ShadowLooper.idleMainLooper();
    }

    private View view(int id) {
        return dialog.findViewById(id);
    }

    @Test
    public void listsDeviceNetworksAndChecksPasswordBeforeAddingConfiguration() {
        ListView list = showScanned();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Hicam-A", ((ScanResult) list.getAdapter().getItem(0)).SSID);
        assertEquals("Hicam-B", ((ScanResult) list.getAdapter().getItem(1)).SSID);

        pick(list, 0);
        // Picking a row shows the password field inside that row.
        EditText password = list.getChildAt(0).findViewById(R.id.wifi_pass_edt);
        assertEquals(View.VISIBLE, password.getVisibility());
        // a 40 px clear icon at the right end; the field stands 100 px from the screen's left
        Drawable clear = new ColorDrawable(Color.GRAY);
        // A 40 px wide icon, so it covers the last 40 px at the right end of the field.
        clear.setBounds(0, 0, 40, 40);
        password.setCompoundDrawables(null, null, clear, null);
        password.setText("12345");
        // 60 px from the right end lies left of the icon and keeps the text; 5 px from the end
        // lies on it and clears the field.
        password.onTouchEvent(tapUp(password.getWidth() - 60, 100));
        assertEquals("12345", password.getText().toString());
        password.onTouchEvent(tapUp(password.getWidth() - 5, 100));
        assertEquals("", password.getText().toString());
        assertEquals(View.VISIBLE, view(R.id.connect_btn).getVisibility());
        // Seven characters draw the warning toast and add no configuration; the eight below are
        // accepted.
        password.setText("1234567");
        view(R.id.connect_btn).performClick();
        assertEquals(app.getString(R.string.wifi_connect_dialog_warn_pass), ShadowToast.getTextOfLatestToast());
        assertTrue(wifi.getConfiguredNetworks().isEmpty());

        password.setText("12345678");
        view(R.id.connect_btn).performClick();
        List<WifiConfiguration> configs = wifi.getConfiguredNetworks();
        assertEquals(1, configs.size());
        WifiConfiguration added = configs.get(0);
        // WifiConfiguration takes the SSID and key inside double quotes.
        assertEquals("\"Hicam-A\"", added.SSID);
        assertEquals("\"12345678\"", added.preSharedKey);
        assertTrue(added.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        // The network that was enabled must be the configuration just added.
        assertEquals(added.networkId, (int) shadowWifi.getLastEnabledNetwork().first);
        assertEquals(View.VISIBLE, view(R.id.connect_pl).getVisibility());
        assertEquals(app.getString(R.string.wifi_connect_dialog_connect_stop_device),
                ((TextView) view(R.id.connect_btn)).getText().toString());

        // Wrong password: the configuration is dropped, the error panel shows for 3 s.
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 1));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, view(R.id.connect_error_pl).getVisibility());
        assertEquals(app.getString(R.string.wifi_connect_dialog_connect_error_remider, "Hicam-A"),
                ((TextView) view(R.id.wifi_connect_error_remider_tv)).getText().toString());
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
        // Moves the main looper's clock ahead 3 s so the delayed hide of the error panel runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, view(R.id.connect_error_pl).getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void savedNetworkConnectsAndConnectedBroadcastOpensPhotoPage() throws Exception {
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"Hicam-B\"";
        // A configuration saved beforehand should be enabled when picked, with no new one added,
        // so the count stays at 1.
        int netId = wifi.addNetwork(saved);
        ListView list = showScanned();
        pick(list, 1);
        assertEquals(netId, (int) shadowWifi.getLastEnabledNetwork().first);
        assertEquals(1, wifi.getConfiguredNetworks().size());

        // Neither a connection to another network nor a Hicam-B connection still authenticating
        // closes the dialog; only the completed one does.
        connectedTo("Office");
        assertTrue(dialog.isShowing());
        connectingTo("Hicam-B");
        assertTrue(dialog.isShowing());
        connectedTo("Hicam-B");
        assertFalse(dialog.isShowing());
        UserInfoPageTest.awaitStarted(controller.get(), PhotoActivity.class);
    }

    @Test
    public void stopWhileConnectingGoesBackToTheList() {
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"Hicam-B\"";
        wifi.addNetwork(saved);
        ListView list = showScanned();
        pick(list, 1);
        TextView button = (TextView) view(R.id.connect_btn);
        // While connecting, the button stops the attempt and returns to the list, with its text
        // back to the connect label.
        button.performClick();
        assertEquals(app.getString(R.string.wifi_connect_dialog_connect_device), button.getText().toString());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, view(R.id.connect_pl).getVisibility());
        connectedTo("Hicam-B"); // the stopped attempt no longer closes the dialog
        assertTrue(dialog.isShowing());
    }

    /** The connectivity broadcast of a Wi-Fi connection to ssid. */
    private void connectedTo(String ssid) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks Wi-Fi as connected so the receiver finds a connected Wi-Fi network when it asks
        // ConnectivityManager.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowWifi.setConnectionInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    /** The network state broadcast of a Wi-Fi connection to ssid still authenticating. */
    private void connectingTo(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowWifi.setConnectionInfo(info);
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.AUTHENTICATING, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTING));
        // The NETWORK_STATE_CHANGED intent goes straight to the receivers registered for
        // CONNECTIVITY_ACTION; a broadcast would only reach receivers registered for its own
        // action.
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION))) {
            receiver.onReceive(app, intent);
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void wifiOffOffersToTurnItOn() {
        // With Wi-Fi off, the button offers to turn it on, and a click should enable it.
        wifi.setWifiEnabled(false);
        showDialog();
        TextView button = (TextView) view(R.id.connect_btn);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(app.getString(R.string.wifi_connect_dialog_open_telephone_wifi), button.getText().toString());
        button.performClick();
        assertTrue(wifi.isWifiEnabled());
    }
}
