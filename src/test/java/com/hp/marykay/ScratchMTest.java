package com.hp.marykay;

import org.junit.Test;
import org.junit.runner.RunWith;
import android.widget.ImageView;
import android.graphics.drawable.Drawable;

@RunWith(ProgramRunner.class)
public class ScratchMTest {
	@Test
	public void circle() throws Exception {
		Program p = Program.start().open("m_circle");
		ImageView v = (ImageView) AppLayer.widget(p, "circle").innerView();
		Drawable d = v.getDrawable();
		System.out.println("DBG view " + v.getWidth() + "x" + v.getHeight() + " d=" + d + " bounds=" + (d == null ? null : d.getBounds()) + " intr=" + (d == null ? 0 : d.getIntrinsicWidth()) + " matrix=" + v.getImageMatrix());
		android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(100, 100, android.graphics.Bitmap.Config.ARGB_8888);
		v.draw(new android.graphics.Canvas(b));
		StringBuilder sb = new StringBuilder();
		for (int y = 0; y < 100; y += 10) { for (int x = 0; x < 100; x += 10) sb.append(Integer.toHexString(b.getPixel(x, y))).append(' '); sb.append('\n'); }
		android.graphics.Bitmap src = ((android.graphics.drawable.BitmapDrawable) d).getBitmap();
		System.out.println("DBG pix\n" + sb + " src " + src.isRecycled() + " " + Integer.toHexString(src.getPixel(20, 20)) + " " + src.getConfig() + " " + ((android.graphics.drawable.BitmapDrawable) d).getGravity());
		android.graphics.Bitmap b2 = android.graphics.Bitmap.createBitmap(100, 100, android.graphics.Bitmap.Config.ARGB_8888);
		d.draw(new android.graphics.Canvas(b2));
		System.out.println("DBG direct " + Integer.toHexString(b2.getPixel(20, 20)));
	}
	public void moveup() throws Exception {
		Program p = Program.start().open("m_moveup");
		p.await("moveup");
		org.robolectric.shadows.ShadowLog.stream = System.out;
		p.lua("moveup:switch(1)");
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
		System.out.println("DBG will=" + p.global("will") + " changed=" + p.global("changed"));
	}
}
