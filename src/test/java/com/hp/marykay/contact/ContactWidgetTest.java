/*
 * Tests the contact picker. The script's pick() makes the activity start an ACTION_PICK for phone
 * entries. When the picker returns a data uri, the program queries it and gives the script's
 * global picked the display name and number joined by a space. A fake provider registered under
 * com.android.contacts answers that query with a single contact.
 */
package com.hp.marykay.contact;

import android.app.Activity;
import android.content.Intent;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.hp.marykay.AppLayer;
import com.hp.marykay.Program;
import com.hp.marykay.ProgramRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** contact: the script picks a contact through the device's picker. */
@RunWith(ProgramRunner.class)
public class ContactWidgetTest {

	/** the device's contacts: Anna */
	public static class Contacts extends android.content.ContentProvider {
		public boolean onCreate() { return true; }
		public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The row has exactly the two columns the program reads: display name and phone
			// number.
			MatrixCursor row = new MatrixCursor(new String[] { ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER });
			row.addRow(new Object[] { "Anna", "5550101" });
			return row;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void contactPickerGivesTheScriptTheNameAndNumber() throws Exception {
		Program p = Program.start();
		// The permission is granted before the page opens, so that pick() gets as far as starting
		// the picker.
		AppLayer.grant("android.permission.READ_CONTACTS");
		p.open("m_contact");
		p.lua("pick()");
		Intent picker = shadowOf(p.activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		// Asking for the phone content type restricts the picker to entries that have a number.
		assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, picker.getType());
		// the user picks Anna in the device's contacts
		Uri anna = Uri.parse("content://com.android.contacts/data/42");
		// The provider is registered before the result is delivered, because the query only
		// happens when the result comes back.
		ShadowContentResolver.registerProviderInternal("com.android.contacts", new Contacts());
		shadowOf(p.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(anna));
		// Name and number are joined with one space.
		assertEquals("Anna 5550101", p.await("picked"));
	}
}
