/*
 * Calls PhotoPresenter and H264Play directly under Robolectric, with no camera attached. The
 * dialog test feeds stream error codes through RawData and follows one error dialog as it shows,
 * stays hidden for a repeated code and changes its text. The H264Play tests check the start-code
 * search and that the decoder accepts a frame with leading bytes. The moisture tests send 0x86
 * command frames through CmdData and read the stored levels back from SPStoreManager.
 */
package com.talleto.skin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.pelbero.kernel.store.shared.SPStoreManager;
import com.quavavex.ipcplay.H264Play;
import com.talleto.skin.ui.PhotoActivity;
import com.talleto.skin.ui.presenter.PhotoPresenter;
import com.talleto.skin.utils.CameraConstances;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Rules of PhotoPresenter and H264Play called directly (no camera needed). */
@RunWith(SkinTestRunner.class)
public class PhotoPresenterRulesTest {

    /**
     * Puts the error code in RawData's second argument and zero or null in most others, then idles
     * the main looper so any dialog work the presenter posts runs before the caller asserts.
     */
    private static void rawError(PhotoPresenter presenter, int code) {
        presenter.RawData(1, code, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, null, 0);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void streamErrorsShowOneDialogPerNewCode() {
        // setup() runs the activity through create, start and resume, so the presenter belongs to
        // a live activity that can show a dialog.
        ActivityController<PhotoActivity> controller = Robolectric.buildActivity(PhotoActivity.class).setup();
        PhotoPresenter presenter = controller.get().getMvpPresenter();
        try {
            rawError(presenter, -998); // stream request failed: no dialog
            assertNull(ShadowDialog.getLatestDialog());
            rawError(presenter, -1000);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertTrue(PhotoPageTest.text(dialog).contains("-1000"));
            dialog.dismiss();
            rawError(presenter, -1000); // same code again: suppressed
            assertFalse(dialog.isShowing());
            // A new code after a dismissal reopens the same dialog object, which is why the later
            // assertions keep using the dialog variable.
            rawError(presenter, -999);
            assertTrue(dialog.isShowing());
            assertTrue(PhotoPageTest.text(dialog).contains("-999"));
            rawError(presenter, -5); // another code while shown: same dialog, new text
            assertTrue(PhotoPageTest.text(dialog).contains("-5"));
            assertSame(dialog, ShadowDialog.getLatestDialog());
        } finally {
            // Teardown sits in finally so the activity is destroyed even when an assertion fails,
            // and the idle lets its pending callbacks drain.
            controller.pause().stop().destroy();
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void findHeadFindsStartCodesAtAnOffset() {
        // The first array has a three-byte 0,0,1 at index 1 and the second a four-byte 0,0,0,1 at
        // index 2. In the third, the 1 comes before the zeros, so no start code is found and the
        // result is -1.
        assertEquals(1, H264Play.findHead(new byte[]{7, 0, 0, 1, 0x65, 0, 0}, 4));
        assertEquals(2, H264Play.findHead(new byte[]{7, 7, 0, 0, 0, 1, 0x67, 0, 0}, 6));
        assertEquals(-1, H264Play.findHead(new byte[]{5, 5, 5, 1, 0, 0, 0, 9, 9, 9}, 6));
    }

    @Test
    public void decoderTakesDataFromTheStartCodeOn() {
        H264Play play = new H264Play();
        // A Surface over SurfaceTexture(0) stands in for a display. Setup must report true before
        // any input is given.
        assertTrue(play.initPlayWidthSurface(new Surface(new SurfaceTexture(0)), 640, 480, 25));
        byte[] frame = {9, 9, 0, 0, 0, 1, 0x65, 1, 2};
        // The frame begins with two bytes before the start code, and InputRawData must still
        // accept it and return true.
        assertTrue(play.InputRawData(frame, frame.length));
        // The decoder is stopped before it is released, in that order.
        play.onStopMediaCodec();
        play.releaseMediaCodec();
    }

    @Test
    public void moistureEighteenCyclesThroughReplacementsAndWraps() {
        PhotoPresenter presenter = new PhotoPresenter();
        byte[] frame = {(byte) 0xAA, (byte) 0x86, 0, 0, 0, 0, 4, 0}; // 20 + (4 - 16) / 6 = 18
        List<Integer> saved = new ArrayList<>();
        // Seven identical frames are sent, and the stored moisture level is recorded after each
        // one.
        for (int i = 0; i < 7; i++) {
            presenter.CmdData(1, 0x86, 4, frame, frame.length);
            saved.add(SPStoreManager.getInstance().getInt(CameraConstances.MOISTURE_LEVEL));
        }
        // Every frame yields the same reading, yet the stored value steps from 30 to 35 and the
        // seventh frame wraps back to 30. So six values are used in turn before the cycle repeats.
        assertEquals(Arrays.asList(30, 31, 32, 33, 34, 35, 30), saved);
    }

    @Test
    public void moistureByteAbove127ReadsUnsigned() {
        // (byte) 200 holds -56 in Java, so the expected 50 only appears if the presenter reads
        // this byte as unsigned.
        byte[] frame = {(byte) 0xAA, (byte) 0x86, 0, 0, 0, 0, (byte) 200, 0}; // 20 + 184 / 6 = 50
        new PhotoPresenter().CmdData(1, 0x86, 200, frame, frame.length);
        assertEquals(50, SPStoreManager.getInstance().getInt(CameraConstances.MOISTURE_LEVEL));
        // The same reading is stored under both the moisture key and the dryness key.
        assertEquals(50, SPStoreManager.getInstance().getInt(CameraConstances.DRYNESS_LEVEL));
    }
}
