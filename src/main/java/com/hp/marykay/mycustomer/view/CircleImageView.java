package com.hp.marykay.mycustomer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.marykay.scenecamera.view.ZoomImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A picture under a mask with a round hole. The hole's diameter is the view width less the mask
 * padding on both sides; it sits at the top, centred, moved by the offsets. The user drags,
 * pinch-zooms and turns the picture inside the hole, and CreatNewPhoto cuts out what the hole
 * shows.
 */
public class CircleImageView extends ZoomImageView {

	/**
	 * The last bitmap given to setImageBitmap; setImageBitmap(null) keeps it so its owner can
	 * recycle it.
	 */
	public Bitmap mBitmap;

	/**
	 * Width the hole is measured in: the screen width until the view is laid out, then the view
	 * width.
	 */
	public int widthScreen;

	/**
	 * Mask left and right of the hole, in pixels.
	 */
	public float mMaskPadding = 40;

	private float borderWidth;
	private int maskColor = Color.BLACK;
	private int maskAlpha = 150;
	private int offsetX;
	private int offsetY;

	private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleImageView(Context context) {
		super(context);
		widthScreen = context.getResources().getDisplayMetrics().widthPixels;
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		widthScreen = context.getResources().getDisplayMetrics().widthPixels;
	}

	public void setBorderWidth(float borderWidth) {
		this.borderWidth = borderWidth;
		invalidate();
	}

	public void setMaskWidth(float maskPadding) {
		this.mMaskPadding = maskPadding;
		fit();
		invalidate();
	}

	public void setMashColor(int maskColor) {
		this.maskColor = maskColor;
		invalidate();
	}

	/**
	 * @param maskAlpha 0 (clear) to 255 (opaque)
	 */
	public void setMaskAlpha(int maskAlpha) {
		this.maskAlpha = maskAlpha;
		invalidate();
	}

	public void setOffsetX(int offsetX) {
		this.offsetX = offsetX;
		fit();
		invalidate();
	}

	public void setOffsetY(int offsetY) {
		this.offsetY = offsetY;
		fit();
		invalidate();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		if (bm != null) {
			mBitmap = bm;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		widthScreen = w;
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * The square around the hole.
	 */
	@Override
	protected RectF getCoverRect() {
		float diameter = widthScreen - mMaskPadding * 2;
		float left = (widthScreen - diameter) / 2 + offsetX;
		return new RectF(left, offsetY, left + diameter, offsetY + diameter);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		RectF hole = getCoverRect();
		float radius = hole.width() / 2;
		Path path = new Path();
		path.setFillType(Path.FillType.EVEN_ODD);
		path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
		path.addCircle(hole.centerX(), hole.centerY(), radius, Path.Direction.CW);
		maskPaint.setColor(maskColor);
		maskPaint.setAlpha(maskAlpha);
		canvas.drawPath(path, maskPaint);
		if (borderWidth > 0) {
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setColor(Color.WHITE);
			borderPaint.setStrokeWidth(borderWidth);
			canvas.drawCircle(hole.centerX(), hole.centerY(), radius, borderPaint);
		}
	}

	/**
	 * Turns the picture by degrees more and fits it to the hole again.
	 */
	public void setRotate(int degrees) {
		rotation = (rotation + degrees) % 360;
		fit();
	}

	/**
	 * Puts the picture back unturned and fitted to the hole.
	 */
	public void reSet() {
		rotation = 0;
		fit();
	}

	/**
	 * @return what the hole shows, as a square bitmap with the corners outside the circle clear;
	 *         null without a picture
	 */
	public Bitmap CreatNewPhoto_Bitmap() {
		Drawable drawable = getDrawable();
		RectF hole = getCoverRect();
		int size = (int) hole.width();
		if (drawable == null || size <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Path circle = new Path();
		circle.addCircle(size / 2f, size / 2f, size / 2f, Path.Direction.CW);
		canvas.clipPath(circle);
		canvas.translate(-hole.left, -hole.top);
		canvas.concat(matrix);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Writes what the hole shows to a new PNG file in the temporary folder.
	 * 
	 * @return the file's path
	 */
	public String CreatNewPhoto() {
		Bitmap bitmap = CreatNewPhoto_Bitmap();
		if (bitmap == null) {
			throw new IllegalStateException("No picture to cut out");
		}
		File file = new File(GlobalSandbox.sandbox().getTempRoot(), "circleimage_" + System.currentTimeMillis() + ".png");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			throw new IllegalStateException("Unable to write " + file, e);
		} finally {
			bitmap.recycle();
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
		return file.getAbsolutePath();
	}
}
