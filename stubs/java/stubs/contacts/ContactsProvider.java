// Stands in for Android's contacts provider (authority com.android.contacts): ContactsContract data rows
// (emails and phone numbers) and the device owner's profile, read from stubs/contacts.txt into an
// in-memory SQLite database that answers the queries.
package stubs.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ContactsProvider extends ContentProvider {
	static final String CONTACTS = "contacts.txt";

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT, photo_thumb_uri TEXT,"
				+ " mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, sort_key TEXT)");
		db.execSQL("CREATE TABLE profile (_id INTEGER PRIMARY KEY, display_name TEXT, display_name_alt TEXT)");
		try {
			for (String line : Files.readAllLines(Paths.get(System.getProperty("stubs.dir", "stubs"), CONTACTS),
					StandardCharsets.UTF_8)) {
				String[] f = line.split("\t");
				if (line.startsWith("#") || f.length < 2) {
					continue;
				}
				ContentValues row = new ContentValues();
				row.put("display_name", f[1]);
				if (f[0].equals("profile")) {
					db.insert("profile", null, row);
					continue;
				}
				row.put("lookup", f[1]);
				row.put("sort_key", f[1]);
				row.put("mimetype", f[0].equals("email") ? Email.CONTENT_ITEM_TYPE : Phone.CONTENT_ITEM_TYPE);
				row.put("data1", f[2]);
				row.put("data2", f[3]);
				row.put("data3", f.length > 4 ? f[4] : null);
				db.insert("data", null, row);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return true;
	}

	// content://com.android.contacts/profile gives the profile row, any other URI the data rows
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Only the first path segment counts, so a data/phones or data/emails URI still gives
		// every data row, emails and phones alike, while the real provider limits the rows to that
		// kind.
		String table = uri.getPathSegments().get(0).equals("profile") ? "profile" : "data";
		return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public void shutdown() {
		db.close();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Writes change nothing here (null or 0), unlike the real provider, which stores them.
	 */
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
