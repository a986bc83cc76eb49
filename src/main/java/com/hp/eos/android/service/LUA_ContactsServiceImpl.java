/*
 * Reads phone contacts for Lua scripts and tells registered watchers when the system contacts data
 * changes. load asks for the contacts permission. getPhoneContacts then queries every phone row,
 * merges rows by display name into Contcat objects sorted by name, and refills the shared list
 * that getAll returns before the Lua callback runs. The constructor registers a ContentObserver on
 * the contacts URI whose callbacks call each valid change watcher with no arguments.
 */
package com.hp.eos.android.service;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import com.hp.eos.android.context.PermissionHelper;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.luajava.LuaFunction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

public class LUA_ContactsServiceImpl extends AbstractLuaTableCompatible implements IService {

	/**
	 * Set to true once the phone query returns a cursor; the load callback receives it.
	 */
	private boolean isSuccess=false;
	@Override
	public boolean singleton() {
		return true;
	}

	private Set<LuaFunction> watchers = new HashSet<LuaFunction>();

	/**
	 * getAll hands out this same list, and each query clears and refills it in place, so holders
	 * of the list see the new contents.
	 */
	ArrayList list=new ArrayList();

	public ArrayList getAll(){
		return list;
	}
	public LUA_ContactsServiceImpl() {

		RuntimeContext.getRootActivity().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mObserver);
	}

	/**
	 * Ignored unless luafunc is a LuaFunction. Once the contacts permission is granted, the query
	 * runs synchronously inside the permission callback and the function is called afterwards. A
	 * refused permission calls nothing.
	 */
	public void load(final Object luafunc){
		if(luafunc!=null&& luafunc instanceof LuaFunction) {
			PermissionHelper permissionHelper=new PermissionHelper();
			permissionHelper.checkPermission(RuntimeContext.getCurrentActivity(), new PermissionHelper.PermissionHelperListener() {
				@Override
				public void getPermissionSuccess(int permission) {
					getPhoneContacts();
					((LuaFunction) luafunc).executeWithoutReturnValue(this,isSuccess);
				}

				@Override
				public void getPermissionFail(int permission) {

				}
			},PermissionHelper.CONTACTS);
		}
	}

	private static final int PHONES_DISPLAY_NAME_INDEX = 0;
	private static final int PHONES_NUMBER_INDEX = 1;
	/**
	 * The two index constants are positions in this projection, so reordering it means changing
	 * them too.
	 */
	private static final String[] PHONES_PROJECTION = new String[] {
			Phone.DISPLAY_NAME, Phone.NUMBER, Phone.CONTACT_ID };

	private ArrayList getPhoneContacts() {
		ContentResolver resolver = RuntimeContext.getRootActivity().getContentResolver();
		list.clear();
		Cursor phoneCursor = resolver.query(Phone.CONTENT_URI,PHONES_PROJECTION, null, null,null);

		// Keyed by display name, so rows sharing a name merge and values() come out in name order.
		// For example, rows (Ann, 1), (Bob, 3), (Ann, 2) give Ann with [1, 2], then Bob with [3].
		TreeMap<String,Contcat> lists = new TreeMap<String,Contcat>();

		Contcat hm;
		if (phoneCursor != null) {
			while (phoneCursor.moveToNext()) {

				String phoneNumber = phoneCursor.getString(PHONES_NUMBER_INDEX);
				// Rows without a number are skipped, so a contact with no number never appears.
				if (TextUtils.isEmpty(phoneNumber))
					continue;
				// 得到联系人名称
				String contactName = phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX);
				if(lists.get(contactName)!=null){
					hm = lists.get(contactName);
					ArrayList<String> phone = hm.getPhones();
					phone.add(phoneNumber);
					lists.put(contactName,hm);
				}else{
					hm = new Contcat();
					ArrayList<String> phone = new ArrayList<String>();
					phone.add(phoneNumber);
					hm.setFullName(contactName);
					hm.phones.add(phoneNumber);
					lists.put(contactName, hm);
				}

			}
			isSuccess=true;

			phoneCursor.close();
		}

		list.addAll(lists.values());
		return list;
	}




	public void addChangeWatcher(Object luafunc)
	{
		if (luafunc instanceof LuaFunction)
			watchers.add((LuaFunction)luafunc);
	}

	/**
	 * The handler is on the main looper, so onChange runs on the main thread. The copy lets
	 * invalid watchers be removed from the set during the loop.
	 */
	public ContentObserver mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {

		@Override
		public void onChange(boolean selfChange) {
			Set<LuaFunction> list = new HashSet<LuaFunction>(watchers);
			for (LuaFunction watcher : list) {
				if (watcher.isValid()) {
					watcher.executeWithoutReturnValue();
				} else {
					watchers.remove(watcher);
				}
			}

		}
	};

	/**
	 * One entry per display name, holding every non-empty number found for it, in query order.
	 */
	public class Contcat extends AbstractLuaTableCompatible{
		ArrayList<String>phones;
		public String fullName;
		public Contcat(){
			phones=new ArrayList<String>();
		}
		public ArrayList<String> getPhones() {
			return phones;
		}
		public void setPhones(ArrayList<String> phones) {
			this.phones = phones;
		}

		public String getFullName() {
			return fullName;
		}
		public void setFullName(String fullName) {
			this.fullName = fullName;
		}

	}


}
