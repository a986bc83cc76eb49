package com.hp.marykay.contact;

import com.hp.eos.android.delegate.Delegate;

/**
 * Contact operations exposed to the page scripts.
 */
public interface ContactWidgetDelegate extends Delegate {

	/**
	 * Opens the contact picker.
	 */
	public void show();

	/**
	 * Adds a contact.
	 * 
	 * @return true when the contact was written
	 */
	public boolean create(String name, String number);

	/**
	 * @return true when no contact has this number
	 */
	public boolean isnew(String number);
}
