/*
 * Loads the image at EditImage2.OUTPUT_SRC on a background thread and previews it below a toolbar.
 * The Upload button finishes with RESULT_OK. On the UI thread, two matrices are computed once. One
 * fits the whole image inside the panel and is shown first. The other fills the panel in both
 * directions. Their scales, kept in centerMatrixArray and fitXYMartixArray, set the pinch-zoom
 * limits. Dragging only becomes possible after zooming past the fill scale. Each touch move
 * rebuilds the image matrix from the one captured when the gesture began, so offsets never
 * accumulate.
 */
package com.hp.marykay.utils.imagehandle;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.service.DeviceService;
import com.hp.eos.android.utils.OSUtils;
import com.hp.marykay.R;
import com.hp.marykay.utils.BitmapUtils;

public class ViewImage extends Activity {
	private RelativeLayout container;
	private RelativeLayout toolbar;
	private RelativeLayout draw;
	private Button back;
	private Button done;

	private Bitmap src;

	/**
	 * These fields and firstTouchMatrix hold the state captured at the start of a gesture. Every
	 * ACTION_MOVE computes from them.
	 */
	private PointF dragStartTouchPoint = new PointF();

	private float scaleStartTouchDistance = 0;

	private PointF scaleStartTouchMiddlePoint = new PointF();

	private Matrix firstTouchMatrix = new Matrix();

	private MODE mode = MODE.NONE;

	public static PageSandbox pageSandbox;

	/**
	 * The drawing area: app window size minus 44 dip for the toolbar. Drag and zoom bounds are
	 * measured against it.
	 */
	private RectF panelRect = new RectF();
	/**
	 * Values of the fit-inside matrix. Index 0 is its scale and acts as the minimum zoom.
	 */
	private float centerMatrixArray[] = new float[9];
	/**
	 * Index 0 is the scale at which the image fills the panel in both directions. The array is set
	 * to null when that scale is 1 or more, which keeps moveable false for good.
	 */
	private float fitXYMartixArray[] = new float[9];
	/**
	 * Set true once zoom passes the fill scale. Nothing shown resets it, and it is only set while
	 * fitXYMartixArray is non-null.
	 */
	private boolean moveable = false;

	public enum MODE {
		NONE, DRAG, ZOOM
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which comes next.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		container = new RelativeLayout(this);
		this.setContentView(container);

		toolbar = new RelativeLayout(this);
		toolbar.setBackgroundResource(R.drawable.toolbar_bg);
		// The draw area is positioned BELOW this id, so the two must match.
		toolbar.setId(1010);
		
		back = new Button(this);
		back.setText(R.string.viewimage_cedit);
		back.setTextColor(0xffffffff);
		back.setBackgroundResource(R.drawable.toolbar_button);
		back.setTextSize(14);
		
		done = new Button(this);
		done.setText(R.string.viewimage_upload);
		done.setTextColor(0xffffffff);
		done.setBackgroundResource(R.drawable.toolbar_button);
		done.setTextSize(14);
		
		TextView header = new TextView(this);
		header.setText(R.string.viewimage_preview);
		header.setTextColor(0xffffffff);
		header.setTextSize(16);

		View.OnClickListener onClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back finishes with the default result.
				if (v == done) 
					setResult(RESULT_OK);
				finish();
			}
		};
		back.setOnClickListener(onClick);
		done.setOnClickListener(onClick);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, OSUtils.dip2pix(45));
		container.addView(toolbar, params);

		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				OSUtils.dip2pix(36));
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.leftMargin = OSUtils.dip2pix(4);
		toolbar.addView(back, params);

		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				OSUtils.dip2pix(36));
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.rightMargin = OSUtils.dip2pix(4);
		toolbar.addView(done, params);
		
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		toolbar.addView(header, params);

		draw = new RelativeLayout(this);
		params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		params.addRule(RelativeLayout.BELOW, 1010);
		container.addView(draw, params);

		panelRect.top = 0;
		panelRect.bottom = DeviceService.deviceService.getAppWindowSize()
				.height
				- OSUtils.dip2pix(44);
		panelRect.left = 0;
		panelRect.right = DeviceService.deviceService.getAppWindowSize()
				.width;

		(new Thread() {
			public void run() {
				// Without a source path the thread exits early, and the screen shows only the
				// toolbar.
				if (EditImage2.OUTPUT_SRC != null) {
					src = BitmapUtils.loadImage(EditImage2.OUTPUT_SRC);
				} else {
					return;
				}

				final ImageView view = new ImageView(ViewImage.this) {

					@Override
					public boolean onTouchEvent(MotionEvent event) {

						switch (event.getAction() & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_DOWN:
							firstTouchMatrix.set(this.getImageMatrix());
							dragStartTouchPoint.set(event.getX(), event.getY());
							mode = MODE.DRAG;
							break;
						// Lifting any finger ends the gesture. Continuing after a pinch needs a
						// new ACTION_DOWN.
						case MotionEvent.ACTION_POINTER_UP:
						case MotionEvent.ACTION_UP:
							mode = MODE.NONE;
							break;
						case MotionEvent.ACTION_POINTER_DOWN:
							firstTouchMatrix.set(this.getImageMatrix());
							scaleStartTouchDistance = distance(event);
							scaleStartTouchMiddlePoint = mid(event);
							mode = MODE.ZOOM;
							break;
						case MotionEvent.ACTION_MOVE:
							if (mode == MODE.DRAG && moveable) {
								Matrix matrix = new Matrix();
								matrix.set(firstTouchMatrix);
								float tmpMatrixArray[] = new float[9];
								matrix.getValues(tmpMatrixArray);
								// Matrix values index 2 and 5 are the X and Y translation; index 0
								// is the X scale.
								float currentTransX = tmpMatrixArray[2];
								float currentTransY = tmpMatrixArray[5];
								float scale = tmpMatrixArray[0];
								float thisTransX = event.getX()
										- dragStartTouchPoint.x;
								float thisTransY = event.getY()
										- dragStartTouchPoint.y;
								// Translation is clamped to [maxTrans, 0] so no image edge moves
								// inside the panel. Example: panel 480 wide, image 800 at scale 1
								// gives maxTransX -320. With currentTransX -100 and a 150 move,
								// preTransX is 50, so thisTransX becomes 100, landing at 0.
								float maxTransX = -Math.abs(panelRect.width()
										- src.getWidth() * scale);
								float maxTransY = -Math.abs(panelRect.height()
										- src.getHeight() * scale);
								float preTransX = thisTransX + currentTransX;
								float preTransY = thisTransY + currentTransY;
								if (preTransX > 0) {
									thisTransX = -currentTransX;
								} else if (preTransX < maxTransX) {
									thisTransX = maxTransX - currentTransX;
								}
								if (preTransY > 0) {
									thisTransY = -currentTransY;

								} else if (preTransY < maxTransY) {
									thisTransY = maxTransY - currentTransY;
								}
								matrix.postTranslate(thisTransX, thisTransY);
								this.setImageMatrix(matrix);

							} else if (mode == MODE.ZOOM) {
								Matrix matrix = new Matrix();
								matrix.set(firstTouchMatrix);
								float tmpMatrixArray[] = new float[9];
								matrix.getValues(tmpMatrixArray);
								float currentScale = tmpMatrixArray[0];
								// Ratio of current to starting finger spacing, applied on top of
								// the matrix from gesture start.
								float scale = distance(event)
										/ scaleStartTouchDistance;
								// Zoom only works when the fitted image was scaled down, meaning
								// its fit-inside scale is below 1. Otherwise pinches do nothing.
								if (centerMatrixArray[0] < 1) {
									float x = moveable ? scaleStartTouchMiddlePoint.x
											: panelRect.centerX();
									float y = moveable ? scaleStartTouchMiddlePoint.y
											: panelRect.centerY();
									// Total scale is clamped to [fit-inside scale, 1]. Example:
									// fit scale 0.5, currentScale 0.5, pinch ratio 3 gives 1.5, so
									// scale becomes 2 and the total lands at exactly 1.
									if (currentScale * scale <= centerMatrixArray[0]) {
										scale = centerMatrixArray[0]
												/ currentScale;
									} else if (currentScale * scale >= 1) {
										scale = 1 / currentScale;
									}

									// When draggable, the pinch is tried on a copy first. It is
									// applied only if the result stays strictly within the drag
									// bounds on both axes and does not drop below the fill scale.
									if (moveable) {
										Matrix tmpMatrix = new Matrix();
										tmpMatrix.set(matrix);
										tmpMatrix.postScale(scale, scale, x, y);
										float tmpMatrixArray2[] = new float[9];
										tmpMatrix.getValues(tmpMatrixArray2);
										float currentTransX = tmpMatrixArray2[2];
										float currentTransY = tmpMatrixArray2[5];
										float maxTransX = -Math.abs(panelRect
												.width()
												- src.getWidth()
												* tmpMatrixArray2[0]);
										float maxTransY = -Math.abs(panelRect
												.height()
												- src.getHeight()
												* tmpMatrixArray2[0]);
										if (currentTransX > maxTransX
												&& currentTransX < 0
												&& currentTransY > maxTransY
												&& currentTransY < 0) {
											if (currentScale
													* scale >= fitXYMartixArray[0]) {
												matrix.postScale(scale, scale,
														x, y);
												setImageMatrix(matrix);
											}
										}
									} else {
										// Before dragging is enabled, zoom pivots on the panel
										// center. Crossing the fill scale here is what turns
										// dragging on.
										matrix.postScale(scale, scale, x, y);
										setImageMatrix(matrix);

										if (fitXYMartixArray != null
												&& currentScale * scale > fitXYMartixArray[0]) {
											moveable = true;
										}
									}
								}
							}
							break;
						}
						return true;
					}

					// Euclidean distance between pointers 0 and 1. It and mid need at least two
					// pointers.
					private float distance(MotionEvent event) {
						float x = event.getX(0) - event.getX(1);
						float y = event.getY(0) - event.getY(1);
						return (float) Math.sqrt(x * x + y * y);
					}

					private PointF mid(MotionEvent event) {
						float x = event.getX(0) + event.getX(1);
						float y = event.getY(0) + event.getY(1);
						PointF point = new PointF();
						point.set(x / 2, y / 2);
						return point;
					}

				};

				// View insertion, bitmap and matrices are set on the UI thread once the bitmap has
				// loaded.
				ViewImage.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								LayoutParams.FILL_PARENT,
								LayoutParams.FILL_PARENT);
						draw.addView(view, params);
						draw.setBackgroundColor(0xff000000);
						view.setScaleType(ScaleType.MATRIX);
						view.setImageBitmap(src);
						// Compares height/width ratios to pick the limiting side. Example: panel
						// 480x800 and image 1000x2000 give 1.67 < 2, so fitHeight is true.
						// centerScale is 800/2000 = 0.4 and the image shows 400 wide, shifted
						// right by 40.
						float screenScale = panelRect.height()
								/ panelRect.width();
						float imageScale = (float) src.getHeight()
								/ (float) src.getWidth();
						boolean fitHeight = screenScale < imageScale;

						float centerScale = 0;
						if (fitHeight) {
							centerScale = panelRect.height() / src.getHeight();
						} else {
							centerScale = panelRect.width() / src.getWidth();
						}

						Matrix centerMatrix = new Matrix();
						Matrix fitXYMartix = new Matrix();
						centerMatrix.postScale(centerScale, centerScale);
						fitXYMartix.set(centerMatrix);

						if (fitHeight) {
							float distancePanelWidth = panelRect.width()
									- src.getWidth() * centerScale;
							float defaultTransX = Math
									.abs(distancePanelWidth) / 2f;
							centerMatrix.postTranslate(defaultTransX, 0);
						} else {
							float distancePanelHeight = panelRect.height()
									- src.getHeight() * centerScale;
							float defaultTransY = distancePanelHeight / 2f;
							centerMatrix.postTranslate(0, defaultTransY);
						}
						view.setImageMatrix(centerMatrix);
						centerMatrix.getValues(centerMatrixArray);

						// Continuing that example, the fill ratio is 480/(1000*0.4) = 1.2, giving
						// a scale of 0.48. The image is 960 tall, so y = (800-960)/2 = -80 centers
						// it vertically.
						if (fitHeight) {
							float fitXYScaleRatio = panelRect.width()
									/ (src.getWidth() * centerScale);
							fitXYMartix.postScale(fitXYScaleRatio,
									fitXYScaleRatio);
							fitXYMartix.getValues(fitXYMartixArray);
							float x = 0;
							float y = (panelRect.height() - fitXYMartixArray[0]
									* src.getHeight()) / 2f;
							fitXYMartix.postTranslate(x, y);
						} else {
							float fitXYScaleRatio = panelRect.height()
									/ (src.getHeight() * centerScale);
							fitXYMartix.postScale(fitXYScaleRatio,
									fitXYScaleRatio);
							fitXYMartix.getValues(fitXYMartixArray);
							float x = (panelRect.width() - fitXYMartixArray[0]
									* src.getWidth()) / 2f;
							float y = 0;
							fitXYMartix.postTranslate(x, y);
						}
						view.setImageMatrix(centerMatrix);
						// Re-read after the translate so the array holds the final fill matrix.
						fitXYMartix.getValues(fitXYMartixArray);
						if (fitXYMartixArray[0] >= 1) {
							fitXYMartixArray = null;
						}

					}
				});
			}
		}).start();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only releases the bitmap if the background thread loaded it and it has not already been
		// recycled.
		if (src != null && !src.isRecycled()) {
			src.recycle();
		}
	}

}
