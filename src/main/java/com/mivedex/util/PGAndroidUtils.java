/*
 * Static helpers for an Activity's window and for on-screen messages: turning on full-screen mode,
 * and showing the display's pixel width and height in a long toast through the plain toast wrapper
 * below.
 */
package com.mivedex.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

public class PGAndroidUtils {

    private static final String TAG = PGAndroidUtils.class.getSimpleName();

    public static void setFullScreen(Activity activity){
        // Passing the flag as both value and mask turns full-screen on and leaves every other
        // window flag unchanged.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void displayDeviceDimensions(Activity activity){
        DisplayMetrics dm = new DisplayMetrics();
        // Reads the default display's size in pixels into the metrics object, which starts empty.
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int height = dm.heightPixels;
        int width = dm.widthPixels;
        showToast(activity.getApplicationContext(),"W : "+width + " H :" +height,Toast.LENGTH_LONG);
    }

    public static void showToast(Context ctx, String msg, int duration){
        Toast.makeText(ctx,msg,duration).show();
    }
}
