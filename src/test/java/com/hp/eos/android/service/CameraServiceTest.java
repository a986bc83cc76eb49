/*
 * Walks the advancedTakePhoto flow step by step. It picks the first item of the chooser dialog and
 * grants the permission. It then builds the started CameraActivity from its intent and makes it
 * shoot by hand, through the preview callback, the button and a successful autofocus. Next it
 * feeds that result back to the main activity, which starts EditImage2. A cropped JPEG is written
 * and its result delivered, after which the path reaches the script's onsuccess callback. A
 * repeated result for request code 3 must leave the script untouched.
 */
package com.hp.eos.android.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.hp.eos.android.activity.CameraActivity;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.marykay.Program;
import com.hp.marykay.utils.imagehandle.EditImage2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * advancedTakePhoto: the user picks the camera, the in-app camera takes the picture, the crop
 * screen gets it and its result reaches the script.
 */
@RunWith(com.hp.marykay.ProgramRunner.class)
public class CameraServiceTest {

	/**
	 * Depth-first, parent before children: returns the first view of the given type, or null if
	 * none is found.
	 */
	private static <T extends View> T first(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = first(((ViewGroup) v).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void advancedTakePhotoShootsCropsAndAnswersTheScript() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ActivityManager.MemoryInfo low = new ActivityManager.MemoryInfo();
		// 50 * 1024 * 1024 = 52428800 bytes, the available memory that later reads of the memory
		// info will see.
		low.availMem = 50L * 1024 * 1024;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(low);
		Program p = Program.start().open("s_svc");
		p.lua("helper:advancedTakePhoto({onsuccess = function(img) cropped = img.path end, oncancel = function() cancelled = true end})");
		// The first item of the chooser dialog is the camera choice.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		p.answerPermission(true);

		Intent shoot = shadowOf(p.activity).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), shoot.getComponent().getClassName());
		// setup runs create, start and resume, so the camera screen is fully built before its
		// views are searched.
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, shoot).setup().get();
		SurfaceView preview = first(camera.getWindow().getDecorView(), SurfaceView.class);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		((android.view.SurfaceHolder.Callback) preview).surfaceCreated(holder);
		first(camera.getWindow().getDecorView(), Button.class).performClick();
		Camera device = ReflectionHelpers.getField(camera, "camera");
		// The shot is taken only once autofocus reports success, after which the activity finishes
		// with RESULT_OK.
		shadowOf(device).invokeAutoFocusCallback(true, device);
		assertTrue(camera.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		// The picture is written to the file named by the EXTRA_OUTPUT URI in the intent that
		// started the camera.
		File shot = new File(((Uri) shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertTrue(shot.isFile());

		shadowOf(p.activity).receiveResult(shoot, Activity.RESULT_OK, null);
		Intent crop = shadowOf(p.activity).getNextStartedActivity();
		assertEquals(EditImage2.class.getName(), crop.getComponent().getClassName());
		// The crop screen reads its input from the static INPUT_SRC, set from the shot's path.
		assertEquals(shot.getAbsolutePath(), EditImage2.INPUT_SRC);

		// the crop screen writes its result and closes
		File out = new File(GlobalSandbox.sandbox().getTempRoot(), "cropped.jpg");
		FileOutputStream stream = new FileOutputStream(out);
		// A 210 by 300 bitmap compressed as a JPEG at quality 90 stands for the crop result.
		Bitmap.createBitmap(210, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, stream);
		stream.close();
		// The crop result is passed through the static OUTPUT_SRC, not through the result intent.
		EditImage2.OUTPUT_SRC = out.getAbsolutePath();
		shadowOf(p.activity).receiveResult(crop, Activity.RESULT_OK, new Intent());
		assertEquals(out.getAbsolutePath(), p.await("cropped"));

		// a later result for the same request code no longer reaches the finished crop
		p.lua("cropped = nil");
		// onActivityResult is called directly, bypassing the shadow's request tracking, with the
		// same request code.
		ReflectionHelpers.callInstanceMethod(p.activity, "onActivityResult",
				ReflectionHelpers.ClassParameter.from(int.class, 3),
				ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_OK),
				ReflectionHelpers.ClassParameter.from(Intent.class, new Intent()));
		Program.idle();
		assertEquals(null, p.global("cropped"));
	}
}
