package com.welvaza.local.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.entity.User;
import com.welvaza.local.database.DBUser.dbUser;

import java.util.ArrayList;
import java.util.List;

/**
 * 登录历史（用户名即IP，和密码），表列取自 DBUser.dbUser
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "user.db";
	private static final String TABLE = "user";

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (" + dbUser._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ dbUser.USERNAME + " TEXT UNIQUE, " + dbUser.PASSWORD + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public List<User> queryAllUserNameByList() {
		return query(null, null);
	}

	/**
	 * 模糊查询：用户名包含 text 的记录
	 */
	public List<User> queryAllUserNameByListByUserName(String text) {
		return query(dbUser.USERNAME + " LIKE ?", new String[] { "%" + text + "%" });
	}

	private List<User> query(String selection, String[] args) {
		List<User> users = new ArrayList<User>();
		Cursor cur = getReadableDatabase().query(TABLE, new String[] { dbUser.USERNAME, dbUser.PASSWORD },
				selection, args, null, null, dbUser._ID + " DESC");
		while (cur.moveToNext()) {
			users.add(new User(cur.getString(0), cur.getString(1)));
		}
		cur.close();
		return users;
	}

	public void insertOrUpdate(String name, String pwd) {
		ContentValues values = new ContentValues();
		values.put(dbUser.USERNAME, name);
		values.put(dbUser.PASSWORD, pwd);
		getWritableDatabase().replace(TABLE, null, values);
	}

	public void delete(String name) {
		getWritableDatabase().delete(TABLE, dbUser.USERNAME + "=?", new String[] { name });
	}

	public void deleteAll() {
		getWritableDatabase().delete(TABLE, null, null);
	}
}
