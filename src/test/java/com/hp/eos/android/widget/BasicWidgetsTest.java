/*
 * Opens the w_basic page and drives each widget from both sides: through the Android view as a
 * user would, by clicking, typing and focusing, and through Lua property writes and method calls.
 * Results are checked on the view and in the globals the page's callbacks set. view unwraps a Lua
 * global to its widget's inner view, and find searches below it for a view of a given class,
 * because several widgets wrap their real control in containers.
 */
package com.hp.eos.android.widget;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hp.marykay.Program;
import com.hp.marykay.ProgramRunner;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Widgets of a page's layout show, pass user actions to Lua and obey their Lua methods. */
@RunWith(ProgramRunner.class)
public class BasicWidgetsTest {

	/**
	 * Casts the Lua global to a widget and returns its inner view; a global that is not a widget
	 * fails with ClassCastException.
	 */
	static View view(Program p, String id) {
		return ((AbstractUIWidget<?>) p.global(id)).innerView();
	}

	/**
	 * Depth-first, pre-order search: the view itself is tested before its children and children go
	 * in index order, so the first match on the leftmost path wins; null means nothing in the
	 * subtree matches.
	 */
	static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void buttonTapRunsOnclickAndLabelIsSet() throws Exception {
		Program p = Program.start().open("w_basic");
		TextView button = (TextView) view(p, "btn");
		assertEquals("Go", button.getText().toString());
		button.performClick();
		// Lua numbers arrive as doubles, so one click reads as 1.0.
		assertEquals(1.0, p.await("clicks"));
		// Setting label from Lua must change the existing Android button's text, and a replaced
		// onclick receives the widget itself, whose id is 'btn'.
		p.lua("btn.label = 'Stop'; btn.onclick = function(w) by = w.id end");
		assertEquals("Stop", button.getText().toString());
		button.performClick();
		assertEquals("btn", p.await("by"));
	}

	@Test
	public void switchToggleRunsOnchange() throws Exception {
		Program p = Program.start().open("w_basic");
		CompoundButton sw = (CompoundButton) view(p, "sw");
		assertFalse(sw.isChecked());
		sw.performClick();
		assertEquals(true, p.await("switched"));
		// switched is cleared first, so the await below can only see the value written by onchange
		// for this uncheck, which shows that setting checked from Lua also fires onchange.
		p.lua("switched = nil; sw.checked = false");
		assertFalse(sw.isChecked());
		assertEquals(false, p.await("switched"));
	}

	@Test
	public void labelShowsTextSetFromLua() throws Exception {
		Program p = Program.start().open("w_basic");
		TextView label = (TextView) view(p, "lbl");
		assertEquals("hi", label.getText().toString());
		p.lua("lbl.text = 'there'; t = lbl.text");
		assertEquals("there", label.getText().toString());
		assertEquals("there", p.global("t"));
	}

	@Test
	public void imageShowsItsSource() throws Exception {
		final Program p = Program.start().open("w_basic");
		final ImageWidget widget = (ImageWidget) p.global("img");
		// The image source loads asynchronously, so the test polls for up to 10 s until the widget
		// has a bitmap.
		p.runUntil(new Program.Condition() {
			public boolean holds(Program p) {
				return widget.getImage() != null;
			}
		}, 10000);
		assertEquals(4, widget.getImage().getWidth());
		assertTrue(find(widget.innerView(), ImageView.class).getDrawable() != null);
		p.lua("b64 = img:getImageBase64String()");
		// the JPEG keeps the red of the picture
		byte[] jpeg = Base64.decodeBase64(((String) p.global("b64")).getBytes());
		// The pixel at (1,1) of the decoded JPEG is compared with a tolerance (red above 248,
		// green and blue below 6), since JPEG compression shifts colours slightly.
		int red = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getPixel(1, 1);
		assertTrue(Integer.toHexString(red), Color.red(red) > 248 && Color.green(red) < 6 && Color.blue(red) < 6);
	}

	@Test
	public void textfieldTypingRunsFocusAndChange() throws Exception {
		Program p = Program.start().open("w_basic");
		EditText field = find(view(p, "tf"), EditText.class);
		// The focus handler sets focused; moving focus from tf to ta further down must fire tf's
		// blur handler and ta's focus handler.
		field.requestFocus();
		assertEquals(true, p.await("focused"));
		field.setText("abc");
		assertEquals("abc", p.await("typed"));
		p.lua("tf.text = 'xyz'");
		assertEquals("xyz", field.getText().toString());
		EditText area = find(view(p, "ta"), EditText.class);
		area.requestFocus();
		assertEquals(true, p.await("blurred"));
		assertEquals(true, p.await("taFocused"));
	}

	@Test
	public void textareaTypingRunsChange() throws Exception {
		Program p = Program.start().open("w_basic");
		EditText area = find(view(p, "ta"), EditText.class);
		area.setText("line1\nline2");
		assertEquals("line1\nline2", p.await("written"));
		p.lua("ta.text = 'new'");
		assertEquals("new", area.getText().toString());
		// Typing past maxLength keeps exactly maxLength characters.
		((TextAreaWidget) p.global("ta")).model.setMaxLength(5);
		// With 'new' in the box and maxLength 5, appending 'abc' would make six characters, so the
		// filter keeps the first five, 'newab'.
		area.getText().append("abc");
		assertEquals("newab", area.getText().toString());
	}

	@Test
	public void busyShowsItsProgressBar() throws Exception {
		Program p = Program.start().open("w_basic");
		ProgressBar bar = find(view(p, "bz"), ProgressBar.class);
		assertTrue(bar.isShown());
		// The bar's width is the widget's width halved in integer arithmetic, so a widget 101 px
		// wide would expect a bar of 50.
		assertEquals(view(p, "bz").getWidth() / 2, bar.getWidth());
	}

	@Test
	public void viewAddsAndRemovesChildren() throws Exception {
		Program p = Program.start().open("w_basic");
		p.lua("box:addChild({qName = 'label', id = 'added', text = 'new', width = 50, height = 20})");
		assertTrue(Program.tree(view(p, "box")), Program.tree(view(p, "box")).contains("\"new\""));
		// n is read before the removal, so the box holds only the one added child; after 'added'
		// is removed by id, no Android child is left.
		p.lua("n = #box:listChildren(); box:removeChild('added')");
		assertEquals(1.0, p.global("n"));
		assertEquals(0, ((ViewGroup) view(p, "box")).getChildCount());
	}
}
