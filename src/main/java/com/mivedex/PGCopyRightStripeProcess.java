package com.mivedex;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.mivedex.util.PGAndroidUtils;
import com.mivedex.util.PGBitmapUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class PGCopyRightStripeProcess extends SherlockActivity implements View.OnClickListener {

	private String mCopyRightText;
	private Bitmap mWaterMarkStripeBmp;
	private Bitmap mWaterMarkStripePreviewBmp;

	private ImageButton mBtnPasteStripeAndSaveImage;
	/**
	 * Set by any touch on the stripe; from then on, rebuilding the preview keeps mCurMat instead
	 * of resetting the stripe to the preview's top-left corner.
	 */
	private boolean isMovedWmPrevBitmap = false; 
	private ImageButton mBtnCancleWM;
	private ImageView mStripeImageView;
	private float IV_TRANS_X; /*This is the Left offset of the InputBitmap on the ImageView*/
	private float IV_TRANS_Y; /*This is the Top offset of the InputBitmap on the ImageView*/
	/**
	 * Preview size of the input bitmap in view pixels: the view size minus twice the offset. Zero
	 * until the first layout pass.
	 */
	private double mInBmpPreviewWidth;
	private double mInBmpPreviewHeight;
	private int mWMAlpha = 128; /*default alpha is 50%(128)*/
	/**
	 * Stripe offset from the preview's top-left corner, in preview pixels, truncated to int on
	 * each touch event and scaled to output pixels on save.
	 */
	private int mStripeXPos = 0;
	private int mStripeYPos = 0;
	private ImageView mIVUserImg;
	/**
	 * mCurMat is the stripe's live image matrix; mSavedMat is a snapshot taken on ACTION_DOWN, so
	 * each move applies the total drag delta to that snapshot.
	 */
	Matrix mCurMat = new Matrix();
	Matrix mSavedMat = new Matrix();
	PointF fStripeStartPos = new PointF();
	int mode = ConstantKeys.NONE;
	private Context mContext;
	private Bitmap mInputBitmap;
	private int mOrgInBmpWidth;
	private int mOrgInBmpHeight;
	private PGBitmap mPGBitmap;
	private ProgressDialog mProgressDialog;
	private String mInputImgPath;
	private String mSavedImagePath = null;
	private boolean isSampleImage = false;
	private SeekBar mSeekBarAlpha;
	private AdView adView;
	private boolean isInvertedColors = false;
	private ShareActionProvider mShareActionProvider;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: initView sets mContext, which generateWaterMarkStripe uses.
		// loadInputImage must create mPGBitmap before generateWaterMark reads its save size. The
		// stripe preview only appears once the layout listener registered by
		// scaleAndShowPreviewImage has run.
		super.onCreate(savedInstanceState);
		initView();
		decodeIntentValues();
		loadInputImage();
		generateWaterMarkStripe();
		scaleAndShowPreviewImage();
		loadAds();
	}

	
	private void loadInputImage() {
		if( isSampleImage ) {
			InputStream is = null;
			try {
				is = getAssets().open("sample_1.jpg");
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The previous PGBitmap's input bitmap is purged before it is replaced, so a reload
			// does not keep two decoded images.
			if( mPGBitmap != null ) {
				mPGBitmap.purgeInputBitmap();
				mPGBitmap = null;
			}
			mPGBitmap = new PGBitmap(is);
			mInputBitmap = mPGBitmap.getmInputBitmap();
		}
		else {
			if( mPGBitmap != null ) {
				mPGBitmap.purgeInputBitmap();
				mPGBitmap = null;
			}
			mPGBitmap = new PGBitmap(mInputImgPath);
			mInputBitmap = mPGBitmap.getmInputBitmap();
		}
		// The save size, not the decoded bitmap size, is the denominator of the preview ratios in
		// scaleStripeImageView.
		mOrgInBmpWidth = mPGBitmap.getmSaveImageWidth();
		mOrgInBmpHeight = mPGBitmap.getmSaveImageHeight();
	}
	
	@Override
	protected void onDestroy() {
		if (adView != null)
			adView.destroy();
		super.onDestroy();
	}


	private boolean decodeIntentValues() {
		boolean isDecoded = false;
		Intent intent = getIntent();
		if( intent != null ) {
			Bundle bundle = intent.getExtras();
			if( bundle != null ) {
				String imagePath = bundle.getString(ConstantKeys.KEY_INPUT_IMAGE_PATH);
				// Extras without a path key select the sample asset. With no extras at all,
				// neither branch runs, so isSampleImage stays false and mInputImgPath stays null.
				if( imagePath == null ) {
					isSampleImage = true;
				}
				else {
					setInputImgPath(imagePath);
				}
				isDecoded = true;
			}
		}
		return isDecoded;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu); 
		MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.dd_copyright_stripe_color_option, menu);
	    /*
	     * ShareActionProvider section
	     */
	    MenuItem actionItem = menu.findItem(R.id.item_social_share_csta);
	    // The provider is kept so the save handler can give it a share intent once an image has
	    // been written.
	    mShareActionProvider = (ShareActionProvider) actionItem.getActionProvider();
	    mShareActionProvider.setShareHistoryFileName("share_history.xml");
	    getSupportActionBar().setTitle("Copyright Notice");
	    return true;
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.item_invert_colours:
	        	// Only flips isInvertedColors. generateWaterMark reads that flag to swap the
	        	// stripe's background and text colours.
	        	if(isInvertedColors) {
	        		isInvertedColors = false; //for black stripe to be generated.
	        	}
	        	else {
	        		isInvertedColors = true; //for white stripe to be generated.
	        	}
	    		PGBitmapUtils.recycleBitmap(mWaterMarkStripeBmp);
	        	// Rebuilt at full size with the new colours; showStripeBitmap rescales the preview and
	        	// keeps its position.
	        	mWaterMarkStripeBmp = generateWaterMark(Color.WHITE, null, mWMAlpha);
	    		showStripeBitmap();
	    		break;
	        default:
	            break;
	    }
	    return true;
	}
	
    private Intent doShare() {

    	Intent shareIntent = null;
    	// Gives an ACTION_SEND intent with a file Uri only when a save has produced a path and
    	// that file exists; otherwise null, and the caller leaves the share provider unchanged.
    	if( mSavedImagePath != null ) {
			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/*");
			File shareFile = new File(mSavedImagePath);  
			if (shareFile.exists()) {
				Uri shareURI = Uri.fromFile(new File(mSavedImagePath));
				if (shareURI != null) {
					shareIntent.putExtra(Intent.EXTRA_STREAM, shareURI);
				}
				else {
					shareIntent = null;
				}
			}
			else {
				shareIntent = null;
			}
    	}
    	return shareIntent;
    }
    
	private boolean generateWaterMarkStripe() {
		boolean isWMStripeCreated = false;
		
		// The stripe text comes from the default shared preferences, falling back to the resource
		// default when the user has set none.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    	mCopyRightText = prefs.getString(getString(R.string.key_pref_stripe_text), 
    									 getString(R.string.default_value_pref_stripe_text));		

    	mWaterMarkStripeBmp = generateWaterMark(Color.WHITE, null, mWMAlpha);
    	if( mWaterMarkStripeBmp != null) {
    		isWMStripeCreated = true;
    	}
		return isWMStripeCreated;
	}

	private void showStripeBitmap() {
		if( mWaterMarkStripeBmp != null ) {
			scaleStripeImageView();
		}
	}
	/*
	 * Supposed to like Paste a Image on an Image
	 * So both the images are expected to fit on one another 
	 * 
	 */
	private void scaleStripeImageView() {
		// Preview size divided by save size, per axis. The stripe is save width by save height/16,
		// so its preview copy spans the preview width. For example, a 2000x1500 save and an
		// 800x600 preview give ratios of 0.4, and a 2000x93 stripe becomes 800x37.
		double oriWidthRatio =  mInBmpPreviewWidth / mOrgInBmpWidth;
		double oriHeightRatio = mInBmpPreviewHeight / mOrgInBmpHeight;
		int desWidth = mWaterMarkStripeBmp.getWidth();
		int desHeight = mWaterMarkStripeBmp.getHeight();
		desWidth = (int) (desWidth * oriWidthRatio);
		desHeight = (int) (desHeight * oriHeightRatio);
		// The old preview bitmap is recycled just before the ImageView is given the new one, so
		// each rebuild holds only one preview copy.
		if( mWaterMarkStripePreviewBmp != null ) {
			mWaterMarkStripePreviewBmp.recycle();
			mWaterMarkStripePreviewBmp = null;
		}
		mWaterMarkStripePreviewBmp = Bitmap.createScaledBitmap( mWaterMarkStripeBmp, desWidth, desHeight, false);
		mStripeImageView.setImageBitmap(mWaterMarkStripePreviewBmp);
		if( !isMovedWmPrevBitmap ) {
			// Before any drag, the stripe is placed at the preview's top-left corner by
			// translating it by the letterbox offsets.
			Matrix m1 = new Matrix();
			m1.postTranslate(IV_TRANS_X, IV_TRANS_Y);
			mStripeImageView.setImageMatrix(m1);
			mCurMat.set(m1);
		}
		else {
			mStripeImageView.setImageMatrix(mCurMat); //resetting the position of the stripe bitmap
		}
	}

	private void initView() {
		PGAndroidUtils.setFullScreen(this);
		setContentView(R.layout.layout_pg_copyright_stripe_view);
		// The application context is used for preferences, toasts and saving, so those calls do
		// not hold the activity.
		mContext = getApplicationContext();
		mBtnPasteStripeAndSaveImage = (ImageButton) findViewById(R.id.btn_apply_wm_qrcode_csa);
		mBtnPasteStripeAndSaveImage.setOnClickListener(this);
		mBtnCancleWM = (ImageButton) findViewById(R.id.btn_wm_cancle_qrcode_csa);
		mBtnCancleWM.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mIVUserImg = (ImageView) findViewById(R.id.img_input_image_cpystripe_csa);
		mSeekBarAlpha = (SeekBar) findViewById(R.id.sb_alpha_csa);
		
		// Both callbacks update the view alpha and mWMAlpha. The save thread later uses mWMAlpha
		// as the paint alpha, so the saved stripe matches what the user sees.
		mSeekBarAlpha.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				mStripeImageView.setAlpha(seekBar.getProgress());
				mWMAlpha = seekBar.getProgress();
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				mStripeImageView.setAlpha(progress);
				mWMAlpha = progress;
			}
		});

		mStripeImageView = (ImageView) findViewById(R.id.imgview_cpystripe_image_csa);
		/* Default alpha is 128 (about 50%)*/
		mStripeImageView.setAlpha(mWMAlpha);
		mStripeImageView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ImageView iv = (ImageView)v;
				// Masking with ACTION_MASK strips the pointer index, so multi-touch variants of
				// DOWN and MOVE still match these cases.
				switch(event.getAction() & MotionEvent.ACTION_MASK ) {
				case MotionEvent.ACTION_DOWN :
					mSavedMat.set(mCurMat);
					fStripeStartPos.set(event.getX(), event.getY());
					mode = ConstantKeys.DRAG;
					break;
				case MotionEvent.ACTION_MOVE :
					if (mode == ConstantKeys.DRAG) {
						float dx, dy;
						// Starting from the snapshot each time, with dx and dy measured from the
						// touch-down point, keeps the movement from accumulating rounding across
						// events.
						mCurMat.set(mSavedMat);
						float []savMatVals = new float[9];
						mSavedMat.getValues(savMatVals);
						
						dx = event.getX() - fStripeStartPos.x;
						dy = event.getY() - fStripeStartPos.y;

						/*
						 *  Keep the stripe inside the bounds of the
						 *  InputBitmap preview on the ImageView
						 */

						if(savMatVals[Matrix.MTRANS_X]+dx < IV_TRANS_X ) {
							dx = IV_TRANS_X - savMatVals[Matrix.MTRANS_X];
						}
						if(savMatVals[Matrix.MTRANS_Y]+dy < IV_TRANS_Y ) {
							dy = IV_TRANS_Y - savMatVals[Matrix.MTRANS_Y];
						}

						if((savMatVals[Matrix.MTRANS_Y]+mWaterMarkStripePreviewBmp.getHeight()+dy) > (IV_TRANS_Y + mInBmpPreviewHeight) ) {
							dy = (float) ((IV_TRANS_Y + mInBmpPreviewHeight) - (savMatVals[Matrix.MTRANS_Y]+mWaterMarkStripePreviewBmp.getHeight()));
						}
						
						if((savMatVals[Matrix.MTRANS_X]+mWaterMarkStripePreviewBmp.getWidth()+dx ) > (IV_TRANS_X+mInBmpPreviewWidth) ) {
							dx = (float) ((IV_TRANS_X+mInBmpPreviewWidth) - (savMatVals[Matrix.MTRANS_X]+mWaterMarkStripePreviewBmp.getWidth()));
						}
						
						mCurMat.postTranslate(dx, dy);
					}
					break;
				}
				// Runs for every action, UP included, so the stored position always matches the
				// matrix last shown.
				iv.setImageMatrix(mCurMat);
				isMovedWmPrevBitmap = true;

				float []curMatVals = new float[9];
				mCurMat.getValues(curMatVals);
				// Subtracting the letterbox offsets makes the position relative to the image
				// preview rather than to the view.
				float absX = curMatVals[Matrix.MTRANS_X]-IV_TRANS_X;
				float absY = curMatVals[Matrix.MTRANS_Y]-IV_TRANS_Y;
				mStripeXPos = (int) absX;
				mStripeYPos = (int) absY;
					
				// Returning true consumes ACTION_DOWN, so the view keeps receiving the MOVE events
				// that follow.
				return true;
			}
		});
			
	}

	private void loadAds() {
		// Adds a banner ad to the container layout; the request marks the emulator as a test
		// device.
		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		LinearLayout layout = (LinearLayout)findViewById(R.id.lout_ad_container_csa);
		layout.addView(adView);
		AdRequest request = new AdRequest();
		request.addTestDevice(AdRequest.TEST_EMULATOR);
		adView.loadAd(request);
	}

	 private void scaleAndShowPreviewImage() {
		
		/* INPUT BITMAP SCALING:
		 * ImageView will auto-scale Input Bitmap according to the Maximum required Bitmap size allowed 
		 * So resizing is required to display the Final Preview Bitmap 
		 */						

			showImage(mInputBitmap);
	}
	
	 private void getAndSetImageViewMatrixParas() {
		 // The ImageView's fit translation is only final after layout, so it is read in a global
		 // layout listener. The listener removes itself after one call.
		 ViewTreeObserver vto = mIVUserImg.getViewTreeObserver(); 
		 vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
		 @Override 
		 public void onGlobalLayout() { 
				Matrix m = mIVUserImg.getImageMatrix();
				float []values = new float[9];
				if( m != null ) {
					m.getValues(values);
				}
				if(values != null ) {
					// The image matrix translation is the letterbox offset. Preview size assumes
					// the image is centred. Example: a 1080x1500 view with offsets 0 and 345 gives
					// an 810-pixel-high preview.
					IV_TRANS_X = values[Matrix.MTRANS_X];
					IV_TRANS_Y = values[Matrix.MTRANS_Y]; 
					mInBmpPreviewWidth = mIVUserImg.getWidth()-IV_TRANS_X*2;
					mInBmpPreviewHeight = mIVUserImg.getHeight()-IV_TRANS_Y*2;
					if( mWaterMarkStripeBmp != null ) {
						showStripeBitmap();
					}
				}
				mIVUserImg.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
			}
		});
	}

	private void showImage(Bitmap inBitmap) {
		mIVUserImg.setImageBitmap(inBitmap);
		getAndSetImageViewMatrixParas();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if( id == mBtnPasteStripeAndSaveImage.getId() ) {

			// 3004: save the image with the stripe
			mPGWMStripeProcessHandler.sendEmptyMessage(ConstantKeys.MSG_START_PASTE_QR_CODE_AND_SAVE_IMAGE);
	
		}
	}
	
	/**
	 * The handler is created while the activity is constructed, so its callback runs on that
	 * thread's looper. It shows and dismisses the dialog and updates the share provider there,
	 * while the worker thread only does the decoding, drawing and saving.
	 */
	Handler mPGWMStripeProcessHandler = new Handler( new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			int id = msg.what;
			if( id == ConstantKeys.MSG_START_PASTE_QR_CODE_AND_SAVE_IMAGE ) {
				showProcessDialog("Saving Image, Please Wait!!....");   
				Thread t = new Thread( new Runnable() {
					@Override
					public void run() {
						if( isSampleImage ) {
							InputStream is = null;
							try {
								is = getAssets().open(getString(R.string.sample_input_image_name));
							} catch (IOException e) {
								e.printStackTrace();
							}
							// The sample is decoded within MAX_WIDTH by MAX_HEIGHT, then copied to
							// a mutable ARGB_8888 bitmap, because a Canvas can only draw into a
							// mutable bitmap.
							Bitmap sampleIPBmp = PGBitmapUtils.decodeSampledBitmap(is, false, ConstantKeys.MAX_WIDTH, ConstantKeys.MAX_HEIGHT);
							Bitmap sampleOPBmp = sampleIPBmp.copy(Bitmap.Config.ARGB_8888, true);
							PGBitmapUtils.recycleBitmap(sampleIPBmp);
							
							double width = sampleOPBmp.getWidth();
							double height = sampleOPBmp.getHeight();
							// Output size over preview size, per axis, maps the preview-relative
							// stripe position into output pixels.
							double widthRatio =  width /mInBmpPreviewWidth;
							double heightRatio = height /mInBmpPreviewHeight;
	
							float stripeXPos = (float)(mStripeXPos*widthRatio);
							float stripeYPos = (float)(mStripeYPos*heightRatio);
							Canvas copyRstripCanvas = new Canvas(sampleOPBmp);
							Paint copyRightStripPaint = new Paint();
							copyRightStripPaint.setAlpha(mWMAlpha);
							copyRstripCanvas.drawBitmap(mWaterMarkStripeBmp, stripeXPos, stripeYPos, copyRightStripPaint);
							mSavedImagePath = PGBitmapUtils.compressAndSaveBitmap(mContext, sampleOPBmp, null);
							PGBitmapUtils.recycleBitmap(sampleOPBmp);
						}
						if( !isSampleImage ) {
							Bitmap finalSaveTempBmp = PGBitmapUtils.decodeSampledBitmap(mInputImgPath, true, 
									ConstantKeys.MAX_SAVE_WIDTH, ConstantKeys.MAX_SAVE_HEIGHT);
							Bitmap finalSaveOutputBitmap;
							// When PGBitmap reports a scaled save size, the decoded image is
							// resized to that size. The stripe was built at that width, so it then
							// spans the output exactly.
							if( mPGBitmap.isSaveImageScaled() ) {
								Bitmap tempBmp = Bitmap.createScaledBitmap(finalSaveTempBmp, mPGBitmap.getmSaveImageWidth(), 
											mPGBitmap.getmSaveImageHeight(), true);
								
								finalSaveOutputBitmap = tempBmp.copy(Bitmap.Config.ARGB_8888, true);
								PGBitmapUtils.recycleBitmap(tempBmp);
								PGBitmapUtils.recycleBitmap(finalSaveTempBmp);
							}
							else {
								finalSaveOutputBitmap = finalSaveTempBmp.copy(Bitmap.Config.ARGB_8888, true);
								PGBitmapUtils.recycleBitmap(finalSaveTempBmp);
							}
							
							double width = finalSaveOutputBitmap.getWidth();
							double height = finalSaveOutputBitmap.getHeight();
							double widthRatio =  width /mInBmpPreviewWidth;
							double heightRatio = height /mInBmpPreviewHeight;
	
							// Maps the stripe position from preview pixels to output pixels per
							// axis, e.g. mStripeXPos 100 with an 800px wide preview and a 1600px wide
							// output gives x 200.
							float stripeXPos = (float)(mStripeXPos*widthRatio);
							float stripeYPos = (float)(mStripeYPos*heightRatio);
							Canvas copyRstripCanvas = new Canvas(finalSaveOutputBitmap);
							Paint copyRightStripPaint = new Paint();
							copyRightStripPaint.setAlpha(mWMAlpha);
							copyRstripCanvas.drawBitmap(mWaterMarkStripeBmp, stripeXPos, stripeYPos, copyRightStripPaint);
							
							mSavedImagePath = PGBitmapUtils.compressAndSaveBitmap(mContext, finalSaveOutputBitmap, null);
	
							finalSaveOutputBitmap.recycle();
							System.gc();
						}
							// 3005: image saved
							mPGWMStripeProcessHandler.sendEmptyMessage(ConstantKeys.MSG_DONE_PASTE_QR_CODE_AND_SAVE_IMAGE);
						}
				});
				
				t.start();
			}
			else if( id == ConstantKeys.MSG_DONE_PASTE_QR_CODE_AND_SAVE_IMAGE ) {
				dismissProcessDialog();
				PGAndroidUtils.showToast(mContext, (mSavedImagePath != null) ? "Image Saved : "+mSavedImagePath : "Error : Image Not Saved", Toast.LENGTH_SHORT);
				if (mSavedImagePath != null) {
			        Intent shareIntent = doShare();
			        if( shareIntent != null ) {
			        	// Replaces the share target with the newly saved file only when doShare
			        	// found it on disk.
			        	mShareActionProvider.setShareIntent(shareIntent);
			        }
				}
			}
			// Returning false lets the Handler also run its own handleMessage, which this
			// anonymous Handler does not override.
			return false;
		}
	});
	

	private void setInputImgPath(String inputImgPath) {
		mInputImgPath = inputImgPath;
	}
	
	private void showProcessDialog(String runInfo) {
		// A new non-cancelable dialog is created for each save, which blocks the UI until the done
		// message dismisses it.
		mProgressDialog = new ProgressDialog(this);
		if( mProgressDialog != null ) {
			mProgressDialog.setMessage(runInfo);
			mProgressDialog.setTitle("PhotoGuard");
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}
	}

	private void dismissProcessDialog() {
		if( mProgressDialog != null ) {
			mProgressDialog.dismiss();
		}
	}
	
	private Bitmap generateWaterMark(int color, Bitmap bitmap, int alpha) {
		String wmString = mCopyRightText;
		int width = mPGBitmap.getmSaveImageWidth();
		int height = mPGBitmap.getmSaveImageHeight();
		// The stripe is as wide as the save image and 1/16 of its height, e.g. 2000x1500 gives
		// 2000x93. A save height under 16 gives height 0, which Bitmap.createBitmap rejects with
		// IllegalArgumentException.
		Bitmap outBitmap = Bitmap.createBitmap(width, height/16, Bitmap.Config.ARGB_8888);
		
		Canvas canvas = new Canvas(outBitmap);

		if(isInvertedColors) {
			canvas.drawColor(Color.WHITE);
		}
		else {
			canvas.drawColor(Color.BLACK);
		}
		// Draw the text.
		Paint textPaint = new Paint();
		if(isInvertedColors) {
			textPaint.setColor(Color.BLACK);
		}
		else {
			textPaint.setColor(Color.WHITE);
		}
		// The first size is width*2/64, e.g. 62.5 for a 2000-pixel stripe.
		textPaint.setTextSize(outBitmap.getWidth()*2/64.0f);
		textPaint.setTextAlign(Paint.Align.CENTER);
		Rect bounds = new Rect();
		
		textPaint.setAntiAlias(true);
		textPaint.getTextBounds(wmString, 0, wmString.length(), bounds);
		float j = 1.8f;
		// Shrink the text until it fits into the stripe
		while(bounds.width() > outBitmap.getWidth() || bounds.height() > outBitmap.getHeight()) {
			textPaint.setTextSize(outBitmap.getWidth()*j/64);
			textPaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setAntiAlias(true);
			textPaint.setDither(true);
			bounds=new Rect();
			textPaint.getTextBounds(wmString, 0, wmString.length(), bounds);
			j = j - 0.2f;
			if(j <= 0.5f)
				break;
		}

		int x = outBitmap.getWidth()/2;
		// Bounds are measured from the baseline, with top negative and bottom positive, so this
		// centres the glyph box vertically. Example: stripe height 93, top -40, bottom 10 give y =
		// 46+25-10 = 61, spanning 21 to 71.
		int y = (outBitmap.getHeight()/2) + (bounds.height()/2 - bounds.bottom);
		
		canvas.drawText(wmString, x, y, textPaint);
		
		return outBitmap;
	}

}
