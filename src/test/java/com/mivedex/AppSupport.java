package com.mivedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.actionbarsherlock.view.Menu;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** What the tests share: the gallery's part, the user's clicks and a look at saved files. */
class AppSupport {

    /** The colour of the bundled sample photo. */
    static final int SAMPLE_COLOUR = 0xFF3C7DB4;

    /** Plays the gallery: answers a picked Uri's DATA column with the file a test made. */
    public static class Gallery extends ContentProvider {
        static String pickedPath;

        @Override
        public boolean onCreate() {
            return true;
        }

        /** Without a path it answers as a provider that has no DATA column and no rows. */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (pickedPath == null) {
                return new MatrixCursor(new String[] {MediaStore.Images.Media.DISPLAY_NAME});
            }
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {pickedPath});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    static PGDashBoardActivity launcher() {
        return Robolectric.setupActivity(PGDashBoardActivity.class);
    }

    /** Makes a one-colour JPEG of the given size, named as given, in a temporary folder. */
    static String photo(String name, int width, int height, int colour) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file.getPath();
    }

    /** Chooses Picture from the launcher's menu and lets the gallery answer with this path. */
    static void pick(PGDashBoardActivity launcher, String path) {
        Gallery.pickedPath = path;
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        select(launcher, R.id.item_choose_pic_launcher_activity);
        ShadowActivity.IntentForResult request = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(100000, request.requestCode);
        shadowOf(launcher).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://gallery/images/1")));
    }

    /** Selects an item of the activity's options menu, as a tap on it does. */
    static boolean select(Activity activity, int itemId) {
        assertTrue(menu(activity).findItem(itemId).isVisible());
        return shadowOf(activity).clickMenuItem(itemId);
    }

    /** The options menu that the screen made through ActionBarSherlock. */
    static Menu menu(Activity activity) {
        Object sherlock = ReflectionHelpers.callInstanceMethod(activity, "getSherlock");
        return ReflectionHelpers.getField(sherlock, "mMenu");
    }

    /** Clicks a launcher button, starts the screen it asks for and lets its preview be made. */
    static <T extends Activity> T open(PGDashBoardActivity launcher, int buttonId, Class<T> screen) throws Exception {
        launcher.findViewById(buttonId).performClick();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return settle(() -> Robolectric.buildActivity(screen, intent).setup().get());
    }

    /**
     * Does what the user does, then lets the screen's worker threads finish and their messages
     * run on the main looper, as often as a message starts another worker. A worker that dies
     * fails the test.
     */
    static <T> T settle(Callable<T> action) throws Exception {
        Set<Thread> seen = new HashSet<>(Thread.getAllStackTraces().keySet());
        List<Throwable> failures = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((worker, failure) -> failures.add(failure));
        T result = action.call();
        boolean working;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            working = false;
            for (Thread worker : Thread.getAllStackTraces().keySet()) {
                if (worker.getName().startsWith("Thread-") && seen.add(worker)) {
                    worker.join(30000);
                    working = true;
                }
            }
        } while (working || !shadowOf(Looper.getMainLooper()).isIdle());
        assertEquals(Collections.emptyList(), failures);
        return result;
    }

    static Bitmap shown(Activity screen, int imageViewId) {
        ImageView view = (ImageView) screen.findViewById(imageViewId);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    static File savedDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "mivedex");
    }

    /**
     * Taps a button, waits for the save, checks that it is shared and returns the saved JPEG,
     * whose file it then removes.
     */
    static Bitmap save(Activity screen, int applyId) throws Exception {
        settle(() -> screen.findViewById(applyId).performClick());
        String[] names = savedDir().list();
        assertEquals(1, names.length);
        assertTrue(names[0].startsWith("iw-") && names[0].endsWith(".jpg"));
        File file = new File(savedDir(), names[0]);
        Intent share = shareIntent(screen);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(file), share.getParcelableExtra(Intent.EXTRA_STREAM));
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        assertNotNull(saved);
        assertTrue(file.delete());
        return saved;
    }

    static Intent shareIntent(Activity screen) {
        Class<?> model = ReflectionHelpers.loadClass(screen.getClassLoader(),
                "com.actionbarsherlock.widget.ActivityChooserModel");
        Object chooser = ReflectionHelpers.callStaticMethod(model, "get",
                ReflectionHelpers.ClassParameter.from(Context.class, screen),
                ReflectionHelpers.ClassParameter.from(String.class, "share_history.xml"));
        return ReflectionHelpers.callInstanceMethod(chooser, "getIntent");
    }

    /** Counts the pixels that stand out from a one-colour photo of this colour. */
    static int marked(Bitmap bitmap, int colour) {
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                int diff = Math.abs(Color.red(pixel) - Color.red(colour))
                        + Math.abs(Color.green(pixel) - Color.green(colour))
                        + Math.abs(Color.blue(pixel) - Color.blue(colour));
                if (diff > 30) {
                    count++;
                }
            }
        }
        return count;
    }
}
