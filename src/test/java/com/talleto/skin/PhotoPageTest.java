/*
 * Drives PhotoActivity and its PhotoPresenter against a SkinCamera listening on port 90. Each test
 * opens the page and waits for the camera to see one command client and request 7. It then
 * triggers camera button presses, raw frames or lifecycle changes. It checks the request codes the
 * camera recorded, the paths and readings saved in SPStoreManager, database rows, dialogs, and
 * LightStateEvent and PowerOffEvent posts, which the test gathers by registering itself. Device
 * work runs on background threads, so checks poll through await, which also runs the Robolectric
 * main looper and advances its clock. Teardown destroys the page, waits until the camera has no
 * clients and resets static state.
 */
package com.talleto.skin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.pelbero.kernel.store.shared.SPStoreManager;
import com.talleto.skin.base.GreeDaoContext;
import com.talleto.skin.entity.LightStateEvent;
import com.talleto.skin.entity.PowerOffEvent;
import com.talleto.skin.entity.UserInfo;
import com.talleto.skin.entity.UserInfoDB;
import com.talleto.skin.ui.AnalyseActivity;
import com.talleto.skin.ui.PhotoActivity;
import com.talleto.skin.ui.SoulMainActivity;
import com.talleto.skin.ui.presenter.PhotoPresenter;
import com.talleto.skin.utils.CameraConstances;
import com.talleto.skin.utils.EventsUtils;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.net.BindException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import standin.SkinCamera;

/** The photo page against the stand-in camera, through native-lib, and the light and power-off countdown. */
@RunWith(SkinTestRunner.class)
public class PhotoPageTest {
    private SkinCamera cam;
    private ActivityController<PhotoActivity> controller;
    private PhotoActivity activity;
    private PhotoPresenter presenter;
    /**
     * Holds the labels posted by the subscriber methods below, in arrival order. It fills only in
     * tests that register this object.
     */
    private final List<Object> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // port 90 is the device's; wait while another test run on this machine holds it
        for (long end = System.currentTimeMillis() + 15000; cam == null; Thread.sleep(100)) {
            try {
                cam = new SkinCamera(90, "admin", "admin").start();
            } catch (BindException e) {
                // A bind failure is retried every 100 ms and rethrown once 15 s have passed.
                if (System.currentTimeMillis() > end) throw e;
            }
        }
        // On a device DCIM lies in the external storage root; Robolectric splits the two, and
        // FileProvider caches its roots statically across tests.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    @After
    public void tearDown() throws Exception {
        EventsUtils.unRegisterEvent(this);
        // Some tests destroy the page themselves, so it is only torn down when still alive.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // Waiting until the camera holds no command or video client keeps the next test's
        // one-client check in openPage accurate.
        await(20, () -> cam.commandClients() == 0 && cam.videoClients() == 0);
        cam.stop();
        // The burst drives the static startIndex past 12, so it is reset for the next test.
        PhotoPresenter.startIndex = 0;
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    @Subscribe
    public void onLight(LightStateEvent event) {
        events.add(event.isState() ? "light on" : "light off");
    }

    @Subscribe
    public void onPowerOff(PowerOffEvent event) {
        events.add("power off");
    }

    private void openPage() throws Exception {
        controller = Robolectric.buildActivity(PhotoActivity.class).setup();
        activity = controller.get();
        presenter = activity.getMvpPresenter();
        // The page counts as ready once exactly one command client is connected and request 7 has
        // been recorded.
        await(20, () -> cam.commandClients() == 1 && cam.requests().contains(7));
    }

    /** Polls until cond holds (max 15 s), running the main looper, its clock advanced tickMs each round. */
    static void await(long tickMs, BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("condition not met in 15 s");
            // Each round runs the tasks due on the main looper after advancing its clock by
            // tickMs. With a tick of 0, only tasks already due run.
            ShadowLooper.idleMainLooper(tickMs, TimeUnit.MILLISECONDS);
            // The real 20 ms pause lets the background threads that talk to the camera make
            // progress between rounds.
            Thread.sleep(20);
        }
    }

    static String text(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.content_tv)).getText().toString();
    }

    @Test
    public void pageOpensCommandAndVideoWithLightOnAndClosesThem() throws Exception {
        openPage(); // command client seen, light switched to white (7) when shown
        // The video stream starts from surface creation, which is called here directly because no
        // real GL surface exists.
        activity.liveViewRenderer.onSurfaceCreated(null, null);
        await(20, () -> cam.videoClients() == 1 && presenter.isPlayingVideo());
        controller.pause().stop().destroy();
        // Destroying the page must close both the command and the video connection.
        await(20, () -> cam.commandClients() == 0 && cam.videoClients() == 0);
    }

    @Test
    public void burstTakesThreePhotosInOrderAndClosesTheWaitDialog() throws Exception {
        openPage();
        cam.pressBurst();
        // A tick of 0 keeps the main clock still while waiting for the burst's wait dialog to
        // appear.
        await(0, () -> presenter.snapLoadingDialog != null && presenter.snapLoadingDialog.isShowing());
        // the clock stays still, so only the burst itself closes the dialog (no 7 s timeout);
        // it closes at once even while a device call holds the presenter
        for (long end = System.currentTimeMillis() + 15000; PhotoPresenter.startIndex <= 12; Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        CountDownLatch held = new CountDownLatch(1);
        AtomicBoolean released = new AtomicBoolean();
        // This thread holds the presenter's monitor for 2 s, so the main-looper work below runs
        // while a synchronized call would block.
        Thread deviceCall = new Thread(() -> {
            synchronized (presenter) {
                held.countDown();
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ignored) {
                }
                released.set(true);
            }
        });
        deviceCall.start();
        held.await();
        ShadowLooper.idleMainLooper();
        // released is still false, so the looper work, including closing the dialog, finished
        // while the lock was held.
        assertFalse(released.get());
        assertFalse(presenter.snapLoadingDialog.isShowing());
        deviceCall.join();
        // Waits until the burst timer is cleared and a request 7 has been recorded after the
        // request 13.
        await(0, () -> presenter.snapCountDownTimer == null && cam.requests().lastIndexOf(7) > cam.requests().indexOf(13));
        List<Integer> requests = cam.requests();
        List<Integer> burst = requests.subList(requests.indexOf(13), requests.size());
        // These are the first six requests from the request 13 onward, in the order the camera
        // received them.
        assertEquals(Arrays.asList(13, 1, 2, 4, 0, 7), burst.subList(0, 6));
        SPStoreManager sp = SPStoreManager.getInstance();
        for (String key : new String[]{CameraConstances.rgbPhotoPath, CameraConstances.uvPhotoPath, CameraConstances.plPhotoPath}) {
            assertNotNull(key, sp.getString(key));
        }
        // the moisture check (13) made the camera send its reading 52: 20 + 36 / 6
        await(0, () -> sp.getInt(CameraConstances.MOISTURE_LEVEL) == 26);
        // Dryness is 100 minus moisture throughout these tests, so 100 - 26 = 74.
        assertEquals(74, sp.getInt(CameraConstances.DRYNESS_LEVEL));
    }

    @Test
    public void shotsInTheSameSecondKeepTheirOwnFiles() throws Exception {
        openPage();
        // Sleeping to the next whole second puts both snaps in the same second. Their files must
        // differ anyway.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000); // both shots fall in one second
        presenter.snap(1, "白光", CameraConstances.strIp, false, false);
        presenter.snap(2, "UV抓拍", CameraConstances.strIp, false, false);
        SPStoreManager sp = SPStoreManager.getInstance();
        assertNotEquals(sp.getString(CameraConstances.rgbPhotoPath), sp.getString(CameraConstances.uvPhotoPath));
    }

    @Test
    public void anotherScreensLightOnLeavesTheLampAlone() throws Exception {
        openPage();
        // Only the event named for PhotoActivity is expected to produce a further request 7.
        EventsUtils.sendNormalEvent(new LightStateEvent(true, AnalyseActivity.class.getName()));
        EventsUtils.sendNormalEvent(new LightStateEvent(true, PhotoActivity.class.getName()));
        // Waits for a second request 7, after the one recorded when the page opened.
        await(20, () -> cam.requests().lastIndexOf(7) != cam.requests().indexOf(7));
        Thread.sleep(300);
        // After a further 300 ms, no request 0 has been sent.
        assertFalse(cam.requests().contains(0));
    }

    @Test
    public void freezeShowsPhotoOfCurrentLightAndUvAfterLightTwo() throws Exception {
        openPage();
        View cover = activity.findViewById(R.id.cover_photo_iv);
        cam.pressFreeze();
        // A freeze under the first light shows the cover photo and sends request 1.
        await(20, () -> cover.getVisibility() == View.VISIBLE && cam.requests().contains(1));
        activity.dismissCoverPhoto();
        cam.pressLight(2);
        // Pressing light 2 leads the page to send request 11.
        await(20, () -> cam.requests().contains(11));
        cam.pressFreeze();
        await(20, () -> cover.getVisibility() == View.VISIBLE && cam.requests().contains(2));
        // The freeze under light 2 sends request 2, never request 4.
        assertFalse(cam.requests().contains(4));
        // a shown photo is not one of the stored analysis photos
        assertNull(SPStoreManager.getInstance().getString(CameraConstances.uvPhotoPath));
        // retake after a freeze freezes again under the same light
        activity.snapAgainBtn.performClick();
        // Retaking after a freeze sends request 2 again under the same light.
        await(20, () -> cam.requests().lastIndexOf(2) != cam.requests().indexOf(2));
        // a freeze that the page closes on within its 100 ms delay is dropped
        presenter.CmdData(1, 0, 0, new byte[]{(byte) 0xAA, 5, 0, 0, 0, 0, 4}, 7);
        controller.pause().stop().destroy();
        // 200 ms covers the 100 ms delay, so the delayed work runs after destroy. The test passes
        // as long as nothing throws.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    @Test
    public void goingOnToTheAnalysisKeepsTheLightOn() throws Exception {
        openPage();
        EventsUtils.registerEvent(this);
        controller.pause();
        // AnalyseActivity is started between pause and stop, matching the order of a real move to
        // the analysis screen.
        Robolectric.buildActivity(AnalyseActivity.class).setup();
        controller.stop();
        // 301 s passes the power-off delay seen in the leaving test, yet neither a light-off nor a
        // power-off event may be posted.
        ShadowLooper.idleMainLooper(301, TimeUnit.SECONDS);
        assertFalse(events.contains("light off"));
        assertFalse(events.contains("power off"));
    }

    @Test
    public void wholePhotoThroughSystemCameraThenAnalysisAndBack() throws Exception {
        // Mounted external storage lets the presenter create the file the camera app is to save
        // into.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        openPage();
        View cover = activity.findViewById(R.id.cover_photo_iv);
        cam.pressWholePhoto();
        await(20, () -> Shadows.shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult capture = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The capture is started with request code 30.
        assertEquals(30, capture.requestCode);
        // Writes bytes into the file the presenter handed to the camera app, as that app would
        // have.
        Files.write(presenter.getTakePhotoFile().toPath(), new byte[]{1, 2, 3}); // what the camera app saved
        Shadows.shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        await(20, () -> cover.getVisibility() == View.VISIBLE);
        assertNotNull(SPStoreManager.getInstance().getString(CameraConstances.wholePhotoPath));
        activity.analyseBtn.performClick();
        Intent analyse = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(AnalyseActivity.class.getName(), analyse.getComponent().getClassName());
        // Result code 20000 from the analysis screen hides the cover photo.
        Shadows.shadowOf(activity).receiveResult(analyse, 20000, null);
        assertEquals(View.GONE, cover.getVisibility());
    }

    @Test
    public void powerOffButtonSendsTenAndReturnsToLauncher() throws Exception {
        openPage();
        cam.pressPowerOff();
        await(20, () -> cam.requests().contains(10) && activity.isFinishing()
                && Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(SoulMainActivity.class.getName(), next.getComponent().getClassName());
        // Masking the flags lets extra flags pass, as long as both NEW_TASK and CLEAR_TASK are
        // set.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, next.getFlags() & flags);
    }

    @Test
    public void moistureReadingIsSavedAndStoredForTheCustomer() throws Exception {
        UserInfo user = new UserInfo();
        UserInfo.Data data = user.new Data();
        data.setCustomerId("c-7");
        user.setData(data);
        SPStoreManager sp = SPStoreManager.getInstance();
        sp.saveObject(CameraConstances.loginUserInfo, user);
        openPage();
        cam.sendFrame(new byte[]{(byte) 0xAA, (byte) 0x86, 0, 0, 0, 0}); // short: dropped, channel lives on
        cam.sendMoisture(100); // 20 + 84 / 6 = 34
        // 100 - 34 = 66, since dryness is the complement of moisture.
        await(20, () -> sp.getInt(CameraConstances.DRYNESS_LEVEL) == 66);
        assertEquals(34, sp.getInt(CameraConstances.MOISTURE_LEVEL));
        // The reading is also stored as one database row with moisture "34".
        await(20, () -> rows().size() == 1 && "34".equals(rows().get(0).getMoisture()));
        cam.sendMoisture(4); // 20 + (-12) / 6 = 18: replaced by 30, then 31
        await(20, () -> sp.getInt(CameraConstances.DRYNESS_LEVEL) == 70);
        assertEquals(30, sp.getInt(CameraConstances.MOISTURE_LEVEL));
        cam.sendMoisture(4);
        // The second reading of 4 gives moisture 31, and dryness is 100 - 31 = 69.
        await(20, () -> sp.getInt(CameraConstances.DRYNESS_LEVEL) == 69);
        await(20, () -> "31".equals(rows().get(0).getMoisture()));
        // The customer's existing row is updated in place, so there is still only one.
        assertEquals(1, rows().size());
        assertEquals("c-7", rows().get(0).getCustomerId());
        assertEquals("69", rows().get(0).getDryness());
    }

    private static List<UserInfoDB> rows() {
        // Clearing the session drops cached entities, so loadAll returns what is actually in the
        // database.
        GreeDaoContext.obtain().getDaoSession().clear();
        return GreeDaoContext.obtain().getDaoSession().getUserInfoDBDao().loadAll();
    }

    @Test
    public void failedSnapShowsDialogUnlessSilent() throws Exception {
        openPage();
        // With the silent flag set, a failed snap shows no dialog.
        presenter.snap(7, "no picture", CameraConstances.strIp, true, false);
        ShadowLooper.idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());
        // Without the silent flag, the same failure shows a dialog with the snap_failed text.
        presenter.snap(7, "no picture", CameraConstances.strIp, false, false);
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.snap_failed), text(dialog));
        dialog.dismiss();
        // Stopping the camera makes the next snap fail on its connection.
        cam.stop();
        presenter.snap(1, "white", CameraConstances.strIp, false, false);
        ShadowLooper.idleMainLooper();
        // The dialog dismissed above is the one shown again for the new failure.
        assertTrue(dialog.isShowing());
    }

    @Test
    public void wrongPasswordGivesErrorDialog() throws Exception {
        // The static password is changed for this test only, and the finally block restores it for
        // later tests.
        CameraConstances.strPassword = "secret";
        try {
            controller = Robolectric.buildActivity(PhotoActivity.class).setup();
            activity = controller.get();
            // Surface creation starts the video login, which fails with the wrong password.
            activity.liveViewRenderer.onSurfaceCreated(null, null);
            await(20, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            // The error dialog's text includes the code -999.
            assertTrue(text(ShadowDialog.getLatestDialog()).contains("-999"));
        } finally {
            CameraConstances.strPassword = "admin";
        }
    }

    @Test
    public void leavingThePageTurnsLightOffThenPowersOffAndComingBackCancels() throws Exception {
        openPage();
        EventsUtils.registerEvent(this);
        controller.pause().stop();
        // Leaving for 5 s and then returning must cancel the pending light-off and power-off.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        controller.restart().resume();
        ShadowLooper.idleMainLooper(301, TimeUnit.SECONDS);
        // After 301 s back on the page, the only event is the light-on sent on resume.
        assertEquals(Arrays.asList("light on"), events);
        events.clear();
        controller.pause().stop();
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        // 8 s after leaving, nothing has been posted yet.
        assertTrue(events.isEmpty());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // By 10 s after leaving, the light-off has been posted.
        assertEquals(Arrays.asList("light off"), events);
        await(0, () -> cam.requests().contains(0));
        ShadowLooper.idleMainLooper(290, TimeUnit.SECONDS);
        // Another 290 s brings the total to 300 s after leaving, when the power-off follows.
        assertEquals(Arrays.asList("light off", "power off"), events);
        // Power-off also sends request 10 and finishes the page.
        await(0, () -> cam.requests().contains(10) && activity.isFinishing());
    }
}
