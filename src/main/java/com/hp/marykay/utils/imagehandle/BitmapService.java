/*
 * Runs a bound service that takes an image file path from a client and writes a cropped,
 * matrix-transformed and optionally resized copy to another path. The binder stub turns the format
 * number into a CompressFormat and forwards to the public transferBitmapFile, which decodes the
 * file, crops and transforms it in one createBitmap call, scales it, then compresses it to the
 * output file. IO failures and OutOfMemoryError are rethrown as RemoteException with the original
 * error kept as the cause. No state is shared between calls, and the finally block recycles every
 * bitmap still held, on success and failure alike.
 */
package com.hp.marykay.utils.imagehandle;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapService extends Service {

	private static final String TAG = BitmapService.class.getSimpleName();

	private final IBitmapService.Stub mBinder = new IBitmapService.Stub() {

		@Override
		public void transferBitmapFile(String inputFile, String outputFile,
				int cropX, int cropY, int cropWidth, int cropHeight, float value0,
				float value1, float value2, float value3, float value4,
				float value5, float value6, float value7, float value8,
				int outputFormat, int quality, int outputWidth, int outputHeight)
				throws RemoteException {
			try {
				Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
				// Only PNG's ordinal selects PNG; any other number, including WEBP's ordinal or an
				// out-of-range value, yields JPEG.
				if (outputFormat == Bitmap.CompressFormat.PNG.ordinal())
					format = Bitmap.CompressFormat.PNG;
				BitmapService.this.transferBitmapFile(inputFile, outputFile, cropX,
						cropY, cropWidth, cropHeight, value0, value1, value2,
						value3, value4, value5, value6, value7, value8, format,
						quality, outputWidth, outputHeight);
			} catch (IOException e) {
				e.printStackTrace();
				// RemoteException is the only checked exception the interface method declares, so
				// the IO failure is wrapped and kept as its cause.
				RemoteException re = new RemoteException();
				re.initCause(e);
				throw re;
			} catch (OutOfMemoryError err) {
				err.printStackTrace();
				// Decoding or transforming a large image can exhaust the heap; that error is
				// reported through the same declared exception type.
				RemoteException re = new RemoteException();
				re.initCause(err);
				throw re;
			}
		}

	};

	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}

	/**
	 * The nine floats are loaded row by row into a 3x3 Matrix through setValues. Scaling happens
	 * only when both output sizes are positive.
	 */
	public void transferBitmapFile(String inputFile, String outputFile,
			int cropX, int cropY, int cropWidth, int cropHeight, float value0,
			float value1, float value2, float value3, float value4,
			float value5, float value6, float value7, float value8,
			Bitmap.CompressFormat format, int quality, int outputWidth, int outputHeight)
			throws IOException {
		Bitmap sourceBitmap = null;
		Bitmap transferredBitmap = null;
		try {
			// load source bitmap
			sourceBitmap = BitmapFactory.decodeFile(inputFile);
			// decodeFile returns null rather than throwing when the file is missing or not a
			// decodable image, so null is turned into an IOException here.
			if (sourceBitmap == null)
				throw new IOException("cannot load bitmap file");

			Log.d(TAG, "bitmap.getWidth()=" + sourceBitmap.getWidth()
					+ ";bitmap.getHeight()=" + sourceBitmap.getHeight());

			Log.d(TAG, "x=" + cropX + ";y=" + cropY + ";width=" + cropWidth
					+ ";height=" + cropHeight);

			// transfer source bitmap
			cropX = (cropX >= 0) ? cropX : 0;
			cropY = (cropY >= 0) ? cropY : 0;
			cropWidth = (cropX + cropWidth) > sourceBitmap.getWidth() ? sourceBitmap
					.getWidth() - cropX
					: cropWidth;
			cropHeight = (cropY + cropHeight) > sourceBitmap.getHeight() ? sourceBitmap
					.getHeight() - cropY
					: cropHeight;
			// createBitmap may hand back the source itself when the region is the whole image and
			// the matrix changes nothing, which is why the recycle below compares references.
			Matrix m = new Matrix();
			m.setValues(new float[] { value0, value1, value2, value3, value4,
					value5, value6, value7, value8 });
			// matrix transfer & crop
			transferredBitmap = Bitmap.createBitmap(sourceBitmap, cropX, cropY,
					cropWidth, cropHeight, m, true);
			if (transferredBitmap == null)
				throw new IOException("cannot transfer bitmap file");

			// Clearing the reference keeps the finally block from recycling the source a second
			// time. When source and result are the same object, it also keeps the bitmap that is
			// still to be saved from being recycled.
			if (sourceBitmap != transferredBitmap)
				sourceBitmap.recycle();
			sourceBitmap = null;

			// scale if need
			if (outputWidth > 0
					&& outputHeight > 0
					&& (outputWidth != transferredBitmap.getWidth() || outputHeight != transferredBitmap
							.getHeight())) {
				Log.d(TAG,
						"scale bitmap as output params defined, outputWidth="
								+ outputWidth + ";outputHeight=" + outputHeight
								+ ";" + transferredBitmap.getWidth() + ";"
								+ transferredBitmap.getHeight());
				Bitmap temp = transferredBitmap;
				transferredBitmap = Bitmap.createScaledBitmap(transferredBitmap,
						outputWidth, outputHeight, true);
				temp.recycle();
			}

			// save
			if (transferredBitmap != null) {
				// The stream is closed in the finally block even when compress or flush throws.
				FileOutputStream fos = new FileOutputStream(outputFile);
				try {
					transferredBitmap.compress(format, quality, fos);
					fos.flush();
				} finally {
					fos.close();
				}
			}
		} finally {
			// Because of the nulls set above, each bitmap is recycled at most once here.
			if (sourceBitmap != null)
				sourceBitmap.recycle();
			sourceBitmap = null;
			if (transferredBitmap != null)
				transferredBitmap.recycle();
			transferredBitmap = null;
		}
	}

}
