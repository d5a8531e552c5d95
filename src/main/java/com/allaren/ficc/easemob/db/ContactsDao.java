/*
 * Stores contacts (name, uid, nick, avatar) in a local SQLite table and reads them back as a map
 * keyed by name. One shared instance, obtained through getInstance, holds the open helper and a
 * single db field. Each data method calls openDatabase, runs its write inside a transaction, then
 * calls closeDatabase. A reference counter makes the underlying database close only when the last
 * open call has been matched. Data methods are synchronized on the instance, and exceptions are
 * printed and swallowed rather than thrown to the caller.
 */
package com.allaren.ficc.easemob.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.allaren.ficc.model.Contact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@Deprecated
public class ContactsDao {

	private static final String TAG = "UserDao_recentchat_user";

	public static final String TABLE_NAME = "uers";

	public static final String COLUMN_NAME_ID = "username";

	public static final String COLUMN_NAME_TSID = "ts_id";

	public static final String COLUMN_NAME_TYPE = "type";

	public static final String COLUMN_NAME_NICK = "nick";
	public static final String COLUMN_NAME_AVATAR = "avatar";

	private static DbOpenHelper helper;

	private static ContactsDao contactsDao = null;

	private SQLiteDatabase db;
	/**
	 * Counts openDatabase calls not yet matched by closeDatabase. The database is fetched when the
	 * count goes from 0 to 1 and closed when it falls back to 0.
	 */
	private AtomicInteger mOpenCounter = new AtomicInteger();

	private ContactsDao() {

	}

	/**
	 * Only the first call creates the DAO and its helper, so the context passed to later calls is
	 * ignored. The helper gets the application context rather than the caller's context, so it
	 * holds no short-lived component.
	 */
	public synchronized static ContactsDao getInstance(Context context) {
		if (contactsDao == null) {
			contactsDao = new ContactsDao();
			helper = new DbOpenHelper(context.getApplicationContext());
		}
		return contactsDao;
	}

	/**
	 * Nested openers reuse the same db. If getWritableDatabase throws, the counter has already
	 * been incremented and the previous db value, possibly null, is returned.
	 */
	public synchronized SQLiteDatabase openDatabase() {
		try {
			if (mOpenCounter.incrementAndGet() == 1) {
				db = helper.getWritableDatabase();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return db;
	}

	/**
	 * Each openDatabase needs exactly one matching call here. For example, two opens followed by
	 * one close leave the count at 1 and the database open.
	 */
	public synchronized void closeDatabase() {
		try {
			int c = mOpenCounter.decrementAndGet();
			if (c == 0 && db != null && db.isOpen()) {
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	};

	/**
	 * With cover set, the table is emptied inside the same transaction, so the list replaces the
	 * stored set as a whole; without it, rows are merged. A null or empty list returns at once and
	 * leaves the table untouched, even when cover is true.
	 */
	public synchronized void saveContactList(List<Contact> contactList, boolean cover) {
		if (contactList == null || contactList.size() == 0) {
			return;
		}
		try {

			db = openDatabase();
			db.beginTransaction();
			if (cover)
				db.delete(TABLE_NAME, null, null);
			for (Contact userRecent : contactList) {
				ContentValues values = new ContentValues();
				values.put(COLUMN_NAME_ID, userRecent.getName());
				// Null fields are left out of values. Because replace deletes the conflicting row
				// and inserts a new one, an omitted column ends up NULL rather than keeping its
				// old value.
				if (userRecent.getNick() != null)
					values.put(COLUMN_NAME_NICK, userRecent.getNick());
				if (userRecent.getHead() != null)
					values.put(COLUMN_NAME_AVATAR, userRecent.getHead());
				if (userRecent.getUid() != null)
					values.put(COLUMN_NAME_TSID, userRecent.getUid());
				db.replace(TABLE_NAME, null, values);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Ending the transaction without setTransactionSuccessful rolls it back, so a failure
			// on any one contact discards the whole batch, including the cover delete.
			try {
				db.endTransaction();
				closeDatabase();
			} catch (Exception e) {
			}
		}
	}


	/**
	 * Returns an empty map when the table is empty or the query fails. Keys cannot collide,
	 * because username is the table's primary key.
	 */
	synchronized public Map<String, Contact> getContactList() {

		Map<String, Contact> users = new HashMap<String, Contact>();
		Cursor cursor = null;
		try {

			db = openDatabase();
			cursor = db.rawQuery("select * from " + TABLE_NAME ,
					null);

			if (cursor != null) {

				while (cursor.moveToNext()) {
					String username = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ID));
					String uid = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_TSID));
					String type = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_TYPE));
					String nick = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_NICK));
					String avatar = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_AVATAR));

					Contact userRecent = new Contact();
					userRecent.setName(username);
					userRecent.setUid(uid);
					userRecent.setNick(nick);
					userRecent.setHead(avatar);
					users.put(username, userRecent);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			try {
				cursor.close();
				closeDatabase();
			} catch (Exception e) {
			}

		}
		return users;
	}

	/**
	 * A null or empty id returns true without touching the database. delete returns a row count,
	 * so result stays -1 only when an exception occurs before the assignment. An id that matches
	 * no row therefore still yields true.
	 */
	public synchronized boolean deleteContact(String contactid) {
		if (!TextUtils.isEmpty(contactid)) {
			long result = -1;
			try {

				db = openDatabase();
				db.beginTransaction();
				result = db.delete(TABLE_NAME, COLUMN_NAME_ID + "=?",
						new String[]{contactid});
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					db.endTransaction();
					closeDatabase();
				} catch (Exception e) {
				}
			}
			if (-1 != result) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Returns the contacts counted as not deleted: those with an empty name, or every contact when
	 * an exception occurs. A name that matches no row gives a count of 0 and is not reported.
	 */
	synchronized public List<Contact> deleteContacts(
			List<Contact> contactsList) {
		long currentResult = -1;
		List<Contact> failList = new ArrayList<Contact>();
		try {

			db = openDatabase();
			db.beginTransaction();
			for (Contact contact : contactsList) {
				if (!TextUtils.isEmpty(contact.getName())) {
					currentResult = db.delete(TABLE_NAME, COLUMN_NAME_ID
							+ "=?", new String[]{contact.getName()});
					if (-1 == currentResult) {
						failList.add(contact);
					}
				} else {
					failList.add(contact);
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {

			// The transaction rolls back on any exception, so the partial list is replaced by the
			// full input.
			failList.clear();
			failList.addAll(contactsList);
			e.printStackTrace();
		} finally {
			try {
				db.endTransaction();
				closeDatabase();
			} catch (Exception e) {
			}

		}
		return failList;
	}

	/**
	 * Returns true unless an exception prevents the delete from running.
	 */
	public synchronized boolean clearContacts() {
		long result = -1;
		try {

			db = openDatabase();
			db.beginTransaction();
			result = db.delete(TABLE_NAME, null, null);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				db.endTransaction();
				closeDatabase();
			} catch (Exception e) {
			}
		}
		if (-1 != result) {
			return true;
		}
		return false;
	}

	/**
	 * Unlike saveContactList, this skips empty strings as well as nulls. The result is the row id
	 * from replace, so false means replace reported -1 or an exception occurred.
	 */
	public synchronized boolean saveContact(Contact userRecent) {
		if (userRecent != null) {
			long result = -1;
			try {

				db = openDatabase();
				db.beginTransaction();

				ContentValues values = new ContentValues();
				values.put(COLUMN_NAME_ID, userRecent.getName());

				if (!TextUtils.isEmpty(userRecent.getUid()))
					values.put(COLUMN_NAME_TSID, userRecent.getUid());
				if (!TextUtils.isEmpty(userRecent.getNick()))
					values.put(COLUMN_NAME_NICK, userRecent.getNick());
				if (!TextUtils.isEmpty(userRecent.getHead()))
					values.put(COLUMN_NAME_AVATAR, userRecent.getHead());

				result = db.replace(TABLE_NAME, null, values);

				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					db.endTransaction();
					closeDatabase();
				} catch (Exception e) {
				}

			}
			if (-1 != result) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Not synchronized. It releases one open count, and only while db is currently open.
	 */
	public void closeDB() {
		try {
			if (db != null && db.isOpen()) {
				closeDatabase();
			}
		} catch (Exception e) {
		}
	}

}
