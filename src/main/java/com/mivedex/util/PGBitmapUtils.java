package com.mivedex.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import com.mivedex.ConstantKeys;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PGBitmapUtils {

    private static final String TAG = PGBitmapUtils.class.getSimpleName();

    /**
     * Encodes the bitmap as a JPEG at quality 100 and saves it under Pictures/mivedex.
     * Returns that file's path, or null when the file could not be written.
     */
    public static String compressAndSaveBitmap(Context context, Bitmap inBitmap, String outFileName) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

        Date date = new Date();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        int d = calendar.get(Calendar.DAY_OF_MONTH);
        int m = calendar.get(Calendar.MONTH);
        m = m + 1;// Default starts with zero.
        int y = calendar.get(Calendar.YEAR);
        int h = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        int s = calendar.get(Calendar.SECOND);
        int ms = calendar.get(Calendar.MILLISECOND);

        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!dir.exists()) {
            Log.d(TAG, "Creating Picture Directory");
            dir.mkdirs();
        }

        dir = new File(dir + File.separator + ConstantKeys.SAVE_DIRECTORY_PRO);
        if (!dir.exists()) {
            Log.d(TAG, "Creating MiveDex Directory");
            dir.mkdirs();
        }

        // The name is built from the current time down to the millisecond, each part padded to its
        // full width, so saves at different times get different names.
        String outputFileName = ConstantKeys.SAVE_IMAGE_PREFIX + String.format(Locale.US, "%02d%02d%04d%02d%02d%02d%03d",
                d, m, y, h, min, s, ms) + ".jpg";
        File f = new File(dir + File.separator + outputFileName);// generate a file with current timestamp as name
        FileOutputStream fo = null;
        try {
            f.createNewFile();

            fo = new FileOutputStream(f);
            fo.write(bytes.toByteArray());
            fo.close();
        } catch (IOException e) {
            e.printStackTrace();
            closeStream(fo);
            return null;
        }


        /* Added media index in to media provider*/
        MediaScannerConnection.scanFile(context,new String[]{f.getPath()}, null,null);
        return f.getPath();
    }

    /**
     * Decodes in two passes. The bounds-only pass fills outWidth and outHeight without allocating
     * pixels, which gives the sample size before the real decode.
     */
    public static Bitmap decodeSampledBitmap(String inPath, Boolean isResize, int width, int height){
        final BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        BitmapFactory.decodeFile(inPath, options);

        if(isResize){
            options.inSampleSize = calculateInSampleSize(options, width, height);
        }else{
            options.inSampleSize = 1;
        }

        // This must be reset, or the second decode would also return only bounds.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(inPath, options);
    }

    public static Bitmap decodeSampledBitmap(InputStream inputStream, boolean isResize , int req_width, int req_height){
        final BitmapFactory.Options options = new BitmapFactory.Options();
        inputStream = rewindableStream(inputStream);

        options.inJustDecodeBounds = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        BitmapFactory.decodeStream(inputStream, null, options);
        rewindStream(inputStream);

        if(isResize){
            options.inSampleSize = calculateInSampleSize(options, req_width, req_height);
        }else{
            options.inSampleSize = 1;
        }

        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeStream(inputStream, null, options);
    }

    /**
     * Returns a stream that rewindStream can take back to its start: a stream that supports
     * mark, such as an asset stream, as it is, and any other as a copy of its bytes. A null stream
     * stays null.
     */
    public static InputStream rewindableStream(InputStream inputStream){
        if(inputStream != null && !inputStream.markSupported()){
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            try {
                for(int n; (n = inputStream.read(buffer)) != -1; ){
                    bytes.write(buffer, 0, n);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            inputStream = new ByteArrayInputStream(bytes.toByteArray());
        }
        return inputStream;
    }

    /**
     * Takes a stream from rewindableStream that a decode has read back to its start, so that it
     * can be decoded again. A null stream is left alone.
     */
    public static void rewindStream(InputStream inputStream){
        if(inputStream != null){
            try {
                inputStream.reset();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Closes a stream that may be null, and only prints a failure to close. */
    public static void closeStream(Closeable stream){
        if(stream != null){
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns 1 when the image already fits. Otherwise it takes the larger rounded side ratio and
     * then grows it until the decoded pixel count is at most width*height. For example, 3000x3000
     * into 1400x1400 gives ratio 2, but 9e6/4 is more than 1.96e6, so the result is 3.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int width, int height){
        int inSampleSize = 1;
        // Raw height and width of image
        int OriginalHeight = options.outHeight;
        int OriginalWidth = options.outWidth;
        if (OriginalHeight > height || OriginalWidth > width) {

            // Calculate ratios of height and width to requested height and width
            int heightRatio = Math.round((float) OriginalHeight / (float) height);
            int widthRatio = Math.round((float) OriginalWidth / (float) width);


            if(heightRatio > widthRatio){
                inSampleSize = heightRatio;
            }else{
                inSampleSize = widthRatio;
            }

            float orgResolution = OriginalWidth*OriginalHeight;
            float newResolution = width*height;
            /* Resampling Check */
            while((orgResolution/(inSampleSize*inSampleSize)) > newResolution){
                inSampleSize++;
            }
            Log.d(TAG, "@PGBitmapUtils Sample Size"+ inSampleSize);
        }
        return inSampleSize;
    }

    /**
     * Returns false only for a null path or an array shorter than 2. Index 0 receives the width
     * and index 1 the height.
     */
    public static boolean justDecodeToGetWidthAndHeight(String inPath, int outDim[]){
        boolean isSuccess = true;

        if(inPath == null || outDim.length < 2){
            isSuccess = false;
            return isSuccess;
        }else{
            final BitmapFactory.Options options = new BitmapFactory.Options();

            options.inJustDecodeBounds = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            BitmapFactory.decodeFile(inPath, options);

            outDim[0] = options.outWidth;
            outDim[1] = options.outHeight;
        }
        return isSuccess;
    }

    /**
     * With a shadow, the bitmap is drawn over a blurred outline of its own alpha.
     */
    public static void showImage(ImageView inImageView, Bitmap inBitmap, boolean isShadow){
        if(isShadow){
            int[] offsetXY = new int[2];
            BlurMaskFilter blurFilter = new BlurMaskFilter(2,BlurMaskFilter.Blur.OUTER);
            Paint shadowPaint = new Paint();
            shadowPaint.setMaskFilter(blurFilter);
            // The blurred alpha is larger than the source. offsetXY receives its offset, so
            // drawing at the negated offset centres the original inside the halo.
            Bitmap shadowImageAlpha = inBitmap.extractAlpha(shadowPaint, offsetXY);
            // The copy is made ARGB_8888 and mutable so a Canvas can draw colour onto it.
            Bitmap shadowImageFull = shadowImageAlpha.copy(Bitmap.Config.ARGB_8888, true);
            Canvas c = new Canvas(shadowImageFull);
            c.drawBitmap(inBitmap, -offsetXY[0], -offsetXY[1], null);
            inImageView.setImageBitmap(shadowImageFull);
        }else{
            inImageView.setImageBitmap(inBitmap);
        }
    }

    /**
     * Returns true only when this call did the recycling. A null or already recycled bitmap gives
     * false.
     */
    public static boolean recycleBitmap(Bitmap inBitmap){
        boolean bRet = false;
        if(inBitmap != null && !inBitmap.isRecycled()){
            inBitmap.recycle();
            if(inBitmap.isRecycled()){
                Log.d(TAG, "RecycledBitmap");
                bRet = true;
            }
        }
        return bRet;
    }

}
