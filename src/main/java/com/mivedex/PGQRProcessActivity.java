/*
 * Lets the user drag a QR code over a preview of an input image and, for the bundled sample image,
 * draws the QR code onto a full-size copy at the matching spot, saves it and offers it for
 * sharing. onCreate binds the views, reads the intent to choose between the sample and a file
 * path, loads the QR bitmap, then shows the input image. A one-shot layout listener then measures
 * where the image sits on screen and places a scaled QR preview at its top-left corner. Touch
 * events move the QR view inside that rectangle and record its offset. A save click posts a
 * message, and the handler runs the drawing and saving on a worker thread, then posts a completion
 * message back to itself to close the dialog and update the share intent.
 */
package com.mivedex;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class PGQRProcessActivity extends SherlockActivity implements
		OnClickListener {

	/**
	 * Default value for the QR path preference; when the stored value matches it
	 * case-insensitively, the bundled sampleqr.png asset is used instead of a user file.
	 */
	private static final String NO_USER_QR_IMAGE_FOUND = "NOUSERQRIMAGEFOUND";
	private Bitmap mInputBitmap;
	/**
	 * Image size reported by PGBitmap; used as the denominator when shrinking the QR bitmap to
	 * preview scale.
	 */
	private int mOrgInBmpWidth, mOrgInBmpHeight;
	/**
	 * Set to true only when the intent extras exist but hold no input image path.
	 */
	private boolean isSampleImage = false;
	private Context mContext;

	private PGBitmap mPGBitmap;

	private ImageButton mBtnPasteQRCodeAndSaveImage, mBtnCancleWM;
	private String strInputImgPath;

	/**
	 * Offset of the drawn image inside mIVUserImg, read from its image matrix after layout;
	 * together with the preview size it bounds where the QR view may be dragged.
	 */
	private float IV_TRANS_X, IV_TRANS_Y;
	/**
	 * On-screen size of the input image, taken as the view size minus the offset on both sides,
	 * e.g. view width 720 and offset 60 give 600.
	 */
	private double mInBmpPreviewWidth, mInBmpPreviewHeight;
	private ImageView mIVUserImg;
	private ImageView mQRImageView;
	private Bitmap mQRBitmap, mQRPreviewBmp;
	/**
	 * Top-left of the QR code relative to the image preview, in preview pixels; rewritten after
	 * every touch event.
	 */
	private int mQRXPos = 0, mQRYPos = 0;

	/**
	 * mCurMat is the QR view's live matrix; mSavedMat is a snapshot taken on ACTION_DOWN so each
	 * move is computed from the gesture start.
	 */
	Matrix mCurMat = new Matrix();
	Matrix mSavedMat = new Matrix();

	PointF fQRStartPos = new PointF();

	int mode = ConstantKeys.NONE;

	private ShareActionProvider mShareActionProvider;
	private String mSavedImagePath = null;

	private ProgressDialog mProgressDialog;

	/**
	 * Created during activity construction, so messages are handled on the main thread, where the
	 * dialog and share provider can be touched.
	 */
	Handler mPGQRProcessHandler = new Handler(new Handler.Callback() {

		public boolean handleMessage(Message msg) {

			Intent shareIntent;

			int msgId = msg.what;

			switch (msgId) {
			case ConstantKeys.MSG_START_PASTE_QR_CODE_AND_SAVE_IMAGE:
				showProcessDialog("Saving Image, Please Wait!!....");
				// Decoding and saving run off the main thread; the completion message brings
				// control back to the handler.
				Thread thread = new Thread(new Runnable() {

					public void run() {

						// Only the sample image is composed with the QR code and saved
						if (isSampleImage) {
							InputStream inputStream = null;
							try {
								inputStream = getAssets().open(
										getString(R.string.sample_input_image_name));
							} catch (IOException e) {
								e.printStackTrace();
							}

							// Re-decodes the sample at up to MAX_WIDTH x MAX_HEIGHT instead of
							// reusing mInputBitmap, then makes a mutable ARGB_8888 copy because
							// Canvas needs a mutable bitmap.
							Bitmap tempBmp = PGBitmapUtils
									.decodeSampledBitmap(inputStream, false,
											ConstantKeys.MAX_WIDTH, ConstantKeys.MAX_HEIGHT);

							Bitmap sampleOPBmp = tempBmp.copy(
									Bitmap.Config.ARGB_8888, true);

							PGBitmapUtils.recycleBitmap(tempBmp);

							int sWidth = sampleOPBmp.getWidth();
							int sHeight = sampleOPBmp.getHeight();

							// Maps preview coordinates to output pixels, e.g. output width 1200
							// over preview width 600 gives scaleX 2, so mQRXPos 50 draws at left
							// 100; the QR bitmap is drawn at its own full size.
							double scaleX = sWidth / mInBmpPreviewWidth;
							double scaleY = sHeight / mInBmpPreviewHeight;

							float left = (float) (mQRXPos * scaleX);
							float top = (float) (mQRYPos * scaleY);

							Canvas canvas = new Canvas(sampleOPBmp);
							canvas.drawBitmap(mQRBitmap, left, top, null);

							// Holds the saved file path, or null on failure; the completion
							// message reads it.
							mSavedImagePath = PGBitmapUtils
									.compressAndSaveBitmap(mContext,
											sampleOPBmp, null);

							PGBitmapUtils.recycleBitmap(sampleOPBmp);
						}
						// Sent even when nothing was composed, so the progress dialog always
						// closes.
						mPGQRProcessHandler
								.sendEmptyMessage(ConstantKeys.MSG_DONE_PASTE_QR_CODE_AND_SAVE_IMAGE);
					}
				});
				thread.start();
				break;
			case ConstantKeys.MSG_DONE_PASTE_QR_CODE_AND_SAVE_IMAGE:
				dismissProcessDialog();
				PGAndroidUtils.showToast(mContext, (mSavedImagePath != null) ? "Image Saved"
						: "Error : Image Not Saved", Toast.LENGTH_SHORT);
				// The share intent changes only when a path was saved and doShare finds the file;
				// mShareActionProvider comes from onCreateOptionsMenu.
				if (mSavedImagePath != null) {
					shareIntent = doShare();
					if (shareIntent != null) {
						mShareActionProvider.setShareIntent(shareIntent);
					}
				}
				break;
			}
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run first: it sets mContext, which loadQRBitmap reads, and binds the image views
		// used by the later steps.
		initView();

		decodeIntentValues();
		// The QR bitmap is loaded before the input image, so the layout listener can place it when
		// it fires.
		loadQRBitmap();
		loadAndShowTestImage();
		loadAds();
	}

	@Override
	protected void onDestroy() {
		if (adView != null)
			adView.destroy();
		super.onDestroy();
	}

	/**
	 * With no extras at all, isSampleImage stays false and strInputImgPath stays null; the result
	 * is true only when a bundle was present.
	 */
	private boolean decodeIntentValues() {
		boolean retVal = false;
		Intent intent = this.getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {

				String inputPath = bundle
						.getString(ConstantKeys.KEY_INPUT_IMAGE_PATH);

				if (inputPath == null) {
					isSampleImage = true;
				} else {
					setInputImgPath(inputPath);
				}

				retVal = true;
			}
		}
		return retVal;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.menu_qr_share_action_provider, menu);

		MenuItem action = menu.findItem(R.id.item_social_share_qr_process);
		mShareActionProvider = (ShareActionProvider) action
				.getActionProvider();
		mShareActionProvider.setShareHistoryFileName("share_history.xml");
		getSupportActionBar().setTitle("QR Code");
		return true;
	}

	// Call to update the share intent
	private Intent doShare() {

		// Builds an ACTION_SEND image intent carrying a file Uri; returns null when nothing was
		// saved or the file no longer exists.
		Intent shareIntent = null;
		if (mSavedImagePath != null) {
			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/*");

			File f = new File(mSavedImagePath);

			if (f.exists()) {
				Uri uri = Uri.fromFile(new File(mSavedImagePath));
				if (uri != null) {
					shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
				} else {
					shareIntent = null;
				}
			} else {
				shareIntent = null;
			}
		}
		return shareIntent;

	}

	private boolean loadQRBitmap() {
		boolean retVal = false;
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(mContext);

		String qrImagePath = sharedPref.getString(
				getString(R.string.key_pref_qr_image_path),
				NO_USER_QR_IMAGE_FOUND);

		// Uses the user's QR file, decoded within QR_MEDIUM, when its path is set and the file
		// exists; both other branches fall back to the bundled asset decoded within QR_LARGE.
		if (!qrImagePath.equalsIgnoreCase(NO_USER_QR_IMAGE_FOUND)) {
			File inputWmFile = new File(qrImagePath);
			if (inputWmFile.exists()) {
				mQRBitmap = PGBitmapUtils
						.decodeSampledBitmap(
								qrImagePath,
								false,
								ConstantKeys.QR_MEDIUM,
								ConstantKeys.QR_MEDIUM);
			} else {
				InputStream inputStream = null;
				try {
					inputStream = getAssets().open(
							"sampleqr.png");
				} catch (IOException e) {
					e.printStackTrace();
				}

				mQRBitmap = PGBitmapUtils
						.decodeSampledBitmap(
								inputStream,
								false,
								ConstantKeys.QR_LARGE,
								ConstantKeys.QR_LARGE);
			}
		} else {

			InputStream inputStream = null;
			try {
				inputStream = getAssets().open(
						"sampleqr.png");
			} catch (IOException e) {
				e.printStackTrace();
			}

			mQRBitmap = PGBitmapUtils
					.decodeSampledBitmap(inputStream, false,
							ConstantKeys.QR_LARGE,
							ConstantKeys.QR_LARGE);
		}

		// Returns true only when decoding gave a bitmap.
		if (mQRBitmap != null) {
			retVal = true;
		}
		return retVal;
	}

	private void showQRBitmap() {
		if (mQRBitmap != null) {
			scaleQRImageView();
		}
	}

	private void scaleQRImageView() {
		// Shrinks the QR bitmap by the preview-to-original ratio, e.g. original width 1200 and
		// preview 600 give 0.5, so a 300 px QR shows as 150 px.
		double scaleX = mInBmpPreviewWidth / mOrgInBmpWidth;
		double scaleY = mInBmpPreviewHeight / mOrgInBmpHeight;

		int qrViewWidth = mQRBitmap.getWidth();
		int qrViewHeight = mQRBitmap.getHeight();

		qrViewWidth = (int) (qrViewWidth * scaleX);
		qrViewHeight = (int) (qrViewHeight * scaleY);

		mQRPreviewBmp = Bitmap.createScaledBitmap(mQRBitmap, qrViewWidth,
				qrViewHeight, false);

		mQRImageView.setImageBitmap(mQRPreviewBmp);

		// Starts the QR preview at the image's top-left corner, which matches mQRXPos and mQRYPos
		// of 0, and syncs mCurMat so the first drag starts from there.
		Matrix m1 = new Matrix();
		m1.postTranslate(IV_TRANS_X, IV_TRANS_Y);

		mQRImageView.setImageMatrix(m1);
		mCurMat.set(m1);

	}

	private void initView() {

		PGAndroidUtils.setFullScreen(this);

		setContentView(R.layout.layout_pg_qrcode_view);

		mContext = this.getApplicationContext();

		mBtnPasteQRCodeAndSaveImage = (ImageButton) findViewById(R.id.btn_apply_wm_qrcode);
		mBtnPasteQRCodeAndSaveImage.setOnClickListener(this);

		mBtnCancleWM = (ImageButton) findViewById(R.id.btn_wm_cancle_qrcode);
		mBtnCancleWM.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View paramView) {
				PGQRProcessActivity.this.finish();
			}
		});

		mIVUserImg = (ImageView) findViewById(R.id.img_input_image_qrcode);

		mQRImageView = (ImageView) findViewById(R.id.imgview_qrcode_image);

		mQRImageView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				ImageView iv = (ImageView) v;

				// ACTION_DOWN snapshots the matrix and touch point; each ACTION_MOVE rebuilds the
				// position from that snapshot plus the total finger movement.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					mSavedMat.set(mCurMat);
					fQRStartPos.set(event.getX(), event.getY());
					mode = ConstantKeys.DRAG;
					break;

				case MotionEvent.ACTION_MOVE:

					if (mode == ConstantKeys.DRAG) {

						mCurMat.set(mSavedMat);

						float[] savMatVals = new float[9];
						mSavedMat.getValues(savMatVals);
						float dx = event.getX() - fQRStartPos.x;
						float dy = event.getY() - fQRStartPos.y;

						// Keep the QR code inside the bounds of the previewed image
						if (savMatVals[Matrix.MTRANS_X] + dx < IV_TRANS_X) {
							dx = IV_TRANS_X - savMatVals[Matrix.MTRANS_X];
						}

						if (savMatVals[Matrix.MTRANS_Y] + dy < IV_TRANS_Y) {
							dy = IV_TRANS_Y - savMatVals[Matrix.MTRANS_Y];
						}

						if (savMatVals[Matrix.MTRANS_Y]
								+ mQRPreviewBmp.getHeight() + dy > IV_TRANS_Y
								+ mInBmpPreviewHeight) {
							dy = (float) ((IV_TRANS_Y + mInBmpPreviewHeight) - (savMatVals[Matrix.MTRANS_Y] + mQRPreviewBmp
									.getHeight()));
						}

						if (savMatVals[Matrix.MTRANS_X]
								+ mQRPreviewBmp.getWidth() + dx > IV_TRANS_X
								+ mInBmpPreviewWidth) {
							dx = (float) ((IV_TRANS_X + mInBmpPreviewWidth) - (savMatVals[Matrix.MTRANS_X] + mQRPreviewBmp
									.getWidth()));
						}

						mCurMat.postTranslate(dx, dy);
					}

					break;
				default:

				}
				
				// Applied for every action, including ACTION_UP, so the stored position always
				// matches the matrix shown.
				iv.setImageMatrix(mCurMat);

				float[] curMatVals = new float[9];
				mCurMat.getValues(curMatVals);

				// Converts the absolute translation into an offset from the image's corner,
				// truncated to whole pixels.
				float curX = curMatVals[Matrix.MTRANS_X] - IV_TRANS_X;
				float curY = curMatVals[Matrix.MTRANS_Y] - IV_TRANS_Y;

				mQRXPos = (int) curX;
				mQRYPos = (int) curY;
				return true;
				
			}
		});

	}

	private void loadAds() {
		// Create the adView.
		adView = new AdView(this, AdSize.BANNER,
				ConstantKeys.MY_AD_UNIT_ID);

		LinearLayout layout = (LinearLayout) findViewById(R.id.lout_ad_container_qrcode);

		layout.addView(adView);

		AdRequest request = new AdRequest();
		// Marks the emulator as a test device for the ad request.
		request.addTestDevice(AdRequest.TEST_EMULATOR);

		adView.loadAd(request);
	}

	private AdView adView;

	private void loadAndShowTestImage() {

		if (isSampleImage) {

			InputStream inputStream = null;
			try {
				inputStream = this
						.getAssets()
						.open("sample_1.jpg");
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Any earlier PGBitmap is purged before being replaced.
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
			mPGBitmap = new PGBitmap(strInputImgPath);
			mInputBitmap = mPGBitmap.getmInputBitmap();

		}

		mOrgInBmpWidth = mPGBitmap.getmSaveImageWidth();
		mOrgInBmpHeight = mPGBitmap.getmSaveImageHeight();

		showImage(mInputBitmap);

	}

	private void getAndSetImageViewMatrixParas() {
		ViewTreeObserver vto = mIVUserImg.getViewTreeObserver();
		// The image matrix and view size are known only after layout; the listener removes itself,
		// so it runs once per showImage call.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {

				Matrix m = mIVUserImg.getImageMatrix();

				float[] values = new float[9];
				if (m != null)
					m.getValues(values);

				if (values != null) {
					IV_TRANS_X = values[Matrix.MTRANS_X];
					IV_TRANS_Y = values[Matrix.MTRANS_Y];

					// Assumes the image is centred, with equal offsets on both sides.
					mInBmpPreviewWidth = mIVUserImg.getWidth() - IV_TRANS_X * 2;
					mInBmpPreviewHeight = mIVUserImg.getHeight() - IV_TRANS_Y
							* 2;
					if (mQRBitmap != null) {
						showQRBitmap();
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

	public void onClick(View v) {
		int btnId = v.getId();
		if (btnId == mBtnPasteQRCodeAndSaveImage.getId()) {
			// Only the sample image is composed and saved; otherwise the click only shows a
			// message.
			if (isSampleImage) {
				mPGQRProcessHandler
						.sendEmptyMessage(ConstantKeys.MSG_START_PASTE_QR_CODE_AND_SAVE_IMAGE);
			} else {
				PGAndroidUtils
						.showToast(
								mContext,
								"Please download full version to activate QR code feature.",
								Toast.LENGTH_SHORT);
			}
		}
	}

	private void setInputImgPath(String path) {
		strInputImgPath = path;
	}

	private void showProcessDialog(String message) {
		// A new dialog is made for each save, and dismissProcessDialog closes the most recent one.
		mProgressDialog = new ProgressDialog(this);
		if (mProgressDialog != null) {
			mProgressDialog.setMessage(message);
			mProgressDialog
					.setTitle("PhotoGuard");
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
}
