/*
 * Robolectric tests that open each of the launcher's five watermark screens, change their
 * controls, drag their previews and save. AppSupport.open and settle wait for a screen's worker
 * threads, so previews can be read right after each action. Saved JPEGs are judged by counting
 * pixels that differ from the known one-colour photo, and save also checks the share intent and
 * deletes the file. The helpers here count drawn pixels, freeze bitmaps, send touch sequences and
 * read an ImageView's translation.
 */
package com.mivedex;

import static com.mivedex.AppSupport.SAMPLE_COLOUR;
import static com.mivedex.AppSupport.launcher;
import static com.mivedex.AppSupport.marked;
import static com.mivedex.AppSupport.menu;
import static com.mivedex.AppSupport.open;
import static com.mivedex.AppSupport.save;
import static com.mivedex.AppSupport.savedDir;
import static com.mivedex.AppSupport.select;
import static com.mivedex.AppSupport.settle;
import static com.mivedex.AppSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WatermarkScreensTest {

    /**
     * Counts pixels with any alpha, which are the drawn part of an otherwise transparent watermark
     * layer.
     */
    private static int opaque(Bitmap layer) {
        int count = 0;
        for (int y = 0; y < layer.getHeight(); y++) {
            for (int x = 0; x < layer.getWidth(); x++) {
                if (Color.alpha(layer.getPixel(x, y)) != 0) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * An immutable ARGB copy keeps a preview as it was, even if the screen later changes or reuses
     * that bitmap.
     */
    private static Bitmap copy(Bitmap bitmap) {
        return bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    /** Drags the view from one of its points by the given offset, as a finger does. */
    private static void drag(View view, float dx, float dy) {
        // All three events share one time and start at view point (100, 100), so down, a single
        // move by the offset and up make a one-step drag.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
    }

    /**
     * The matrix's translation is the top-left offset at which the view draws its image.
     */
    private static float[] position(ImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return new float[] {values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]};
    }

    @Test
    public void patternsPreviewsTilesAndSavesTheWatermarkedSample() throws Exception {
        PGProcessActivity patterns =
                open(launcher(), R.id.btn_wm_type_patterns_one_dba, PGProcessActivity.class);

        Bitmap layer = shown(patterns, R.id.imview_wm_image);
        assertEquals(640, layer.getWidth());
        // Every pixel of the 640 x 480 layer has alpha, so the tiled pattern covers the whole
        // photo.
        assertEquals(640 * 480, opaque(layer));
        assertEquals("Patterns", patterns.getActionBar().getTitle());
        ((SeekBar) patterns.findViewById(R.id.sb_alpha)).setProgress(255);
        assertEquals(255, ((ImageView) patterns.findViewById(R.id.imview_wm_image)).getImageAlpha());

        Bitmap saved = save(patterns, R.id.btn_apply_wm);
        assertEquals(640, saved.getWidth());
        // Every saved pixel differs from the sample colour by more than 30, so the tile reached
        // the whole saved image.
        assertEquals(640 * 480, marked(saved, SAMPLE_COLOUR));
        // At full alpha the half-transparent tile darkens the photo by half.
        assertEquals(0, marked(Bitmap.createBitmap(saved, 0, 0, 8, 8), 0xFF3E4E62));

        patterns.findViewById(R.id.btn_cancle_wm).performClick();
        assertTrue(patterns.isFinishing());
    }

    @Test
    public void patternsSubTypesAndTheTextImageSwitchRedrawThePreview() throws Exception {
        PGProcessActivity patterns =
                open(launcher(), R.id.btn_wm_type_patterns_one_dba, PGProcessActivity.class);
        assertEquals(View.GONE, patterns.findViewById(R.id.btn_wm_cross_dashed_subtype_rotated).getVisibility());
        Bitmap previous = copy(shown(patterns, R.id.imview_wm_image));

        // Each subtype, ending with none, must give a preview that differs from the one before it
        // and still draws something.
        for (int id : new int[] {R.id.btn_wm_pat_sub_type_rotated, R.id.btn_wm_pat_sub_type_boxes,
                R.id.btn_wm_pat_sub_type_rotated_wo_lines, R.id.btn_wm_sub_type_none}) {
            settle(() -> patterns.findViewById(id).performClick());
            Bitmap layer = copy(shown(patterns, R.id.imview_wm_image));
            assertFalse(layer.sameAs(previous));
            assertTrue(opaque(layer) > 0);
            previous = layer;
        }
        // A second tap while the first tap's preview is still being made, a few times over as
        // the threads may meet at any point.
        for (int round = 0; round < 10; round++) {
            settle(() -> {
                // Keeps the current watermark object so that the wait below can tell when the
                // rotated preview's worker has replaced it.
                Object watermark = ReflectionHelpers.getField(patterns, "mWaterMarkBmp");
                patterns.findViewById(R.id.btn_wm_pat_sub_type_rotated).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                // Until that preview has let the old watermark go, or is already done.
                while (ReflectionHelpers.getField(patterns, "mWaterMarkBmp") == watermark) {
                    Thread.yield();
                }
                // settle returns this click's result and then joins each new worker, so both
                // previews finish before the next round.
                return patterns.findViewById(R.id.btn_wm_sub_type_none).performClick();
            });
        }
        // Whatever order the workers finished in, the last tap, none, decides the preview, which
        // must match the none preview kept from the first loop.
        assertTrue(shown(patterns, R.id.imview_wm_image).sameAs(previous));

        settle(() -> select(patterns, R.id.item_wm_pat_type_image));
        assertEquals("Watemark Type Image", ShadowToast.getTextOfLatestToast());
        Bitmap image = shown(patterns, R.id.imview_wm_image);
        assertFalse(image.sameAs(previous));
        // Pixel (64, 64) of the image preview is expected to be opaque in this colour, which no
        // text preview matched above.
        assertEquals(0xFFFF8C00, image.getPixel(64, 64));
        // A repeat selection only toasts that the type is already image, so the test runs it
        // without settle.
        select(patterns, R.id.item_wm_pat_type_image);
        assertEquals("Watemark Type Already Image", ShadowToast.getTextOfLatestToast());
        settle(() -> select(patterns, R.id.item_wm_pat_type_text));
        assertTrue(shown(patterns, R.id.imview_wm_image).sameAs(previous));
    }

    @Test
    public void dashedCrossDrawsOneCrossOverThePhotoAndSavesIt() throws Exception {
        PGProcessActivity cross =
                open(launcher(), R.id.btn_wm_type_dashed_cross_dba, PGProcessActivity.class);
        // The cross screen hides the pattern subtype buttons, the reverse of what the patterns
        // screen hides.
        assertEquals(View.GONE, cross.findViewById(R.id.btn_wm_pat_sub_type_rotated).getVisibility());
        assertEquals("Simple Watermark", cross.getActionBar().getTitle());
        int plain = opaque(shown(cross, R.id.imview_wm_image));
        assertTrue(plain > 0 && plain < 640 * 480 / 4);

        settle(() -> cross.findViewById(R.id.btn_wm_cross_dashed_subtype_rotated).performClick());
        Bitmap rotated = shown(cross, R.id.imview_wm_image);
        assertNotEquals(plain, opaque(rotated));

        Bitmap saved = save(cross, R.id.btn_apply_wm);
        int marks = marked(saved, SAMPLE_COLOUR);
        // Between 1000 pixels and a quarter of the photo are marked, so the cross reached the save
        // without covering it.
        assertTrue(marks > 1000 && marks < 640 * 480 / 4);
    }

    @Test
    public void qrCodeIsDraggedWithinThePhotoAndSavedWhereItWasLeft() throws Exception {
        PGQRProcessActivity qr =
                open(launcher(), R.id.btn_wm_type_qr_code_dba, PGQRProcessActivity.class);
        ImageView code = (ImageView) qr.findViewById(R.id.imgview_qrcode_image);
        ImageView photo = (ImageView) qr.findViewById(R.id.img_input_image_qrcode);
        // Scale turns photo pixels into view pixels, as the 640-wide photo is fitted to the view's
        // width, and the code is expected to be 160 photo pixels wide on screen.
        float scale = photo.getWidth() / 640f;
        int size = shown(qr, R.id.imgview_qrcode_image).getWidth();
        assertEquals(Math.round(160 * scale), size);
        float[] topLeft = position(code);

        // A drag far past the corner is clamped, and the code's far edge stops short of the view's
        // edge by the start offset, so that offset acts as a margin on both sides.
        drag(code, 5000, 5000);
        assertEquals(photo.getWidth() - topLeft[0] - size, position(code)[0], 0.01);
        assertEquals(photo.getHeight() - topLeft[1] - size, position(code)[1], 0.01);
        // A drag far back returns the code exactly to its starting corner, the clamp's other end.
        drag(code, -5000, -5000);
        assertEquals(topLeft[0], position(code)[0], 0.01);
        assertEquals(topLeft[1], position(code)[1], 0.01);
        // Moves the code 40 x 20 photo pixels from its start, where the save is then expected to
        // place it.
        drag(code, 40 * scale, 20 * scale);

        Bitmap saved = save(qr, R.id.btn_apply_wm_qrcode);
        assertEquals(640, saved.getWidth());
        // About 160 x 160 saved pixels are marked, within 640 either way, so the code is saved at
        // its full 160-pixel photo size.
        assertEquals(160 * 160, marked(saved, SAMPLE_COLOUR), 4 * 160);
        // A 150 x 150 square inset by 5 from (40, 20) is wholly marked, so the code sits at the
        // dragged offset in the saved photo.
        assertEquals(150 * 150, marked(Bitmap.createBitmap(saved, 40 + 5, 20 + 5, 150, 150), SAMPLE_COLOUR));
    }

    @Test
    public void copyrightStripeIsInvertedDraggedAndSaved() throws Exception {
        PGCopyRightStripeProcess stripe =
                open(launcher(), R.id.btn_wm_type_copyright_stripe_dba, PGCopyRightStripeProcess.class);
        ImageView preview = (ImageView) stripe.findViewById(R.id.imgview_cpystripe_image_csa);
        ImageView photo = (ImageView) stripe.findViewById(R.id.img_input_image_cpystripe_csa);
        float scale = photo.getWidth() / 640f;
        assertEquals(Color.BLACK, shown(stripe, R.id.imgview_cpystripe_image_csa).getPixel(1, 1));

        // Pixel (1, 1) of the stripe preview turns from black to white, so the menu item inverts
        // its colours.
        select(stripe, R.id.item_invert_colours);
        assertEquals(Color.WHITE, shown(stripe, R.id.imgview_cpystripe_image_csa).getPixel(1, 1));
        ((SeekBar) stripe.findViewById(R.id.sb_alpha_csa)).setProgress(255);
        // The drag down by 200 photo pixels is what the rows checked below depend on.
        drag(preview, 0, 200 * scale);

        Bitmap saved = save(stripe, R.id.btn_apply_wm_qrcode_csa);
        // Rows 0 to 189 and 240 to 479 keep the photo's colour while the 28 rows from 201 are all
        // marked, so the stripe was saved at full alpha where it was dragged.
        assertEquals(0, marked(Bitmap.createBitmap(saved, 0, 0, 640, 190), SAMPLE_COLOUR));
        assertEquals(640 * 28, marked(Bitmap.createBitmap(saved, 0, 201, 640, 28), SAMPLE_COLOUR));
        assertEquals(0, marked(Bitmap.createBitmap(saved, 0, 240, 640, 240), SAMPLE_COLOUR));
    }

    @Test
    public void textAndImageWatermarkAreSizedTurnedMovedAndSaved() throws Exception {
        PGSimpleTextImageWMProcess freehand =
                open(launcher(), R.id.btn_wm_type_simple_text_image_dba, PGSimpleTextImageWMProcess.class);
        ImageView preview = (ImageView) freehand.findViewById(R.id.imgview_simple_text_image_stia);
        int small = shown(freehand, R.id.imgview_simple_text_image_stia).getWidth();

        ((SeekBar) freehand.findViewById(R.id.sb_text_size_stia)).setProgress(100);
        assertTrue(shown(freehand, R.id.imgview_simple_text_image_stia).getWidth() > small);
        ((SeekBar) freehand.findViewById(R.id.sb_text_rotate_stia)).setProgress(270);
        float[] turned = new float[9];
        preview.getImageMatrix().getValues(turned);
        // A y skew of 1 is what a quarter turn at unit scale gives, so progress 270 is expected to
        // turn the preview by 90 degrees.
        assertEquals(1, turned[Matrix.MSKEW_Y], 0.001);
        ((SeekBar) freehand.findViewById(R.id.sb_alpha_stia)).setProgress(255);
        drag(preview, 30, 30);

        select(freehand, R.id.item_wm_pat_type_image);
        assertEquals(View.VISIBLE, freehand.findViewById(R.id.sb_wm_image_size_stia).getVisibility());
        assertEquals(View.GONE, freehand.findViewById(R.id.sb_text_size_stia).getVisibility());
        int logo = shown(freehand, R.id.imgview_simple_text_image_stia).getWidth();
        ((SeekBar) freehand.findViewById(R.id.sb_wm_image_size_stia)).setProgress(100);
        // Progress 100 on the image size bar is expected to double the logo's width, within 2
        // pixels.
        assertEquals(2 * logo, shown(freehand, R.id.imgview_simple_text_image_stia).getWidth(), 2);

        Bitmap saved = save(freehand, R.id.btn_apply_wm_qrcode_stia);
        assertTrue(marked(saved, SAMPLE_COLOUR) > 3000);
        // A 20 x 20 block at (140, 70) is wholly in the image watermark's colour, which checks
        // where the moved logo landed.
        assertEquals(0, marked(Bitmap.createBitmap(saved, 140, 70, 20, 20), 0xFFFF8C00));
        // The lower-right 240 x 180 corner is unmarked, so the watermark stays away from it.
        assertEquals(0, marked(Bitmap.createBitmap(saved, 400, 300, 240, 180), SAMPLE_COLOUR));
    }

    @Test
    public void aSaveThatCannotBeWrittenIsNeitherReportedAsSavedNorShared() throws Exception {
        PGProcessActivity patterns =
                open(launcher(), R.id.btn_wm_type_patterns_one_dba, PGProcessActivity.class);
        // With an empty file where the folder should be, the save has no directory to write into.
        savedDir().delete();
        assertTrue(savedDir().getParentFile().mkdirs() || savedDir().getParentFile().isDirectory());
        assertTrue(savedDir().createNewFile());

        settle(() -> patterns.findViewById(R.id.btn_apply_wm).performClick());
        assertEquals("Error : Image Not Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(null, AppSupport.shareIntent(patterns));
    }

    @Test
    public void aPickedPhotoIsSavedAtItsSizeWithinTheFreeVersionLimits() throws Exception {
        int green = 0xFF30A050;
        PGDashBoardActivity launcher = launcher();
        AppSupport.pick(launcher, AppSupport.photo("picked.jpg", 800, 600, green));

        PGProcessActivity patterns = open(launcher, R.id.btn_wm_type_patterns_one_dba, PGProcessActivity.class);
        // For a picked photo the screen hides its secondary bar, leaves the rotated subtype
        // without a click listener and disables the image item, titling it with the pro message.
        assertEquals(View.GONE, patterns.findViewById(R.id.rlout_secondary_ip_bar_pgpa).getVisibility());
        assertFalse(patterns.findViewById(R.id.btn_wm_pat_sub_type_rotated).hasOnClickListeners());
        assertFalse(menu(patterns).findItem(R.id.item_wm_pat_type_image).isEnabled());
        assertEquals(patterns.getString(R.string.msg_get_pro_for_image_wm),
                menu(patterns).findItem(R.id.item_wm_pat_type_image).getTitle());
        Bitmap saved = save(patterns, R.id.btn_apply_wm);
        // The 800 x 600 picked photo is saved at its own size with every pixel marked.
        assertEquals(800, saved.getWidth());
        assertEquals(800 * 600, marked(saved, green));

        PGCopyRightStripeProcess stripe =
                open(launcher, R.id.btn_wm_type_copyright_stripe_dba, PGCopyRightStripeProcess.class);
        saved = save(stripe, R.id.btn_apply_wm_qrcode_csa);
        assertEquals(800, saved.getWidth());
        // About one sixteenth of the height, 600 / 16 = 37 rows of 800 pixels, is marked by the
        // stripe, within two rows.
        assertEquals(800 * (600 / 16), marked(saved, green), 2 * 800);

        PGSimpleTextImageWMProcess freehand =
                open(launcher, R.id.btn_wm_type_simple_text_image_dba, PGSimpleTextImageWMProcess.class);
        assertFalse(menu(freehand).findItem(R.id.item_wm_pat_type_image).isEnabled());
        saved = save(freehand, R.id.btn_apply_wm_qrcode_stia);
        assertEquals(600, saved.getHeight());
        assertTrue(marked(saved, green) > 1000);

        PGQRProcessActivity qr = open(launcher, R.id.btn_wm_type_qr_code_dba, PGQRProcessActivity.class);
        // The QR screen refuses to apply in this case and writes no file, and the folder is empty
        // because each earlier save had its file deleted.
        settle(() -> qr.findViewById(R.id.btn_apply_wm_qrcode).performClick());
        assertEquals("Please download full version to activate QR code feature.",
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, savedDir().list().length);
    }
}
