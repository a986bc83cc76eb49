package com.hp.marykay.beautycontest.view;

import android.content.Context;

import com.hp.marykay.scenecamera.view.ZoomImageView;

/**
 * The picture behind the cut-out mask of SelectPictureActivity: it covers the screen, and the user
 * drags and pinch-zooms it to frame the part inside the cut rectangle.
 */
public class SuperImageView extends ZoomImageView {

	public SuperImageView(Context context) {
		super(context);
	}
}
