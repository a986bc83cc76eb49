/*
 * Opens the m_photo test app, writes a 300x200 blue PNG to the cache and lets the script's crop
 * function start PhotoActivity. The test presses rotate and confirm, waits for the script's
 * cropped global, and checks that the activity is finishing and that the saved image is a square
 * whose side is the crop view's screen width minus its mask padding on both sides.
 */
package com.hp.marykay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.hp.eos.android.data.LuaImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** circleimage: a script opens the round crop of a photo, the user confirms it. */
@RunWith(ProgramRunner.class)
public class PhotoActivityTest {

	@Test
	public void photoScreenGivesTheScriptTheRoundCut() throws Exception {
		Program p = Program.start().open("m_photo");
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
		Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		FileOutputStream out = new FileOutputStream(photo);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		p.lua("crop('" + photo.getAbsolutePath() + "')");
		// started fails unless the last started intent targets PhotoActivity, then builds that
		// activity through setup.
		PhotoActivity screen = AppLayer.started(PhotoActivity.class);
		screen.findViewById(R.id.rotating_btn).performClick();
		screen.findViewById(R.id.sure).performClick();
		LuaImage cut = (LuaImage) p.await("cropped");
		assertTrue(screen.isFinishing());
		Bitmap round = BitmapFactory.decodeFile(cut.path);
		// For example, a screen width of 480 with a mask padding of 40 gives a 400 px square.
		int hole = screen.civ.widthScreen - 2 * (int) screen.civ.mMaskPadding;
		assertEquals(hole, round.getWidth());
		assertEquals(hole, round.getHeight());
	}
}
