package com.hp.marykay;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hp.eos.android.widget.AbstractUIWidget;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** What the app layer's tests do as a user or device would: grant, find, tap. */
public class AppLayer {

	/** the user granted these permissions before */
	public static void grant(String... permissions) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
	}

	/** the widget of the page in front published under id */
	public static AbstractUIWidget<?> widget(Program p, String id) {
		return (AbstractUIWidget<?>) p.global(id);
	}

	/** the shown views of a type under root, in drawing order */
	public static <T extends View> List<T> find(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		find(root, type, found);
		return found;
	}

	private static <T extends View> void find(View v, Class<T> type, List<T> found) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (type.isInstance(v)) {
			found.add(type.cast(v));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				find(((ViewGroup) v).getChildAt(i), type, found);
			}
		}
	}

	/** the shown text view under root that shows text */
	public static TextView text(View root, String text) {
		for (TextView t : find(root, TextView.class)) {
			if (text.equals(t.getText().toString())) {
				return t;
			}
		}
		throw new AssertionError("no \"" + text + "\" in\n" + Program.tree(root));
	}

	/** the device's display: the main looper's clock runs on for ms, and the window is drawn every 100 ms */
	public static void frames(Program p, long ms) {
		View root = p.activity.getWindow().getDecorView();
		android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
				Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), android.graphics.Bitmap.Config.ARGB_8888));
		for (long t = 0; t < ms; t += 100) {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			root.draw(canvas);
		}
	}

	/** the activity that the program started last, created and shown as Android would */
	public static <T extends Activity> T started(Class<T> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("started: " + intent);
		}
		return org.robolectric.Robolectric.buildActivity(type, intent).setup().get();
	}
}
