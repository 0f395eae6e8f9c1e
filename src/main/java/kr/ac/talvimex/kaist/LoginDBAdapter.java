/*
 * Keeps the logged-in account in a one-table SQLite database. InsertLoginData deletes every row
 * before inserting, so at most one row remains after it. Each method opens the database and closes
 * the helper before returning, so callers do no cleanup.
 */
package kr.ac.talvimex.kaist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** 로그인한 계정 (SQLite) */
public class LoginDBAdapter extends SQLiteOpenHelper {
	private static final String TABLE = "login_info";

	public LoginDBAdapter(Context context) {
		super(context, "libtech_login.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Both columns are TEXT and have no key; a single row is kept only by InsertLoginData's
		// delete.
		db.execSQL("CREATE TABLE " + TABLE + " (l_user_id TEXT, l_user_pw TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void InsertLoginData(String userId, String userPw) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE, null, null);
		ContentValues values = new ContentValues();
		values.put("l_user_id", userId);
		values.put("l_user_pw", userPw);
		db.insert(TABLE, null, values);
		close();
	}

	/**
	 * column should be l_user_id or l_user_pw, since query throws on an unknown column; an empty
	 * table yields an empty string.
	 */
	public String SelectLoginData(String column) {
		String value = "";
		Cursor cursor = getReadableDatabase().query(TABLE, new String[] { column }, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			value = cursor.getString(0);
		}
		cursor.close();
		close();
		return value;
	}

	public void DeleteLoginData() {
		getWritableDatabase().delete(TABLE, null, null);
		close();
	}
}
