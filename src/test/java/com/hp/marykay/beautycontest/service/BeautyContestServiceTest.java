/*
 * Tests picture choosing. The script's choose(folder) starts SelectPictureActivity, which asks for
 * content with ACTION_GET_CONTENT. It stores the picture it gets back in the folder as face.png,
 * scaled to at most 600 pixels wide, and sets the script's global chosen to that name. Two fake
 * providers stand in for the device. Gallery answers with a _data column that holds a file path.
 * Documents has no path column, so the picture has to be read from the content stream. The second
 * run also recreates the screen while the picker is open, and checks that no second picker starts
 * and that the same picture still arrives.
 */
package com.hp.marykay.beautycontest.service;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.hp.marykay.AppLayer;
import com.hp.marykay.Program;
import com.hp.marykay.ProgramRunner;
import com.hp.marykay.beautycontest.SelectPictureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** beautycontest: a script has the user choose a picture from the gallery. */
@RunWith(ProgramRunner.class)
public class BeautyContestServiceTest {

	/**
	 * Static because the providers are created and registered by the test and read it in query. It
	 * must be set before the picker result is delivered.
	 */
	static File picture;

	/** the device's gallery: one picture */
	public static class Gallery extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// A single row with _id 1, and in _data the absolute path of the test's PNG.
			MatrixCursor row = new MatrixCursor(new String[] { "_id", "_data" });
			row.addRow(new Object[] { 1, picture.getAbsolutePath() });
			return row;
		}
		public String getType(Uri uri) { return "image/png"; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** a document provider's picture: no file path */
	public static class Documents extends Gallery {
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// No _data column here, only document id, mime type and display name, so a reader of
			// this row has no file path to open.
			MatrixCursor row = new MatrixCursor(new String[] { "document_id", "mime_type", "_display_name" });
			row.addRow(new Object[] { "image:1", "image/png", "gallery.png" });
			return row;
		}
	}

	@Test
	public void scriptGetsThePictureTheUserChose() throws Exception {
		Program p = Program.start().open("m_beauty");
		picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.png");
		// 800 pixels wide, more than the 600 the saved picture may have, so passing the width
		// check needs real scaling.
		Bitmap b = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888);
		FileOutputStream out = new FileOutputStream(picture);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		ShadowContentResolver.registerProviderInternal("media", new Gallery());
		File folder = p.pageSandbox().getDataFile("contest");
		folder.mkdirs();
		// The folder's path goes into the Lua call as a string literal between single quotes.
		p.lua("choose('" + folder + "')");
		SelectPictureActivity screen = AppLayer.started(SelectPictureActivity.class);
		// The intent the screen started for a result is the picker request. It is kept so the
		// result can be delivered against it.
		Intent gallery = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		// The script's chosen value is the name of the stored file, not the source path.
		assertEquals("face.png", p.await("chosen"));
		assertTrue(screen.isFinishing());
		assertTrue(BitmapFactory.decodeFile(new File(folder, "face.png").getAbsolutePath()).getWidth() <= 600);
		// The width from the gallery run, kept so the document-provider run can be checked against
		// it.
		int width = BitmapFactory.decodeFile(new File(folder, "face.png").getAbsolutePath()).getWidth();

		// again from a document provider, the screen recreated while the picker is open
		ShadowContentResolver.registerProviderInternal("com.android.providers.media.documents", new Documents());
		// %3A is the percent-encoded colon, so the document id in the uri is image:1, matching the
		// row Documents returns.
		Uri document = Uri.parse("content://com.android.providers.media.documents/document/image%3A1");
		// Documents gives no path, so the resolver is handed a stream of the same PNG bytes for
		// this uri.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(document, new FileInputStream(picture));
		// chosen is reset to nil so that await waits for the second run's value and not the first.
		p.lua("chosen = nil; choose('" + folder + "')");
		// The screen is built from the intent the app itself started, so it gets the same extras
		// as the first run.
		ActivityController<SelectPictureActivity> controller = Robolectric.buildActivity(SelectPictureActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		gallery = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		// recreate() gives a new activity instance while the picker is still out. The first
		// instance's picker intent is kept so the result reaches the new one.
		screen = controller.recreate().get();
		// Drains every for-result start of the new instance. Any ACTION_GET_CONTENT among them
		// would mean the recreated screen opened the picker again.
		for (ShadowActivity.IntentForResult next; (next = shadowOf(screen).getNextStartedActivityForResult()) != null;) {
			assertNotEquals("no second picker", Intent.ACTION_GET_CONTENT, next.intent.getAction());
		}
		shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(document));
		assertEquals("face.png", p.await("chosen"));
		// Both runs read the same 800x400 source, so the stored widths must be equal.
		assertEquals("the same picture", width, BitmapFactory.decodeFile(new File(folder, "face.png").getAbsolutePath()).getWidth());
	}
}
