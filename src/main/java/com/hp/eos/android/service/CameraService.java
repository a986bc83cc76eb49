/*
 * Photo capture contract: take a picture with the camera, pick one from the gallery, or let the
 * user choose between the two. The outcome reaches OnCapture as a file path or as a cancellation.
 * The constant cameraService holds one shared CameraServiceImpl.
 */
package com.hp.eos.android.service;

import com.hp.eos.android.sandbox.PageSandbox;

public interface CameraService {
	public static final CameraService cameraService = new CameraServiceImpl();
	void takePhoto(PageSandbox pageSandbox, OnCapture capture);

	void takePhotoFromCamera(PageSandbox pageSandbox, OnCapture capture);

	void takePhotoFromPicture(PageSandbox pageSandbox, OnCapture capture);

	void takePhoto(PageSandbox pageSandbox, OnCapture takePhotoFromCamera,
			boolean b);
	
	
	static interface OnCapture{
		void onSuccess(String path);
		void oncancel();
	}
}
