/*
 * Robolectric tests of the analysis page. Each test seeds stored photo Uris and moisture or
 * dryness levels, then builds AnalyseActivity through setup. It then checks which selection marker
 * shows, which frames and texts are visible, whether the no-photo dialog appears, and that leaving
 * finishes with result code 20000. Every click is followed by idling the main looper, so work the
 * click posts runs before the checks.
 */
package com.talleto.skin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import com.pelbero.kernel.store.shared.SPStoreManager;
import com.talleto.skin.ui.AnalyseActivity;
import com.talleto.skin.utils.CameraConstances;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(SkinTestRunner.class)
public class AnalysePageTest {
    /**
     * Selection markers in layout order; selected reports the visible ones in this same order.
     */
    private static final int[] SELECTS = {R.id.whole_photo_select, R.id.uv_select, R.id.pl_select, R.id.rgb_select};

    /**
     * Stores a file:// Uri of a photo that is not there: Android and Glide then fail to decode it
     * quietly. A real file would make ImageView.setImageURI throw under Robolectric on JDK 17
     * (closing its descriptor needs --add-opens java.base/java.io, Robolectric issue 7456).
     */
    private static void storePhoto(String key) {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), key + ".jpg");
        // The photo's Uri string is stored under the given key, which is where the page reads each
        // photo from.
        SPStoreManager.getInstance().saveString(key, Uri.fromFile(photo).toString());
    }

    /** Ids of the visible selection markers, in layout order. */
    private static String selected(AnalyseActivity a) {
        StringBuilder sb = new StringBuilder();
        for (int id : SELECTS) {
            if (a.findViewById(id).getVisibility() == View.VISIBLE) {
                sb.append(a.getResources().getResourceEntryName(id)).append(' ');
            }
        }
        // Empty when no marker is visible. With only the UV marker visible, the result is
        // uv_select.
        return sb.toString().trim();
    }

    private static int visibility(AnalyseActivity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    @Test
    public void showsPhotosUvFirstSwitchesOnTapAndBackAnswers20000() {
        storePhoto(CameraConstances.wholePhotoPath);
        storePhoto(CameraConstances.uvPhotoPath);
        storePhoto(CameraConstances.plPhotoPath);
        storePhoto(CameraConstances.rgbPhotoPath);
        SPStoreManager.getInstance().saveInt(CameraConstances.MOISTURE_LEVEL, 35);
        AnalyseActivity a = Robolectric.buildActivity(AnalyseActivity.class).setup().get();

        // With all four photos stored, the UV photo is selected first.
        assertEquals("uv_select", selected(a));
        // The RGB view's tag holds a Uri, so the stored string is parsed before comparing.
        assertEquals(Uri.parse(SPStoreManager.getInstance().getString(CameraConstances.rgbPhotoPath)),
                a.findViewById(R.id.rgb_iv).getTag());
        assertNull(ShadowDialog.getLatestDialog());
        TextView moisture = a.findViewById(R.id.moisture_tv);
        assertEquals(View.VISIBLE, moisture.getVisibility());
        // Moisture 35 appears in the hint together with the range 20 to 60.
        assertEquals(a.getString(R.string.moisture_hint, "35% (20 - 60) %"), moisture.getText().toString());
        // No dryness level was stored, and its text is invisible.
        assertEquals(View.INVISIBLE, visibility(a, R.id.dryness_tv));

        // Picking RGB moves the marker and hides the face box background.
        a.findViewById(R.id.rgb_fly).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("rgb_select", selected(a));
        assertEquals(View.INVISIBLE, visibility(a, R.id.user_face_box_bg));
        a.findViewById(R.id.whole_photo_fly).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("whole_photo_select", selected(a));

        // The page's back button here, and system back in the next test, both finish with 20000.
        a.findViewById(R.id.back_tv).performClick();
        assertTrue(a.isFinishing());
        assertEquals(20000, Shadows.shadowOf(a).getResultCode());
    }

    @Test
    public void noPhotoShowsDialogAndSystemBackAnswers20000() {
        SPStoreManager.getInstance().saveInt(CameraConstances.DRYNESS_LEVEL, 50);
        AnalyseActivity a = Robolectric.buildActivity(AnalyseActivity.class).setup().get();

        // With no photo stored, a dialog is already showing after setup; the other tests assert
        // there is none.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView content = dialog.findViewById(R.id.content_tv);
        assertEquals(a.getString(R.string.none_snap_tip), content.getText().toString());
        // All four photo frames stay invisible, and so does the moisture text, since only dryness
        // was stored.
        for (int id : new int[]{R.id.whole_photo_fly, R.id.uv_fly, R.id.pl_fly, R.id.rgb_fly, R.id.moisture_tv}) {
            assertEquals(View.INVISIBLE, visibility(a, id));
        }
        TextView dryness = a.findViewById(R.id.dryness_tv);
        // Dryness 50 appears in the hint together with the range 40 to 80.
        assertEquals(a.getString(R.string.dry_ness_hint, "50% (40 - 80) %"), dryness.getText().toString());
        assertEquals("", selected(a));

        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(20000, Shadows.shadowOf(a).getResultCode());
    }

    @Test
    public void withoutUvNothingIsPreselectedAndNoDialog() {
        // Only the PL photo is stored. There is no dialog and no preselection, and the frame for
        // the missing UV photo is hidden. The face box background stays visible until a photo is
        // picked.
        storePhoto(CameraConstances.plPhotoPath);
        AnalyseActivity a = Robolectric.buildActivity(AnalyseActivity.class).setup().get();

        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("", selected(a));
        assertEquals(View.VISIBLE, visibility(a, R.id.user_face_box_bg));
        assertEquals(View.INVISIBLE, visibility(a, R.id.uv_fly));
        a.findViewById(R.id.pl_fly).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("pl_select", selected(a));
        assertEquals(View.INVISIBLE, visibility(a, R.id.user_face_box_bg));
    }
}
