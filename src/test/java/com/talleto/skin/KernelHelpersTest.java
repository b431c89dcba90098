/*
 * Exercises helper classes in Robolectric's simulated Android environment, each test covering one
 * area. The areas are a key-value store with object and list serialisation and its import of an
 * older preferences file, and Wi-Fi lookup and configuration through the shadowed WifiManager.
 * They also include file MD5 and date formatting, a shared scheduled thread pool and its release,
 * and media-store rows for downloaded files. The rest covers the app's dialogs and their
 * callbacks, a timed loading dialog, a toast raised off the main thread and a WebView scroll hook.
 * Tests share only the application context and the helpers' static state, which some of them
 * reset.
 */
package com.talleto.skin;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.pelbero.kernel.security.SharePrefernceSec;
import com.pelbero.kernel.store.shared.SPStoreManager;
import com.pelbero.kernel.utils.DateFormater;
import com.pelbero.kernel.utils.DirectoryPath;
import com.pelbero.kernel.utils.ThreadUtils;
import com.pelbero.kernel.utils.WiFiUtils;
import com.talleto.skin.entity.UserInfo;
import com.talleto.skin.utils.DialogManager;
import com.talleto.skin.utils.FileTool;
import com.talleto.skin.utils.SuffixUtils;
import com.talleto.skin.utils.ToastUtil;
import com.talleto.skin.widget.DefaultIosSingleWidthSubContentDialog;
import com.talleto.skin.widget.DefaultIosWidthSubContentDialog;
import com.talleto.skin.widget.DefaultLoadingDialog;
import com.talleto.skin.widget.MyWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(SkinTestRunner.class)
public class KernelHelpersTest {
    /**
     * The Robolectric application context is passed to every helper that needs a Context.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void keyValueStoreRoundTripsObjectsAndListsMissingKeysAreEmpty() {
        // Round-trips a UserInfo through the singleton store and checks that the fields of its
        // nested Data object come back intact.
        SPStoreManager store = SPStoreManager.getInstance();
        UserInfo info = new UserInfo();
        info.responeCode = 200;
        // Data is an inner class, so it has to be created through an outer UserInfo instance.
        info.data = info.new Data();
        info.data.customerId = "C9";
        info.data.name = "Li";
        store.saveObject("user", info);
        UserInfo back = store.getObject("user", UserInfo.class);
        assertEquals(200, back.responeCode);
        assertEquals("C9", back.data.customerId);
        assertEquals("Li", back.data.name);
        // The list mixes a filled UserInfo with an empty one whose data is null, and both must
        // survive saving and loading.
        store.saveListObject("list", Arrays.asList(info, new UserInfo()));
        List<?> list = store.getListObject("list", UserInfo.class);
        assertEquals(2, list.size());
        assertEquals("Li", ((UserInfo) list.get(0)).data.name);
        // Missing keys give defaults rather than exceptions: null for strings, objects and lists,
        // 0 for ints and false for booleans.
        assertNull(store.getString("none"));
        assertNull(store.getObject("none", UserInfo.class));
        assertNull(store.getListObject("none", UserInfo.class));
        assertEquals(0, store.getInt("none"));
        assertFalse(store.getBoolean("none"));
    }

    @Test
    public void firstRunImportsAndClearsOldPreferences() {
        // Values go into the old "SPStoreManager" file before the secure store is first obtained
        // in this test, so the store finds them to import.
        SharedPreferences old = app.getSharedPreferences("SPStoreManager", Context.MODE_PRIVATE);
        old.edit().putString("k", "v").putInt("n", 7).commit();
        SharedPreferences store = SharePrefernceSec.getSharedPreferences();
        assertEquals("v", store.getString("k", null));
        assertEquals(7, SPStoreManager.getInstance().getInt("n"));
        // The import empties the old file, so its values now exist only in the new store.
        assertTrue(old.getAll().isEmpty());
    }

    /**
     * ScanResult exposes public fields, so a bare instance with only SSID and capabilities set is
     * enough for the Wi-Fi helpers.
     */
    private static ScanResult scan(String ssid, String caps) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.capabilities = caps;
        return r;
    }

    /**
     * Configured networks keep their SSID wrapped in double quotes, so the match uses the quoted
     * name. Returns null when no saved network matches.
     */
    private WifiConfiguration config(WifiManager wm, String ssid) {
        for (WifiConfiguration c : wm.getConfiguredNetworks()) {
            if (c.SSID.equals("\"" + ssid + "\"")) return c;
        }
        return null;
    }

    @Test
    public void wifiSavedNetworksAndNewConfigurations() {
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"Hicam-1\"";
        // The id returned by addNetwork is the value isConfiguration must report for a scan result
        // with the same name.
        int id = wm.addNetwork(saved);
        assertEquals(id, WiFiUtils.isConfiguration(scan("Hicam-1", "[ESS]"), app));
        // A scan result whose SSID has no saved configuration gives -1.
        assertEquals(-1, WiFiUtils.isConfiguration(scan("Hicam-2", "[ESS]"), app));
        // Removal takes the plain SSID, without quotes, and afterwards the lookup reports -1
        // again.
        WiFiUtils.removeNetId(app, "Hicam-1");
        assertEquals(-1, WiFiUtils.isConfiguration(scan("Hicam-1", "[ESS]"), app));

        // A WPA2 capability string in the scan result selects the pre-shared-key setup.
        ScanResult wpa = scan("Hicam-2", "[WPA2-PSK-CCMP][ESS]");
        assertTrue(WiFiUtils.connectToAP(wpa, "12345678", app));
        // connectToAP keeps the scan result it was given in a static field.
        assertSame(wpa, WiFiUtils.scanResult);
        WifiConfiguration c = config(wm, "Hicam-2");
        // The passphrase is stored wrapped in quotes, as WifiConfiguration expects for an ASCII
        // key.
        assertEquals("\"12345678\"", c.preSharedKey);
        assertTrue(c.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        // The shadow records the last enableNetwork call, with the network id as its first
        // element, so this shows the new configuration is the one enabled.
        assertEquals(c.networkId, (int) Shadows.shadowOf(wm).getLastEnabledNetwork().first);

        // With no WPA capability and an empty password, the network is configured as open with
        // KeyMgmt NONE and without WPA_PSK.
        assertTrue(WiFiUtils.connectToAP(scan("Hicam-3", "[ESS]"), "", app));
        c = config(wm, "Hicam-3");
        assertTrue(c.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertFalse(c.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        // The open network is found even when the scan result's capabilities string is empty.
        assertEquals(c.networkId, WiFiUtils.isConfiguration(scan("Hicam-3", ""), app));
    }

    @Test
    public void md5AndDates() throws Exception {
        File f = new File(app.getCacheDir(), "abc.txt");
        Files.write(f.toPath(), "abc".getBytes("UTF-8"));
        // This is the standard MD5 digest of "abc", written as 32 lowercase hex characters.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", DirectoryPath.getFileOfMd5(f.getPath()));
        // A missing file gives null. This overload takes a File, while the call above takes a path
        // string.
        assertNull(DirectoryPath.getFileOfMd5(new File(app.getCacheDir(), "missing")));

        long t = 1700000000000L; // 2023-11-14 22:13:20 UTC
        String p = "yyyy-MM-dd HH:mm:ss";
        // dateString formats in the default time zone, so it must match a plain SimpleDateFormat
        // with the same pattern.
        assertEquals(new SimpleDateFormat(p).format(t), DateFormater.dateString(t, p));
        TimeZone before = TimeZone.getDefault();
        try {
            // Swaps the default zone to GMT+08:00 when the current raw offset is zero and to GMT
            // otherwise, and expects the fixed text under it. The finally block puts the JVM's
            // zone back for later tests.
            TimeZone.setDefault(TimeZone.getTimeZone(before.getRawOffset() == 0 ? "GMT+08:00" : "GMT"));
            assertEquals("2023-11-14 22:13:20", DateFormater.formatDeviceGMT(t, p));
        } finally {
            TimeZone.setDefault(before);
        }
        assertEquals("2023-11-14", DateFormater.formatDeviceGMT(t, "yyyy-MM-dd"));
        // 'q' is not a SimpleDateFormat pattern letter, so building the formatter throws
        // IllegalArgumentException and dateString returns null.
        assertNull(DateFormater.dateString(t, "yyyy-qq"));
    }

    private static void await(CountDownLatch latch) throws InterruptedException {
        // Fails the test after 10 s instead of hanging when a task never runs.
        assertTrue(latch.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void threadPoolTasksAndRelease() throws Exception {
        CountDownLatch ran = new CountDownLatch(1);
        Thread test = Thread.currentThread();
        // The latch only counts down when the task runs on a thread other than the test's, so a
        // call run inline would time out.
        ThreadUtils.execute(() -> { if (Thread.currentThread() != test) ran.countDown(); });
        await(ran);
        long start = System.nanoTime();
        CountDownLatch delayed = new CountDownLatch(1);
        ThreadUtils.runDelayTask(delayed::countDown, 200);
        await(delayed);
        // The wall time measured from before scheduling must cover at least the 200 ms delay.
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(200));
        CountDownLatch three = new CountDownLatch(3);
        // With no initial delay and a 20 ms period, the task has to run three times within the 10
        // s wait.
        ThreadUtils.runCycleTask(three::countDown, 0, 20);
        await(three);

        // Keeps the current pool so it can be shown to terminate after surfaceDestroyed and to be
        // replaced afterwards.
        ScheduledExecutorService old = ThreadUtils.getCachedThreadPool();
        ThreadUtils.surfaceDestroyed();
        assertTrue(old.awaitTermination(5, TimeUnit.SECONDS));
        CountDownLatch again = new CountDownLatch(1);
        // execute still works after the release, and the pool reached through the getter is now a
        // new one.
        ThreadUtils.execute(again::countDown);
        await(again);
        assertNotSame(old, ThreadUtils.getCachedThreadPool());
    }

    @Test
    public void downloadedItemsGoToTheRightAlbumTable() throws Exception {
        SuffixUtils s = SuffixUtils.obtain();
        // Matching looks only at the suffix after the last dot, and both a lowercase mp4 and an
        // uppercase 3GP count as video.
        assertTrue(s.judgeFileType("/a/b.mp4") && s.judgeFileType("c.3GP"));
        // These all give false: mixed case, an image suffix, a bare name with no dot, and mp4
        // followed by a further path segment.
        assertFalse(s.judgeFileType("x.Mp4") || s.judgeFileType("p.jpg") || s.judgeFileType("mp4")
                || s.judgeFileType("a.mp4/b"));

        File video = new File(app.getCacheDir(), "clip.mp4");
        File photo = new File(app.getCacheDir(), "pic.png");
        Files.write(video.toPath(), new byte[10]);
        Files.write(photo.toPath(), new byte[3]);
        // A fixed modification time lets the photo row's date columns be checked exactly.
        photo.setLastModified(1700000000000L);
        FileTool.updateDownLoadItem2SystemAlbum(app, video, 4);
        FileTool.updateDownLoadItem2SystemAlbum(app, photo, 5);
        // A null file raises an exception inside the helper that is caught there, so no row is
        // inserted.
        FileTool.updateDownLoadItem2SystemAlbum(app, null, 0); // swallowed
        List<ShadowContentResolver.InsertStatement> rows =
                Shadows.shadowOf(app.getContentResolver()).getInsertStatements();
        // The shadow resolver records inserts in call order, so the video row comes first and the
        // photo row second.
        assertEquals(2, rows.size());
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, rows.get(0).getUri());
        ContentValues v = rows.get(0).getContentValues();
        assertEquals("video/mp4", v.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(video.getAbsolutePath(), v.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(10L, (long) v.getAsLong(MediaStore.MediaColumns.SIZE));
        // The int passed for the video ends up as its DESCRIPTION text, so 4 becomes "4".
        assertEquals("4", v.getAsString(MediaStore.Video.Media.DESCRIPTION));
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.get(1).getUri());
        v = rows.get(1).getContentValues();
        assertEquals("image/jpeg", v.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(1700000000000L, (long) v.getAsLong(MediaStore.Images.Media.DATE_TAKEN));
        // DATE_ADDED is in seconds, 1700000000000 ms / 1000 = 1700000000, while DATE_TAKEN keeps
        // the milliseconds.
        assertEquals(1700000000L, (long) v.getAsLong(MediaStore.Images.Media.DATE_ADDED));
        assertEquals(0, (int) v.getAsInteger(MediaStore.Images.Media.ORIENTATION));
    }

    /**
     * Reads the text of the TextView with the given id inside a shown dialog.
     */
    private static String text(android.app.Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void dialogsShowTextsAndCallBack() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> calls = new ArrayList<>();
        // The callback records which button was pressed, so the order of presses can be checked at
        // the end.
        DefaultIosWidthSubContentDialog.ConfirmCallBack cb = new DefaultIosWidthSubContentDialog.ConfirmCallBack() {
            public void confirm() { calls.add("confirm"); }
            public void cancel() { calls.add("cancel"); }
        };
        // With null strings, the content and sub-content texts come from the resource ids passed
        // next to them.
        DefaultIosWidthSubContentDialog two = DialogManager.showDefaultIosWidthSubContentDialog(act, 0,
                R.string.hint, cb, R.string.cancel, R.string.log_out, null, R.string.scan_error, null);
        two.show();
        assertEquals(app.getString(R.string.hint), text(two, R.id.content_tv));
        assertEquals(app.getString(R.string.scan_error), text(two, R.id.sub_content_tv));
        assertEquals(app.getString(R.string.cancel), text(two, R.id.cancel_btn));
        assertEquals(app.getString(R.string.log_out), text(two, R.id.confirm_btn));
        two.findViewById(R.id.cancel_btn).performClick();
        assertFalse(two.isShowing());
        // Passing "text" and "sub" as strings overrides the content resource, while 0 is given for
        // the button text ids.
        two = DialogManager.showDefaultIosWidthSubContentDialog(act, 0, R.string.hint, cb, 0, 0, "text", 0, "sub");
        two.show();
        assertEquals("text", text(two, R.id.content_tv));
        assertEquals("sub", text(two, R.id.sub_content_tv));
        two.findViewById(R.id.confirm_btn).performClick();
        assertFalse(two.isShowing());
        // Cancel calls cancel() and confirm calls confirm(), and each click also dismisses its
        // dialog.
        assertEquals(Arrays.asList("cancel", "confirm"), calls);

        DefaultIosSingleWidthSubContentDialog one = DialogManager.showDefaultIosSingleWidthSubContentDialog(act, 0,
                R.string.hint, null, R.string.confirm, 0, null, () -> calls.add("single"));
        one.show();
        assertEquals(app.getString(R.string.hint), text(one, R.id.content_tv));
        assertEquals(app.getString(R.string.confirm), text(one, R.id.confirm_btn));
        one.findViewById(R.id.confirm_btn).performClick();
        assertFalse(one.isShowing());
        // This dialog has a null callback and a sub-content resource, which makes the sub-content
        // view visible.
        one = DialogManager.showDefaultIosSingleWidthSubContentDialog(act, 0, 0, "c", 0, R.string.scan_error, null, null);
        one.show();
        assertEquals(View.VISIBLE, one.findViewById(R.id.sub_content_tv).getVisibility());
        assertEquals(app.getString(R.string.scan_error), text(one, R.id.sub_content_tv));
        // The second single-button dialog is never clicked, so only three calls are recorded.
        assertEquals(Arrays.asList("cancel", "confirm", "single"), calls);
    }

    @Test
    public void loadingDialogTimesOut() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicInteger timeouts = new AtomicInteger();
        DefaultLoadingDialog loading = DialogManager.showDefaultLoadingDialog(act, 0,
                R.string.login_in_wait_tip, true, 3000, timeouts::incrementAndGet);
        loading.show();
        assertEquals(app.getString(R.string.login_in_wait_tip), text(loading, R.id.show_tips));
        // Advancing the main looper clock by 2900 ms stays under the 3000 ms timeout, so the
        // dialog is still showing and nothing has fired.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertTrue(loading.isShowing());
        assertEquals(0, timeouts.get());
        // Another 200 ms brings the clock to 3100 ms, past 3000, so the callback fires once and
        // the dialog is dismissed.
        Shadows.shadowOf(act.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, timeouts.get());
        assertFalse(loading.isShowing());

        // Dismissing before the 1000 ms timeout must cancel it, so no callback follows.
        DefaultLoadingDialog dismissed = DialogManager.showDefaultLoadingDialog(act, 0, 0, true, 1000, timeouts::incrementAndGet);
        dismissed.show();
        dismissed.dismiss();
        // With timing turned off, the duration is ignored and the dialog stays up.
        DefaultLoadingDialog untimed = DialogManager.showDefaultLoadingDialog(act, 0, 0, false, 1000, timeouts::incrementAndGet);
        untimed.show();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // After 5 s more, the count is still the single timeout from the first dialog.
        assertEquals(1, timeouts.get());
        assertTrue(untimed.isShowing());
    }

    @Test
    public void toastFromAWorkerThreadShowsOnTheMainLooper() throws Exception {
        Thread worker = new Thread(() -> ToastUtil.showToastInThread(app, "上传完成"));
        worker.start();
        worker.join();
        // The toast is posted from the worker thread and only appears once the main looper runs.
        ShadowLooper.idleMainLooper();
        assertEquals("上传完成", ShadowToast.getTextOfLatestToast());
        // The cached static toast is cleared so later toasts are not affected by this one.
        ToastUtil.mToast = null;
    }

    @Test
    public void webViewScrollDoesNotThrow() {
        MyWebView web = new MyWebView(Robolectric.buildActivity(Activity.class).setup().get());
        web.scrollTo(0, 40);
        // onScrollChanged is called directly with a new y of 80 and an old y of 40. It must not
        // throw or move the view from the 40 set by scrollTo.
        web.onScrollChanged(0, 80, 0, 40);
        assertEquals(40, web.getScrollY());
    }
}
