/*
 * Robolectric tests of the launcher screen. They cover the sample photo and watermark buttons it
 * starts with, the about and settings screens its menu opens, and the loading of a gallery-picked
 * JPEG with its error and resize toasts. A last test decodes a photo from a stream. Each test
 * builds a fresh launcher through AppSupport and checks toasts, recorded intents and shown
 * bitmaps.
 */
package com.mivedex;

import static com.mivedex.AppSupport.launcher;
import static com.mivedex.AppSupport.photo;
import static com.mivedex.AppSupport.pick;
import static com.mivedex.AppSupport.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.EditTextPreference;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private static Bitmap shown(PGDashBoardActivity launcher) {
        return AppSupport.shown(launcher, R.id.layout_launcher_user_ip_image);
    }

    @Test
    public void startShowsTheSamplePhotoAndFiveWatermarkButtons() {
        PGDashBoardActivity launcher = launcher();

        Bitmap sample = shown(launcher);
        assertEquals(640, sample.getWidth());
        assertEquals(480, sample.getHeight());
        // The sample photo is one colour, so zero marked pixels means nothing was drawn over it at
        // start.
        assertEquals(0, AppSupport.marked(sample, AppSupport.SAMPLE_COLOUR));
        for (int id : new int[] {R.id.btn_wm_type_patterns_one_dba, R.id.btn_wm_type_dashed_cross_dba,
                R.id.btn_wm_type_qr_code_dba, R.id.btn_wm_type_copyright_stripe_dba,
                R.id.btn_wm_type_simple_text_image_dba}) {
            assertEquals(View.VISIBLE, launcher.findViewById(id).getVisibility());
        }
        assertEquals("instawatermark-free", launcher.getActionBar().getTitle());
    }

    @Test
    public void aboutOpensTheAboutScreen() {
        PGDashBoardActivity launcher = launcher();

        select(launcher, R.id.item_about_launcher_activity);

        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(PGAboutActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records the launcher's started intent, so the test builds the about
        // activity itself from that intent.
        PGAboutActivity about = Robolectric.buildActivity(PGAboutActivity.class, intent).setup().get();
        ViewGroup content = (ViewGroup) about.findViewById(android.R.id.content);
        // The about screen sets a bare TextView as its content, so it is the content frame's first
        // child.
        String shown = ((TextView) content.getChildAt(0)).getText().toString();
        assertTrue(shown, shown.startsWith("Insta WaterMark Free 1.0"));
    }

    /** Taps the preference at this position, types the text into its dialog and presses OK. */
    private static void edit(SettingsActivity settings, int position, String text) {
        // The preference is taken first because its EditText is the field that the dialog shows
        // and the typed text goes into.
        EditTextPreference preference = (EditTextPreference) settings.getPreferenceScreen().getPreference(position);
        shadowOf(settings.getListView()).performItemClick(position);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        preference.getEditText().setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the OK press posted to the main looper before the summary is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(text, preference.getSummary());
    }

    @Test
    public void settingsStoresBothTextsAndShowsThemAsSummaries() {
        PGDashBoardActivity launcher = launcher();
        select(launcher, R.id.item_settings_launcher_activity);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertEquals("mivedex", settings.findPreference("pref_wm_text").getSummary());

        edit(settings, 0, "My Mark");
        edit(settings, 1, "(c) Me 2026");

        assertEquals("My Mark", PreferenceManager.getDefaultSharedPreferences(settings)
                .getString("pref_wm_text", null));
        assertEquals("(c) Me 2026", PreferenceManager.getDefaultSharedPreferences(settings)
                .getString("pref_stripe_text", null));
        // Built without the intent, the second screen reads the stored values back from default
        // shared preferences, so they outlive the first screen.
        SettingsActivity reopened = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("(c) Me 2026", reopened.findPreference("pref_stripe_text").getSummary());
    }

    @Test
    public void choosePictureShowsAPickedJpegAndWarnsThatALargeOneIsResized() throws Exception {
        PGDashBoardActivity launcher = launcher();

        // The small photo is shown at its own 320-pixel width and unmarked, and the toast carries
        // the picked path.
        pick(launcher, photo("small.jpg", 320, 240, 0xFFC03030));
        assertEquals(320, shown(launcher).getWidth());
        assertEquals(0, AppSupport.marked(shown(launcher), 0xFFC03030));
        assertEquals(AppSupport.Gallery.pickedPath, ShadowToast.getTextOfLatestToast());

        // Sampled by 2 to 1599 x 1201, one pixel row over the save area, so the save is resized.
        pick(launcher, photo("large.JPEG", 3197, 2401, 0xFF30C030));
        assertEquals(639, shown(launcher).getWidth());
        // The toast gives the size the save is reduced to, 1597 X 1200, against the sampled 1599 x
        // 1201.
        assertEquals("Large Image : Image will be resized to 1597 X 1200", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void choosePictureRefusesOtherFormatsAndPathsWithoutExtension() {
        PGDashBoardActivity launcher = launcher();
        Bitmap sample = shown(launcher);

        // The gallery answers with this path string and no file behind it, so the toast comes from
        // the path alone, here its extension.
        pick(launcher, "/sdcard/DCIM/picked.png");
        assertEquals("Error : File Format Not Supported. Please Select JPEG/JPG Image",
                ShadowToast.getTextOfLatestToast());

        pick(launcher, "/sdcard/DCIM/picked");
        assertEquals("Error : Invalid Image File", ShadowToast.getTextOfLatestToast());

        // With a null path the gallery's cursor has no DATA column and no rows, which the launcher
        // reports as an invalid file.
        pick(launcher, null);
        assertEquals("Error : Invalid Image File", ShadowToast.getTextOfLatestToast());
        // The shown bitmap still equals the one taken before the picks, so none of the three
        // rejected picks replaced the sample.
        assertEquals(sample, shown(launcher));
    }

    @Test
    public void aPhotoStreamThatCannotRewindIsDecodedAndKeepsItsSaveSize() throws Exception {
        // A FileInputStream does not support mark and reset, so PGBitmap has to decode it without
        // a rewind; the 1280 x 960 photo previews at 640 wide yet keeps its full size for saving.
        PGBitmap photo = new PGBitmap(new FileInputStream(photo("stream.jpg", 1280, 960, 0xFFC03030)));

        assertEquals(640, photo.getmInputBitmap().getWidth());
        assertEquals(1280, photo.getmSaveImageWidth());
        assertEquals(960, photo.getmSaveImageHeight());
    }
}
