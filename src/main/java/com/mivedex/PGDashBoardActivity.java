/*
 * Shows a JPEG in an ImageView and hands its path to one of several watermark activities. onCreate
 * builds the view first and then shows the bundled sample asset. The menu opens the about screen
 * or settings, or starts an image pick. onActivityResult turns the picked URI into a file path,
 * checks its extension and replaces mPGBitmap and the shown image. All five buttons share onClick,
 * which maps the button id to an Intent carrying a watermark type and mInputImagePath.
 * mInputImagePath stays null until a pick succeeds, so the sample is shown but only a null path is
 * passed on.
 */
package com.mivedex;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.mivedex.util.PGAndroidUtils;
import com.mivedex.util.PGBitmapUtils;

import java.io.IOException;
import java.io.InputStream;

/**************************************************************************************************
 * PGDashBoardActivity activity is used to show the main screen of Insta WaterMark Free Application.
 *		
 *	Main Screen Implementation
 * 		- Showing Main Screen
 *      - Set/Update WaterMark Settings 
 *      - Show About Details
 *
 *************************************************************************************************/
public class PGDashBoardActivity extends SherlockActivity implements	View.OnClickListener 
{

	/**
	 * Application context set in initView, used for the toasts and for most Intents built here.
	 */
	private Context         	mContext;
	private ImageView			mIVDisplayImage;
	private String 				mInputImagePath;
	/**
	 * Static, so it is shared by every instance of this class and outlives a single activity
	 * object; it always holds the bitmap taken from the current mPGBitmap.
	 */
	private static Bitmap    	mDisplayImage ;
	/**
	 * Wrapper around the shown image, replaced by loadDisplayImage after its old bitmap is purged.
	 */
	private PGBitmap 			mPGBitmap;
	
	private Button mBtnWmTypePatternOne,
		           mBtnWmTypeDashedCross,
		           mBtnWmTypeQRCode,
		           mBtnWmTypeCopyrightStripe,
		           mBtnWmTypeSimpleTextImage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// initView must run first, because loadAndShowSampleImage draws into mIVDisplayImage,
		// which initView looks up.
		initView();
		loadAndShowSampleImage();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	
	/**
	 * Shows the bundled sample image; this does not set mInputImagePath, so the processing
	 * activities still get a null path.
	 */
	private void loadAndShowSampleImage() 
	{
		//Load Sample Image
		InputStream sampleStream = null;
		try 
		{
			sampleStream = getAssets().open("sample_1.jpg");				
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		// sampleStream is still null here if the asset could not be opened.
		mPGBitmap = new PGBitmap(sampleStream);
		
		// Keeps the decoded bitmap in the static field so the ImageView and later code use the
		// same object.
		mDisplayImage = mPGBitmap.getmInputBitmap();
		PGBitmapUtils.showImage(mIVDisplayImage,mDisplayImage,false);	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{

		super.onCreateOptionsMenu(menu);
		getSupportMenuInflater().inflate(R.menu.menu_launcher_activity,menu);
		// Sets the action bar title after inflating the menu; returning true makes the menu
		// visible.
		getSupportActionBar().setTitle("instawatermark-free");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean fStatus = true;
        switch (item.getItemId()) 
        {
        	  
	         case R.id.item_about_launcher_activity:
	        	 PGAndroidUtils.showToast(getApplicationContext(), "About", Toast.LENGTH_SHORT);
		        	  
		        	  // Opens the about screen using the stored application context.
		        	  Intent intentShowAboutPage = new Intent(mContext, PGAboutActivity.class);
		        	  startActivity(intentShowAboutPage);
		        
	        	 break;
	        	 
	          case R.id.item_settings_launcher_activity:
	        	 PGAndroidUtils.showToast(getApplicationContext(), "Application Settings",Toast.LENGTH_SHORT);
	        	 Intent intentAppSettings = new Intent(getApplicationContext(), SettingsActivity.class);
	        	 startActivity(intentAppSettings);
	        	 break;
	        	 
	          case R.id.item_choose_pic_launcher_activity:
	        	 PGAndroidUtils.showToast(getApplicationContext(), "Choose Picture",Toast.LENGTH_SHORT); 
	        	 // An ACTION_PICK Intent for any image type, wrapped in a chooser; the result
	        	 // comes back to onActivityResult with CODE_PICK_IMAGE.
	        	 Intent intentGallaryLaunch = new Intent();
     	         intentGallaryLaunch.setType("image/*");
     	         intentGallaryLaunch.setAction(Intent.ACTION_PICK);
     	         
     	         startActivityForResult(Intent.createChooser(intentGallaryLaunch, "Pick an Image"), ConstantKeys.CODE_PICK_IMAGE);	
   	        	break;
	            	 
	          default:
	            // Any other item goes to the superclass, and its return value becomes this
	            // method's result.
	            fStatus = super.onOptionsItemSelected(item);
	            break;
        }

        return fStatus;
	}
	
	private void setInputImgPath(String pInputImgPath)
	{
		mInputImagePath = pInputImgPath;
	}	
	
	
    /**
     * Swaps the wrapper for one built from mInputImagePath, so setInputImgPath must be called
     * first. The old wrapper's input bitmap is purged before the new one is made. The pSaveBitmap
     * argument is not read here.
     */
    private void loadDisplayImage(boolean pSaveBitmap)
    {
    	mPGBitmap.purgeInputBitmap();
    	mPGBitmap = null;
    	mPGBitmap = new PGBitmap(mInputImagePath);
        	
    	mDisplayImage = mPGBitmap.getmInputBitmap();
    	
    	// Image will be scaled when saved
    	if(mPGBitmap.isSaveImageScaled())
    	{
        	// Shown only when the new wrapper reports that saving will scale the image; the
        	// message uses the wrapper's save width and height.
        	PGAndroidUtils.showToast(mContext, 
        			"Large Image : Image will be resized to " 
        			+ mPGBitmap.getmSaveImageWidth()
        			+ " X "
        			+ mPGBitmap.getmSaveImageHeight(),
        			Toast.LENGTH_LONG);
    	}	 
    }
	/**
	 * Handles only a RESULT_OK pick with CODE_PICK_IMAGE; a cancelled pick or other request codes
	 * leave the current image and path unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) 
        {
            if (requestCode == ConstantKeys.CODE_PICK_IMAGE) 
            {
                //URI of the picked image
                if(data != null)
                {
              	  // The returned Intent's data URI points at the chosen item; it is resolved to a
              	  // file path through the media provider.
              	  Uri imageUri = data.getData();
              	  String selectedImagePath = getFilePathFromUri(imageUri);
              	  // A provider that gives no path gets the invalid-file message below instead.
              	  if(selectedImagePath != null)
              		  PGAndroidUtils.showToast(mContext,
      					 		   	   selectedImagePath,
      					 		   	   Toast.LENGTH_LONG);
              	  
              	  // A null path, or one with no dot, gives a null extension, which leads to the
              	  // invalid-file message.
              	  String fileExtension = getFileExtension(selectedImagePath);
              	  if(fileExtension != null)
              	  {
	              	  // The check ignores case, so "photo.JPG" and "photo.jpeg" pass. Any other
	              	  // extension keeps the previous image and path.
	              	  if(fileExtension.equalsIgnoreCase(ConstantKeys.FILE_FORMAT_JPEG) 
	              		 || fileExtension.equalsIgnoreCase(ConstantKeys.FILE_FORMAT_JPG))
	              	  {
	              		  //Image selected
	              		  setInputImgPath(selectedImagePath);
	              		  // Replaces the wrapper and mDisplayImage, then the new bitmap is drawn
	              		  // into the ImageView.
	              		  loadDisplayImage(true);
	              		  PGBitmapUtils.showImage(mIVDisplayImage,
	              				                  mDisplayImage,
	              				                  false);
	              	  }
	              	  else
	              	  {
	              		  //Not a JPEG image
	              		  PGAndroidUtils.showToast(mContext,
	              				  "Error : File Format Not Supported. Please Select JPEG/JPG Image",
	              				  Toast.LENGTH_LONG);
	              	  }
              	  }
              	  else
              	  {
              		  PGAndroidUtils.showToast(mContext,
              				  "Error : Invalid Image File",
              				  Toast.LENGTH_LONG);
              	  }
                }
            }
        }
    }
	private String getFileExtension(String aFilePath)
	{
		String fileExtension = null;
		// The last dot in the whole path is used, so "/sdcard/a.b.jpg" gives "jpg". A dot in a
		// directory name also counts when the file name has none, and a trailing dot gives an
		// empty extension. A null path gives null.
		int fileExtensionStartPos = (aFilePath == null) ? -1 : aFilePath.lastIndexOf(".");
		// With no dot, fileExtension stays null; "a.jpg" has its dot at 1, giving substring(2, 5)
		// = "jpg".
		if(fileExtensionStartPos != -1)
		{
			fileExtension = aFilePath.substring(fileExtensionStartPos + 1, 
					aFilePath.length());
		}
		return fileExtension;
	}

	private void initView()
	{
		// Called before setContentView, so the full-screen setting is applied before the layout is
		// set.
		PGAndroidUtils.setFullScreen(this);
		setContentView(R.layout.layout_pg_launcher_screen);
		
		//Application context
		mContext = getApplicationContext();
		
		//Input Image
		mIVDisplayImage = (ImageView) findViewById(R.id.layout_launcher_user_ip_image);

		// Each button registers this activity as its listener, so onClick is reached only from
		// these five ids.
		mBtnWmTypePatternOne = (Button) findViewById(R.id.btn_wm_type_patterns_one_dba);
		mBtnWmTypePatternOne.setOnClickListener(this);
		
		mBtnWmTypeDashedCross = (Button) findViewById(R.id.btn_wm_type_dashed_cross_dba);
		mBtnWmTypeDashedCross.setOnClickListener(this);	
		
		mBtnWmTypeQRCode = (Button) findViewById(R.id.btn_wm_type_qr_code_dba);
		mBtnWmTypeQRCode.setOnClickListener(this);	
		
		mBtnWmTypeCopyrightStripe = (Button) findViewById(R.id.btn_wm_type_copyright_stripe_dba);
		mBtnWmTypeCopyrightStripe.setOnClickListener(this);	
		
		mBtnWmTypeSimpleTextImage = (Button) findViewById(R.id.btn_wm_type_simple_text_image_dba);
		mBtnWmTypeSimpleTextImage.setOnClickListener(this);			
	}

	@Override
	public void onClick(View v) 
	{
		// generateIntent has a case for each id registered in initView, so a click here gets a
		// built Intent.
		Intent intent = generateIntent(v.getId());
		startActivity(intent);
	}

	/**
	 * Each case builds an Intent for a target activity and a Bundle with the watermark type
	 * constant and the current input path, which may be null. Any other id returns null.
	 */
	private Intent generateIntent(int pCalledButtonId) 
	{
		Intent intentToReturn = null;
		switch(pCalledButtonId)
		{
		   case R.id.btn_wm_type_patterns_one_dba:
			   // The pattern and dashed-cross types start the same activity and differ only in the
			   // type value.
			   intentToReturn = new Intent(mContext, PGProcessActivity.class);
			   Bundle bundlePatternOne = new Bundle();
			   bundlePatternOne.putInt(ConstantKeys.KEY_WATERMARK_TYPE, ConstantKeys.PG_WM_PATTERN);
			   bundlePatternOne.putString(ConstantKeys.KEY_INPUT_IMAGE_PATH, mInputImagePath);
			   intentToReturn.putExtras(bundlePatternOne);
		       break;
		   case R.id.btn_wm_type_dashed_cross_dba:
			   intentToReturn = new Intent(mContext, PGProcessActivity.class);
			   Bundle bundleDashedCross = new Bundle();
			   bundleDashedCross.putInt(ConstantKeys.KEY_WATERMARK_TYPE, ConstantKeys.PG_WM_CROSS_DASHED);
			   bundleDashedCross.putString(ConstantKeys.KEY_INPUT_IMAGE_PATH, mInputImagePath);
			   intentToReturn.putExtras(bundleDashedCross);
		       break;
		   case R.id.btn_wm_type_qr_code_dba:
			   intentToReturn = new Intent(mContext, PGQRProcessActivity.class);
			   Bundle bundleQRCode = new Bundle();
			   bundleQRCode.putInt(ConstantKeys.KEY_WATERMARK_TYPE, ConstantKeys.PG_WM_QR_CODE);
			   bundleQRCode.putString(ConstantKeys.KEY_INPUT_IMAGE_PATH, mInputImagePath);
			   intentToReturn.putExtras(bundleQRCode);
		       break;
		   case R.id.btn_wm_type_copyright_stripe_dba:
			   intentToReturn = new Intent(mContext, PGCopyRightStripeProcess.class);
			   Bundle bundleCopyRightStripe = new Bundle();
			   bundleCopyRightStripe.putInt(ConstantKeys.KEY_WATERMARK_TYPE, ConstantKeys.PG_WM_COPYRIGHT_STRIPE);
			   bundleCopyRightStripe.putString(ConstantKeys.KEY_INPUT_IMAGE_PATH, mInputImagePath);
			   intentToReturn.putExtras(bundleCopyRightStripe);
		       break;
		   case R.id.btn_wm_type_simple_text_image_dba:
			   intentToReturn = new Intent(mContext, PGSimpleTextImageWMProcess.class);
			   Bundle bundleSimpleTextImageStripe = new Bundle();
			   bundleSimpleTextImageStripe.putInt(ConstantKeys.KEY_WATERMARK_TYPE, ConstantKeys.PG_WM_SIMPLE_TEXT_IMAGE);
			   bundleSimpleTextImageStripe.putString(ConstantKeys.KEY_INPUT_IMAGE_PATH, mInputImagePath);
			   intentToReturn.putExtras(bundleSimpleTextImageStripe);
		       break;
		       default:break;
		}
		
		return intentToReturn;
	}

	public String getFilePathFromUri(Uri contentUri ) 
	{
	      // Asks the content provider for the DATA column, which holds the file-system path, and
	      // reads only the first row. No cursor, no row or no such column gives null.
	      String[] filePathColumn = { MediaStore.Images.Media.DATA };

	      // Queries the picked URI with no selection, arguments or sort order, asking only for the
	      // path column.
	      Cursor cursor = getContentResolver().query(contentUri, filePathColumn, null, null, null);
	      String filePath = null;
	      if (cursor != null) {
	    	  try {
	    		  int columnIndex = cursor.getColumnIndex(filePathColumn[0]);

	    		  // getColumnIndex gives -1 when the provider has no such column, and moveToFirst
	    		  // is false for an empty result; either case leaves filePath null.
	    		  if (cursor.moveToFirst() && columnIndex != -1)
	    			  filePath = cursor.getString(columnIndex);
	    	  } finally {
	    		  // Closing in finally frees the cursor even if reading the row throws.
	    		  cursor.close();
	    	  }
	      }

	      return filePath;
	}

}
