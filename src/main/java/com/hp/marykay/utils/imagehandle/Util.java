package com.hp.marykay.utils.imagehandle;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;

/**
 * Helpers of the image editors.
 */
public class Util {

	/**
	 * The picture handed to RotateImage, and the crop it hands back.
	 */
	public static Bitmap INPUT_BITMAP = null;
	public static Bitmap OUTPUT_BITMAP = null;

	/**
	 * Scales source to cover targetWidth x targetHeight and cuts out the centre. With scaleUp
	 * false a smaller source is not enlarged but centred on the target size. scaler is applied
	 * before the scaling. Returns source itself when it already has the target size.
	 */
	public static Bitmap transform(Matrix scaler, Bitmap source, int targetWidth, int targetHeight, boolean scaleUp) {
		int deltaX = source.getWidth() - targetWidth;
		int deltaY = source.getHeight() - targetHeight;
		if (!scaleUp && (deltaX < 0 || deltaY < 0)) {
			Bitmap b = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b);
			int left = Math.max(0, deltaX / 2);
			int top = Math.max(0, deltaY / 2);
			Rect src = new Rect(left, top, left + Math.min(targetWidth, source.getWidth()), top + Math.min(targetHeight, source.getHeight()));
			int dstX = (targetWidth - src.width()) / 2;
			int dstY = (targetHeight - src.height()) / 2;
			Rect dst = new Rect(dstX, dstY, dstX + src.width(), dstY + src.height());
			c.drawBitmap(source, src, dst, null);
			return b;
		}
		if (deltaX == 0 && deltaY == 0) {
			return source;
		}
		float scale = Math.max((float) targetWidth / source.getWidth(), (float) targetHeight / source.getHeight());
		Matrix matrix = scaler == null ? new Matrix() : new Matrix(scaler);
		matrix.postScale(scale, scale);
		Bitmap scaled = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
		int x = Math.max(0, (scaled.getWidth() - targetWidth) / 2);
		int y = Math.max(0, (scaled.getHeight() - targetHeight) / 2);
		Bitmap result = Bitmap.createBitmap(scaled, x, y, Math.min(targetWidth, scaled.getWidth()), Math.min(targetHeight, scaled.getHeight()));
		if (scaled != source && scaled != result) {
			scaled.recycle();
		}
		return result;
	}

	/**
	 * Runs job on a new thread while a progress dialog shows title and message. The dialog is
	 * dismissed through handler when the job ends, or when the activity is destroyed first.
	 */
	public static void startBackgroundJob(final MonitoredActivity activity, String title, String message, final Runnable job,
			final Handler handler) {
		final ProgressDialog dialog = ProgressDialog.show(activity, title, message, true, false);
		final MonitoredActivity.LifeCycleListener listener = new MonitoredActivity.LifeCycleListener() {
			@Override
			public void onActivityDestroyed(MonitoredActivity a) {
				dialog.dismiss();
			}
		};
		activity.addLifeCycleListener(listener);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					job.run();
				} finally {
					handler.post(new Runnable() {
						@Override
						public void run() {
							activity.removeLifeCycleListener(listener);
							if (dialog.getWindow() != null && dialog.isShowing()) {
								dialog.dismiss();
							}
						}
					});
				}
			}
		}).start();
	}
}
