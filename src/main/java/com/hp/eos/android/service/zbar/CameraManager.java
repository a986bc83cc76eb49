package com.hp.eos.android.service.zbar;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.util.List;

/**
 * Opens the back camera for scanning and gives it the preview size closest to the screen.
 */
public class CameraManager {

	private final Context context;

	private Camera camera;

	private Point cameraResolution;

	public CameraManager(Context context) {
		this.context = context;
	}

	/**
	 * Opens and configures the camera; does nothing when it is already open.
	 */
	public void openDriver() throws IOException {
		if (camera != null) {
			return;
		}
		Camera theCamera;
		try {
			theCamera = Camera.open();
		} catch (RuntimeException e) {
			throw new IOException("Unable to open the camera", e);
		}
		if (theCamera == null) {
			throw new IOException("No back-facing camera");
		}
		camera = theCamera;
		Camera.Parameters parameters = camera.getParameters();
		Camera.Size size = findPreviewSize(parameters.getSupportedPreviewSizes());
		if (size != null) {
			parameters.setPreviewSize(size.width, size.height);
		}
		// ZbarView triggers auto-focus itself, once a second.
		List<String> focusModes = parameters.getSupportedFocusModes();
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}
		camera.setParameters(parameters);
		Camera.Size previewSize = camera.getParameters().getPreviewSize();
		cameraResolution = new Point(previewSize.width, previewSize.height);
	}

	public Camera getCamera() {
		return camera;
	}

	public void closeDriver() {
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	/**
	 * Preview size of the open camera, width in x and height in y (sensor orientation).
	 */
	public Point getCameraResolution() {
		return cameraResolution;
	}

	/**
	 * The supported size whose aspect ratio is nearest to the screen's (taken in landscape, as the
	 * sensor delivers frames), the larger one on a tie; null when the camera lists none.
	 */
	private Camera.Size findPreviewSize(List<Camera.Size> sizes) {
		if (sizes == null || sizes.isEmpty()) {
			return null;
		}
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int screenWidth = Math.max(metrics.widthPixels, metrics.heightPixels);
		int screenHeight = Math.min(metrics.widthPixels, metrics.heightPixels);
		float screenRatio = screenHeight == 0 ? 0 : (float) screenWidth / screenHeight;
		Camera.Size best = null;
		float bestDiff = Float.MAX_VALUE;
		for (Camera.Size size : sizes) {
			if (size.height == 0) {
				continue;
			}
			float diff = Math.abs((float) size.width / size.height - screenRatio);
			if (best == null || diff < bestDiff || (diff == bestDiff && size.width * size.height > best.width * best.height)) {
				best = size;
				bestDiff = diff;
			}
		}
		return best;
	}
}
