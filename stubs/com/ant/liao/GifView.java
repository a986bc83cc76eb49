/*
 * Stand-in for the GifView widget (com.ant.liao), which no package registry serves: only the
 * members this app calls. It plays the GIF with android.graphics.Movie.
 */
package com.ant.liao;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A view that plays an animated GIF in a loop, scaled to its show dimension.
 */
public class GifView extends View {

	/**
	 * How the GIF shows while it plays; COVER shows its frames over the whole show dimension.
	 */
	public enum GifImageType {
		COVER
	}

	private Movie movie;
	private long startTime;
	private GifImageType imageType = GifImageType.COVER;
	private int showWidth = -1;
	private int showHeight = -1;
	/**
	 * Set by showCover: only the first frame is drawn, and the animation stops.
	 */
	private boolean coverOnly;

	public GifView(Context context) {
		super(context);
		init();
	}

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// Movie draws through a software canvas only.
		setLayerType(LAYER_TYPE_SOFTWARE, null);
	}

	public void setGifImage(int resId) {
		InputStream is = getResources().openRawResource(resId);
		try {
			setGifImage(is);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Reads the whole GIF from the stream; the stream is not closed.
	 */
	public void setGifImage(InputStream is) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = is.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			byte[] data = out.toByteArray();
			movie = Movie.decodeByteArray(data, 0, data.length);
		} catch (IOException e) {
			movie = null;
		}
		startTime = 0;
		coverOnly = false;
		requestLayout();
		invalidate();
	}

	public void setGifImageType(GifImageType type) {
		this.imageType = type;
	}

	/**
	 * The size the GIF is drawn at, in pixels.
	 */
	public void setShowDimension(int width, int height) {
		if (width > 0 && height > 0) {
			showWidth = width;
			showHeight = height;
			requestLayout();
			invalidate();
		}
	}

	/**
	 * Stops the animation on its first frame.
	 */
	public void showCover() {
		coverOnly = true;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (showWidth > 0) {
			setMeasuredDimension(resolveSize(showWidth, widthMeasureSpec), resolveSize(showHeight, heightMeasureSpec));
		} else if (movie != null) {
			setMeasuredDimension(resolveSize(movie.width(), widthMeasureSpec), resolveSize(movie.height(), heightMeasureSpec));
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
			return;
		}
		long now = SystemClock.uptimeMillis();
		if (startTime == 0) {
			startTime = now;
		}
		int duration = movie.duration() > 0 ? movie.duration() : 1000;
		movie.setTime(coverOnly ? 0 : (int) ((now - startTime) % duration));
		int width = showWidth > 0 ? showWidth : getWidth();
		int height = showHeight > 0 ? showHeight : getHeight();
		canvas.save();
		canvas.scale((float) width / movie.width(), (float) height / movie.height());
		movie.draw(canvas, 0, 0);
		canvas.restore();
		if (!coverOnly) {
			invalidate();
		}
	}
}
