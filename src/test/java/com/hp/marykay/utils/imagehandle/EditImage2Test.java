package com.hp.marykay.utils.imagehandle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;

import com.hp.eos.android.data.LuaImage;
import com.hp.marykay.AppLayer;
import com.hp.marykay.Program;
import com.hp.marykay.ProgramRunner;
import com.hp.marykay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The crop and the preview after helper.advancedTakePhoto. */
@RunWith(ProgramRunner.class)
public class EditImage2Test {

	/** the script asks for a photo, the user takes it with the camera; returns the crop intent */
	private static Intent shoot(Program p) throws Exception {
		p.lua("shoot()");
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		Intent camera = shadowOf(p.activity).getNextStartedActivityForResult().intent;
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Bitmap shot = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		FileOutputStream out = new FileOutputStream(photo);
		shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(p.activity).receiveResult(camera, Activity.RESULT_OK, new Intent());
		return shadowOf(p.activity).getNextStartedActivityForResult().intent;
	}

	@Test
	public void photoIsCroppedPreviewedAndUploadedToTheScript() throws Exception {
		Program p = Program.start();
		AppLayer.grant("android.permission.CAMERA");
		p.open("m_crop");
		Intent cropping = shoot(p);
		assertEquals(EditImage2.class.getName(), cropping.getComponent().getClassName());
		final ActivityController<EditImage2> crop = Robolectric.buildActivity(EditImage2.class, cropping).setup();
		// the Save and Discard bar sits at the bottom of the screen
		android.view.View bar = (android.view.View) AppLayer.text(crop.get().getWindow().getDecorView(), "Save").getParent();
		assertTrue(((android.widget.RelativeLayout.LayoutParams) bar.getLayoutParams()).getRules()[android.widget.RelativeLayout.ALIGN_PARENT_BOTTOM] != 0);
		// the crop frame comes up once the picture is loaded; then the user saves
		final Intent[] started = new Intent[1];
		p.runUntil(new Program.Condition() {
			public boolean holds(Program p) {
				AppLayer.text(crop.get().getWindow().getDecorView(), "Save").performClick();
				ShadowActivity.IntentForResult next = shadowOf(crop.get()).getNextStartedActivityForResult();
				started[0] = next == null ? null : next.intent;
				return started[0] != null;
			}
		}, 10000);
		Intent previewing = started[0];
		assertEquals(ViewImage.class.getName(), previewing.getComponent().getClassName());
		ViewImage preview = Robolectric.buildActivity(ViewImage.class, previewing).setup().get();
		String upload = preview.getString(R.string.viewimage_upload);
		AppLayer.text(preview.getWindow().getDecorView(), upload).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
		shadowOf(crop.get()).receiveResult(previewing, Activity.RESULT_OK, null);
		assertTrue(crop.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(crop.get()).getResultCode());
		shadowOf(p.activity).receiveResult(cropping, Activity.RESULT_OK, null);

		LuaImage image = (LuaImage) p.await("shot");
		Bitmap cut = BitmapFactory.decodeFile(image.path);
		assertEquals(100, cut.getWidth());
		assertEquals(100, cut.getHeight());

		// a discarded crop reaches the script as a cancel
		cropping = shoot(p);
		EditImage2 discarded = Robolectric.buildActivity(EditImage2.class, cropping).setup().get();
		AppLayer.text(discarded.getWindow().getDecorView(), "Discard").performClick();
		assertTrue(discarded.isFinishing());
		shadowOf(p.activity).receiveResult(cropping, shadowOf(discarded).getResultCode(), null);
		assertEquals(Boolean.TRUE, p.await("canceled"));
	}
}
