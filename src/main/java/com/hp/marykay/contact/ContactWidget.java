/*
 * Bridges a page to the device contacts. show opens the system picker for phone entries, and when
 * the user picks one, onResult reads the name and number and hands them to the model's success
 * callback. create writes a new contact with one mobile number through the legacy People provider.
 * isnew checks whether a number already matches any contact. The constructor asks for contacts
 * permission up front but takes no action on the outcome.
 */
package com.hp.marykay.contact;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.hp.eos.android.activity.PageContainerActivity;
import com.hp.eos.android.context.PermissionHelper;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.widget.AbstractUIWidget;

public class ContactWidget extends AbstractUIWidget<ContactModel> implements ContactWidgetDelegate, PageContainerActivity.PageActivityIntentCallback {

    /**
     * Request code that onResult matches, to tell the picker's result apart from other results
     * delivered to this callback.
     */
    private static final int CONTACT_PICKER_REQUEST = 11111;
    private LinearLayout innerView;

    @Override
    protected void onCreateView(Context context) {
        super.onCreateView(context);
        // The layout stays empty, because the widget draws no content of its own.
        innerView = new LinearLayout(context);
        innerView.setOrientation(LinearLayout.VERTICAL);
    }

    @Override
    public View innerView() {
        return innerView;
    }

    public ContactWidget(ContactModel model, PageSandbox pageSandbox) {
        super(model, pageSandbox);
        PermissionHelper helper = new PermissionHelper();
        helper.checkPermission(RuntimeContext.getCurrentActivity(), new PermissionHelper.PermissionHelperListener() {
            @Override
            public void getPermissionSuccess(int id) {
            }

            @Override
            public void getPermissionFail(int id) {

            }
        }, PermissionHelper.CONTACTS);
    }

    @Override
    public void show() {
        // The cast assumes the page lives in a PageContainerActivity, whose startActivityForResult
        // overload routes the result back to this object's onResult.
        PageContainerActivity normalActivity = (PageContainerActivity) getPageSandbox().getPage().getActivity();
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        // The phone content type makes the picker list phone entries, so the picked row has the
        // number column that onResult reads.
        contactPickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        normalActivity.startActivityForResult(contactPickerIntent, CONTACT_PICKER_REQUEST, this);
    }

    @Override
    public boolean create(String name, String number) {
        boolean rs = true;
        try {
            ContentValues values = new ContentValues();
            values.put(Contacts.People.NAME, name);
            // Inserting the person first yields its row URI, and the phone row is then added under
            // that person's phones directory.
            Uri localUri = RuntimeContext.getContext().getContentResolver().insert(Contacts.People.CONTENT_URI, values);
            // If the insert returns null, the number is skipped but the method still returns true;
            // only an exception yields false.
            if (localUri != null) {
                Uri phoneDealerUri = Uri.withAppendedPath(localUri, Contacts.People.Phones.CONTENT_DIRECTORY);
                values.clear();
                values.put(Contacts.People.Phones.TYPE, Contacts.People.Phones.TYPE_MOBILE);
                values.put(Contacts.People.NUMBER, number);
                RuntimeContext.getContext().getContentResolver().insert(phoneDealerUri, values);
            }
        } catch (Exception ex) {
            android.util.Log.e(TAG, "save contact failed -- " + ex.toString());
            rs = false;
        }
        return rs;
    }

    @Override
    public boolean isnew(String number) {
        // The number is URI-encoded so that characters such as '+' or spaces stay within one path
        // segment of the lookup filter.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        Cursor cursor = RuntimeContext.getContext().getContentResolver().query(uri,
                new String[]{
                        ContactsContract.PhoneLookup.DISPLAY_NAME,
                        ContactsContract.PhoneLookup.NUMBER},
                null, null, null);
        boolean rs = true;
        if (cursor != null) {
            // A number counts as new when the lookup finds no row, and a null cursor also counts
            // as new.
            rs = !cursor.moveToFirst();
            cursor.close();
        }
        return rs;
    }

    @Override
    public void onResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CONTACT_PICKER_REQUEST
                && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            if (uri == null) {
                android.util.Log.e(TAG, "uri is null");
            } else {
                String tempName;
                String tempNumber;
                Cursor c = RuntimeContext.getRootActivity().managedQuery(uri, null, null, null, null);
                // If the cursor returned is valid, get the phone number
                if (c != null && c.moveToFirst()) {
                    tempName = c.getString(c
                            .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    tempNumber = c.getString(c
                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    // The success callback receives the display name and the number as two
                    // arguments; a cancelled pick or an empty cursor calls nothing.
                    model.getSuccessFunction().executeWithoutReturnValue(tempName, tempNumber);
                }
            }
        }
    }
}
