/*
 * Shared compile-time constants: the preview and save size limits, intent keys and file-format
 * names, QR code sizes, request codes, watermark type ids and handler message codes. Several
 * groups are built by chaining each value from the one before it, so each group's values stay
 * consecutive and distinct.
 */
package com.mivedex;

public final class ConstantKeys {
    
    /**
     * Preview bounds that PGBitmap passes to decodeSampledBitmap for the bitmap it keeps in
     * memory.
     */
    public final static int MAX_WIDTH = 640, MAX_HEIGHT = 480;
    
    static final String KEY_INPUT_IMAGE_PATH = "KeyInputImagePath";
    static final String FILE_FORMAT_JPG = "JPG";
    static final String FILE_FORMAT_JPEG = "JPEG";
    /**
     * Save bounds; PGBitmap's path constructor uses them for a sample size and to cap the saved
     * area at 1600 * 1200 = 1,920,000 pixels.
     */
    public final static int MAX_SAVE_WIDTH = 1600, MAX_SAVE_HEIGHT = 1200;
    
    public final static boolean IS_FREE = true;
    
    static final String QR_CODE_PATH = "QRCodePath";
    static final int QR_SMALL = 120;
    static final int QR_MEDIUM = 230;
    static final int QR_LARGE = 350;

    public final static int CODE_PICK_IMAGE = 100000;
    /**
     * Chained from CODE_PICK_IMAGE, giving 100001, so the two request codes cannot collide.
     */
    public final static int CODE_GENERATE_QR_CODE = CODE_PICK_IMAGE + 1;

    public final static String KEY_WATERMARK_TYPE = "PG_WATERMARK_TYPE";
    
    /**
     * Each id is the previous plus one: the five main types run 1001 to 1005 and the sub-types
     * continue from 1006 to 1010, so no sub-type id equals a main type id.
     */
    public static final int
            PG_WM_PATTERN                          = 1001,
            PG_WM_CROSS_DASHED                     = PG_WM_PATTERN + 1,
            PG_WM_QR_CODE                          = PG_WM_CROSS_DASHED + 1,
            PG_WM_COPYRIGHT_STRIPE                 = PG_WM_QR_CODE + 1,
            PG_WM_SIMPLE_TEXT_IMAGE                = PG_WM_COPYRIGHT_STRIPE + 1,
            // ########- PAT stripe sub-types -#####//
            PG_WM_PAT_SUB_TYPE_ROTATED             = PG_WM_SIMPLE_TEXT_IMAGE + 1,
            PG_WM_SUB_TYPE_NONE                    = PG_WM_PAT_SUB_TYPE_ROTATED + 1,
            PG_WM_CROSS_DASHED_SUB_TYPE_ROTATED    = PG_WM_SUB_TYPE_NONE + 1,
            PG_WM_PAT_SUB_TYPE_BOXES               = PG_WM_CROSS_DASHED_SUB_TYPE_ROTATED + 1,
            PG_WM_PAT_SUB_TYPE_ROTATED_WO_LINES    = PG_WM_PAT_SUB_TYPE_BOXES + 1
    ;
    
    
    /**
     * Message codes run consecutively from 3001 to 3008, a separate range from the 1001 to 1010
     * watermark ids.
     */
    public final static int
            MSG_START_WM_PROCESS                = 3001,
            MSG_DONE_WM_PROCESS                 = MSG_START_WM_PROCESS + 1,
            MSG_SAVE_FINAL_IMAGE_PROCESS  = MSG_DONE_WM_PROCESS + 1,
            MSG_START_PASTE_QR_CODE_AND_SAVE_IMAGE                       = MSG_SAVE_FINAL_IMAGE_PROCESS + 1,
            MSG_DONE_PASTE_QR_CODE_AND_SAVE_IMAGE                            = MSG_START_PASTE_QR_CODE_AND_SAVE_IMAGE + 1,
            MSG_UPDATE_WM_ALPHA_PROCESS                               = MSG_DONE_PASTE_QR_CODE_AND_SAVE_IMAGE + 1,
            MSG_UPDATE_WM_TYPE_TEXT_IMAGE                = MSG_UPDATE_WM_ALPHA_PROCESS + 1,
            MSG_DONE_DONE_FINAL_SAVE_IMAGE                        = MSG_UPDATE_WM_TYPE_TEXT_IMAGE + 1
    ;

    /* Image.open.all constants - START */
    public static final int DRAG = 1;
    public static final int NONE = 0;
    /* Image.open.all constants - STOP */
    /* ADmob ads Constants - START */
    public final static String MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID";
    /* ADmob ads Constants - STOP */
    
    public final static String SAVE_IMAGE_PREFIX = "iw-";
    
    public final static String SAVE_DIRECTORY_PRO = "mivedex";
}
