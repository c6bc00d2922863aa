/*
 * Starts the launcher activity in Robolectric and draws its window's decor view into an ARGB
 * bitmap of the same size. It writes that bitmap as a PNG under target and prints the file's
 * absolute path.
 */
package com.mivedex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host's part: starts the launcher activity under Robolectric, writes what its screen shows
 * to target/launcher.png and prints that file's path.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.setupActivity(PGDashBoardActivity.class);
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size, which setupActivity has already laid out by
        // taking the activity through its lifecycle to visible.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File png = new File("target/launcher.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 does not change the stored pixels.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Launcher screen: " + png);
    }
}
