package com.hp.marykay.utils.imagehandle;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.marykay.utils.BitmapUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The crop screen of EditImage for a picture file. Each crop is written as a JPEG to OUTPUT_SRC,
 * in the page's data folder, and previewed in ViewImage: "upload" there returns RESULT_OK, while
 * "continue edit" comes back here to crop again. Discard returns without a result.
 */
public class EditImage2 extends EditImage {

	private static final String TAG = EditImage2.class.getSimpleName();
	private static final int VIEW_IMAGE = 1;

	/**
	 * The picture to crop.
	 */
	public static String INPUT_SRC;
	/**
	 * The last crop written.
	 */
	public static String OUTPUT_SRC;
	public static PageSandbox pageSandbox;

	/**
	 * JPEG quality of the crop, 0 to 1.
	 */
	private float quality;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		quality = getIntent().getFloatExtra("quality", 1f);
		// Decoded at most at the screen's pixel count.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(INPUT_SRC, options);
		options.inSampleSize = BitmapUtils.computeSampleSize(options, -1, metrics.widthPixels * metrics.heightPixels);
		options.inJustDecodeBounds = false;
		INPUT_BITMAP = BitmapFactory.decodeFile(INPUT_SRC, options);
		OUTPUT_BITMAP = null;
		super.onCreate(savedInstanceState);
	}

	/**
	 * EditImage finishes once the crop is in OUTPUT_BITMAP; here the crop is saved and previewed
	 * instead, and the screen stays.
	 */
	@Override
	public void finish() {
		if (OUTPUT_BITMAP == null) {
			super.finish();
			return;
		}
		Bitmap crop = OUTPUT_BITMAP;
		OUTPUT_BITMAP = null;
		// Until the preview is accepted, leaving is a cancel.
		setResult(RESULT_CANCELED);
		mSaving = false;
		if (save(crop)) {
			startActivityForResult(new Intent(this, ViewImage.class), VIEW_IMAGE);
		}
		crop.recycle();
	}

	private boolean save(Bitmap crop) {
		File file = pageSandbox.getDataFile("crop" + File.separator + System.currentTimeMillis() + ".jpg");
		file.getParentFile().mkdirs();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			crop.compress(Bitmap.CompressFormat.JPEG, (int) (quality * 100), out);
			OUTPUT_SRC = file.getAbsolutePath();
			return true;
		} catch (IOException e) {
			Log.e(TAG, "Unable to write the crop to " + file, e);
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == VIEW_IMAGE && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		INPUT_BITMAP = null;
	}
}
