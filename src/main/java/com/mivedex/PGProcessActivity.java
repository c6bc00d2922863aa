/*
 * Shows a picture with a repeating watermark laid over it, lets the user change the watermark's
 * text or image form, its subtype and its opacity, and then writes the watermarked picture to
 * storage. onCreate builds the views, reads the watermark type and image path from the launching
 * intent, loads the bitmap and posts a start message to mPGProceHandler. That handler runs on the
 * main thread. Generating, tiling and saving each run on a new thread, which posts a follow-up
 * message back, so dialogs, image views and toasts are only touched on the main thread. The
 * preview bitmaps and flags are fields shared with those threads, and the save and regenerate
 * threads lock on the activity.
 */
package com.mivedex;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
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

public class PGProcessActivity extends SherlockActivity implements View.OnClickListener {
	/* In App Ads */
	private AdView adView;

	/* SherLock Share Action Provider */
	private ShareActionProvider mShareActionProvider;

	private Context mContext;

	private ProgressDialog mProgressDialog;

	/**
	 * Set by setWaterMarkType from the intent. The cross-dashed type is drawn once at the origin,
	 * and every other value is tiled.
	 */
	private int mWatermarkType;

	private int mWatermarkSubType = ConstantKeys.PG_WM_SUB_TYPE_NONE;

	/**
	 * Watermark text read from the default shared preferences in startWatermarkingProcess and
	 * passed to every generator call.
	 */
	private String mWmPatString;

	/**
	 * Stays null for the sample image. The save step decodes this file again at save resolution
	 * instead of reusing the preview bitmap.
	 */
	private String mInputImgPath;

	private Bitmap mInputBitmap;

	/**
	 * Transparent, the same size as mInputBitmap, and holding only the watermark tiles. It is
	 * shown in mIVWMImage on top of the input, so changing the opacity only changes that view's
	 * alpha and needs no redraw.
	 */
	private Bitmap mOutputBitmap;

	/**
	 * The single preview tile. It is recycled and replaced each time the type or subtype changes.
	 */
	private Bitmap mWaterMarkBmp;

	private ImageButton mBtnApplyWm;

	private ImageButton mBtnCancleWM;

	private Button mBtnPatSubTypeRotated;

	private Button mBtnWmSubTypeNone;

	private Button mBtnPatSubTypeBoxes;

	private Button mBtnPatSubTypeRotatedWoLines;

	private Button mBtnCDSubTypeRotated;

	private HorizontalScrollView mHSVSubMenu;

	private ImageView mIVWMImage;

	private ImageView mIVUserImg;

	private SeekBar mSeekBarAlpha;

	/**
	 * Opacity from 0 to 255. During preview it goes only to mIVWMImage; when saving it goes to the
	 * Paint that draws the watermark. The value 128 is about half opacity.
	 */
	private int mWMAlpha = 128;

	private PGBitmap mPGBitmap;

	/**
	 * True when the intent carried no image path; it selects the bundled asset and unlocks the
	 * extra features.
	 */
	private boolean isSampleImage = false;

	private boolean isImageWM = false;

	private boolean isSubMenuVisible = false;

	/**
	 * Null until a save returns a path. The save-done message treats null as a failed save and
	 * then skips sharing.
	 */
	private String mSavedImagePath = null;

	/**
	 * Created while the activity object is constructed, so it is bound to the main thread's
	 * looper; worker threads use it to hand results back. Returning false lets the Handler's own
	 * handleMessage run as well.
	 */
	Handler mPGProceHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			int msgId = msg.what;
			// 3001: apply watermark to the preview
			if (msgId == ConstantKeys.MSG_START_WM_PROCESS) {
				showProcessDialog("Applying Watermark...");
				Thread pThread = new Thread(new Runnable() {

					@Override
					public void run() {
						mWaterMarkBmp = PGWatermarkGenerator
								.generateWatermarkImage(mContext, mWatermarkType,
										mInputBitmap, mWmPatString, isImageWM, mWatermarkSubType);
						// Draws straight into mOutputBitmap, so the tiles build up on the bitmap
						// the preview view shows.
						Canvas canvas = new Canvas(mOutputBitmap);
						Paint paint = new Paint();
						paint.setAntiAlias(true);

						// Type 1002 draws a single full-size watermark, other types are tiled
						if (mWatermarkType != ConstantKeys.PG_WM_CROSS_DASHED) {
							int wmW = mWaterMarkBmp.getWidth();
							int wmH = mWaterMarkBmp.getHeight();

							int inBmpW = mOutputBitmap.getWidth();
							int inBmpH = mOutputBitmap.getHeight();

							// Steps down by tile height and across by tile width. A 1000x600
							// output with a 300x200 tile draws at x 0, 300, 600 and 900 for y 0,
							// 200 and 400, which is 12 tiles; the Canvas clips the last column at
							// the edge.
							for (int i = 0; i < inBmpH; i += wmH) {

								for (int j = 0; j < inBmpW; j = j + wmW) {
									canvas.drawBitmap(mWaterMarkBmp, j, i, paint);
								}
							}
						} else {
							canvas.drawBitmap(mWaterMarkBmp, 0, 0, paint);
						}
						mPGProceHandler.sendEmptyMessage(ConstantKeys.MSG_DONE_WM_PROCESS);
					}
				});
				pThread.start();
			// 3002: show the images
			} else if (msgId == ConstantKeys.MSG_DONE_WM_PROCESS) {
				PGBitmapUtils.showImage(mIVUserImg, mInputBitmap, false);
				PGBitmapUtils.showImage(mIVWMImage, mOutputBitmap, false);
				dismissProcessDialog();
			// 3003: save the watermarked image
			} else if (msgId == ConstantKeys.MSG_SAVE_FINAL_IMAGE_PROCESS) {
				showProcessDialog("Saving Image, Please Wait...");
				Thread pThread = new Thread(new Runnable() {

					@Override
					public void run() {
						// Waits for a preview that is still drawing mOutputBitmap.
						synchronized (PGProcessActivity.this) {
							Bitmap tempBmp, finalSaveOutputImage, finalSaveTempBmp;

							if (isSampleImage) {
								// The sample is used at preview size, so the tiled mOutputBitmap
								// lines up pixel for pixel with a mutable copy of the input.
								// Drawing it with mWMAlpha bakes in the opacity the user saw.
								tempBmp = mInputBitmap.copy(Bitmap.Config.ARGB_8888, true);

								Canvas canvas = new Canvas(tempBmp);

								Paint paint = new Paint();
								paint.setAlpha(mWMAlpha);
								paint.setAntiAlias(true);

								canvas.drawBitmap(mOutputBitmap, 0, 0, paint);
								// Save bitmap
								mSavedImagePath = PGBitmapUtils.compressAndSaveBitmap(mContext,
										tempBmp, null);
								PGBitmapUtils.recycleBitmap(tempBmp);
							} else {
								// For a user image, the file is decoded again within
								// MAX_SAVE_WIDTH and MAX_SAVE_HEIGHT, so the saved picture is not
								// limited to the preview's size.
								finalSaveTempBmp = PGBitmapUtils.decodeSampledBitmap(mInputImgPath, true,
										ConstantKeys.MAX_SAVE_WIDTH, ConstantKeys.MAX_SAVE_HEIGHT);
								// When PGBitmap reports a save scale, the image is resized to its
								// recorded save size. Either way, copy() gives the mutable
								// ARGB_8888 bitmap that a Canvas needs, and the intermediate
								// bitmaps are recycled right away to keep peak memory down.
								if (mPGBitmap.isSaveImageScaled()) {
									tempBmp = Bitmap.createScaledBitmap(finalSaveTempBmp,
											mPGBitmap.getmSaveImageWidth(),
											mPGBitmap.getmSaveImageHeight(), true);
									finalSaveOutputImage = tempBmp.copy(Bitmap.Config.ARGB_8888, true);
									PGBitmapUtils.recycleBitmap(tempBmp);

									PGBitmapUtils.recycleBitmap(finalSaveTempBmp);
								} else {
									finalSaveOutputImage = finalSaveTempBmp
											.copy(Bitmap.Config.ARGB_8888, true);
									PGBitmapUtils.recycleBitmap(finalSaveTempBmp);
								}

								// The watermark is generated again against the full-size image, so
								// its tile follows the saved resolution rather than the preview's.
								Bitmap wmBitmap = PGWatermarkGenerator.generateWatermarkImage(mContext,
										mWatermarkType, finalSaveOutputImage, mWmPatString, isImageWM,
										mWatermarkSubType);

								Canvas canvas = new Canvas(finalSaveOutputImage);
								Paint paint = new Paint();
								paint.setAlpha(mWMAlpha);
								paint.setAntiAlias(true);
						
								// The same tiling rule as the preview, but this Paint carries
								// mWMAlpha, so the opacity is written into the pixels.
								if (mWatermarkType != ConstantKeys.PG_WM_CROSS_DASHED) {
									int wmW = wmBitmap.getWidth();
									int wmH = wmBitmap.getHeight();

									int inBmpW = finalSaveOutputImage.getWidth();
									int inBmpH = finalSaveOutputImage.getHeight();

									for (int i = 0; i < inBmpH; i += wmH) {

										for (int j = 0; j < inBmpW; j = j + wmW) {
											canvas.drawBitmap(wmBitmap, j, i, paint);
										}
									}
								} else {
									canvas.drawBitmap(wmBitmap, 0, 0, paint);
								}

								mSavedImagePath = PGBitmapUtils.compressAndSaveBitmap(mContext,
										finalSaveOutputImage, null);

								// Both large bitmaps are recycled once the file is written, and
								// System.gc() asks for the memory before the next operation.
								PGBitmapUtils.recycleBitmap(finalSaveOutputImage);
								PGBitmapUtils.recycleBitmap(wmBitmap);
								System.gc();
							}

							// Sent while the lock is still held, so a regenerate that was waiting
							// cannot start before this message is queued.
							mPGProceHandler.sendEmptyMessage(ConstantKeys.MSG_DONE_DONE_FINAL_SAVE_IMAGE);
						}
					}
				});
				pThread.start();

			// 3008: image saved, offer sharing
			} else if (msgId == ConstantKeys.MSG_DONE_DONE_FINAL_SAVE_IMAGE) {
				dismissProcessDialog();
				PGAndroidUtils.showToast(mContext, (mSavedImagePath != null) ? "Image Saved : "
						+ mSavedImagePath : "Error : Image Not Saved", Toast.LENGTH_SHORT);

				if (mSavedImagePath != null) {
					// mShareActionProvider was assigned in onCreateOptionsMenu; it only receives
					// an intent when the saved file still exists.
					Intent shareIntent = doShare();
					if (shareIntent != null)
						mShareActionProvider.setShareIntent(shareIntent);
				}
			// 3007: regenerate the watermark after a type or subtype change
			} else if (msgId == ConstantKeys.MSG_UPDATE_WM_TYPE_TEXT_IMAGE) {
				Thread pThread = new Thread(new Runnable() {

					@Override
					public void run() {
						// One preview or save at a time: a quick second tap waits for the first
						// preview instead of recycling the watermark that it is drawing.
						synchronized (PGProcessActivity.this) {
							// The old tile is freed before the new one is made, so two watermark
							// bitmaps never coexist here.
							mWaterMarkBmp.recycle();
							mWaterMarkBmp = null;
							mWaterMarkBmp = PGWatermarkGenerator.generateWatermarkImage(mContext,
									mWatermarkType, mInputBitmap, mWmPatString, isImageWM,
									mWatermarkSubType);

							Canvas canvas = new Canvas(mOutputBitmap);
							Paint paint = new Paint();
							paint.setAntiAlias(true);

							// Clears every pixel to transparent. Without this, tiles of the
							// previous watermark would remain wherever the new tiles are smaller
							// or have transparent areas.
							canvas.drawColor(0, PorterDuff.Mode.CLEAR);

							if (mWatermarkType == ConstantKeys.PG_WM_CROSS_DASHED) {
								canvas.drawBitmap(mWaterMarkBmp, 0, 0, paint);
							} else {

								int wmW = mWaterMarkBmp.getWidth();
								int wmH = mWaterMarkBmp.getHeight();

								int inBmpW = mOutputBitmap.getWidth();
								int inBmpH = mOutputBitmap.getHeight();

								for (int i = 0; i < inBmpH; i += wmH) {

									for (int j = 0; j < inBmpW; j = j + wmW) {
										// A null Paint draws without antialiasing, unlike the
										// first preview pass.
										canvas.drawBitmap(mWaterMarkBmp, j, i, null);
									}
								}
							}

							// Reuses the preview-done message, which redraws both views and
							// dismisses any open dialog; this path opens none itself.
							mPGProceHandler.sendEmptyMessage(ConstantKeys.MSG_DONE_WM_PROCESS);
						}
					}
				});
				pThread.start();
			}
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters: initView creates the buttons that setWaterMarkType hides,
		// decodeIntentValues sets isSampleImage, which configFreeFeaturesOnly reads, and
		// loadInputBitmap needs the path or sample flag before the start message is posted.
		super.onCreate(savedInstanceState);
		PGAndroidUtils.setFullScreen(this);
		initView();
		decodeIntentValues();
		configFreeFeaturesOnly();
		startWatermarkingProcess();
		loadAds();
		
	}

	
	/**
	 * For a user's own image, this removes the submenu touch toggle, hides the secondary bar and
	 * detaches the pattern and cross-dashed subtype buttons, so only the "none" subtype stays
	 * clickable.
	 */
	private void configFreeFeaturesOnly()
	{
		if (!isSampleImage) {
			mIVUserImg.setOnTouchListener(null);
			((RelativeLayout) findViewById(R.id.rlout_secondary_ip_bar_pgpa)).setVisibility(View.GONE);
			mBtnPatSubTypeRotated.setOnClickListener(null);
			mBtnPatSubTypeBoxes.setOnClickListener(null);
			mBtnPatSubTypeRotatedWoLines.setOnClickListener(null);
			mBtnCDSubTypeRotated.setOnClickListener(null);
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		getSupportMenuInflater().inflate(R.menu.menu_dd_text_image_pgpa, menu);

		// For user images, the image-watermark item gets a different title and is disabled, so
		// isImageWM stays false.
		if (!isSampleImage) {
			menu.findItem(R.id.item_wm_pat_type_image).setTitle(
					getString(R.string.msg_get_pro_for_image_wm));
			menu.findItem(R.id.item_wm_pat_type_image).setEnabled(false);
		}

		// Set file with share history to the provider.
		MenuItem actionItem = menu.findItem(R.id.item_social_share);
		// The provider is kept in a field so the save-done message can give it the share intent
		// later; recent share targets are recorded in the named history file.
		mShareActionProvider = (ShareActionProvider) actionItem.getActionProvider();
		mShareActionProvider.setShareHistoryFileName("share_history.xml");

		if (mWatermarkType == ConstantKeys.PG_WM_PATTERN)
			getSupportActionBar().setTitle("Patterns");
		else
			getSupportActionBar().setTitle("Simple Watermark");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		switch (item.getItemId()) {

		case R.id.item_wm_pat_type_text:
			// Only an actual change of form triggers regeneration; choosing the current form again
			// only shows a toast.
			if (isImageWM) {
				PGAndroidUtils.showToast(mContext, "Watemark Type Text", Toast.LENGTH_SHORT);
				isImageWM = false;
				mPGProceHandler.sendEmptyMessage(ConstantKeys.MSG_UPDATE_WM_TYPE_TEXT_IMAGE);
			} else {
				PGAndroidUtils.showToast(mContext, "Watemark Type Already Text",
						Toast.LENGTH_SHORT);
			}
			break;

		case R.id.item_wm_pat_type_image:
			if (!isImageWM) {
				PGAndroidUtils.showToast(mContext, "Watemark Type Image", Toast.LENGTH_SHORT);
				isImageWM = true;
				mPGProceHandler.sendEmptyMessage(ConstantKeys.MSG_UPDATE_WM_TYPE_TEXT_IMAGE);
			} else {
				PGAndroidUtils.showToast(mContext, "Watemark Type Already Image",
						Toast.LENGTH_SHORT);
			}
			break;

		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}
		return retVal;
	}

	/**
	 * A helper method for creating an intent that handles sending a provided image as a stream of
	 * bytes to the receiver.
	 */
	private Intent doShare() {
		Intent retShareIntent = null;

		if (mSavedImagePath == null) {
			retShareIntent = null;
		} else {

			// Create an intent with a target action.
			retShareIntent = new Intent(Intent.ACTION_SEND);

			// Set the MIME type.
			retShareIntent.setType("image/*");

			File temp = new File(mSavedImagePath);
			if (temp.exists()) {

				// Create the URI from the media.
				Uri uri = Uri.fromFile(new File(mSavedImagePath));

				// Add the URI to the intent.
				if (uri != null)
					retShareIntent.putExtra(Intent.EXTRA_STREAM, uri);
				else
					retShareIntent = null;
			} else {
				retShareIntent = null;
			}
		}
		return retShareIntent;
	}

	private boolean decodeIntentValues() {
		boolean retVal = false;
		Intent prevIntent = getIntent();
		if (prevIntent != null) {
			Bundle value = prevIntent.getExtras();

			if (value != null) {
				// getInt returns 0 for a missing key, which matches neither case, so
				// mWatermarkType keeps its field default and the image is tiled.
				setWaterMarkType(value.getInt(ConstantKeys.KEY_WATERMARK_TYPE));

				// Without an input image path the sample image is used
				String imagePath = value.getString(ConstantKeys.KEY_INPUT_IMAGE_PATH);
				if (imagePath == null) {
					isSampleImage = true;
				} else {
					setInputImgPath(imagePath);
				}
				// True whenever extras were present; onCreate does not use the result.
				retVal = true;
			}
		}
		return retVal;
	}

	private void setWaterMarkType(int wmType) {

		switch (wmType) {
		case ConstantKeys.PG_WM_PATTERN:
			mWatermarkType = ConstantKeys.PG_WM_PATTERN;
			break;

		case ConstantKeys.PG_WM_CROSS_DASHED:
			mWatermarkType = ConstantKeys.PG_WM_CROSS_DASHED;
			break;

		default:
			break;
		}

		// Hides the subtype buttons of the type that is not in use. Any value other than pattern,
		// including 0, hides the three pattern buttons.
		if (mWatermarkType == ConstantKeys.PG_WM_PATTERN) {
			mBtnCDSubTypeRotated.setVisibility(View.GONE);
		} else {
			mBtnPatSubTypeRotated.setVisibility(View.GONE);
			mBtnPatSubTypeBoxes.setVisibility(View.GONE);
			mBtnPatSubTypeRotatedWoLines.setVisibility(View.GONE);
		}
	}

	private void startWatermarkingProcess() {
		mWMAlpha = 128;
		// Must run first, because the output bitmap copies the input's width and height.
		loadInputBitmap();
		// A new ARGB_8888 bitmap starts fully transparent, so only the drawn tiles will cover the
		// input view.
		mOutputBitmap = Bitmap.createBitmap(mInputBitmap.getWidth(), mInputBitmap.getHeight(),
				Bitmap.Config.ARGB_8888);

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		mWmPatString = sharedPref.getString(getString(R.string.key_pref_wm_text),
				getString(R.string.default_value_pref_wm_text));

		mPGProceHandler.sendEmptyMessage(ConstantKeys.MSG_START_WM_PROCESS);
	}

	@Override
	protected void onDestroy() {
		if (adView != null)
			adView.destroy();
		super.onDestroy();
	}

	private void showProcessDialog(String message) {
		// A new dialog is made on each call. It cannot be cancelled, so the user cannot leave the
		// dialog while a worker is still using the bitmaps.
		mProgressDialog = new ProgressDialog(this);
		if (mProgressDialog != null) {
			mProgressDialog.setMessage(message);
			mProgressDialog.setTitle("PhotoGuard");
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}
	}

	private void dismissProcessDialog() {
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
	}

	private void setInputImgPath(String iImgPath) {
		mInputImgPath = iImgPath;
	}

	private void initView() {
		setContentView(R.layout.layout_pg_userview);
		// The application context, not the activity, is what the generator, the preferences, the
		// toasts and the worker threads receive.
		mContext = getApplicationContext();
		mBtnApplyWm = (ImageButton) findViewById(R.id.btn_apply_wm);
		mBtnApplyWm.setOnClickListener(this);

		mBtnCancleWM = (ImageButton) findViewById(R.id.btn_cancle_wm);
		mBtnCancleWM.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mBtnPatSubTypeRotated = (Button) findViewById(R.id.btn_wm_pat_sub_type_rotated);
		mBtnPatSubTypeRotated.setOnClickListener(this);

		mBtnWmSubTypeNone = (Button) findViewById(R.id.btn_wm_sub_type_none);
		mBtnWmSubTypeNone.setOnClickListener(this);

		mBtnPatSubTypeBoxes = (Button) findViewById(R.id.btn_wm_pat_sub_type_boxes);
		mBtnPatSubTypeBoxes.setOnClickListener(this);

		mBtnPatSubTypeRotatedWoLines = (Button) findViewById(R.id.btn_wm_pat_sub_type_rotated_wo_lines);
		mBtnPatSubTypeRotatedWoLines.setOnClickListener(this);

		mBtnCDSubTypeRotated = (Button) findViewById(R.id.btn_wm_cross_dashed_subtype_rotated);
		mBtnCDSubTypeRotated.setOnClickListener(this);
		mHSVSubMenu = (HorizontalScrollView) findViewById(R.id.hsv_select_wm_sub_type_uva);
		mHSVSubMenu.setVisibility(View.VISIBLE);

		mIVWMImage = (ImageView) findViewById(R.id.imview_wm_image);
		// Gives the overlay view the same starting opacity that the save step will use.
		mIVWMImage.setAlpha(mWMAlpha);

		mIVUserImg = (ImageView) findViewById(R.id.img_input_image);
		mIVUserImg.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Toggles the subtype bar on each touch. Returning false leaves the event
				// unconsumed, so other touch handling on the view still runs.
				if (isSubMenuVisible) {
					isSubMenuVisible = false;
					mHSVSubMenu.setVisibility(View.GONE);
				} else {
					isSubMenuVisible = true;
					mHSVSubMenu.setVisibility(View.VISIBLE);
				}
				return false;
			}
		});
		mSeekBarAlpha = (SeekBar) findViewById(R.id.sb_alpha);
		mSeekBarAlpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only the overlay view's alpha changes here; the save thread reads mWMAlpha when
				// it draws.
				mWMAlpha = progress;
				mIVWMImage.setAlpha(mWMAlpha);
			}
		});
	}

	private void loadAds() {
		// Create the adView
		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");

		LinearLayout layout = (LinearLayout) findViewById(R.id.lout_ad_container_userview);

		// Add the adView to it
		layout.addView(adView);

		AdRequest adRequest = new AdRequest();
		// Requests test ads when running on the emulator.
		adRequest.addTestDevice(AdRequest.TEST_EMULATOR);

		// Initiate a generic request to load it with an ad
		adView.loadAd(adRequest);
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == mBtnApplyWm.getId()) {
			// The subtype is reset to none before saving, so the saved image always uses no
			// subtype whatever the preview showed.
			if (mWatermarkSubType != ConstantKeys.PG_WM_SUB_TYPE_NONE) {
				mWatermarkSubType = ConstantKeys.PG_WM_SUB_TYPE_NONE;
			}

			mPGProceHandler.sendEmptyMessage(ConstantKeys.MSG_SAVE_FINAL_IMAGE_PROCESS);

		} else if (v.getId() == mBtnPatSubTypeRotated.getId()) {

			// Each subtype button stores its constant and posts a regenerate, which redraws
			// mOutputBitmap on a worker thread.
			mWatermarkSubType = ConstantKeys.PG_WM_PAT_SUB_TYPE_ROTATED;
			mPGProceHandler.sendEmptyMessage(ConstantKeys.MSG_UPDATE_WM_TYPE_TEXT_IMAGE);

		} else if (v.getId() == mBtnWmSubTypeNone.getId()) {
			mWatermarkSubType = ConstantKeys.PG_WM_SUB_TYPE_NONE;
			mPGProceHandler.sendEmptyMessage(ConstantKeys.MSG_UPDATE_WM_TYPE_TEXT_IMAGE);
		} else if (v.getId() == mBtnCDSubTypeRotated.getId()) {
			mWatermarkSubType = ConstantKeys.PG_WM_CROSS_DASHED_SUB_TYPE_ROTATED;
			mPGProceHandler.sendEmptyMessage(ConstantKeys.MSG_UPDATE_WM_TYPE_TEXT_IMAGE);
		} else if (v.getId() == mBtnPatSubTypeBoxes.getId()) {
			mWatermarkSubType = ConstantKeys.PG_WM_PAT_SUB_TYPE_BOXES;
			mPGProceHandler.sendEmptyMessage(ConstantKeys.MSG_UPDATE_WM_TYPE_TEXT_IMAGE);
		} else if (v.getId() == mBtnPatSubTypeRotatedWoLines.getId()) {
			mWatermarkSubType = ConstantKeys.PG_WM_PAT_SUB_TYPE_ROTATED_WO_LINES;
			mPGProceHandler.sendEmptyMessage(ConstantKeys.MSG_UPDATE_WM_TYPE_TEXT_IMAGE);
		}
	}

	public Bitmap getmInputBitmap() {
		return mInputBitmap;
	}

	/**
	 * Any previous PGBitmap is purged before it is replaced, so only one input bitmap is held at a
	 * time.
	 */
	public void loadInputBitmap() {

		if (isSampleImage) {
			InputStream iLocalImageStream = null;
			try {
				// The sample comes from the app's assets. If opening fails, the stack trace is
				// printed and the stream passed to PGBitmap stays null.
				iLocalImageStream = getAssets().open("sample_1.jpg");
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (mPGBitmap != null) {
				mPGBitmap.purgeInputBitmap();
				mPGBitmap = null;
			}
			mPGBitmap = new PGBitmap(iLocalImageStream);
			mInputBitmap = mPGBitmap.getmInputBitmap();
		} else {
			if (mPGBitmap != null) {
				mPGBitmap.purgeInputBitmap();
				mPGBitmap = null;
			}
			mPGBitmap = new PGBitmap(mInputImgPath);
			mInputBitmap = mPGBitmap.getmInputBitmap();
		}

	}

}
