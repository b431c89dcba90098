/*
 * Drives ZxingActivity's QR login under Robolectric against a local SkinServer, whose base URL
 * reaches the app through the "skin.server" system property. Each test opens the activity with or
 * without the storage and camera permissions. It feeds the embedded CaptureFragment a generated QR
 * bitmap and advances the main looper past the delayed query. It then polls until the asynchronous
 * reply has been handled. The cases are a known code, where the customer is saved and the customer
 * page opens; an unknown code, where an error dialog appears and confirming rebuilds the scanner;
 * a blank frame or no network, which only toast; and the denied-permission dialogs with the
 * settings round trip.
 */
package com.talleto.skin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelbero.kernel.store.shared.SPStoreManager;
import com.talleto.skin.entity.UserInfo;
import com.talleto.skin.ui.UserInfoActivity;
import com.talleto.skin.ui.ZxingActivity;
import com.talleto.skin.utils.CameraConstances;
import com.talleto.skin.utils.ToastUtil;
import com.uuzuche.lib_zxing.activity.CaptureFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.SkinServer;

@RunWith(SkinTestRunner.class)
public class QrLoginTest {

    /**
     * The order matters: the result arrays in the permission test line up with it, so the third
     * entry is always the camera.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    private final Application app = RuntimeEnvironment.getApplication();
    private SkinServer server;
    private ActivityController<ZxingActivity> controller;

    @Before
    public void setUp() throws Exception {
        // The server is started first because the property value comes from the running server's
        // baseUrl().
        server = new SkinServer(0, null, "1.0.1", null).start();
        System.setProperty("skin.server", server.baseUrl());
    }

    @After
    public void tearDown() {
        // controller is assigned only in open, so every test must call open or this teardown fails
        // on null.
        System.clearProperty("skin.server");
        server.stop();
        controller.pause().stop().destroy();
        // Removing the stored login and the static cached toast keeps one test's state out of the
        // next.
        SPStoreManager.getInstance().removeKey(CameraConstances.loginUserInfo);
        ToastUtil.mToast = null;
    }

    /**
     * Permissions are granted before the activity is built because it checks them during setup.
     * Without them no scanner is attached and a permission request is made instead.
     */
    private ZxingActivity open(boolean granted) {
        if (granted) {
            shadowOf(app).grantPermissions(PERMISSIONS);
        }
        controller = Robolectric.buildActivity(ZxingActivity.class).setup();
        // Idling lets work posted during creation and resume run, such as attaching the scanner
        // fragment.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private static CaptureFragment scanner(ZxingActivity activity) {
        // The scanner fragment lives in fl_my_container, so null means no scanner is attached.
        return (CaptureFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fl_my_container);
    }

    private static Bitmap qr(String text) throws Exception {
        // Each BitMatrix cell is copied to one pixel, black for a set module and white otherwise,
        // giving a 240 by 240 image the scanner can decode.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 240; y++) {
                bitmap.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    /** Scans the code and lets the delayed query run. */
    private static void scan(ZxingActivity activity, String code) throws Exception {
        scanner(activity).onPreviewFrame(qr(code));
        // This advances the fake main-looper clock by 500 ms so the delayed query is sent. The
        // reply arrives later, which is why the tests still call await.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 10 s of real time, idling the main looper each round so
        // callbacks posted from the network thread run. It fails with "timed out" once the
        // deadline passes.
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    private static String text(Dialog dialog, int id) {
        // The cast assumes the id belongs to a TextView inside the dialog's layout.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void knownCodeSavesCustomerAndOpensCustomerPage() throws Exception {
        ZxingActivity activity = open(true);
        assertNotNull(scanner(activity));
        scan(activity, "SKIN0001");
        ShadowActivity shadow = shadowOf(activity);
        // The test waits for both signs, because the activity starts the customer page and also
        // finishes itself.
        await(() -> shadow.peekNextStartedActivity() != null && activity.isFinishing());

        // Unlike peek, getNextStartedActivity removes the intent from the queue.
        Intent next = shadow.getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), next.getComponent().getClassName());
        UserInfo passed = (UserInfo) next.getSerializableExtra(UserInfoActivity.userBean);
        assertEquals("张伟", passed.getData().getName());
        // The login is persisted under loginUserInfo, the key that tearDown removes.
        UserInfo saved = SPStoreManager.getInstance().getObject(CameraConstances.loginUserInfo, UserInfo.class);
        assertEquals("100001", saved.getData().getCustomerId());
        assertEquals("13800000001", saved.getData().getMobile());
    }

    @Test
    public void unknownCodeShowsErrorDialogAndConfirmRestartsScanner() throws Exception {
        ZxingActivity activity = open(true);
        CaptureFragment first = scanner(activity);
        scan(activity, "SKIN9999");
        // This reads the activity's failedLoginDialog field directly, since the dialog is shown
        // only after the reply arrives.
        await(() -> activity.failedLoginDialog != null && activity.failedLoginDialog.isShowing());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.query_userInfo_error), text(dialog, R.id.content_tv));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A failed query leaves nothing stored under the login key.
        assertNull(SPStoreManager.getInstance().getString(CameraConstances.loginUserInfo));
        assertFalse(activity.isFinishing());
        dialog.findViewById(R.id.confirm_btn).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming must put a new fragment instance in the container; merely resuming the old
        // one would fail this assertion.
        assertTrue(scanner(activity) != null && scanner(activity) != first);
    }

    @Test
    public void noNetworkOrNoCodeOnlyToasts() throws Exception {
        ZxingActivity activity = open(true);
        // A blank bitmap holds no code, so the scan_error toast is shown at once without idling.
        scanner(activity).onPreviewFrame(Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888));
        assertEquals(app.getString(R.string.scan_error), ShadowToast.getTextOfLatestToast());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the scan toasts error_network instead of sending a query.
        shadowOf(cm).setActiveNetworkInfo(null);
        scan(activity, "SKIN0001");
        assertEquals(app.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
        // One more second of looper time confirms that no delayed query or navigation follows the
        // toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        assertNotNull(scanner(activity));
    }

    @Test
    public void deniedPermissionsAskAgainOrSendToSettings() {
        ZxingActivity activity = open(false);
        assertNull(scanner(activity));
        // The request made at startup is replayed below with chosen results.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED};

        // When every permission still reports a rationale, the system would ask again, so the
        // dialog offers another request.
        for (String p : PERMISSIONS) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        Dialog again = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.ack_permission_title), text(again, R.id.content_tv));
        assertEquals(app.getString(R.string.ack_permission_again), text(again, R.id.sub_content_tv));

        // Camera granted earlier reports no rationale; storage, denied once, is asked again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        // The results follow the PERMISSIONS order: both storage permissions are denied and the
        // camera is granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(app.getString(R.string.ack_permission_again), text(ShadowDialog.getLatestDialog(), R.id.sub_content_tv));

        // One permission the system will no longer ask for: only the settings page can grant it.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        Dialog goPage = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.ack_permission_content_go_page), text(goPage, R.id.sub_content_tv));
        // Confirming opens this app's details page in Settings, started for a result.
        goPage.findViewById(R.id.confirm_btn).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());

        shadowOf(app).grantPermissions(PERMISSIONS);
        // The activity attaches the scanner after returning from Settings even with
        // RESULT_CANCELED, because it checks the permissions actually granted.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertNotNull(scanner(activity));
    }
}
