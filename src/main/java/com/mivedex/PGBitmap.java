/*
 * Decodes an image, from a stream or a file path, into a downsampled bitmap bounded by the 640x480
 * preview limits, and records the dimensions the image should have when saved. Each constructor
 * decodes the sampled bitmap first and reads the image bounds only if that decode succeeded;
 * otherwise the save size stays 0. The stream constructor stores the raw bounds. The path
 * constructor also shrinks them to fit the 1600x1200 save area and sets isSaveImageScaled.
 * purgeInputBitmap invalidates the save size and recycles the bitmap, so the getters are
 * meaningful only before it is called.
 */
package com.mivedex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mivedex.util.PGBitmapUtils;

import java.io.InputStream;

public class PGBitmap {
    
    
    private Bitmap mInputBitmap = null;
    private boolean isSaveImageScaled = false;
    /**
     * Left at 0 when decoding fails, and set to -1 by purgeInputBitmap.
     */
    private int mSaveImageWidth, mSaveImageHeight;
    
    
    /**
     * initiate PGBitmap with an InputStream
     */
    
    public PGBitmap(InputStream in) {
        in = PGBitmapUtils.rewindableStream(in);
        // The stream is wrapped as rewindable because it is read twice: once here for pixels and
        // once for the bounds.
        mInputBitmap = PGBitmapUtils.decodeSampledBitmap(in, true, ConstantKeys.MAX_WIDTH, ConstantKeys.MAX_HEIGHT);
        if (mInputBitmap != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // The first decode consumed the stream, so it must be rewound before the bounds pass
            // can read the header again.
            PGBitmapUtils.rewindStream(in);
            BitmapFactory.decodeStream(in, null, options);
            
            // Unlike the path constructor, this size is not capped to the save limits, so
            // isSaveImageScaled stays false.
            mSaveImageWidth = options.outWidth;
            mSaveImageHeight = options.outHeight;
            
        }
    }
    
    /**
     * initiate PGBitmap with inputImagePath
     */
    public PGBitmap(String inInputImagePath) {
        mInputBitmap = PGBitmapUtils.decodeSampledBitmap(inInputImagePath, true, ConstantKeys.MAX_WIDTH, ConstantKeys.MAX_HEIGHT);
        if (mInputBitmap != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            BitmapFactory.decodeFile(inInputImagePath, options);

			/*
             * Sample Image Size of The Saved Image for getting memory free - START
			 */
            options.inSampleSize = PGBitmapUtils.calculateInSampleSize(options, ConstantKeys.MAX_SAVE_WIDTH, ConstantKeys.MAX_SAVE_HEIGHT);
            // inJustDecodeBounds is still true, so this pass allocates no pixels and only
            // refreshes outWidth and outHeight.
            BitmapFactory.decodeFile(inInputImagePath, options);
			/*
			 * Sample Image Size of The Saved Image for getting memory free - STOP
			 */
            
            mSaveImageWidth = options.outWidth;
            mSaveImageHeight = options.outHeight;
            
            // scale the save size down to fit the maximum save area, keeping the aspect ratio
            int saveArea = mSaveImageWidth * mSaveImageHeight;
            // The cap is on area, not on each side. A 4000x3000 image has 12,000,000 pixels, so
            // both factors are 0.4 and the result is 1600x1200. A 2000x900 image has 1,800,000
            // pixels and is kept as is, even though it is wider than 1600.
            if (saveArea > (ConstantKeys.MAX_SAVE_WIDTH * ConstantKeys.MAX_SAVE_HEIGHT)) {
                
                double scaleW = (double) ConstantKeys.MAX_SAVE_WIDTH / mSaveImageWidth;
                double scaleH = (double) ConstantKeys.MAX_SAVE_HEIGHT / mSaveImageHeight;
                
                // Taking the smaller factor makes both sides fit while keeping the aspect ratio.
                // For 3000x1000, scaleW is 0.533 and scaleH is 1.2, which gives 1600x533.
                double scale = (scaleW < scaleH) ? scaleW : scaleH;
                
                // The int cast truncates, so a scaled side can come out one pixel short.
                mSaveImageWidth = (int) (mSaveImageWidth * scale);
                mSaveImageHeight = (int) (mSaveImageHeight * scale);
                isSaveImageScaled = true;
            }
            
        }
    }
    
    
    /* Getters - START */
    public boolean isSaveImageScaled() {
        return isSaveImageScaled;
    }
    
    public Bitmap getmInputBitmap() {
        return mInputBitmap;
    }
    
    public int getmSaveImageWidth() {
        return mSaveImageWidth;
    }
    
    public int getmSaveImageHeight() {
        return mSaveImageHeight;
    }
    
    /* Getters - STOP */
    
    
    public boolean purgeInputBitmap() {
        // -1 marks the save size as invalid; the method's result is whatever recycleBitmap
        // reports.
        mSaveImageWidth = mSaveImageHeight = -1;
        return PGBitmapUtils.recycleBitmap(mInputBitmap);
    }
}
