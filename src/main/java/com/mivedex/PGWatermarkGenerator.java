/*
 * Builds watermark overlay bitmaps from white text and strokes, or from a logo image, sized from a
 * reference bitmap whose width and height are its only inputs. The public generateWatermarkImage
 * picks one private generator from the effect type, the text-or-image flag and a subtype, and
 * returns that generator's result, or null for an unknown effect type. Cross-dashed generators
 * return a bitmap the size of the reference, holding either dashed diagonals or a strip rotated
 * onto one diagonal. Pattern generators return a smaller tile: a square of 128 to 1024 px chosen
 * from the reference width, or half the reference size with a dashed border. Logo variants read an
 * image path from the default SharedPreferences and fall back to a bundled sample asset; they then
 * shrink the logo to fit half the output in each direction. Each call creates fresh bitmaps, and
 * the only state shared across calls is one constant string.
 */
package com.mivedex;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.preference.PreferenceManager;

import com.mivedex.util.PGBitmapUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Holds only static generators. Each one allocates a new ARGB_8888 bitmap for its result, and none
 * of them reads the pixels of the reference bitmap.
 */
public class PGWatermarkGenerator {

    /**
     * Default value passed to SharedPreferences.getString, so that a missing watermark-image
     * preference can be told apart from a stored path. The comparisons use equalsIgnoreCase, so a
     * stored value equal to this text in any letter case also selects the bundled sample image.
     */
    private static final String NO_USER_WM_IMAGE_FOUND = "NOUSERWMIMAGEFOUND";

    /**
     * Dispatches on three inputs: wmEffectType chooses pattern or cross-dashed, isImage chooses
     * text or logo, and uiSelectedWMType chooses the variant. Inside each branch,
     * PG_WM_SUB_TYPE_NONE and any subtype not tested go to that branch's plain generator, so only
     * the effect type can make the result null. Text variants draw inString; logo variants take
     * their picture from the preferences.
     */
    public static Bitmap generateWatermarkImage(Context context, int wmEffectType,
                                                Bitmap inRefBitmap,
                                                String inString, boolean isImage, int uiSelectedWMType) {

        // Pattern results are tiles, not full overlays. They are a square of 128 to 1024 px for
        // the asset and rotated variants, or half the reference in each dimension for the boxes
        // variants.
        if (wmEffectType == ConstantKeys.PG_WM_PATTERN) { // Pattern
            if (!isImage) { // Text watermark
                if (uiSelectedWMType == ConstantKeys.PG_WM_PAT_SUB_TYPE_ROTATED) {
                    return generatePatternWatermarkTextRotate(context, inRefBitmap, inString);
                }
                if (uiSelectedWMType == ConstantKeys.PG_WM_PAT_SUB_TYPE_BOXES) {
                    return generatePatternWatermarkBoxes(context, inRefBitmap, inString);
                }
                if (uiSelectedWMType == ConstantKeys.PG_WM_PAT_SUB_TYPE_ROTATED_WO_LINES) {
                    return generatePatternWatermarkTextRotateWOLines(context, inRefBitmap, inString);
                }
                if (uiSelectedWMType == ConstantKeys.PG_WM_SUB_TYPE_NONE) {
                    return generatePatternWatermark(context, inRefBitmap, inString);
                }
                // Reached by any subtype value not matched above, so an unknown subtype renders
                // exactly like PG_WM_SUB_TYPE_NONE.
                return generatePatternWatermark(context, inRefBitmap, inString);
            } else { // Image watermark
                if (uiSelectedWMType == ConstantKeys.PG_WM_PAT_SUB_TYPE_ROTATED) {
                    return generatePatternWatermarkWithImageRotate(context, inRefBitmap, inString);
                }
                if (uiSelectedWMType == ConstantKeys.PG_WM_PAT_SUB_TYPE_BOXES) {
                    return generatePatternWatermarkBoxesWithImage(context, inRefBitmap, inString);
                }
                if (uiSelectedWMType == ConstantKeys.PG_WM_PAT_SUB_TYPE_ROTATED_WO_LINES) {
                    return generatePatternWatermarkWithImageRotateWOLines(context, inRefBitmap, inString);
                }
                if (uiSelectedWMType == ConstantKeys.PG_WM_SUB_TYPE_NONE) {
                    return generatePatternWatermarkWithImage(context, inRefBitmap, inString);
                }
                // As in the text branch, an unmatched subtype renders like PG_WM_SUB_TYPE_NONE,
                // here with the logo on an asset tile.
                return generatePatternWatermarkWithImage(context, inRefBitmap, inString);
            }
        } else if (wmEffectType == ConstantKeys.PG_WM_CROSS_DASHED) { // Diagonals
            // Cross-dashed recognises only its own ROTATED subtype. Every other value, including
            // the pattern subtypes, falls to the plain diagonal drawing.
            if (!isImage) { // Text
                if (uiSelectedWMType == ConstantKeys.PG_WM_CROSS_DASHED_SUB_TYPE_ROTATED) {
                    return generateCrossDashedWatermarkTextRotate(context, inRefBitmap, inString);
                }
                if (uiSelectedWMType == ConstantKeys.PG_WM_SUB_TYPE_NONE) {
                    return generateCrossDashedWatermark(context, inRefBitmap, inString);
                }
                return generateCrossDashedWatermark(context, inRefBitmap, inString);
            } else { // Image watermark
                if (uiSelectedWMType == ConstantKeys.PG_WM_CROSS_DASHED_SUB_TYPE_ROTATED) {
                    return generateCrossDashedWatermarkWithImageRotate(context, inRefBitmap, inString);
                }
                if (uiSelectedWMType == ConstantKeys.PG_WM_SUB_TYPE_NONE) {
                    return generateCrossDashedWatermarkWithImage(context, inRefBitmap, inString);
                }
                return generateCrossDashedWatermarkWithImage(context, inRefBitmap, inString);
            }
        }
        // Any wmEffectType other than the two handled above returns null instead of a bitmap, so
        // callers receive no overlay for it.
        return null;
    }

    /**
     * Draws both diagonals of a reference-sized transparent bitmap as white dashed lines and
     * centres inString over the point where they cross. The font is first shrunk until the text is
     * no wider than the reference.
     */
    private static Bitmap generateCrossDashedWatermark(Context context,
                                                       Bitmap inRefBitmap, String inString) {
        int width = inRefBitmap.getWidth();
        int height = inRefBitmap.getHeight();

        // A new ARGB_8888 bitmap starts fully transparent, so only the strokes and text drawn
        // below become visible when it is laid over another image.
        Bitmap outBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Draw lines
        Canvas canvas = new Canvas(outBitmap);
        // drawColor with a fully transparent colour blends with source-over, so it leaves the new
        // bitmap unchanged.
        canvas.drawColor(0);
        Path path = new Path();
        // Dashed
        Paint paint = new Paint();
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.STROKE);

        paint.setStrokeWidth(2);
        // Dash intervals: 20 px drawn, then a 10 px gap, repeating with no phase offset.
        paint.setPathEffect(new DashPathEffect(new float[]{20, 10},0));
        paint.setDither(true);
        paint.setAntiAlias(true);

        // Top left => bottom right
        path.moveTo(0, 0);
        // The end point is width - 1 and height - 1, the last pixel column and row, so the stroke
        // runs from corner pixel to corner pixel. For an 800 x 600 bitmap that is (0,0) to
        // (799,599).
        path.lineTo(width - 1, height - 1);

        canvas.drawPath(path, paint);

        // Top right => bottom left
        path.moveTo(width - 1, 0);
        path.lineTo(0, height - 1);

        canvas.drawPath(path, paint);

        Paint textPaint = new Paint();
        textPaint.setColor(0xFFFFFFFF);
        // The starting font size is one eighth of the reference width by integer division, for
        // example 100 for an 800 px reference.
        textPaint.setTextSize(inRefBitmap.getWidth() / 8);
        textPaint.setTextAlign(Paint.Align.CENTER);

        Rect bounds = new Rect();

        // Check the suitable size of the text
        textPaint.setAntiAlias(true);
        // getTextBounds measures the ink box relative to the baseline origin. Its top is negative
        // (above the baseline) and its bottom is the descent below it. The box width drives the
        // fitting loop, and the box height and bottom drive the vertical centring further down.
        textPaint.getTextBounds(inString, 0, inString.length(), bounds);

        // temp is the next divisor. Each pass sets the size to width / temp for temp = 9, 10, 11,
        // and so on, so an 800 px reference tries sizes 88, 80, 72, 66 until the text fits. Once
        // the integer quotient reaches 0 (temp larger than the width), size 1 is applied and the
        // loop ends even if the text still overflows.
        int temp = 9;
        int tempWidth = inRefBitmap.getWidth();
        while(bounds.width() > inRefBitmap.getWidth()) {
            int textFontSize = tempWidth / temp;
            if(textFontSize > 0) {
                textPaint.setTextSize(textFontSize);
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setAntiAlias(true);
                textPaint.setDither(true);
                bounds = new Rect();
                textPaint.getTextBounds(inString, 0, inString.length(), bounds);
            } else {
                textPaint.setTextSize(1);
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setAntiAlias(true);
                textPaint.setDither(true);
                bounds = new Rect();
                textPaint.getTextBounds(inString, 0, inString.length(), bounds);
                break;
            }
            temp++;
        }

        // With CENTER alignment, drawText places the midpoint of the text at x, so half the width
        // centres it horizontally.
        float x = outBitmap.getWidth()/2;
        // The baseline is chosen so that the middle of the ink box lands at mid-height: h/2 +
        // (bottom - top)/2 - bottom equals h/2 - (top + bottom)/2. Example: h 600, top -60, bottom
        // 15 (height 75) gives y = 300 + 37 - 15 = 322, so the ink spans rows 262 to 337, centred
        // near 300.
        float y = (outBitmap.getHeight() / 2) + bounds.height()/2 - bounds.bottom;

        canvas.drawText(inString, x, y, textPaint);

        return outBitmap;
    }

    /**
     * Places inString once, centred on a diagonal of a reference-sized transparent bitmap, with
     * solid lines running from the text to both ends of that diagonal. The text is fitted to the
     * reference width with the same divisor loop as the plain cross-dashed variant. It is then
     * drawn on a horizontal strip as long as the diagonal, and that strip is rotated onto the
     * diagonal.
     */
    private static Bitmap generateCrossDashedWatermarkTextRotate(Context context,
                                                       Bitmap inRefBitmap, String inString) {

        int width = inRefBitmap.getWidth();
        int height = inRefBitmap.getHeight();

        Bitmap outBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Paint textPaint = new Paint();
        textPaint.setColor(0xFFFFFFFF);
        // The start is width / 8, as in the plain variant; for example, a 1080 px reference starts
        // at size 135.
        textPaint.setTextSize(inRefBitmap.getWidth() / 8);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // Check the suitable size of the text
        textPaint.setAntiAlias(true);
        Rect bounds = new Rect();
        textPaint.getTextBounds(inString, 0, inString.length(), bounds);

        // The same shrink sequence as the plain variant applies: width / 9, width / 10, and so on,
        // with size 1 as a final floor. For 1080 px the sizes are 120, 108, 98, 90, and so on.
        int temp = 9;
        int tempWidth = inRefBitmap.getWidth();
        while(bounds.width() > inRefBitmap.getWidth()) {
            int textFontSize = tempWidth / temp;
            if(textFontSize > 0) {
                textPaint.setTextSize(textFontSize);
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setAntiAlias(true);
                textPaint.setDither(true);
                bounds = new Rect();
                textPaint.getTextBounds(inString, 0, inString.length(), bounds);
            } else {
                textPaint.setTextSize(1);
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setAntiAlias(true);
                textPaint.setDither(true);
                bounds = new Rect();
                textPaint.getTextBounds(inString, 0, inString.length(), bounds);
                break;
            }
            temp++;
        }

        // Length and angle of the image diagonal
        int dstDiagonalLength = (int) Math.sqrt(((width * width)+(height * height)));
        // atan2(height, width) is the diagonal's angle from the horizontal. For 300 x 400 it is
        // about 0.927 rad, or 53.13 degrees.
        double dst_radian = (float) Math.atan2(height, width);
        // Subtracting the angle from 360 gives an equivalent negative turn: 360 - 53.13 = 306.87
        // for 300 x 400. On the canvas, where y grows downward, this turns the horizontal strip
        // counterclockwise, so it runs from the bottom-left corner to the top-right corner.
        float degrees = 360 - (float) (180 / Math.PI * dst_radian);

        // The strip is exactly as tall as the text ink, so the text fills it vertically and the
        // lines drawn below sit at its middle row. Bitmap.createBitmap throws for a zero
        // dimension, so an inString that measures no ink height cannot produce a strip.
        Bitmap wmTextBmp = Bitmap.createBitmap(dstDiagonalLength, bounds.height(), Bitmap.Config.ARGB_8888);
        Canvas canvasWMTxt = new Canvas(wmTextBmp);

        // Draw text in diagonal position
        float x = wmTextBmp.getWidth()/2;
        // This is the same centring formula as in the plain variant. Because the strip height
        // equals the ink height, the baseline falls at -top (give or take integer rounding), and
        // the ink spans from row 0 to the last row.
        float y = (wmTextBmp.getHeight() / 2) + bounds.height()/2 - bounds.bottom;

        canvasWMTxt.drawText(inString, x, y, textPaint);

        // Lines
        Path path = new Path();
        Paint paint = new Paint();
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.STROKE);

        paint.setStrokeWidth(2);
        paint.setAntiAlias(true);

        int startX = 0;
        // The left line stops 5 px before the left edge of the text. For a 500 px strip and 120 px
        // of text it spans x = 0 to 250 - 60 - 5 = 185.
        int endX = (wmTextBmp.getWidth()/2) - (bounds.width()/2) - 5;
        path.moveTo(startX, wmTextBmp.getHeight()/2);
        path.lineTo(endX, wmTextBmp.getHeight()/2);
        canvasWMTxt.drawPath(path, paint);

        // The right line starts 5 px past the right edge of the text, at 250 + 60 + 5 = 315 in the
        // same example, and runs to the end of the strip.
        startX = ((wmTextBmp.getWidth()/2) + (bounds.width()/2) + 5);
        endX = wmTextBmp.getWidth();
        path.moveTo(startX, wmTextBmp.getHeight()/2);
        path.lineTo(endX, wmTextBmp.getHeight()/2);
        canvasWMTxt.drawPath(path, paint);

        Matrix matrix = new Matrix();

        // corX and corY put the centre of the strip on the centre of the output before rotation.
        // corX is negative when the strip is longer than the output is wide, for example 150 - 250
        // = -100 for a 300 x 400 reference.
        int corX = (outBitmap.getWidth()/2) - (wmTextBmp.getWidth()/2);
        int corY = (outBitmap.getHeight()/2) - (wmTextBmp.getHeight()/2);

        // The translation comes first, and the rotation pivots on the translated centre of the
        // strip, so the strip turns in place around the output centre. Rotating before
        // translating, or about another pivot, would swing the strip away from the middle of the
        // output.
        matrix.postTranslate(corX, corY);
        matrix.postRotate(degrees, corX + wmTextBmp.getWidth() / 2, corY + wmTextBmp.getHeight()/2);

        Canvas canvas = new Canvas(outBitmap);
        canvas.drawColor(0);
        // Here the stroke paint is reused to draw the strip bitmap. Its colour is opaque white, so
        // the strip keeps full opacity, and anti-aliasing softens the rotated edges.
        canvas.drawBitmap(wmTextBmp, matrix, paint);

        return outBitmap;
    }

    private static Bitmap generateCrossDashedWatermarkWithImageRotate(Context context,
                                                                      Bitmap inRefBitmap, String inString) {
        int width = inRefBitmap.getWidth();
        int height = inRefBitmap.getHeight();

        Bitmap outBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // Image watermark
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference key comes from a string resource. When nothing is stored under that key,
        // getString returns the sentinel, which sends the code to the sample image.
        String userWMImagePath = sharedPref.getString(context.getString(R.string.key_pref_wm_image_path), NO_USER_WM_IMAGE_FOUND);

        Bitmap userLogo = null;

        // There are three outcomes: no stored path, a stored path whose file exists, or a stored
        // path whose file is gone. The first and the third both decode the bundled sample asset.
        if(userWMImagePath.equalsIgnoreCase(NO_USER_WM_IMAGE_FOUND)) {

            // Load sample watermark image
            InputStream inputStream = null;
            try {
                // If the asset cannot be opened, the exception is only printed and the stream
                // stays null when it is handed to decodeSampledBitmap.
                inputStream = context.getAssets().open(context.getString(R.string.sample_watermark_image_name));
            } catch (IOException e) {
                e.printStackTrace();
            }
            int resizeToSample = 512; // Requested maximum dimension for the WM image
            userLogo = PGBitmapUtils.decodeSampledBitmap(inputStream,
                    true,
                    resizeToSample,
                    resizeToSample);

        } else { // User set watermark image path
            // Check if file is available
            // If available, load it
            // If not available, load the sample image
            File inputWmFile = new File(userWMImagePath);
            // exists() checks only that something is present at the path. The logo is then decoded
            // by path, again asking for 512 in both dimensions.
            if(inputWmFile.exists()) {
                int resizeToUser = 512; // Requested maximum dimension for the WM image
                userLogo = PGBitmapUtils.decodeSampledBitmap(userWMImagePath,
                        true,
                        resizeToUser,
                        resizeToUser);
            } else { // No file available, just load the sample image

                // Load sample watermark image
                InputStream inputStream = null;
                try {
                    inputStream = context.getAssets().open(context.getString(R.string.sample_watermark_image_name));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                int resizeToSample = 512; // Requested maximum dimension for the WM image
                userLogo = PGBitmapUtils.decodeSampledBitmap(inputStream,
                        true,
                        resizeToSample,
                        resizeToSample);

            }

        }
        // Scaling user logo if needed
        int maxRecBitmapW = (int)(outBitmap.getWidth() * 0.5);
        int maxRecBitmapH = (int)(outBitmap.getHeight() * 0.5);
        Bitmap userLogoToPaste = null;
        int ulW = userLogo.getWidth();
        int ulH = userLogo.getHeight();
        // The test compares areas, not sides. A 512 x 512 logo (262144) against a 150 x 200 box
        // (30000) is scaled down, while a 200 x 100 logo (20000) is kept at its own size.
        if(ulW * ulH > maxRecBitmapW * maxRecBitmapH) {
            double wRatio = ((double) maxRecBitmapW / (double)ulW);
            double hRatio = ((double) maxRecBitmapH / (double) ulH);

            // The smaller ratio is used so that both sides fit. For 512 x 512 into 150 x 200,
            // wRatio is 0.293 and hRatio is 0.391, so 0.293 is used and the logo becomes 150 x
            // 150.
            double selectedRatio = hRatio;
            if (wRatio < hRatio) {
                selectedRatio = wRatio;
            }

            int matchingUserLogoW = (int) (ulW * selectedRatio);
            int matchingUserLogoH = (int) (ulH * selectedRatio);

            // The last argument, false, turns off bilinear filtering, so the shrink samples the
            // nearest pixels.
            userLogoToPaste = Bitmap.createScaledBitmap(userLogo,
                    matchingUserLogoW, matchingUserLogoH, false);
            // The full-size decode is released once the scaled copy exists. In the else branch the
            // same object is drawn later, so it is not released there.
            PGBitmapUtils.recycleBitmap(userLogo);

        } else {
            userLogoToPaste = userLogo;
        }

        // Length and angle of the image diagonal
        int dstDiagonalLength = (int) Math.sqrt(((width * width)+(height * height)));
        // This is the same diagonal angle as in the text variant. For a 1080 x 1920 reference it
        // is about 60.6 degrees, giving a turn of 299.4.
        double dst_radian = (float) Math.atan2(height, width);
        float degrees = 360 - (float) (180 / Math.PI * dst_radian);

        Paint paint = new Paint();
        paint.setColor(0xFFFFFFFF);

        // The strip is as tall as the scaled logo and as long as the diagonal. The logo is drawn
        // at y = 0, so it fills the strip's height.
        Bitmap userBmp = Bitmap.createBitmap(dstDiagonalLength, userLogoToPaste.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasTxtBmp = new Canvas(userBmp);

        // xPos centres the logo horizontally. For example, a 500 px strip and a 150 px logo give
        // 250 - 75 = 175.
        int xPos = (userBmp.getWidth()/2) - (userLogoToPaste.getWidth()/2);

        canvasTxtBmp.drawBitmap(userLogoToPaste, xPos, 0, paint);

        // Lines
        Path path = new Path();
        // The paint that drew the logo is switched to stroke here. drawBitmap does not use the
        // style, so the change affects only the lines.
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.STROKE);

        paint.setStrokeWidth(2);
        paint.setAntiAlias(true);

        int startX = 0;
        // The gaps match the text variant: each line stops 5 px short of the logo, along the
        // strip's mid-height row. In the 500 px example the left line spans 0 to 170.
        int endX = (userBmp.getWidth()/2) - (userLogoToPaste.getWidth()/2) - 5;
        path.moveTo(startX, userBmp.getHeight()/2);
        path.lineTo(endX, userBmp.getHeight()/2);
        canvasTxtBmp.drawPath(path, paint);

        // The right line starts at 250 + 75 + 5 = 330 in the same example and reaches the end of
        // the strip.
        startX = ((userBmp.getWidth()/2) + (userLogoToPaste.getWidth()/2) + 5);
        endX = userBmp.getWidth();
        path.moveTo(startX, userBmp.getHeight()/2);
        path.lineTo(endX, userBmp.getHeight()/2);
        canvasTxtBmp.drawPath(path, paint);

        // These coordinates centre the strip on the output before the rotation about its own
        // middle.
        int corX = (outBitmap.getWidth()/2) - (userBmp.getWidth()/2);
        int corY = (outBitmap.getHeight()/2) - (userBmp.getHeight()/2);

        Matrix matrix = new Matrix();
        matrix.postTranslate(corX, corY);
        matrix.postRotate(degrees, corX + userBmp.getWidth() / 2, corY + userBmp.getHeight()/2);

        Canvas canvas = new Canvas(outBitmap);
        canvas.drawColor(0);
        // The strip is drawn with the reused stroke paint, whose opaque colour keeps the logo at
        // full opacity.
        canvas.drawBitmap(userBmp, matrix, paint);

        return  outBitmap;
    }

    /**
     * Unrotated logo variant of the cross-dashed effect. It draws both dashed diagonals of a
     * reference-sized transparent bitmap with 3 px strokes, then centres the scaled logo on top of
     * the point where they cross.
     */
    private static Bitmap generateCrossDashedWatermarkWithImage(Context context,
                                                       Bitmap inRefBitmap, String inString) {

        int width = inRefBitmap.getWidth();
        int height = inRefBitmap.getHeight();

        Bitmap outBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Draw lines
        Canvas canvas = new Canvas(outBitmap);
        canvas.drawColor(0);
        Path path = new Path();
        // Dashed
        Paint paint = new Paint();
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.STROKE);

        // The stroke here is 3 px, against 2 px in the text variant.
        paint.setStrokeWidth(3);
        paint.setPathEffect(new DashPathEffect(new float[]{20, 10},0));
        paint.setDither(true);
        paint.setAntiAlias(true);

        // Top left => bottom right
        path.moveTo(0, 0);
        // Corner-pixel end points, as in the text variant: (0,0) to (width - 1, height - 1).
        path.lineTo(width - 1, height - 1);

        canvas.drawPath(path, paint);

        // Top right => bottom left
        path.moveTo(width - 1, 0);
        path.lineTo(0, height - 1);

        canvas.drawPath(path, paint);

        // Image watermark
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // The same preference lookup and sample fallback as the rotated logo variant. The logo is
        // decoded with a requested 512 in each dimension.
        String userWMImagePath = sharedPref.getString(context.getString(R.string.key_pref_wm_image_path), NO_USER_WM_IMAGE_FOUND);

        Bitmap userLogo = null;

        if(userWMImagePath.equalsIgnoreCase(NO_USER_WM_IMAGE_FOUND)) {

            // Load sample watermark image
            InputStream inputStream = null;
            try {
                // A failed open is only printed, and the null stream is passed on to
                // decodeSampledBitmap.
                inputStream = context.getAssets().open(context.getString(R.string.sample_watermark_image_name));
            } catch (IOException e) {
                e.printStackTrace();
            }
            int resizeToSample = 512; // Requested maximum dimension for the WM image
            userLogo = PGBitmapUtils.decodeSampledBitmap(inputStream,
                    true,
                    resizeToSample,
                    resizeToSample);

        } else { // User set watermark image path
            // Check if file is available
            // If available, load it
            // If not available, load the sample image
            File inputWmFile = new File(userWMImagePath);
            if(inputWmFile.exists()) {
                int resizeToUser = 512; // Requested maximum dimension for the WM image
                userLogo = PGBitmapUtils.decodeSampledBitmap(userWMImagePath,
                        true,
                        resizeToUser,
                        resizeToUser);

            } else { // No file available, just load the sample image

                // Load sample watermark image
                InputStream inputStream = null;
                try {
                    inputStream = context.getAssets().open(context.getString(R.string.sample_watermark_image_name));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                int resizeToSample = 512; // Requested maximum dimension for the WM image
                userLogo = PGBitmapUtils.decodeSampledBitmap(inputStream,
                        true,
                        resizeToSample,
                        resizeToSample);

            }

        }
        // Scaling user logo if needed
        int maxRecBitmapW = (int)(outBitmap.getWidth() * 0.5);
        // The logo box is half of each output dimension. For a 1080 x 1920 reference that is 540 x
        // 960.
        int maxRecBitmapH = (int)(outBitmap.getHeight() * 0.5);
        Bitmap userLogoToPaste = null;
        int ulW = userLogo.getWidth();
        int ulH = userLogo.getHeight();
        // This is an area test again: a 512 x 512 logo (262144) is below 540 x 960 (518400), so on
        // a 1080 x 1920 reference it is drawn unscaled.
        if(ulW * ulH > maxRecBitmapW * maxRecBitmapH) {
            double wRatio = ((double) maxRecBitmapW / (double)ulW);
            double hRatio = ((double) maxRecBitmapH / (double) ulH);

            double selectedRatio = hRatio;
            if (wRatio < hRatio) {
                selectedRatio = wRatio;
            }

            int matchingUserLogoW = (int) (ulW * selectedRatio);
            int matchingUserLogoH = (int) (ulH * selectedRatio);

            // Nearest-neighbour shrink to the chosen size, after which the original decode is
            // released.
            userLogoToPaste = Bitmap.createScaledBitmap(userLogo,
                    matchingUserLogoW, matchingUserLogoH, false);
            PGBitmapUtils.recycleBitmap(userLogo);

        } else {
            userLogoToPaste = userLogo;
        }


        // Draw the logo in the centre
        Canvas canvasImage = new Canvas(outBitmap);
        canvasImage.drawColor(0);

        Paint paintImage = new Paint();
        paintImage.setAntiAlias(true);
        paintImage.setDither(true);
        // Filtering smooths the logo's pixels if the canvas has to resample them, and dithering
        // applies when colours are reduced.
        paintImage.setFilterBitmap(true);

        // The logo's top-left corner is set so that its centre is the output's centre. A 300 x 400
        // output and a 150 x 150 logo give (75, 125).
        int imgXPos = (outBitmap.getWidth()/2) - (userLogoToPaste.getWidth()/2);
        int imgYPos = (outBitmap.getHeight()/2) - (userLogoToPaste.getHeight()/2);
        canvasImage.drawBitmap(userLogoToPaste, imgXPos, imgYPos, paintImage);

        return outBitmap;
    }

    /**
     * Text pattern tile. It picks a square asset by reference width, decodes it, makes a mutable
     * copy and writes inString at its centre. The font is shrunk until the text is at most 90% of
     * the tile width.
     */
    private static Bitmap generatePatternWatermark(Context context, Bitmap inRefBitmap, String inString) {
        InputStream inputStream=null;
        try {
            // Searches the five candidates 64, 128, 256, 512 and 1024 (64 times successive powers
            // of two) for the one nearest a quarter of the reference width. The strict < keeps the
            // earlier candidate on a tie. Example: width 1080 gives 270, with distances 206, 142,
            // 14, 242 and 754, so the index is 2.
            int temp = 1;
            int tempIndex = 0;
            int ipBmpW = inRefBitmap.getWidth();
            int extractedWMIdeal = (int) (ipBmpW / 4.0f);
            int minDiff = 99999999;

            for(int i=0; i<5; i++) {
                int diff = temp * 64;
                diff = extractedWMIdeal - diff;
                if(Math.abs(diff) < minDiff) {
                    tempIndex = i;
                    minDiff = Math.abs(diff);
                }

                temp = temp * 2;
            }


            // Index 0 (candidate 64) still opens wm128.png, so the smallest size chosen is the 128
            // one. A 200 px reference (quarter 50, nearest 64) lands here.
            switch(tempIndex) {
                case 0:  inputStream = context.getAssets().open("wm128.png");
                    break;
                case 1:  inputStream = context.getAssets().open("wm128.png");
                    break;
                case 2:  inputStream = context.getAssets().open("wm256.png");
                    break;
                case 3:  inputStream = context.getAssets().open("wm512.png");
                    break;
                case 4:  inputStream = context.getAssets().open("wm1024.png");
                    break;
                default: inputStream = context.getAssets().open("wm256.png");
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // ARGB_8888 is requested so that the tile keeps an alpha channel.
        Bitmap wmBmp =  BitmapFactory.decodeStream(inputStream, null, options);
        PGBitmapUtils.closeStream(inputStream);
        // convert bitmap to mutable bitmap

        Bitmap outBitmap = wmBmp.copy( Bitmap.Config.ARGB_8888 , true);
        PGBitmapUtils.recycleBitmap(wmBmp);

        // If copy produced null, both return paths hand back that null.
        if(outBitmap != null) {
            Canvas canvas = new Canvas(outBitmap);

            // New antialised Paint
            Paint paint = new Paint();
            paint.setColor(0xFFFFFFFF);
            // The first text size is 8/64 of the tile width in integer maths, for example 32 for a
            // 256 px tile.
            paint.setTextSize(outBitmap.getWidth() * 8/64);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setAntiAlias(true);
            paint.setDither(true);

            Rect bounds = new Rect();

            // Check the suitable size of the text
            paint.getTextBounds(inString, 0, inString.length(), bounds);

            // Each pass steps the size down through width*7/64 to width*1/64. For a 256 tile that
            // is 28, 24, 20, 16, 12, 8 and 4. When temp reaches 0, width/64 is applied once more
            // and the loop ends even if the text still overflows.
            int temp = 7;
            // The limit is 90% of the tile width, 230.4 px for a 256 tile.
            while(bounds.width() > (outBitmap.getWidth() * 0.9)) {
                if (temp > 0) {
                    // Shrink the text step by step; fall back to the smallest size once temp reaches 0
                    paint.setTextSize(outBitmap.getWidth() * temp / 64);
                    paint.setTextAlign(Paint.Align.CENTER);
                    paint.setAntiAlias(true);
                    paint.setDither(true);
                    bounds = new Rect();
                    paint.getTextBounds(inString, 0, inString.length(), bounds);
                    temp--;
                } else {
                    paint.setTextSize(outBitmap.getWidth()*1/64);
                    paint.setTextAlign(Paint.Align.CENTER);
                    paint.setAntiAlias(true);
                    paint.setDither(true);
                    bounds = new Rect();
                    paint.getTextBounds(inString, 0, inString.length(), bounds);
                    break;
                }
            }

            // At this point the text size fits
            float x = outBitmap.getWidth()/2;
            // The baseline is centred with the same formula as the cross-dashed text, so the ink
            // box is centred on the middle of the tile.
            float y = (outBitmap.getHeight() / 2) + bounds.height()/2 - bounds.bottom;

            canvas.drawText(inString, x, y, paint);

            return outBitmap;
        }

        return outBitmap;
    }

    private static Bitmap generatePatternWatermarkTextRotate(Context context, Bitmap inRefBitmap, String inString) {
        int temp = 1;
        int tempIndex = 0;
        // The same nearest-candidate search as the asset variant. For example, width 4000 gives
        // 1000, which is nearest to 1024, so the index is 4.
        int ipBmpW = inRefBitmap.getWidth();
        int extractedWMIdeal = (int) (ipBmpW / 4.0f);
        int minDiff = 99999999;

        for(int i=0; i<5; i++) {
            int diff = temp * 64;
            diff = extractedWMIdeal - diff;
            if(Math.abs(diff) < minDiff) {
                tempIndex = i;
                minDiff = Math.abs(diff);
            }

            temp = temp * 2;
        }

        int wmWidth = 0, wmHeight = 0;

        // The tile side follows the same mapping as the asset names: indexes 0 and 1 give 128, 2
        // gives 256, 3 gives 512 and 4 gives 1024.
        switch(tempIndex) {
            case 0:
                wmWidth = 128;
                wmHeight = 128;
                break;
            case 1:
                wmWidth = 128;
                wmHeight = 128;
                break;
            case 2:
                wmWidth = 256;
                wmHeight = 256;
                break;
            case 3:
                wmWidth = 512;
                wmHeight = 512;
                break;
            case 4:
                wmWidth = 1024;
                wmHeight = 1024;
                break;
            default:
                wmWidth = 128;
                wmHeight = 128;
                break;
        }

        Bitmap outBitmap = Bitmap.createBitmap(wmWidth, wmHeight, Bitmap.Config.ARGB_8888);

        Paint textPaint = new Paint();
        textPaint.setColor(0xFFFFFFFF);
        // Sizes use integer maths on the tile width: 8/64 of 512 is 64.
        textPaint.setTextSize(outBitmap.getWidth() * 8/64);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // Check the suitable size of the text
        Rect bounds = new Rect();
        textPaint.setAntiAlias(true);
        textPaint.getTextBounds(inString, 0, inString.length(), bounds);

        int tempSize = 7;
        // The limit here is the full tile width, not 90%. A 512 tile steps through 56, 48, 40, 32,
        // 24, 16 and 8, then stops at 8.
        while(bounds.width() > (outBitmap.getWidth())) {
            if (tempSize > 0) {
                textPaint.setTextSize(outBitmap.getWidth() * tempSize / 64);
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setAntiAlias(true);
                textPaint.setDither(true);
                bounds = new Rect();
                textPaint.getTextBounds(inString, 0, inString.length(), bounds);
                tempSize--;
            } else {
                textPaint.setTextSize(outBitmap.getWidth()*1/64);
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setAntiAlias(true);
                textPaint.setDither(true);
                bounds = new Rect();
                textPaint.getTextBounds(inString, 0, inString.length(), bounds);
                break;
            }
        }

        // Strip as long as the tile diagonal
        Bitmap wmTextBmp = Bitmap.createBitmap((int)(outBitmap.getWidth() * 1.41421356), bounds.height(), Bitmap.Config.ARGB_8888);
        Canvas canvasWMTxt = new Canvas(wmTextBmp);
        canvasWMTxt.drawColor(0);

        // Draw text in diagonal position
        float x = wmTextBmp.getWidth()/2;
        // Putting the baseline at strip height minus descent puts the bottom of the ink on the
        // strip's last row. Because the strip height equals the ink height, the top of the ink
        // lands on row 0.
        float y = wmTextBmp.getHeight() - bounds.bottom;

        canvasWMTxt.drawText(inString, x, y, textPaint);

        // Lines
        Path path = new Path();
        Paint paint = new Paint();
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.STROKE);

        paint.setStrokeWidth(2);
        paint.setDither(true);
        paint.setAntiAlias(true);

        int startX = 0;
        // x is the strip centre, so for a 362 px strip and 100 px of text the left line runs from
        // 0 to 181 - 50 - 5 = 126.
        int endX = (int)x - (bounds.width()/2) - 5;
        path.moveTo(startX, wmTextBmp.getHeight()/2);
        path.lineTo(endX, wmTextBmp.getHeight()/2);
        canvasWMTxt.drawPath(path, paint);

        // The right line starts at 181 + 50 + 5 = 236 in the same example.
        startX = ((int)x  + (bounds.width()/2) + 5);
        endX = wmTextBmp.getWidth();
        path.moveTo(startX, wmTextBmp.getHeight()/2);
        path.lineTo(endX, wmTextBmp.getHeight()/2);
        canvasWMTxt.drawPath(path, paint);

        // The strip is longer than the tile, so corX is negative: 128 - 181 = -53 for a 256 tile.
        int corX = (outBitmap.getWidth()/2) - (wmTextBmp.getWidth()/2);
        int corY = (outBitmap.getHeight()/2) - (wmTextBmp.getHeight()/2);

        Matrix matrix = new Matrix();
        matrix.postTranslate(corX, corY);
        // 315 degrees is a turn of -45 degrees. On a square tile this is the diagonal angle, so,
        // as in the cross-dashed rotated variant, the strip runs from the bottom-left corner to
        // the top-right corner.
        matrix.postRotate(315f, corX + wmTextBmp.getWidth() / 2, corY + wmTextBmp.getHeight()/2);

        Canvas canvas = new Canvas(outBitmap);
        canvas.drawColor(0);

        // Draw the rotated watermark on the background image
        canvas.drawBitmap(wmTextBmp, matrix, null);

        return outBitmap;
    }

    /**
     * Same tile, fitting and 315-degree rotation as the rotated text pattern, but without the
     * flanking lines. Only the text is drawn on the strip.
     */
    private static Bitmap generatePatternWatermarkTextRotateWOLines(Context context, Bitmap inRefBitmap, String inString) {
        int temp = 1;
        int tempIndex = 0;
        int ipBmpW = inRefBitmap.getWidth();
        int extractedWMIdeal = (int) (ipBmpW / 4.0f);
        int minDiff = 99999999;

        for(int i=0; i<5; i++) {
            int diff = temp * 64;
            diff = extractedWMIdeal - diff;
            if(Math.abs(diff) < minDiff) {
                tempIndex = i;
                minDiff = Math.abs(diff);
            }

            temp = temp * 2;
        }

        int wmWidth = 0, wmHeight = 0;

        switch(tempIndex) {
            case 0:
                wmWidth = 128;
                wmHeight = 128;
                break;
            case 1:
                wmWidth = 128;
                wmHeight = 128;
                break;
            case 2:
                wmWidth = 256;
                wmHeight = 256;
                break;
            case 3:
                wmWidth = 512;
                wmHeight = 512;
                break;
            case 4:
                wmWidth = 1024;
                wmHeight = 1024;
                break;
            default:
                wmWidth = 128;
                wmHeight = 128;
                break;
        }

        // The tile side again comes from the nearest-quarter search: a 720 px reference (quarter
        // 180) is nearest 128 (distance 52 against 76), so the tile is 128.
        Bitmap outBitmap = Bitmap.createBitmap(wmWidth, wmHeight, Bitmap.Config.ARGB_8888);

        Paint textPaint = new Paint();
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextSize(outBitmap.getWidth() * 8/64);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // Check the suitable size of the text
        Rect bounds = new Rect();
        textPaint.setAntiAlias(true);
        textPaint.getTextBounds(inString, 0, inString.length(), bounds);

        // The same step-down as the lined variant. For a 128 tile the sizes are 14, 12, 10, 8, 6,
        // 4 and 2, then a final 2.
        int tempSize = 7;
        while(bounds.width() > (outBitmap.getWidth())) {
            if (tempSize > 0) {
                textPaint.setTextSize(outBitmap.getWidth() * tempSize / 64);
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setAntiAlias(true);
                textPaint.setDither(true);
                bounds = new Rect();
                textPaint.getTextBounds(inString, 0, inString.length(), bounds);
                tempSize--;
            } else {
                textPaint.setTextSize(outBitmap.getWidth()*1/64);
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setAntiAlias(true);
                textPaint.setDither(true);
                bounds = new Rect();
                textPaint.getTextBounds(inString, 0, inString.length(), bounds);
                break;
            }
        }

        // Strip as long as the tile diagonal
        Bitmap wmTextBmp = Bitmap.createBitmap((int)(outBitmap.getWidth() * 1.41421356), bounds.height(), Bitmap.Config.ARGB_8888);
        Canvas canvasWMTxt = new Canvas(wmTextBmp);
        canvasWMTxt.drawColor(0);

        // Draw text in diagonal position
        float x = wmTextBmp.getWidth()/2;
        float y = wmTextBmp.getHeight() - bounds.bottom;

        canvasWMTxt.drawText(inString, x, y, textPaint);

        Paint paint = new Paint();
        paint.setColor(0xFFFFFFFF);
        paint.setDither(true);
        paint.setAntiAlias(true);

        int corX = (outBitmap.getWidth()/2) - (wmTextBmp.getWidth()/2);
        int corY = (outBitmap.getHeight()/2) - (wmTextBmp.getHeight()/2);

        Matrix matrix = new Matrix();
        matrix.postTranslate(corX, corY);
        // The rotation pivots on the strip's centre after it has been translated onto the tile
        // centre, so the strip turns in place.
        matrix.postRotate(315f, corX + wmTextBmp.getWidth() / 2, corY + wmTextBmp.getHeight()/2);

        Canvas canvas = new Canvas(outBitmap);
        canvas.drawColor(0);

        // Draw the rotated watermark on the background image
        canvas.drawBitmap(wmTextBmp, matrix, null);

        return outBitmap;
    }
    private static Bitmap generatePatternWatermarkWithImageRotate(Context context, Bitmap inRefBitmap, String inString) {
        int temp = 1;
        int tempIndex = 0;
        int ipBmpW = inRefBitmap.getWidth();
        int extractedWMIdeal = (int) (ipBmpW / 4.0f);
        int minDiff = 99999999;

        for(int i=0; i<5; i++) {
            int diff = temp * 64;
            diff = extractedWMIdeal - diff;
            if(Math.abs(diff) < minDiff) {
                tempIndex = i;
                minDiff = Math.abs(diff);
            }

            temp = temp * 2;
        }

        int wmWidth = 0, wmHeight = 0;

        switch(tempIndex) {
            case 0:
                wmWidth = 128;
                wmHeight = 128;
                break;
            case 1:
                wmWidth = 128;
                wmHeight = 128;
                break;
            case 2:
                wmWidth = 256;
                wmHeight = 256;
                break;
            case 3:
                wmWidth = 512;
                wmHeight = 512;
                break;
            case 4:
                wmWidth = 1024;
                wmHeight = 1024;
                break;
            default:
                wmWidth = 128;
                wmHeight = 128;
                break;
        }

        Bitmap outBitmap = Bitmap.createBitmap(wmWidth, wmHeight, Bitmap.Config.ARGB_8888);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // The same lookup and fallback as the other logo variants, with 512 requested for the
        // decode.
        String userWMImagePath = sharedPref.getString(context.getString(R.string.key_pref_wm_image_path), NO_USER_WM_IMAGE_FOUND);

        Bitmap userLogo = null;

        if(userWMImagePath.equalsIgnoreCase(NO_USER_WM_IMAGE_FOUND)) {

            // Load sample watermark image
            InputStream inputStream = null;
            try {
                inputStream = context.getAssets().open(context.getString(R.string.sample_watermark_image_name));
            } catch (IOException e) {
                e.printStackTrace();
            }
            int resizeToSample = 512; // Requested maximum dimension for the WM image
            userLogo = PGBitmapUtils.decodeSampledBitmap(inputStream,
                    true,
                    resizeToSample,
                    resizeToSample);

        } else { // User set watermark image path
            // Check if file is available
            // If available, load it
            // If not available, load the sample image
            File inputWmFile = new File(userWMImagePath);
            if(inputWmFile.exists()) {
                int resizeToUser = 512; // Requested maximum dimension for the WM image
                userLogo = PGBitmapUtils.decodeSampledBitmap(userWMImagePath,
                        true,
                        resizeToUser,
                        resizeToUser);

            } else { // No file available, just load the sample image

                // Load sample watermark image
                InputStream inputStream = null;
                try {
                    inputStream = context.getAssets().open(context.getString(R.string.sample_watermark_image_name));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                int resizeToSample = 512; // Requested maximum dimension for the WM image
                userLogo = PGBitmapUtils.decodeSampledBitmap(inputStream,
                        true,
                        resizeToSample,
                        resizeToSample);

            }

        }
        // Scaling user logo if needed
        int maxRecBitmapW = (int)(outBitmap.getWidth() * 0.5);
        int maxRecBitmapH = (int)(outBitmap.getHeight() * 0.5);
        Bitmap userLogoToPaste = null;
        int ulW = userLogo.getWidth();
        int ulH = userLogo.getHeight();
        // An area test: a 512 x 512 logo on a 256 tile exceeds 16384, so both ratios are 0.25 and
        // it becomes 128 x 128.
        if(ulW * ulH > maxRecBitmapW * maxRecBitmapH) {
            double wRatio = ((double) maxRecBitmapW / (double)ulW);
            double hRatio = ((double) maxRecBitmapH / (double) ulH);

            double selectedRatio = hRatio;
            if (wRatio < hRatio) {
                selectedRatio = wRatio;
            }

            int matchingUserLogoW = (int) (ulW * selectedRatio);
            int matchingUserLogoH = (int) (ulH * selectedRatio);

            userLogoToPaste = Bitmap.createScaledBitmap(userLogo,
                    matchingUserLogoW, matchingUserLogoH, false);

        } else {
            userLogoToPaste = userLogo;
        }

        // Strip as long as the tile diagonal
        Bitmap patBitmap = Bitmap.createBitmap((int)(outBitmap.getWidth() * 1.4142f), userLogoToPaste.getHeight(), Bitmap.Config.ARGB_8888);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);

        Canvas canvasWMPatLine = new Canvas(patBitmap);

        // With a 362 px strip and a 128 px logo, the logo starts at 181 - 64 = 117.
        int xPos = (patBitmap.getWidth()/2) - (userLogoToPaste.getWidth()/2);

        canvasWMPatLine.drawBitmap(userLogoToPaste, xPos, 0, paint);

        // Lines
        Path path = new Path();
        // The paint that drew the logo is turned into a 2 px white stroke. drawBitmap above did
        // not use the style.
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.STROKE);

        paint.setStrokeWidth(2);

        int startX = 0;
        // The left line ends at 181 - 64 - 5 = 112 in the same example, along the strip's middle
        // row.
        int endX = (patBitmap.getWidth()/2) - (userLogoToPaste.getWidth()/2) - 5;
        path.moveTo(startX, patBitmap.getHeight()/2);
        path.lineTo(endX, patBitmap.getHeight()/2);
        canvasWMPatLine.drawPath(path, paint);

        // The right line starts at 181 + 64 + 5 = 250 and runs to the end of the strip.
        startX = ((patBitmap.getWidth()/2) + (userLogoToPaste.getWidth()/2) + 5);
        endX = patBitmap.getWidth();
        path.moveTo(startX, patBitmap.getHeight()/2);
        path.lineTo(endX, patBitmap.getHeight()/2);
        canvasWMPatLine.drawPath(path, paint);

        Matrix matrix = new Matrix();

        int corX = (outBitmap.getWidth()/2) - (patBitmap.getWidth()/2);
        int corY = (outBitmap.getHeight()/2) - (patBitmap.getHeight()/2);

        matrix.postTranslate(corX, corY);
        // The turn is -45 degrees about the strip centre placed on the tile centre, matching the
        // square tile's diagonal.
        matrix.postRotate(315f, corX + patBitmap.getWidth() / 2, corY + patBitmap.getHeight()/2);

        Canvas canvas = new Canvas(outBitmap);
        canvas.drawColor(0);

        // Draw the rotated watermark on the background image
        canvas.drawBitmap(patBitmap, matrix, null);

        return outBitmap;
    }

    /**
     * Same as the rotated logo pattern without the lines: the scaled logo alone is centred on the
     * diagonal-length strip and rotated by 315 degrees onto the tile.
     */
    private static Bitmap generatePatternWatermarkWithImageRotateWOLines(Context context, Bitmap inRefBitmap, String inString) {
        int temp = 1;
        int tempIndex = 0;
        int ipBmpW = inRefBitmap.getWidth();
        int extractedWMIdeal = (int) (ipBmpW / 4.0f);
        int minDiff = 99999999;

        for(int i=0; i<5; i++) {
            int diff = temp * 64;
            diff = extractedWMIdeal - diff;
            if(Math.abs(diff) < minDiff) {
                tempIndex = i;
                minDiff = Math.abs(diff);
            }

            temp = temp * 2;
        }

        int wmWidth = 0, wmHeight = 0;

        switch(tempIndex) {
            case 0:
                wmWidth = 128;
                wmHeight = 128;
                break;
            case 1:
                wmWidth = 128;
                wmHeight = 128;
                break;
            case 2:
                wmWidth = 256;
                wmHeight = 256;
                break;
            case 3:
                wmWidth = 512;
                wmHeight = 512;
                break;
            case 4:
                wmWidth = 1024;
                wmHeight = 1024;
                break;
            default:
                wmWidth = 128;
                wmHeight = 128;
                break;
        }

        Bitmap outBitmap = Bitmap.createBitmap(wmWidth, wmHeight, Bitmap.Config.ARGB_8888);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String userWMImagePath = sharedPref.getString(context.getString(R.string.key_pref_wm_image_path), NO_USER_WM_IMAGE_FOUND);

        Bitmap userLogo = null;

        if(userWMImagePath.equalsIgnoreCase(NO_USER_WM_IMAGE_FOUND)) {

            // Load sample watermark image
            InputStream inputStream = null;
            try {
                inputStream = context.getAssets().open(context.getString(R.string.sample_watermark_image_name));
            } catch (IOException e) {
                e.printStackTrace();
            }
            int resizeToSample = 512; // Requested maximum dimension for the WM image
            userLogo = PGBitmapUtils.decodeSampledBitmap(inputStream,
                    true,
                    resizeToSample,
                    resizeToSample);

        } else { // User set watermark image path
            // Check if file is available
            // If available, load it
            // If not available, load the sample image
            File inputWmFile = new File(userWMImagePath);
            if(inputWmFile.exists()) {
                int resizeToUser = 512; // Requested maximum dimension for the WM image
                userLogo = PGBitmapUtils.decodeSampledBitmap(userWMImagePath,
                        true,
                        resizeToUser,
                        resizeToUser);

            } else { // No file available, just load the sample image

                // Load sample watermark image
                InputStream inputStream = null;
                try {
                    inputStream = context.getAssets().open(context.getString(R.string.sample_watermark_image_name));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                int resizeToSample = 512; // Requested maximum dimension for the WM image
                userLogo = PGBitmapUtils.decodeSampledBitmap(inputStream,
                        true,
                        resizeToSample,
                        resizeToSample);

            }

        }
        // Scaling user logo if needed
        int maxRecBitmapW = (int)(outBitmap.getWidth() * 0.5);
        int maxRecBitmapH = (int)(outBitmap.getHeight() * 0.5);
        Bitmap userLogoToPaste = null;
        int ulW = userLogo.getWidth();
        int ulH = userLogo.getHeight();
        // The cap is half the tile in each direction, compared by area. On a 1024 tile the box is
        // 512 x 512, so a 512 x 512 decode is kept as is.
        if(ulW * ulH > maxRecBitmapW * maxRecBitmapH) {
            double wRatio = ((double) maxRecBitmapW / (double)ulW);
            double hRatio = ((double) maxRecBitmapH / (double) ulH);

            double selectedRatio = hRatio;
            if (wRatio < hRatio) {
                selectedRatio = wRatio;
            }

            int matchingUserLogoW = (int) (ulW * selectedRatio);
            int matchingUserLogoH = (int) (ulH * selectedRatio);

            userLogoToPaste = Bitmap.createScaledBitmap(userLogo,
                    matchingUserLogoW, matchingUserLogoH, false);

        } else {
            userLogoToPaste = userLogo;
        }

        // Strip as long as the tile diagonal
        Bitmap patBitmap = Bitmap.createBitmap((int)(outBitmap.getWidth() * 1.4142f), userLogoToPaste.getHeight(), Bitmap.Config.ARGB_8888);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);

        Canvas canvasWMPatLine = new Canvas(patBitmap);

        int xPos = (patBitmap.getWidth()/2) - (userLogoToPaste.getWidth()/2);

        canvasWMPatLine.drawBitmap(userLogoToPaste, xPos, 0, paint);


        Matrix matrix = new Matrix();

        int corX = (outBitmap.getWidth()/2) - (patBitmap.getWidth()/2);
        int corY = (outBitmap.getHeight()/2) - (patBitmap.getHeight()/2);

        matrix.postTranslate(corX, corY);
        // The translate-then-rotate order keeps the strip's centre on the tile centre while it
        // turns.
        matrix.postRotate(315f, corX + patBitmap.getWidth() / 2, corY + patBitmap.getHeight()/2);

        Canvas canvas = new Canvas(outBitmap);
        canvas.drawColor(0);

        // Draw the rotated watermark on the background image
        canvas.drawBitmap(patBitmap, matrix, null);

        return outBitmap;
    }
    /**
     * Logo on an asset tile. It decodes the size-matched pattern asset exactly as the text pattern
     * does and makes it mutable. It then draws the logo, scaled to half the tile, at the tile
     * centre over the asset's pixels.
     */
    private static Bitmap generatePatternWatermarkWithImage(Context context, Bitmap inRefBitmap, String inString) {
        InputStream inputStream=null;
        try {
            int temp = 1;
            int tempIndex = 0;
            int ipBmpW = inRefBitmap.getWidth();
            // Nearest-quarter search: a 2048 px reference gives 512, which matches a candidate
            // exactly, so the index is 3 and wm512.png is used.
            int extractedWMIdeal = (int) (ipBmpW / 4.0f);
            int minDiff = 99999999;

            for(int i=0; i<5; i++) {
                int diff = temp * 64;
                diff = extractedWMIdeal - diff;
                if(Math.abs(diff) < minDiff) {
                    tempIndex = i;
                    minDiff = Math.abs(diff);
                }

                temp = temp * 2;
            }


            switch(tempIndex) {
                case 0:  inputStream = context.getAssets().open("wm128.png");
                    break;
                case 1:  inputStream = context.getAssets().open("wm128.png");
                    break;
                case 2:  inputStream = context.getAssets().open("wm256.png");
                    break;
                case 3:  inputStream = context.getAssets().open("wm512.png");
                    break;
                case 4:  inputStream = context.getAssets().open("wm1024.png");
                    break;
                default: inputStream = context.getAssets().open("wm256.png");
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // A null stream from a failed open is still passed to decodeStream.
        Bitmap wmBmp =  BitmapFactory.decodeStream(inputStream, null, options);
        PGBitmapUtils.closeStream(inputStream);
        // convert bitmap to mutable bitmap

        Bitmap outBitmap = wmBmp.copy( Bitmap.Config.ARGB_8888 , true);
        PGBitmapUtils.recycleBitmap(wmBmp);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String userWMImagePath = sharedPref.getString(context.getString(R.string.key_pref_wm_image_path), NO_USER_WM_IMAGE_FOUND);

        Bitmap userLogo = null;

        if(userWMImagePath.equalsIgnoreCase(NO_USER_WM_IMAGE_FOUND)) {

            // Load sample watermark image
            InputStream inputStream2 = null;
            try {
                inputStream2 = context.getAssets().open(context.getString(R.string.sample_watermark_image_name));
            } catch (IOException e) {
                e.printStackTrace();
            }
            int resizeToSample = 512; // Requested maximum dimension for the WM image
            userLogo = PGBitmapUtils.decodeSampledBitmap(inputStream2,
                    true,
                    resizeToSample,
                    resizeToSample);
            // The sample stream is closed once its bitmap has been decoded.
            PGBitmapUtils.closeStream(inputStream2);

        } else { // User set watermark image path
            // Check if file is available
            // If available, load it
            // If not available, load the sample image
            File inputWmFile = new File(userWMImagePath);
            if(inputWmFile.exists()) {
                int resizeToUser = 512; // Requested maximum dimension for the WM image
                userLogo = PGBitmapUtils.decodeSampledBitmap(userWMImagePath,
                        true,
                        resizeToUser,
                        resizeToUser);

            } else { // No file available, just load the sample image

                // Load sample watermark image
                InputStream inputStream2 = null;
                try {
                    inputStream2 = context.getAssets().open(context.getString(R.string.sample_watermark_image_name));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                int resizeToSample = 512; // Requested maximum dimension for the WM image
                userLogo = PGBitmapUtils.decodeSampledBitmap(inputStream2,
                        true,
                        resizeToSample,
                        resizeToSample);
                PGBitmapUtils.closeStream(inputStream2);

            }

        }
        // Scaling user logo if needed
        int maxRecBitmapW = (int)(outBitmap.getWidth() * 0.5);
        int maxRecBitmapH = (int)(outBitmap.getHeight() * 0.5);
        Bitmap userLogoToPaste = null;
        int ulW = userLogo.getWidth();
        int ulH = userLogo.getHeight();
        // An area test: a 512 x 512 logo on a 128 tile scales by 0.125 to 64 x 64.
        if(ulW * ulH > maxRecBitmapW * maxRecBitmapH) {
            double wRatio = ((double) maxRecBitmapW / (double)ulW);
            double hRatio = ((double) maxRecBitmapH / (double) ulH);

            double selectedRatio = hRatio;
            if (wRatio < hRatio) {
                selectedRatio = wRatio;
            }

            int matchingUserLogoW = (int) (ulW * selectedRatio);
            int matchingUserLogoH = (int) (ulH * selectedRatio);

            userLogoToPaste = Bitmap.createScaledBitmap(userLogo,
                    matchingUserLogoW, matchingUserLogoH, false);

        } else {
            userLogoToPaste = userLogo;
        }


        // This Canvas wraps the mutable copy, so the logo is composited over the asset pattern
        // rather than over transparency.
        Canvas canvas = new Canvas(outBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);

        // The logo is centred: a 128 tile and a 64 px logo give (32, 32).
        int imgXPos = (outBitmap.getWidth()/2) - (userLogoToPaste.getWidth()/2);
        int imgYPos = (outBitmap.getHeight()/2) - (userLogoToPaste.getHeight()/2);

        canvas.drawBitmap(userLogoToPaste, imgXPos, imgYPos, paint);

        return outBitmap;
    }

    /**
     * Boxed logo tile. The tile is half the reference in each dimension, and the logo is decoded
     * with the tile's dimensions as the request. The logo is scaled to half the tile and centred,
     * and a white dashed border is then stroked along all four edges.
     */
    private static Bitmap generatePatternWatermarkBoxesWithImage(Context context, Bitmap inRefBitmap, String inString) {
        // Integer halves: 1080 x 1920 gives 540 x 960, and an odd side drops its remainder.
        int wmWidth = inRefBitmap.getWidth()/2;
        int wmHeight = inRefBitmap.getHeight()/2;

        Bitmap outBitmap = Bitmap.createBitmap(wmWidth, wmHeight, Bitmap.Config.ARGB_8888);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String userWMImagePath = sharedPref.getString(context.getString(R.string.key_pref_wm_image_path), NO_USER_WM_IMAGE_FOUND);

        Bitmap userLogo = null;

        if(userWMImagePath.equalsIgnoreCase(NO_USER_WM_IMAGE_FOUND)) {

            InputStream inputStream2 = null;
            try {
                inputStream2 = context.getAssets().open(context.getString(R.string.sample_watermark_image_name));
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Here the decode request uses the tile's own dimensions rather than the fixed 512 of
            // the other logo variants.
            userLogo = PGBitmapUtils.decodeSampledBitmap(inputStream2,
                    true,
                    wmWidth,
                    wmHeight);

        } else { // User set watermark image path
            // Check if file is available
            // If available, load it
            // If not available, load the sample image
            File inputWmFile = new File(userWMImagePath);
            if(inputWmFile.exists()) {
                userLogo = PGBitmapUtils.decodeSampledBitmap(userWMImagePath,
                        true,
                        wmWidth,
                        wmHeight);

            } else { // No file available, just load the sample image

                InputStream inputStream2 = null;
                try {
                    inputStream2 = context.getAssets().open(context.getString(R.string.sample_watermark_image_name));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                userLogo = PGBitmapUtils.decodeSampledBitmap(inputStream2,
                        true,
                        wmWidth,
                        wmHeight);

            }

        }
        // Scaling user logo if needed
        int maxRecBitmapW = (int)(outBitmap.getWidth() * 0.5);
        int maxRecBitmapH = (int)(outBitmap.getHeight() * 0.5);
        Bitmap userLogoToPaste = null;
        int ulW = userLogo.getWidth();
        int ulH = userLogo.getHeight();
        // An area test against the 270 x 480 box: a 540 x 540 decode (291600) exceeds 129600, so
        // the ratios 0.5 and 0.889 give 0.5 and a 270 x 270 logo.
        if(ulW * ulH > maxRecBitmapW * maxRecBitmapH) {
            double wRatio = ((double) maxRecBitmapW / (double)ulW);
            double hRatio = ((double) maxRecBitmapH / (double) ulH);

            double selectedRatio = hRatio;
            if (wRatio < hRatio) {
                selectedRatio = wRatio;
            }

            int matchingUserLogoW = (int) (ulW * selectedRatio);
            int matchingUserLogoH = (int) (ulH * selectedRatio);

            userLogoToPaste = Bitmap.createScaledBitmap(userLogo,
                    matchingUserLogoW, matchingUserLogoH, false);

        } else {
            userLogoToPaste = userLogo;
        }


        Canvas canvasWMCheckbox = new Canvas(outBitmap);
        Paint paintWMCheckbox = new Paint();
        paintWMCheckbox.setAntiAlias(true);
        paintWMCheckbox.setDither(true);
        paintWMCheckbox.setFilterBitmap(true);

        // The logo is centred on the tile, (135, 345) for the 540 x 960 example.
        int imgXPos = (outBitmap.getWidth()/2) - (userLogoToPaste.getWidth()/2);
        int imgYPos = (outBitmap.getHeight()/2) - (userLogoToPaste.getHeight()/2);

        canvasWMCheckbox.drawBitmap(userLogoToPaste, imgXPos, imgYPos, paintWMCheckbox);

        Path path = new Path();
        // Dashed
        paintWMCheckbox.setStyle(Paint.Style.STROKE);
        paintWMCheckbox.setColor(0xFFFFFFFF);

        paintWMCheckbox.setStrokeWidth(2);
        paintWMCheckbox.setPathEffect(new DashPathEffect(new float[]{20, 10},0));

        // The four strokes follow the outermost pixel rows and columns: top, left, bottom, then
        // right, ending at wmWidth-1 and wmHeight-1.
        path.moveTo(0,0);
        path.lineTo(wmWidth-1, 0);
        canvasWMCheckbox.drawPath(path, paintWMCheckbox);

        path.moveTo(0,0);
        path.lineTo(0, wmHeight-1);
        canvasWMCheckbox.drawPath(path, paintWMCheckbox);

        path.moveTo(0,wmHeight-1);
        path.lineTo(wmWidth-1, wmHeight-1);
        canvasWMCheckbox.drawPath(path, paintWMCheckbox);

        path.moveTo(wmWidth-1,0);
        path.lineTo(wmWidth-1, wmHeight-1);
        canvasWMCheckbox.drawPath(path, paintWMCheckbox);

        return outBitmap;
    }

    /**
     * Boxed text tile: a transparent bitmap half the reference in each dimension, with inString
     * centred and shrunk to at most 81% of the tile width, framed by a white dashed border.
     */
    private static Bitmap generatePatternWatermarkBoxes(Context context, Bitmap inRefBitmap, String inString) {
        int wmWidth = inRefBitmap.getWidth()/2;
        int wmHeight = inRefBitmap.getHeight()/2;

        Bitmap outBitmap = Bitmap.createBitmap(wmWidth, wmHeight, Bitmap.Config.ARGB_8888);

        // The whole drawing sits inside this check. Both returns give back the same bitmap.
        if(outBitmap != null) {
            Canvas canvasWMText = new Canvas(outBitmap);

            // New antialised Paint
            Paint paintWMText = new Paint();
            paintWMText.setColor(0xFFFFFFFF); // White
            // Integer size from the tile width: a 540 px tile starts at 67.
            paintWMText.setTextSize(outBitmap.getWidth() * 8/64);
            paintWMText.setTextAlign(Paint.Align.CENTER);
            paintWMText.setAntiAlias(true);
            paintWMText.setDither(true);

            Rect bounds = new Rect();

            // Check the suitable size of the text
            paintWMText.getTextBounds(inString, 0, inString.length(), bounds);

            // We should keep the dimensions of the text = size of watermark image / 1.23
            // We just want to resize the text at this point
            int temp = 7;
            // The limit is 81% of the tile width, 437.4 px for a 540 tile. There the sizes step
            // 59, 50, 42, 33, 25, 16, 8, then stop at 8.
            while(bounds.width() > (outBitmap.getWidth() * 0.81)) {
                if (temp > 0) {
                    paintWMText.setTextSize(outBitmap.getWidth() * temp / 64);
                    paintWMText.setTextAlign(Paint.Align.CENTER);
                    paintWMText.setAntiAlias(true);
                    paintWMText.setDither(true);
                    bounds = new Rect();
                    paintWMText.getTextBounds(inString, 0, inString.length(), bounds);
                    temp--;
                } else {
                    paintWMText.setTextSize(outBitmap.getWidth()*1/64);
                    paintWMText.setTextAlign(Paint.Align.CENTER);
                    paintWMText.setAntiAlias(true);
                    paintWMText.setDither(true);
                    bounds = new Rect();
                    paintWMText.getTextBounds(inString, 0, inString.length(), bounds);
                    break;
                }
            }

            // At this point the text size fits
            float x = outBitmap.getWidth()/2;
            // The same ink-box centring as the other text variants puts the text at the middle of
            // the tile.
            float y = (outBitmap.getHeight() / 2) + bounds.height()/2 - bounds.bottom;

            canvasWMText.drawText(inString, x, y, paintWMText);

            Path path = new Path();
            // Dashed
            paintWMText.setStyle(Paint.Style.STROKE);

            paintWMText.setStrokeWidth(2);
            // The dash effect is added after the text is drawn, so it applies only to the border
            // path.
            paintWMText.setPathEffect(new DashPathEffect(new float[]{20, 10},0));

            // The border runs along rows 0 and wmHeight-1 and columns 0 and wmWidth-1, the
            // outermost pixels of the tile.
            path.moveTo(0,0);
            path.lineTo(wmWidth-1,0);
            canvasWMText.drawPath(path, paintWMText);

            path.moveTo(0,0);
            path.lineTo(0,wmHeight-1);
            canvasWMText.drawPath(path, paintWMText);

            path.moveTo(0,wmHeight-1);
            path.lineTo(wmWidth-1,wmHeight-1);
            canvasWMText.drawPath(path, paintWMText);

            path.moveTo(wmWidth-1,0);
            path.lineTo(wmWidth-1,wmHeight-1);
            canvasWMText.drawPath(path, paintWMText);

            return outBitmap;
        }

        return outBitmap;
    }

    // Picks the watermark tile size closest to a quarter of the reference width
    private static void getDims(int[] dims, Bitmap inRefBitmap) {
        // Same nearest-quarter search as the pattern generators. A 480 px reference gives 120,
        // which is nearest 128 (distance 8), so the index is 1.
        int temp = 1;
        int tempIndex = 0;
        int ipBmpW = inRefBitmap.getWidth();
        int extractedWMIdeal = (int) (ipBmpW / 4.0f);
        int minDiff = 99999999;

        for(int i=0; i<5; i++) {
            int diff = temp * 64;
            diff = extractedWMIdeal - diff;
            if(Math.abs(diff) < minDiff) {
                tempIndex = i;
                minDiff = Math.abs(diff);
            }

            temp = temp * 2;
        }

        int wmWidth = 0, wmHeight = 0;

        // Indexes 0 and 1 both give 128, so no tile side below 128 is returned.
        switch(tempIndex) {
            case 0:
                wmWidth = 128;
                wmHeight = 128;
                break;
            case 1:
                wmWidth = 128;
                wmHeight = 128;
                break;
            case 2:
                wmWidth = 256;
                wmHeight = 256;
                break;
            case 3:
                wmWidth = 512;
                wmHeight = 512;
                break;
            case 4:
                wmWidth = 1024;
                wmHeight = 1024;
                break;
            default:
                wmWidth = 128;
                wmHeight = 128;
                break;
        }

        // Writes the square side into both entries. dims must have at least two elements.
        dims[0] = wmWidth;
        dims[1] = wmHeight;
    }
}
