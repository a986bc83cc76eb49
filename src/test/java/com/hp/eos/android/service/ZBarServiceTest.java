/*
 * Scans QR codes through the script scanner, once from a camera frame and once from an image. For
 * the camera, the test finds the CameraPreview in the scanner dialog and hands it a surface as a
 * window would. It then paints a QR code into a synthetic preview frame sized from the camera's
 * preview size and delivers the frame through the camera shadow. The script callback must receive
 * the text, and cancel() must close the dialog and release the camera. For the image, the test
 * writes a QR code as a PNG into the app folder, loads it through the image service and scans it.
 */
package com.hp.eos.android.service;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.service.zbar.CameraPreview;
import com.hp.marykay.Program;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** A script scans a QR code from a camera frame and from an image. */
@RunWith(com.hp.marykay.ProgramRunner.class)
public class ZBarServiceTest {

	/**
	 * Searches the view tree depth first and returns the first CameraPreview found, or null if
	 * there is none.
	 */
	private static CameraPreview find(View v) {
		if (v instanceof CameraPreview) {
			return (CameraPreview) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				CameraPreview found = find(((ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void scansACodeFromTheCameraAndFromAnImage() throws Exception {
		Program p = Program.start().open("s_svc");
		p.lua("registryGetService('zbar'):scan(function(_, result) scanned, kind = result.data, result.type end)");
		p.answerPermission(true);
		Dialog dialog = ShadowDialog.getLatestDialog();
		CameraPreview preview = find(dialog.getWindow().getDecorView());
		// the window gives the preview its surface
		final Surface surface = new Surface(new SurfaceTexture(0));
		SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Surface getSurface() {
				return surface;
			}
		};
		// surfaceCreated comes before surfaceChanged, the order a window uses. This sets the
		// preview up before its camera field is read by reflection.
		preview.surfaceCreated(holder);
		preview.surfaceChanged(holder, PixelFormat.RGBX_8888, 1080, 1920);
		Camera camera = ReflectionHelpers.getField(preview, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The code is a square half the frame height on each side. For example, a 640 by 480
		// preview gets a 240-pixel code.
		BitMatrix code = new QRCodeWriter().encode("from the camera", BarcodeFormat.QR_CODE, size.height / 2, size.height / 2);
		// width * height * 3 / 2 bytes is the size of a YUV 4:2:0 frame: a full-size luma plane
		// followed by interleaved chroma at a quarter of the size for each channel.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// Luma starts all white at 0xff. Every chroma byte after the first width * height bytes is
		// set to 128, the neutral value, so the frame is grey-scale.
		Arrays.fill(frame, (byte) 0xff);
		Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
		for (int y = 0; y < code.getHeight(); y++) {
			for (int x = 0; x < code.getWidth(); x++) {
				if (code.get(x, y)) {
					// Dark modules get luma 16, the black level, offset by a quarter of the width
					// and height. In a 640 by 480 frame, module (0, 0) lands at row 120, column
					// 160.
					frame[(y + size.height / 4) * size.width + x + size.width / 4] = 16;
				}
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
		assertEquals("from the camera", p.await("scanned"));
		assertEquals(64.0, p.global("kind"));
		p.lua("registryGetService('zbar'):cancel()");
		assertFalse(dialog.isShowing());
		// cancel() must release the camera as well as hide the dialog.
		assertEquals(true, shadowOf(camera).isReleased());

		code = new QRCodeWriter().encode("from an image", BarcodeFormat.QR_CODE, 200, 200);
		Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 200; y++) {
			for (int x = 0; x < 200; x++) {
				// Each code module maps to exactly one pixel, because the code was encoded at 200
				// by 200.
				bitmap.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
			}
		}
		FileOutputStream out = new FileOutputStream(new File(GlobalSandbox.sandbox().getAppFolder("s_svc"), "qr.png"));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		p.lua("local img = registryGetService('image'):load('app://s_svc/qr.png')\n"
				+ "imageCode = registryGetService('zbar'):scanImage(img)[1].data");
		assertEquals("from an image", p.global("imageCode"));
	}
}
