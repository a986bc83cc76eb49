/*
 * Full-screen activity that shows a bitmap with a crop highlight and returns the cropped,
 * optionally resized image through the static OUTPUT_BITMAP with RESULT_OK. The input comes from
 * the "data" parcelable extra or, when set, from the static INPUT_BITMAP, which wins. The aspect
 * and output-size extras shape the default crop and the result. onCreate builds the views, then
 * startFaceDetection shows the bitmap and hands a job to Util.startBackgroundJob. That job waits
 * until a runnable posted to mHandler has run, then starts mRunFaceDetection, which posts
 * makeDefault to store the HighlightView in mCrop. onSave does nothing until mCrop is set.
 */
package com.hp.marykay.utils.imagehandle;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import java.util.concurrent.CountDownLatch;

public class EditImage extends MonitoredActivity implements OnClickListener {

	private EditImageView mImageView = null;
	private Bitmap mBitmap = null;
	private final Handler mHandler = new Handler();
	/**
	 * A zero in either value turns off the fixed aspect ratio in makeDefault.
	 */
	private int mAspectX, mAspectY;
	private boolean mScaleUp = true;
	
	private Button btnSave;
	private Button btnDiscard;

	/**
	 * Static hand-off slots shared by all instances: the caller sets INPUT_BITMAP before launching
	 * and reads OUTPUT_BITMAP after RESULT_OK. Neither is cleared here.
	 */
	public static Bitmap INPUT_BITMAP = null;
	public static Bitmap OUTPUT_BITMAP = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		buildContentView();

		Intent intent = getIntent();

		final Bundle extras = intent.getExtras();
		if (extras != null) {
			// getInt returns 0 for missing keys, so absent aspect or output extras mean no fixed
			// ratio and no resizing. scale and scaleUpIfNeeded default to true.
			mBitmap = (Bitmap) extras.getParcelable("data");
			mAspectX = extras.getInt("aspectX");
			mAspectY = extras.getInt("aspectY");
			mOutputX = extras.getInt("outputX");
			mOutputY = extras.getInt("outputY");
			mScale = extras.getBoolean("scale", true);
			mScaleUp = extras.getBoolean("scaleUpIfNeeded", true);
		}

		// If neither this nor the "data" extra is present, mBitmap stays null.
		if (INPUT_BITMAP != null) {
			mBitmap = INPUT_BITMAP;
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		startFaceDetection();
	}

	/**
	 * Builds the layout in code: an image view filling the screen, with Save and Discard buttons
	 * 100 px wide at the bottom centre, both routed through onClick.
	 */
	private void buildContentView() {
		FrameLayout fl = new FrameLayout(this);

		RelativeLayout relativeLayout = new RelativeLayout(this);
		fl.addView(relativeLayout);
		mImageView = new EditImageView(this);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		mImageView.setLayoutParams(layoutParams);
		mImageView.setBackgroundColor(0x55000000);
		relativeLayout.addView(mImageView);

		RelativeLayout buttonsLayout = new RelativeLayout(this);
		LayoutParams lpButtonsLayout = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpButtonsLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lpButtonsLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		buttonsLayout.setPadding(10, 0, 10, 0);
		relativeLayout.addView(buttonsLayout, lpButtonsLayout);

		btnSave = new Button(this);
		LayoutParams lpBtnSave = new LayoutParams(100,
				LayoutParams.WRAP_CONTENT);
		lpBtnSave.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		btnSave.setLayoutParams(lpBtnSave);
		btnSave.setText("Save");
		btnSave.setOnClickListener(this);
		buttonsLayout.addView(btnSave);

		btnDiscard = new Button(this);
		LayoutParams lpBtnDiscard = new LayoutParams(100,
				LayoutParams.WRAP_CONTENT);
		lpBtnDiscard.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		btnDiscard.setLayoutParams(lpBtnDiscard);
		btnDiscard.setText("Discard");
		btnDiscard.setOnClickListener(this);
		buttonsLayout.addView(btnDiscard);

		setContentView(fl);
	}

	private void startFaceDetection() {
		// Nothing is shown or started once the activity is already finishing.
		if (isFinishing()) {
			return;
		}

		mImageView.setImageBitmapResetBase(mBitmap, false);

		Util.startBackgroundJob(this, null, "Please wait...", new Runnable() {
			public void run() {
				// The latch holds this runnable until the posted runnable has set the image and
				// centred it, so mRunFaceDetection reads the image matrix only after that.
				final CountDownLatch latch = new CountDownLatch(1);
				final Bitmap b = mBitmap;
				mHandler.post(new Runnable() {
					public void run() {
						if (b != mBitmap && b != null) {
							mImageView.setImageBitmapResetBase(b, true);
							mBitmap.recycle();
							mBitmap = b;
						}
						// The image is centred only while the view's scale is exactly 1.
						if (mImageView.getScale() == 1F) {
							mImageView.center(true, true);
						}
						latch.countDown();
					}
				});
				try {
					latch.await();
				} catch (InterruptedException e) {
					// Runnable.run cannot throw InterruptedException, so an interruption aborts
					// the job with an unchecked exception.
					throw new RuntimeException(e);
				}
				mRunFaceDetection.run();
			}
		}, mHandler);
	}

	/**
	 * Set when a save starts and never cleared here, so later Save taps are ignored.
	 */
	boolean mSaving;
	private boolean mScale;
	private int mOutputX;
	private int mOutputY;
	private HighlightView mCrop;

	/**
	 * Redraws mBitmap through the view's image matrix followed by the inverse of getBasMatrix into
	 * a bitmap of the original size. The crop rectangle is then copied out of that redrawn bitmap
	 * in its own coordinates.
	 */
	public void onSave(View view) {
		if (mSaving)
			return;

		if (mCrop == null) {
			return;
		}

		mSaving = true;

		Bitmap croppedImage;
		Rect r = new Rect();

		Matrix inversedMatrix = new Matrix();
		mImageView.getBasMatrix().invert(inversedMatrix);

		// RGB_565 has no alpha channel, so areas the matrix leaves uncovered keep the new bitmap's
		// initial pixels.
		Bitmap transferredBitmap = Bitmap.createBitmap(mBitmap.getWidth(),
				mBitmap.getHeight(), Bitmap.Config.RGB_565);
		final Canvas canvas = new Canvas(transferredBitmap);
		Matrix m = new Matrix(mImageView.getImageMatrix());
		m.postConcat(inversedMatrix);
		canvas.drawBitmap(mBitmap, m, null);

		RectF rf = new RectF(mCrop.getCropRect());
		// Casting truncates, so a crop of 10.7 to 110.2 becomes 10 to 110, a width of 100.
		r.left = (int) rf.left;
		r.top = (int) rf.top;
		r.right = (int) rf.right;
		r.bottom = (int) rf.bottom;
		int width = r.width();
		int height = r.height();
		croppedImage = Bitmap.createBitmap(width, height,
				Bitmap.Config.RGB_565);
		final Canvas croppedCanvas = new Canvas(croppedImage);
		Rect dstRect = new Rect(0, 0, width, height);
		croppedCanvas.drawBitmap(transferredBitmap, r, dstRect, null);
		transferredBitmap.recycle();

		// Resizing happens only when both output extras are non-zero.
		if (mOutputX != 0 && mOutputY != 0) {
			// transform may return the same bitmap, so the old one is recycled only when a
			// different one came back.
			if (mScale) {
				Bitmap old = croppedImage;
				croppedImage = Util.transform(new Matrix(), croppedImage,
						mOutputX, mOutputY, mScaleUp);
				if (old != croppedImage) {
					old.recycle();
				}
			} else {
				Bitmap b = Bitmap.createBitmap(mOutputX, mOutputY,
						Bitmap.Config.RGB_565);
				Canvas c = new Canvas(b);

				Rect srcRect = new Rect(0, 0, width, height);
				Rect dstRect2 = new Rect(0, 0, mOutputX, mOutputY);

				// This branch centres the crop without scaling it. A 300x200 crop into a 200x200
				// output gives dx=50 and dy=0, so the source is inset by 50 on each side and
				// copied 1:1. A smaller crop gives a negative dx, which insets the destination
				// instead and leaves a border.
				int dx = (srcRect.width() - dstRect2.width()) / 2;
				int dy = (srcRect.height() - dstRect2.height()) / 2;

				srcRect.inset(Math.max(0, dx), Math.max(0, dy));
				dstRect2.inset(Math.max(0, -dx), Math.max(0, -dy));

				c.drawBitmap(croppedImage, srcRect, dstRect2, null);
				croppedImage.recycle();
				croppedImage = b;
			}
		}

		// The result belongs to whoever reads OUTPUT_BITMAP; it is not recycled here.
		OUTPUT_BITMAP = croppedImage;
		setResult(RESULT_OK);
		finish();

	}

	public void onDiscard(View view) {
		finish();
	}

	/**
	 * Captures the view's image matrix when run, then posts makeDefault to mHandler so the
	 * highlight is built and the view redrawn there.
	 */
	Runnable mRunFaceDetection = new Runnable() {
		Matrix mImageMatrix;

		private void makeDefault() {
			HighlightView hv = new HighlightView(mImageView);

			final int width = mBitmap.getWidth();
			final int height = mBitmap.getHeight();

			Rect imageRect = new Rect(0, 0, width, height);

			// Make the default size about 4/5 of the width or height
			int cropWidth = Math.min(width, height) * 4 / 5;
			int cropHeight = cropWidth;

			if (mAspectX != 0 && mAspectY != 0) {
				if (mAspectX > mAspectY) {
					cropHeight = cropWidth * mAspectY / mAspectX;
				} else {
					cropWidth = cropHeight * mAspectX / mAspectY;
				}
			}

			int x = (width - cropWidth) / 2;
			int y = (height - cropHeight) / 2;

			RectF cropRect = new RectF(x, y, x + cropWidth, y + cropHeight);
			// The final argument is true only when both aspect values are non-zero. Setting mCrop
			// last is what lets onSave proceed.
			hv.setup(mImageMatrix, imageRect, cropRect, false, mAspectX != 0
					&& mAspectY != 0);
			mImageView.setup(hv);
			hv.setFocus(true);
			mCrop = hv;
		}

		public void run() {
			mImageMatrix = mImageView.getImageMatrix();
			mHandler.post(new Runnable() {
				public void run() {
					makeDefault();
					mImageView.invalidate();
				}
			});
		}
	};

	@Override
	public void onClick(View v) {
		// Clicks are matched by identity against the two buttons; any other view is ignored.
		if (v == this.btnSave) {
			this.onSave(v);
		} else if (v == this.btnDiscard) {
			this.onDiscard(v);
		}
	}
}
