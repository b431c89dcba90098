/*
 * Tests the app's upgrade flow against a local SkinServer that reports a version and serves an
 * APK. The flow runs from the job service's check, through the sticky NewPushAppEvent and the
 * offer dialog, to the download dialog with its progress and the install intent; other tests cover
 * a failed download, a cached APK and cancel. Each test starts its own server and points ApiHttp
 * at it through a system property. tearDown undoes the property, the launcher, the idle callback,
 * sticky events and isCheckUpgrade, so no test sees another's state.
 */
package com.talleto.skin;

import static com.talleto.skin.ReportUploadTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.pelbero.kernel.utils.DirectoryPath;
import com.talleto.skin.biz.api.ApiHttp;
import com.talleto.skin.biz.job.UpdateUserInofJobService;
import com.talleto.skin.entity.NewPushAppEvent;
import com.talleto.skin.entity.UpgradeBean;
import com.talleto.skin.ui.SoulMainActivity;
import com.talleto.skin.utils.CameraConstances;
import com.talleto.skin.utils.EventsUtils;
import com.talleto.skin.utils.SystemUtils;
import com.talleto.skin.utils.ToastUtil;
import com.talleto.skin.widget.DownLoadAppProgressDialog;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.SkinServer;

@RunWith(SkinTestRunner.class)
public class UpgradeTest {
    /** APK-like zip with the app's manifest, versionName 1.0.0. */
    private static final File APK = new File("target/resources.ap_");
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = Shadows.shadowOf(app);
    /**
     * The file the tests expect the download to be saved as, and that the cache test seeds.
     */
    private final File cached = new File(DirectoryPath.getDownLoadApp(), CameraConstances.SAVE_APP_NAME);
    private SkinServer server;
    private ActivityController<SoulMainActivity> launcher;

    private void startServer(String version, File apk) throws Exception {
        // Port 0 lets the server take a free port; baseUrl() then carries that port.
        server = new SkinServer(0, null, version, apk).start();
        System.setProperty(ApiHttp.SERVER_PROPERTY, server.baseUrl());
    }

    /**
     * FileProvider keeps its roots in a static map, but each test has a new storage dir; the app's
     * shared toast may belong to an earlier test's application.
     */
    @Before
    @After
    public void resetStatics() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        ToastUtil.mToast = null;
    }

    @After
    public void tearDown() {
        if (launcher != null) {
            // Runs the rest of the activity's lifecycle so it does not outlive its test.
            launcher.pause().stop().destroy();
        }
        if (server != null) {
            server.stop();
        }
        System.clearProperty(ApiHttp.SERVER_PROPERTY);
        // Removes the idle callback that installedVersionOnServerPostsNoEvent sets on the client.
        ApiHttp.obtain().getOkHttpClient().dispatcher().setIdleCallback(null);
        EventsUtils.removeAllStickyEvent();
        CameraConstances.isCheckUpgrade = false;
    }

    private void startUpgradeCheck() {
        // The flag is cleared first, so the assertion below shows that this onStartJob call set
        // it.
        CameraConstances.isCheckUpgrade = false;
        Robolectric.buildService(UpdateUserInofJobService.class).create().get().onStartJob(null);
        assertTrue(CameraConstances.isCheckUpgrade);
    }

    /** Delivers the event to a live launcher and confirms its dialog; returns the download dialog. */
    private DownLoadAppProgressDialog confirmOffer(String url, String version) {
        if (launcher == null) {
            // A launcher built earlier in the test is reused; per the doc comment, the event needs
            // a live launcher to show its dialog.
            launcher = Robolectric.buildActivity(SoulMainActivity.class).setup();
        }
        UpgradeBean bean = new UpgradeBean();
        bean.setNewApkUrl(url);
        bean.setNewApkVersion(version);
        bean.setUpgradeDescribe("fixes");
        EventsUtils.sendNormalEvent(new NewPushAppEvent(bean));
        // Runs the main-thread work the event posted, so the offer dialog is showing before its
        // button is clicked.
        ShadowLooper.idleMainLooper();
        // Confirming the offer opens the download dialog, which then becomes the latest dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        return (DownLoadAppProgressDialog) ShadowDialog.getLatestDialog();
    }

    private void assertInstallIntent() {
        // This consumes the started intent, and a null here fails with a NullPointerException.
        Intent install = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The data URI must come from the app's FileProvider and name the saved APK.
        assertEquals(CameraConstances.providerAuthority, install.getData().getAuthority());
        assertTrue(install.getData().getPath().endsWith("/" + CameraConstances.SAVE_APP_NAME));
    }

    @Test
    public void newerServerVersionOffersDownloadWithProgressAndInstall() throws Exception {
        startServer("1.0.1", APK);
        launcher = Robolectric.buildActivity(SoulMainActivity.class).setup();
        startUpgradeCheck();
        // await polls the condition until the offer dialog appears from the asynchronous check.
        await(() -> ShadowDialog.getLatestDialog() != null);

        NewPushAppEvent sticky = EventBus.getDefault().getStickyEvent(NewPushAppEvent.class);
        assertEquals(server.baseUrl() + SkinServer.APK_PATH, sticky.getUpgradeBean().getNewApkUrl());
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.new_app_version, "1.0.1"),
                ((TextView) offer.findViewById(R.id.content_tv)).getText().toString());
        assertEquals(SkinServer.DEFAULT_DESCRIBE,
                ((TextView) offer.findViewById(R.id.sub_content_tv)).getText().toString());

        offer.findViewById(R.id.confirm_btn).performClick();
        DownLoadAppProgressDialog download = (DownLoadAppProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(download.isShowing());
        // peek leaves the intent in place for assertInstallIntent to take.
        await(() -> shadowApp.peekNextStartedActivity() != null);
        assertInstallIntent();
        assertFalse(download.isShowing());
        assertEquals(APK.length(), cached.length());
        // The progress bar's maximum is the APK's byte length cast to int.
        assertEquals((int) APK.length(), download.progress.getMax());
    }

    @Test
    public void installedVersionOnServerPostsNoEvent() throws Exception {
        startServer("1.0.0", APK);
        AtomicBoolean done = new AtomicBoolean();
        // The dispatcher calls this once it has no calls left, so the check's request has finished
        // before the sticky event is examined.
        ApiHttp.obtain().getOkHttpClient().dispatcher().setIdleCallback(() -> done.set(true));
        startUpgradeCheck();
        await(done::get);
        assertNull(EventBus.getDefault().getStickyEvent(NewPushAppEvent.class));
    }

    @Test
    public void failedDownloadDismissesAndToasts() throws Exception {
        startServer("1.0.1", null); // no APK: 404
        // The URL names APK_PATH, which this server cannot serve.
        DownLoadAppProgressDialog download = confirmOffer(server.baseUrl() + SkinServer.APK_PATH, "1.0.1");
        await(() -> !download.isShowing());
        assertEquals(app.getString(R.string.download_app_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowApp.getNextStartedActivity());
    }

    @Test
    public void cachedApkOfSameVersionInstallsAndOlderOneIsReplaced() throws Exception {
        cached.getParentFile().mkdirs();
        // Seeds the cache with the 1.0.0 APK, and the next line confirms the app reads that
        // version from it.
        Files.copy(APK.toPath(), cached.toPath());
        assertEquals("1.0.0", SystemUtils.getVersionNameFromApk(app, cached.getPath()));
        File newer = File.createTempFile("newer", ".apk");
        newer.deleteOnExit();
        // 64 KiB of zero bytes; after the download only the length of this file is compared.
        Files.write(newer.toPath(), new byte[64 * 1024]);
        startServer("1.0.1", newer);

        // The offered version matches the cached 1.0.0, so the test expects no download mission
        // for the /none URL and an install of the cached file right away.
        DownLoadAppProgressDialog same = confirmOffer(server.baseUrl() + "/none", "1.0.0");
        assertNull(same.mission);
        assertInstallIntent();
        // Closes this dialog before the second offer.
        same.findViewById(R.id.cancel_download_tv).performClick();

        // 1.0.1 differs from the cached 1.0.0, so the download should overwrite it; the cached
        // length then equals the 64 KiB file's.
        DownLoadAppProgressDialog update = confirmOffer(server.baseUrl() + SkinServer.APK_PATH, "1.0.1");
        await(() -> shadowApp.peekNextStartedActivity() != null);
        assertInstallIntent();
        assertEquals(newer.length(), cached.length());
        assertFalse(update.isShowing());
    }

    @Test
    public void cancelStopsRunningDownloadAndDismisses() throws Exception {
        // A loopback socket with backlog 1 that accepts the connection but never answers, so the
        // download stays in progress.
        try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // A 10 s accept timeout makes the test fail instead of hanging when no request
            // arrives.
            stalled.setSoTimeout(10_000);
            DownLoadAppProgressDialog download = confirmOffer(
                    "http://127.0.0.1:" + stalled.getLocalPort() + SkinServer.APK_PATH, "1.0.1");
            try (Socket connection = stalled.accept()) {
                connection.setSoTimeout(10_000);
                // Cancel is clicked while the request is still waiting for a response.
                download.findViewById(R.id.cancel_download_tv).performClick();
                assertFalse(download.isShowing());
                InputStream in = connection.getInputStream();
                // read returns -1 only once the client closes the connection, so the loop shows
                // that cancel closed it; the 10 s read timeout fails the test otherwise.
                while (in.read() != -1) {
                    // drains the request until the client hangs up
                }
            }
            // Lets any late main-thread work run before the test checks that neither an install
            // nor a failure toast followed.
            ShadowLooper.idleMainLooper();
            assertNull(shadowApp.getNextStartedActivity());
            assertNull(ShadowToast.getTextOfLatestToast());
        }
    }
}
