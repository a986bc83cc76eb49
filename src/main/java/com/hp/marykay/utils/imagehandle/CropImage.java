package com.hp.marykay.utils.imagehandle;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;

/**
 * The crop screen of EditImage for a picture given as the intent's file URI. The crop goes back
 * as the Bitmap extra "data" when the intent asks for "return-data".
 */
public class CropImage extends EditImage {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		INPUT_BITMAP = BitmapFactory.decodeFile(getIntent().getData().getPath());
		OUTPUT_BITMAP = null;
		super.onCreate(savedInstanceState);
	}

	/**
	 * EditImage finishes once the crop is in OUTPUT_BITMAP.
	 */
	@Override
	public void finish() {
		if (OUTPUT_BITMAP != null && getIntent().getBooleanExtra("return-data", false)) {
			setResult(RESULT_OK, new Intent().putExtra("data", OUTPUT_BITMAP));
		}
		super.finish();
	}
}
