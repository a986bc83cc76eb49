/*
 * Checks the decoration and behaviour every widget shares, on the w_common page. A widget's
 * background is a LayerDrawable: layer picks one layer by index, counting negative indexes from
 * the end, so colour, border and radius are read from the last layer and a gradient or image from
 * the first. The tests also cover snapshots at the widget's size, setStyle changing the style,
 * touch events passed to Lua, and resumeLayout animating frame and transform changes while the
 * test moves the main looper's clock by hand.
 */
package com.hp.eos.android.widget;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.hp.eos.android.utils.RealtimeDrawable;
import com.hp.marykay.Program;
import com.hp.marykay.ProgramRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;

import static com.hp.eos.android.widget.BasicWidgetsTest.view;
import static com.hp.eos.android.widget.LayoutTest.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What every widget has: background colour, border, corner radius, gradient, image; setStyle; snapshot; touches; animated layout; transform. */
@RunWith(ProgramRunner.class)
public class CommonTest {

	/**
	 * A negative index counts from the end: with three layers, -1 maps to 3 - 1 = 2, the last one.
	 */
	static Drawable layer(Program p, String id, int index) {
		LayerDrawable background = (LayerDrawable) view(p, id).getBackground();
		return background.getDrawable(index < 0 ? background.getNumberOfLayers() + index : index);
	}

	@Test
	public void backgroundsBordersAndSnapshots() throws Exception {
		Program p = Program.start().open("w_common");
		p.await("loaded");
		GradientDrawable border = (GradientDrawable) layer(p, "box", -1);
		assertEquals(Color.RED, border.getColor().getDefaultColor());
		assertEquals(8f, border.getCornerRadius(), 0f);
		// Stroke width and colour are read through the Robolectric shadow, because
		// GradientDrawable has no public getter for them.
		assertEquals(4, shadowOf(border).getStrokeWidth());
		assertEquals(Color.BLUE, shadowOf(border).getStrokeColor());
		GradientDrawable gradient = (GradientDrawable) layer(p, "grad", 0);
		assertEquals(GradientDrawable.Orientation.TOP_BOTTOM, gradient.getOrientation());
		assertArrayEquals(new int[] { Color.RED, Color.BLUE }, gradient.getColors());
		// The snapshot bitmap has the box's laid-out size, 100 by 50.
		Bitmap snapshot = ((AbstractUIWidget<?>) p.global("box")).getSnapshot().getImage();
		assertEquals(100, snapshot.getWidth());
		assertEquals(50, snapshot.getHeight());
		p.lua("box:setStyle({backgroundColor = '#00FF00', borderWidth = 1})");
		// The last layer is fetched again rather than reusing the old reference, so the check sees
		// the background as it is after setStyle.
		border = (GradientDrawable) layer(p, "box", -1);
		assertEquals(Color.GREEN, border.getColor().getDefaultColor());
		assertEquals(1, shadowOf(border).getStrokeWidth());
	}

	@Test
	public void backgroundImageIsScaledByItsMode() throws Exception {
		Program p = Program.start().open("w_common");
		final View pic = view(p, "pic");
		// The background image loads asynchronously; the test waits until the background holds a
		// single layer, which is the image.
		p.runUntil(new Program.Condition() {
			public boolean holds(Program p) {
				return ((LayerDrawable) pic.getBackground()).getNumberOfLayers() == 1;
			}
		}, 10000);
		Drawable image = layer(p, "pic", 0);
		assertEquals(4, ((RealtimeDrawable) image).getBitmap().getWidth());
		p.lua("pic:setStyle({backgroundScale = 'fitwidth'})");
		// With 'fitwidth' the image layer becomes an InsetDrawable, and the test waits for that
		// change.
		p.runUntil(new Program.Condition() {
			public boolean holds(Program p) {
				return ((LayerDrawable) pic.getBackground()).getDrawable(0) instanceof InsetDrawable;
			}
		}, 10000);
	}

	@Test
	public void touchesReachLua() throws Exception {
		Program p = Program.start().open("w_common");
		p.await("loaded");
		View box = view(p, "box");
		MoreWidgetsTest.touch(box, MotionEvent.ACTION_DOWN, 5, 6);
		MoreWidgetsTest.touch(box, MotionEvent.ACTION_MOVE, 7, 8);
		MoreWidgetsTest.touch(box, MotionEvent.ACTION_UP, 7, 8);
		// Each event appends to one string: down and move record their x,y and up records none.
		assertEquals("down 5,6 move 7,8 up", p.global("touches"));
		// A touch-down handler alone still gets the listener mounted.
		p.lua("grad.ontouchdown = function(w, t) gdown = true end");
		MoreWidgetsTest.touch(view(p, "grad"), MotionEvent.ACTION_DOWN, 5, 6);
		assertEquals(true, p.global("gdown"));
	}

	@Test
	public void resumeLayoutAnimatesThenCallsBack() throws Exception {
		Program p = Program.start().open("w_common");
		p.await("loaded");
		p.lua("box:suspendLayout(); box.marginLeft = 60; box.width = 150; box:resumeLayout(0.3, function() moved = true end)");
		// The 0.3 s animation runs on the main looper, so the clock is moved to 400 ms, past its
		// end, before the callback is awaited.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(true, p.await("moved"));
		// marginLeft 60 becomes the left edge and width becomes 150, while the top of 10 and
		// height of 50 stay as before.
		assertEquals("60,10 150x50", frame(p, "box"));
		// The matrix {{0,1,0},{-1,0,0},{0,0,1}} is a quarter turn; its sign depends on the axis
		// convention, so only its size, 90 degrees, is checked, within 0.5.
		p.lua("box:suspendLayout(); box.transform = {{0, 1, 0}, {-1, 0, 0}, {0, 0, 1}}; box:resumeLayout(0.1)");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(90f, Math.abs(view(p, "box").getRotation()), 0.5f);
	}
}
