/*
 * Lets the user place a text watermark, or an image watermark when the sample image is in use,
 * over a photo, and then saves a full-resolution composite that can be shared. onCreate sets up
 * the views, reads the intent, loads the input through PGBitmap, builds the watermark at
 * save-image size and shows the photo. A one-shot layout listener measures where the photo sits
 * inside its view, and that lets the watermark be shown as a preview scaled by the preview-to-save
 * ratio. Touch drags and the rotate seek bar update the shared state mCurMat, mCurRefPos and
 * mCurRotation. On save, generateFinalSaveWatermark maps that state back to save-image pixels on a
 * worker thread, and a handler message then restores the UI and sets the share intent.
 */
package com.mivedex;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.mivedex.util.PGAndroidUtils;
import com.mivedex.util.PGBitmapUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

@SuppressLint("HandlerLeak")
public class PGSimpleTextImageWMProcess extends SherlockActivity implements
		OnClickListener {
	/**
	 * Default returned by the preference lookup when no watermark image path is stored.
	 * generateImageWatermark compares against it without regard to case and then falls back to the
	 * bundled asset.
	 */
	private static final String NO_USER_WM_IMAGE_FOUND = "NOUSERWATERMARKIMAGEFOUNDSIMPLETEXTIMAGE";

	// Control Handles/////////////////////
	private ImageButton mBtnPasteWmAndSaveImage;
	private ImageButton mBtnCancleWM;
	private SeekBar mSeekBarWmImageScale;
	private SeekBar mSeekBarAlpha;
	private SeekBar mSeekBarRotate;
	private SeekBar mSeekBarTextSize;
	private ImageView mIVUserImg;
	private ImageView mWmImageView;
	/////////////////////////////////////////
	// Bitmaps and Control Data below-----------------
	private Bitmap mWaterMarkBmp;
	/**
	 * Copy of mWaterMarkBmp scaled to preview size and shown in mWmImageView. It is recycled and
	 * rebuilt on every scaleWmImageView call.
	 */
	private Bitmap mWaterMarkPreviewBmp;
	private ProgressDialog mProgressDialog;
	private Context mContext;
	private Bitmap mInputBitmap;
	/**
	 * Owns the decoded input and reports the save-image size. Every watermark is generated at that
	 * size.
	 */
	private PGBitmap mPGBitmap;

	/**
	 * Save-image size, taken from PGBitmap and not from the decoded preview bitmap. It is the
	 * denominator of the preview-to-save ratio.
	 */
	private int mOrgInBmpWidth;
	private int mOrgInBmpHeight;
	/**
	 * Size of the photo as drawn inside mIVUserImg. It stays 0 until the layout listener runs, so
	 * the size seek bars skip showWmBitmap while it is 0.
	 */
	private double mInBmpPreviewWidth;
	private double mInBmpPreviewHeight;
	/**
	 * Translation of the photo inside mIVUserImg, i.e. the view coordinates of the photo's
	 * top-left corner.
	 */
	private float IV_TRANS_X, IV_TRANS_Y;
	private String mInputImgPath;
	/**
	 * View coordinates of the unrotated watermark preview's top-left corner. Its centre is the
	 * rotation pivot, and it is mapped to save-image pixels when saving.
	 */
	PointF mCurRefPos = new PointF();
	PointF mSavedRefPos = new PointF();
	/**
	 * Degrees, set to rotate seek bar progress minus 180.
	 */
	float mCurRotation = 0;
	/**
	 * Half the size of the previous preview bitmap. It is used to keep the watermark centre fixed
	 * when the preview is rebuilt at a new size.
	 */
	PointF mSavedMidPoint = new PointF();
	private boolean isFirstTimeWmPreviewCreation = true;
	private boolean isRotatedWmPrevBmp = false;
	/**
	 * Set to seek bar progress / 50, so progress 50 gives 1.0 and progress 100 gives 2.0.
	 */
	double mWMImageScaleFactor = 1.0;
	/**
	 * Text size in pixels for Paint.setTextSize. The seek bar and the fitting loop keep it at 20
	 * or more.
	 */
	private int mTextSizeFactor = 50;
	/**
	 * -1 means the text-fitting loop in generateTextWatermark has not run yet. Afterwards it holds
	 * the size at which that loop stopped.
	 */
	private int mMaxTextSizeFactor = -1;
	private boolean isMovedWmPrevBitmap = false;
	/**
	 * Alpha for both the preview ImageView and the paint used on the saved image.
	 */
	private int mWMAlpha = 128;
	private String mWMSimpleText = "abcdefghijklmnopqrstuvwxyz";
	private boolean isSampleImage = false;
	/**
	 * Written by the touch handler as the watermark matrix translation minus the photo origin, in
	 * preview pixels.
	 */
	private int mWmXPos = 0;
	private int mWmYPos = 0;
	/**
	 * mCurMat is the live matrix of mWmImageView. mSavedMat is its snapshot from ACTION_DOWN.
	 */
	Matrix mCurMat = new Matrix();
	Matrix mSavedMat = new Matrix();
	/**
	 * Touch point at ACTION_DOWN. Moves are measured from it.
	 */
	PointF fWmStartPos = new PointF();
	// 1 while the watermark preview is being dragged
	int mode = ConstantKeys.NONE;
	private boolean isImageWM = false;
	/**
	 * Set by the save thread. doShare builds no intent while it is null.
	 */
	private String mSavedImagePath = null;
	private ShareActionProvider mShareActionProvider;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters: initView sets mContext and the views, decodeIntentValues picks sample
		// or path mode before loading, generateWaterMark needs mPGBitmap for its size, and showing
		// the image starts the layout listener that finally shows the watermark.
		super.onCreate(savedInstanceState);
		initView();
		decodeIntentValues();
		loadInputImage();
		generateWaterMark();
		scaleAndShowPreviewImage();
	}

	/**
	 * Replaces any previous PGBitmap after purging its bitmap. Sample mode reads a bundled asset,
	 * and otherwise the intent path is read.
	 */
	private void loadInputImage() {
		if (isSampleImage) {
			InputStream inputStream = null;
			try {
				inputStream = getAssets().open("sample_1.jpg");
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (mPGBitmap != null) {
				mPGBitmap.purgeInputBitmap();
				mPGBitmap = null;
			}
			mPGBitmap = new PGBitmap(inputStream);
			mInputBitmap = mPGBitmap.getmInputBitmap();
		} else {
			if (mPGBitmap != null) {
				mPGBitmap.purgeInputBitmap();
				mPGBitmap = null;
			}
			mPGBitmap = new PGBitmap(mInputImgPath);
			mInputBitmap = mPGBitmap.getmInputBitmap();
		}
		// Preview scaling divides by these, so they come from the save size that generated
		// watermarks also use.
		mOrgInBmpWidth = mPGBitmap.getmSaveImageWidth();
		mOrgInBmpHeight = mPGBitmap.getmSaveImageHeight();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Sample mode is chosen when the extras exist but carry no input path. Returns true only when
	 * an extras bundle was present.
	 */
	private boolean decodeIntentValues() {
		boolean isSuccess = false;
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			String inputImagePath = null;
			if (bundle != null) {
				// get input image path from intent
				inputImagePath = bundle.getString(ConstantKeys.KEY_INPUT_IMAGE_PATH);

				if (inputImagePath == null) {
					isSampleImage = true;
				} else {
					setInputImgPath(inputImagePath);
				}
				isSuccess = true;
			}
		}
		return isSuccess;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getSupportMenuInflater().inflate(R.menu.menu_dd_text_image_pgpa, menu);
		// With a user photo the image-watermark item is retitled and disabled, so image watermarks
		// can only be chosen with the sample image.
		if (!isSampleImage) {
			menu.findItem(R.id.item_wm_pat_type_image).setTitle(getString(R.string.msg_get_pro_for_image_wm));
			menu.findItem(R.id.item_wm_pat_type_image).setEnabled(false);
		}
		MenuItem actionItem = menu.findItem(R.id.item_social_share);
		// Kept for the save-done message, which sets the share intent on it. It stays null until
		// the menu is created.
		mShareActionProvider = (ShareActionProvider) actionItem
				.getActionProvider();

		mShareActionProvider.setShareHistoryFileName("share_history.xml");

		getSupportActionBar().setTitle("Freehand");

		return true;
	}

	/**
	 * Returns an ACTION_SEND intent carrying a file URI only when a saved path exists and the file
	 * is still on disk. Otherwise it returns null.
	 */
	private Intent doShare() {
		Uri uri;
		Intent shareIntent;
		if (mSavedImagePath != null) {
			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/*");
			File savedFile = new File(mSavedImagePath);
			if (savedFile.exists()) {
				uri = Uri.fromFile(new File(mSavedImagePath));
				if (uri != null) {
					shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
				} else {
					shareIntent = null;
				}
			} else {
				shareIntent = null;
			}
		} else {
			shareIntent = null;
		}
		return shareIntent;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = true;
		switch (item.getItemId()) {
		// Switching type recycles the current watermark, builds the other kind at save size,
		// rescales the preview and shows only the matching size seek bar. Picking the current type
		// only shows a toast.
		case R.id.item_wm_pat_type_text:
			if (isImageWM) {
				PGAndroidUtils.showToast(mContext, "Watemark Type Text",
						Toast.LENGTH_SHORT);
				isImageWM = false;
				// The old watermark is recycled before the new one replaces it. Text is regenerated
				// at the current size factor.
				PGBitmapUtils.recycleBitmap(mWaterMarkBmp);
				mWaterMarkBmp = generateTextWatermark("Dummy", null,
						mWMAlpha);
				showWmBitmap();
				mSeekBarTextSize.setVisibility(View.VISIBLE);
				mSeekBarWmImageScale.setVisibility(View.GONE);
			} else {
				PGAndroidUtils.showToast(mContext,
						"Watemark Type Already Text", Toast.LENGTH_SHORT);
			}

			break;

		case R.id.item_wm_pat_type_image:
			if (!isImageWM) {
				PGAndroidUtils.showToast(mContext, "Watemark Type Image",
						Toast.LENGTH_SHORT);
				isImageWM = true;
				PGBitmapUtils.recycleBitmap(mWaterMarkBmp);
				mWaterMarkBmp = generateImageWatermark();
				showWmBitmap();
				mSeekBarTextSize.setVisibility(View.GONE);
				mSeekBarWmImageScale.setVisibility(View.VISIBLE);
			} else {
				PGAndroidUtils.showToast(mContext,
						"Watemark Type Already Image", Toast.LENGTH_SHORT);
			}

			break;

		default:
			isHandled = super.onOptionsItemSelected(item);

			break;
		}

		return isHandled;
	}

	/**
	 * Reads the watermark text from default preferences, falling back to the resource default.
	 * Returns whether a bitmap was built.
	 */
	private boolean generateWaterMark() {
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		mWMSimpleText = sharedPref.getString(
				getString(R.string.key_pref_wm_text),
				getString(R.string.default_value_pref_wm_text));
		mWaterMarkBmp = generateTextWatermark("Dummy", null, mWMAlpha);
		return mWaterMarkBmp != null;
	}

	private void showWmBitmap() {
		if (mWaterMarkBmp != null) {
			scaleWmImageView();
		}
	}

	/**
	 * Scales the full-size watermark by preview/save. For example, a 2000 px save width shown 500
	 * px wide gives 0.25, so a 400x80 watermark previews at 100x20. It then places the preview: at
	 * the photo origin if it has never been moved or rotated, and otherwise at the same centre and
	 * rotation as before.
	 */
	private void scaleWmImageView() {
		double scaleX = mInBmpPreviewWidth / mOrgInBmpWidth;
		double scaleY = mInBmpPreviewHeight / mOrgInBmpHeight;
		int wmViewWidth = mWaterMarkBmp.getWidth();
		int wmViewHeight = mWaterMarkBmp.getHeight();
		wmViewWidth = (int) (wmViewWidth * scaleX);
		wmViewHeight = (int) (wmViewHeight * scaleY);
		if (mWaterMarkPreviewBmp != null) {
			mWaterMarkPreviewBmp.recycle();
			mWaterMarkPreviewBmp = null;
		}
		mWaterMarkPreviewBmp = Bitmap.createScaledBitmap(
				mWaterMarkBmp, wmViewWidth, wmViewHeight, false);
		mWmImageView.setImageBitmap(mWaterMarkPreviewBmp);
		if (isFirstTimeWmPreviewCreation) {
			isFirstTimeWmPreviewCreation = false;
			// Set only once. Later calls refresh it at the end of each branch.
			mSavedMidPoint.x = mWaterMarkPreviewBmp.getWidth() / 2;
			mSavedMidPoint.y = mWaterMarkPreviewBmp.getHeight() / 2;
		}
		// Shifting mCurRefPos by old half-size minus new half-size keeps the centre still. A
		// 100x20 preview (mid 50,10) growing to 120x24 (mid 60,12) moves the ref by (-10,-2).
		if (isMovedWmPrevBitmap || isRotatedWmPrevBmp) {
			// keep the preview centred on its previous midpoint and rotation
			float difMidX = mSavedMidPoint.x
					- (mWaterMarkPreviewBmp.getWidth() / 2.0f);
			float difMidY = mSavedMidPoint.y
					- (mWaterMarkPreviewBmp.getHeight() / 2.0f);
			mCurRefPos.x += difMidX;
			mCurRefPos.y += difMidY;
			Matrix m1 = new Matrix();
			m1.postTranslate(mCurRefPos.x, mCurRefPos.y);
			int bW = mWaterMarkPreviewBmp.getWidth();
			int bH = mWaterMarkPreviewBmp.getHeight();
			float pX = mCurRefPos.x + (bW / 2.0f);
			float pY = mCurRefPos.y + (bH / 2.0f);
			// Rotates about the preview's centre, the same pivot the rotate seek bar uses, so the
			// rebuilt matrix matches what was on screen.
			m1.postRotate(mCurRotation, pX, pY);
			mWmImageView.setImageMatrix(m1);
			mCurMat.set(m1);
			mSavedMidPoint.x = mWaterMarkPreviewBmp.getWidth() / 2;
			mSavedMidPoint.y = mWaterMarkPreviewBmp.getHeight() / 2;

		} else {
			// Before any move or turn, the preview sits at the photo's top-left corner.
			Matrix m1 = new Matrix();
			m1.postTranslate(IV_TRANS_X, IV_TRANS_Y);
			mWmImageView.setImageMatrix(m1);
			mCurMat.set(m1);
			mCurRefPos.x = IV_TRANS_X;
			mCurRefPos.y = IV_TRANS_Y;
			// A resize before the first move or turn also sets the midpoint the next one keeps.
			mSavedMidPoint.x = mWaterMarkPreviewBmp.getWidth() / 2;
			mSavedMidPoint.y = mWaterMarkPreviewBmp.getHeight() / 2;
		}
	}

	private void initView() {
		PGAndroidUtils.setFullScreen(this);
		setContentView(R.layout.layout_pg_simple_text_image_view);

		// The application context is used for toasts, preferences and saving, so it does not hold
		// the activity.
		mContext = this.getApplicationContext();

		mBtnPasteWmAndSaveImage = (ImageButton) findViewById(R.id.btn_apply_wm_qrcode_stia);
		mBtnPasteWmAndSaveImage.setOnClickListener(this);
		mBtnCancleWM = (ImageButton) findViewById(R.id.btn_wm_cancle_qrcode_stia);
		mBtnCancleWM.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mIVUserImg = (ImageView) findViewById(R.id.img_input_image_cpystripe_stia);
		mSeekBarAlpha = (SeekBar) findViewById(R.id.sb_alpha_stia);
		mSeekBarAlpha.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Repeats what onProgressChanged already did for the final position.
				mWmImageView.setAlpha(seekBar.getProgress());
				mWMAlpha = seekBar.getProgress();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				mWmImageView.setAlpha(progress);
				mWMAlpha = progress;
			}
		});
		mSeekBarRotate = (SeekBar) findViewById(R.id.sb_text_rotate_stia);
		mSeekBarRotate.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (mWaterMarkPreviewBmp != null) {
					// Rotation is applied to the live matrix as a delta from the current angle,
					// moved into the 0..360 range. For example, going from progress 190 (10°) to
					// 170 (-10°) gives -20, which becomes 340, the same turn.
					float rotation = progress - (mCurRotation + 180);
					if (rotation < 0) {
						rotation += 360;
					}
					mCurRotation = progress - 180;
					int bW = mWaterMarkPreviewBmp.getWidth();
					int bH = mWaterMarkPreviewBmp.getHeight();
					// Pivot is the centre of the unrotated preview at mCurRefPos, so it turns in
					// place.
					float pX = mCurRefPos.x + (bW / 2.0f);
					float pY = mCurRefPos.y + (bH / 2.0f);
					mCurMat.postRotate(rotation, pX, pY);
					mWmImageView.setImageMatrix(mCurMat);
					isRotatedWmPrevBmp = true;
				}
			}
		});
		mSeekBarTextSize = (SeekBar) findViewById(R.id.sb_text_size_stia);
		mSeekBarTextSize.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				PGAndroidUtils.showToast(mContext,
						"Size : " + seekBar.getProgress(), Toast.LENGTH_SHORT);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				// Each change rebuilds the text bitmap at save size. Progress below 20 is raised
				// to 20, matching the fitting loop's floor.
				if (mWaterMarkBmp != null) {
					PGBitmapUtils.recycleBitmap(mWaterMarkBmp);
					if (progress <= 20) {
						progress = 20;
					}
					mTextSizeFactor = progress;
					mWaterMarkBmp = generateTextWatermark("Dummy", null,
							mWMAlpha);
					// Before the layout listener has measured the photo the preview ratio would be
					// undefined, so only the full-size bitmap is rebuilt.
					if (mInBmpPreviewWidth != 0
							&& mInBmpPreviewHeight != 0) {
						showWmBitmap();
					}
				}
			}
		});
		mSeekBarWmImageScale = (SeekBar) findViewById(R.id.sb_wm_image_size_stia);
		mSeekBarWmImageScale
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						PGAndroidUtils.showToast(mContext,
								"Size : " + seekBar.getProgress(),
								Toast.LENGTH_SHORT);
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {

						// Progress below 25 is ignored, so the smallest scale factor is 0.5.
						if (progress >= 25) {

							if (mWaterMarkBmp != null) {
								PGBitmapUtils.recycleBitmap(mWaterMarkBmp);
								mWMImageScaleFactor = progress / 50.0;
								mWaterMarkBmp = generateImageWatermark();
								if (mInBmpPreviewWidth != 0
										&& mInBmpPreviewHeight != 0) {
									showWmBitmap();
								}
							}
						}
					}
				});
		mWmImageView = (ImageView) findViewById(R.id.imgview_simple_text_image_stia);
		mWmImageView.setAlpha(mWMAlpha);
		mWmImageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ImageView iv = (ImageView) v;
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					// Snapshots the matrix, ref position and touch point, so each move can be
					// applied from a fixed start.
					mSavedMat.set(mCurMat);
					mSavedRefPos.x = mCurRefPos.x;
					mSavedRefPos.y = mCurRefPos.y;
					fWmStartPos.set(event.getX(), event.getY());
					mode = ConstantKeys.DRAG;
					break;

				case MotionEvent.ACTION_MOVE:

					if (mode == ConstantKeys.DRAG) {
						// Each move restarts from the snapshot and adds the total displacement
						// since ACTION_DOWN, so small per-event errors do not add up.
						mCurMat.set(mSavedMat);
						mCurRefPos.x = mSavedRefPos.x;
						mCurRefPos.y = mSavedRefPos.y;
						float dx = event.getX() - fWmStartPos.x;
						float dy = event.getY() - fWmStartPos.y;
						mCurMat.postTranslate(dx, dy);
						mCurRefPos.x = mSavedRefPos.x + dx;
						mCurRefPos.y = mSavedRefPos.y + dy;
					}
					break;
				}

				// Runs for every action, including ACTION_UP and a plain tap, so any touch marks
				// the preview as moved.
				iv.setImageMatrix(mCurMat);
				isMovedWmPrevBitmap = true;
				float curMatVals[] = new float[9];
				mCurMat.getValues(curMatVals);
				float curX = curMatVals[Matrix.MTRANS_X];
				float curY = curMatVals[Matrix.MTRANS_Y];
				// The matrix translation minus the photo origin gives the offset in preview
				// pixels.
				float xPos = curX - IV_TRANS_X;
				float yPos = curY - IV_TRANS_Y;
				mWmXPos = (int) xPos;
				mWmYPos = (int) yPos;
				return true;
			}
		});
	}

	private void scaleAndShowPreviewImage() {
		showImage(mInputBitmap);
	}

	/**
	 * Waits for layout, because the image matrix and view size are not final before it.
	 * Translation is the margin around the centred photo, so preview size is view size minus twice
	 * that. For example, a 1080 px view with a 40 px margin gives 1000. The listener removes
	 * itself, so this runs once.
	 */
	private void getAndSetImageViewMatrixParas() {
		ViewTreeObserver vto = mIVUserImg.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				Matrix m = mIVUserImg.getImageMatrix();
				float values[] = new float[9];
				if (m != null) {
					m.getValues(values);
				}
				if (values != null) {
					IV_TRANS_X = values[Matrix.MTRANS_X];
					IV_TRANS_Y = values[Matrix.MTRANS_Y];
					mInBmpPreviewWidth = mIVUserImg.getWidth()
							- (2 * IV_TRANS_X);
					mInBmpPreviewHeight = mIVUserImg.getHeight()
							- (2 * IV_TRANS_Y);
					// The watermark is built in onCreate before layout, so its first preview is
					// shown here.
					if (mWaterMarkBmp != null) {
						showWmBitmap();
					}
				}
				mIVUserImg.getViewTreeObserver()
						.removeGlobalOnLayoutListener(this);
			}
		});
	}

	private void showImage(Bitmap inBitmap) {
		mIVUserImg.setImageBitmap(inBitmap);
		getAndSetImageViewMatrixParas();
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		// Only the save button is routed here. The cancel button has its own listener that
		// finishes the activity.
		if (viewId == mBtnPasteWmAndSaveImage.getId()) {
			mPGWMProcessHandler.sendEmptyMessage(ConstantKeys.MSG_START_PASTE_QR_CODE_AND_SAVE_IMAGE);
		}
	}

	private void setInputImgPath(String path) {
		mInputImgPath = path;
	}

	// Handler for saving the watermarked image (3004) and for updating the
	// share intent once saving has finished (3005)
	Handler mPGWMProcessHandler = new Handler(new Handler.Callback() {
		// Created as a field of the activity, so it runs on the thread that created the activity.
		// Heavy work goes to a new thread, which reports back through the done message.
		public boolean handleMessage(Message msg) {
			int what = msg.what;
			if (what == ConstantKeys.MSG_START_PASTE_QR_CODE_AND_SAVE_IMAGE) {
				showProcessDialog("Saving Image, Please Wait!!....");
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						// Decode the image to be saved at a fixed resolution
						if (isSampleImage) {
							InputStream inputStream = null;
							try {
								inputStream = getAssets()
										.open(getString(R.string.sample_input_image_name));
							} catch (IOException e) {
								e.printStackTrace();
							}

							Bitmap tempBmp = PGBitmapUtils
									.decodeSampledBitmap(
											inputStream,
											false,
											ConstantKeys.MAX_WIDTH,
											ConstantKeys.MAX_HEIGHT);
							PGBitmapUtils.closeStream(inputStream);
							// Canvas needs a mutable bitmap, hence the ARGB_8888 copy of the
							// decoded one.
							Bitmap sampleOPBmp = tempBmp.copy(Config.ARGB_8888,
									true);
							PGBitmapUtils.recycleBitmap(tempBmp);
							Bitmap wmBmp = generateFinalSaveWatermark();
							Canvas canvas = new Canvas(sampleOPBmp);
							Paint paint = new Paint();
							// The watermark is opaque, so the seek-bar alpha is applied once here, to
							// the whole watermark layer.
							paint.setAlpha(mWMAlpha);
							canvas.drawBitmap(wmBmp, 0, 0, paint);
							mSavedImagePath = PGBitmapUtils
									.compressAndSaveBitmap(mContext,
											sampleOPBmp, null);
							PGBitmapUtils.recycleBitmap(sampleOPBmp);
							System.gc();
						}

						// A user photo is decoded within the save limits and, if PGBitmap marks
						// the save image as scaled, resized to its save size, so it matches the
						// watermark layer pixel for pixel.
						if (!isSampleImage) {
							Bitmap finalSaveTempBmp = PGBitmapUtils
									.decodeSampledBitmap(
											mInputImgPath,
											true,
											ConstantKeys.MAX_SAVE_WIDTH,
											ConstantKeys.MAX_SAVE_HEIGHT);
							Bitmap finalSaveOutPutBitmap;
							if (mPGBitmap.isSaveImageScaled()) {
								Bitmap tempBmp = Bitmap.createScaledBitmap(
										finalSaveTempBmp,
										mPGBitmap.getmSaveImageWidth(),
										mPGBitmap.getmSaveImageHeight(), true);
								finalSaveOutPutBitmap = tempBmp.copy(
										Config.ARGB_8888, true);
								PGBitmapUtils.recycleBitmap(tempBmp);
								PGBitmapUtils.recycleBitmap(finalSaveTempBmp);
							} else {
								finalSaveOutPutBitmap = finalSaveTempBmp.copy(
										Config.ARGB_8888, true);
								PGBitmapUtils.recycleBitmap(finalSaveTempBmp);
							}

							Bitmap wmBmp = generateFinalSaveWatermark();
							Canvas canvas = new Canvas(finalSaveOutPutBitmap);
							Paint paint = new Paint();
							paint.setAlpha(mWMAlpha);
							canvas.drawBitmap(wmBmp, 0, 0, paint);
							mSavedImagePath = PGBitmapUtils
									.compressAndSaveBitmap(mContext,
											finalSaveOutPutBitmap, null);
							finalSaveOutPutBitmap.recycle();
							System.gc();
						}
						// notify the UI thread that saving has finished
						mPGWMProcessHandler.sendEmptyMessage(ConstantKeys.MSG_DONE_PASTE_QR_CODE_AND_SAVE_IMAGE);
					}
				});
				thread.start();
			} else if (what == ConstantKeys.MSG_DONE_PASTE_QR_CODE_AND_SAVE_IMAGE) {
				dismissProcessDialog();
				// Runs on the handler's thread, after the worker has set mSavedImagePath.
				PGAndroidUtils.showToast(mContext, (mSavedImagePath != null) ? "Image Saved : "
						+ mSavedImagePath : "Error : Image Not Saved", Toast.LENGTH_SHORT);
				if (mSavedImagePath != null) {
					Intent shareIntent = doShare();
					if (shareIntent != null) {
						mShareActionProvider.setShareIntent(shareIntent);
					}
				}
			}
			// Returning false lets the Handler's own handleMessage run as well.
			return false;
		}
	});

	private void showProcessDialog(String inMsg) {
		// Not cancelable, so the user cannot dismiss it while the save thread runs.
		mProgressDialog = new ProgressDialog(this);
		if (mProgressDialog != null) {
			mProgressDialog.setMessage(inMsg);
			mProgressDialog.setTitle("PhotoGuard");
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();

		}
	}

	private void dismissProcessDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Loads the user's watermark image from preferences. If none is stored or the file is gone, it
	 * loads the bundled sample. The decode is bounded by the save size, and the result is scaled
	 * by mWMImageScaleFactor. With a factor of 1.0 the decoded bitmap is returned as is, without a
	 * copy.
	 */
	private Bitmap generateImageWatermark() {
		int width = mPGBitmap.getmSaveImageWidth();
		int height = mPGBitmap.getmSaveImageHeight();
		Bitmap userLogo;
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		String wmImagePath = sharedPref.getString(
				getString(R.string.key_pref_wm_image_path),
				NO_USER_WM_IMAGE_FOUND);
		if (!wmImagePath.equalsIgnoreCase(NO_USER_WM_IMAGE_FOUND)) {
			File inputWmFile = new File(wmImagePath);
			if (inputWmFile.exists()) {
				userLogo = PGBitmapUtils
						.decodeSampledBitmap(wmImagePath, true, width, height);
			} else {
				InputStream inputStream = null;
				try {
					inputStream = getAssets().open(
							getString(R.string.sample_watermark_image_name));
				} catch (IOException e) {
					e.printStackTrace();
				}
				userLogo = PGBitmapUtils.decodeSampledBitmap(inputStream, true,
						width, height);
				PGBitmapUtils.closeStream(inputStream);
			}
		} else {
			InputStream inputStream = null;
			try {
				inputStream = getAssets().open(
						getString(R.string.sample_watermark_image_name));
			} catch (IOException e) {
				e.printStackTrace();
			}
			userLogo = PGBitmapUtils.decodeSampledBitmap(inputStream, true,
					width, height);
			PGBitmapUtils.closeStream(inputStream);
		}
		int newW = (int) (mWMImageScaleFactor * userLogo.getWidth());
		int newH = (int) (mWMImageScaleFactor * userLogo.getHeight());
		Bitmap scaledBitmap;
		if (newW != userLogo.getWidth() || newH != userLogo.getHeight()) {
			scaledBitmap = Bitmap.createScaledBitmap(userLogo, newW, newH, true);
			PGBitmapUtils.recycleBitmap(userLogo);
		} else {
			scaledBitmap = userLogo;
		}
		return scaledBitmap;
	}

	private Bitmap generateFinalSaveWatermark() {
		// Map the preview position of the watermark onto a transparent bitmap
		// of the size of the image to be saved.
		int width = mPGBitmap.getmSaveImageWidth();
		int height = mPGBitmap.getmSaveImageHeight();
		// The layer is the full save size, so the worker can draw it at (0,0) with one alpha.
		Bitmap outBitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(outBitmap);
		canvas.drawColor(0);
		// Maps the preview offset from the photo origin to save pixels. For example, with ref x
		// 140, margin 40, preview width 1000 and save width 4000, x = 100 × 4 = 400.
		double scaleX = width / mInBmpPreviewWidth;
		double scaleY = height / mInBmpPreviewHeight;
		float x = mCurRefPos.x - IV_TRANS_X;
		float y = mCurRefPos.y - IV_TRANS_Y;
		x = (float) (x * scaleX);
		y = (float) (y * scaleY);
		Matrix matrix = new Matrix();
		matrix.postTranslate(x, y);
		// Rotates about the full-size watermark's centre, which mirrors the preview's centre pivot
		// at save scale.
		matrix.postRotate(mCurRotation, (mWaterMarkBmp.getWidth() / 2)
				+ x, (mWaterMarkBmp.getHeight() / 2) + y);
		canvas.drawBitmap(mWaterMarkBmp, matrix, null);
		return outBitmap;
	}

	private Bitmap generateTextWatermark(String inString, Bitmap inRefBitmap,
			int alpha) {
		// The text always comes from mWMSimpleText.
		String wmString = mWMSimpleText;
		int width = mPGBitmap.getmSaveImageWidth();
		int height = mPGBitmap.getmSaveImageHeight();

		// Setup Text
		Paint textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(mTextSizeFactor);
		textPaint.setTextAlign(Align.CENTER);
		Rect bounds = new Rect();

		Bitmap outBitmap;
		textPaint.setAntiAlias(true);
		textPaint.getTextBounds(wmString, 0, wmString.length(), bounds);
		// Shrink the text once until it fits the image, but not below 20
		if (mMaxTextSizeFactor == -1) {
			while ((bounds.width() > width) || (bounds.height() > height)) {
				mTextSizeFactor--;
				textPaint.setTextSize(mTextSizeFactor);
				textPaint.setTextAlign(Align.CENTER);
				textPaint.setAntiAlias(true);
				textPaint.setDither(true);
				textPaint.getTextBounds(wmString, 0, wmString.length(), bounds);
				mMaxTextSizeFactor = mTextSizeFactor;
				if (mTextSizeFactor <= 20) {
					mTextSizeFactor = 20;
					mMaxTextSizeFactor = mTextSizeFactor;
					break;
				}
			}
		}
		// A later, larger seek bar size that no longer fits falls back to the size the loop
		// recorded.
		if ((bounds.width() > width) || (bounds.height() > height)) {
			textPaint.setTextSize(mMaxTextSizeFactor);
			textPaint.setTextAlign(Align.CENTER);
			textPaint.setAntiAlias(true);
			textPaint.setDither(true);
			textPaint.getTextBounds(wmString, 0, wmString.length(), bounds);
		}
		// The bitmap is exactly the text bounds. The x value is the centre because the paint
		// aligns text to the centre. Setting the baseline at height minus bounds.bottom puts
		// descenders at the bottom edge: with top -40 and bottom 10 the bitmap is 50 high and the
		// baseline is 40.
		outBitmap = Bitmap.createBitmap(bounds.width(), bounds.height(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(outBitmap);
		canvas.drawColor(0);
		int x = outBitmap.getWidth() / 2;
		int y = outBitmap.getHeight() - bounds.bottom;
		canvas.drawText(wmString, x, y, textPaint);
		return outBitmap;
	}
}
