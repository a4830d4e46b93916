// Stand-in for ActiveAndroid (com.activeandroid), written from this app's use of it.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the app's database and its transactions. Tables are made on first use of a model class
 * (see {@link TableInfo}).
 */
public final class ActiveAndroid {

	private static final String DATABASE_NAME = "Application.db";
	private static final int DATABASE_VERSION = 1;

	private static SQLiteOpenHelper sHelper;

	private ActiveAndroid() {
	}

	/**
	 * Opens the database of the given application. A second call (a new Application, as in a
	 * test run) closes the old database and forgets which tables were made.
	 */
	public static synchronized void initialize(Context context) {
		if (sHelper != null) {
			sHelper.close();
		}
		TableInfo.reset();
		sHelper = new SQLiteOpenHelper(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// tables are created lazily by TableInfo
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public static void beginTransaction() {
		getDatabase().beginTransaction();
	}

	public static void setTransactionSuccessful() {
		getDatabase().setTransactionSuccessful();
	}

	public static void endTransaction() {
		getDatabase().endTransaction();
		// A rolled back transaction also undoes a table made inside it: check the tables again.
		TableInfo.forgetCreated();
	}

	static synchronized SQLiteDatabase getDatabase() {
		if (sHelper == null) {
			throw new IllegalStateException("ActiveAndroid.initialize(Context) was not called");
		}
		return sHelper.getWritableDatabase();
	}
}
