/*
 * Installs stub content providers under the contacts and media authorities and reads them from
 * scripts. RowsProvider answers every query with the fixed rows of its subclass and accepts no
 * writes; Contacts and Media supply those rows. The contacts test checks three things: rows
 * sharing a display name become one contact holding every number, a row with an empty number
 * yields no contact, and a change notification on the contacts URI reaches a watcher. The photo
 * test checks that images are grouped into albums by folder, and that every image can be listed.
 */
package com.hp.eos.android.service;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;

import com.hp.marykay.Program;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.List;

import static org.junit.Assert.assertEquals;

/** Contacts and photos as the device's providers hold them, read by a script. */
@RunWith(com.hp.marykay.ProgramRunner.class)
public class ProviderServicesTest {

	/** A provider answering every query with the rows given; nothing else. */
	public abstract static class RowsProvider extends ContentProvider {
		/**
		 * Called on every query, so each query gets a new cursor positioned before its first row.
		 */
		abstract MatrixCursor rows();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return rows();
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	public static class Contacts extends RowsProvider {
		@Override
		MatrixCursor rows() {
			MatrixCursor c = new MatrixCursor(new String[] {Phone.DISPLAY_NAME, Phone.NUMBER, Phone.CONTACT_ID});
			c.addRow(new Object[] {"Bob", "555-0100", 2});
			c.addRow(new Object[] {"Ann", "555-0101", 1});
			// A row with an empty number. The test expects no contact for it in the loaded list.
			c.addRow(new Object[] {"Eve", "", 3});
			// A second row under an already used display name, with another contact id. The loaded
			// list keeps one entry for the name, holding both numbers.
			c.addRow(new Object[] {"Ann", "555-0102", 4});
			return c;
		}
	}

	public static class Media extends RowsProvider {
		@Override
		MatrixCursor rows() {
			MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME,
					MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.WIDTH});
			// Ids descend 7, 6, 5. Two images in the Camera folder and one in Screenshots give
			// albums of size 2 and 1, and c.jpg is expected as the first photo of the first album.
			c.addRow(new Object[] {7, "c.jpg", "/sdcard/DCIM/Camera/c.jpg", 3000, 480, 640});
			c.addRow(new Object[] {6, "b.png", "/sdcard/Pictures/Screenshots/b.png", 2000, 1920, 1080});
			c.addRow(new Object[] {5, "a.jpg", "/sdcard/DCIM/Camera/a.jpg", 1000, 480, 640});
			return c;
		}
	}

	@Test
	public void contactsLoadMergedByNameAndWatchersHearChanges() throws Exception {
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		Program p = Program.start().open("s_svc");
		p.lua("local c = registryGetService('contacts')\n"
				+ "changes = 0\n"
				+ "c:addChangeWatcher(function() changes = changes + 1 end)\n"
				+ "c:load(function(_, ok)\n"
				+ "  loaded = ok; names = {}; phones = c.all[1].phones\n"
				+ "  for i, contact in ipairs(c.all) do names[i] = contact.fullName end\n"
				+ "end)");
		p.answerPermission(true);
		assertEquals(Boolean.TRUE, p.await("loaded"));
		assertEquals("[Ann, Bob]", p.global("names").toString());
		assertEquals("[555-0101, 555-0102]", p.global("phones").toString());
		// A single change on the contacts content URI must raise the watcher count to exactly 1.
		p.activity.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
		Program.idle();
		assertEquals(1.0, p.global("changes"));
	}

	@Test
	public void photoAlbumsComeFromTheMediaStoreGroupedByFolder() throws Exception {
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		Program p = Program.start().open("s_svc");
		p.lua("local photo = registryGetService('photo')\n"
				+ "photo:load(function(albums)\n"
				+ "  names = {}; sizes = {}\n"
				+ "  for i, a in ipairs(albums) do names[i] = a.name; sizes[i] = a.size end\n"
				+ "  first = albums[1].photos[1].path; width = albums[1].photos[1].width\n"
				+ "end)");
		p.answerPermission(true);
		// first is assigned last in the callback, so once it is present, names and sizes are set
		// too.
		p.await("first");
		assertEquals("[Camera, Screenshots]", p.global("names").toString());
		assertEquals("[2.0, 1.0]", p.global("sizes").toString());
		assertEquals("/sdcard/DCIM/Camera/c.jpg", p.global("first"));
		assertEquals(640.0, p.global("width"));
		// With nil as its argument, getAllPhoto returns every image across both albums, three
		// here.
		p.lua("all = registryGetService('photo'):getAllPhoto(nil)");
		assertEquals(3, ((List<?>) p.global("all")).size());
	}
}
