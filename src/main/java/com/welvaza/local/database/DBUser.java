/*
 * Column-name constants for a login table; the nested class also inherits BaseColumns' _ID and
 * _COUNT.
 */
package com.welvaza.local.database;

import android.provider.BaseColumns;

/**
 * 用户登入用数据库包含：用户名和密码
 */
public final class DBUser {
	public DBUser() {
	}

	public static final class dbUser implements BaseColumns {
		public static final String USERNAME = "username";
		public static final String PASSWORD = "password";
	}
}
