// Stand-in for ActiveAndroid (com.activeandroid), written from this app's use of it.
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;

/**
 * Base class of the stored models. Each row has an "Id" column; the other columns are the fields
 * marked with {@link com.activeandroid.annotation.Column}.
 */
public abstract class Model {

	/** Row id, null until the model is saved or when it was not loaded from the database. */
	Long mId = null;

	/**
	 * Inserts a new model, or updates the row it was loaded from. An insert dropped by a unique
	 * IGNORE conflict gives id -1.
	 */
	public final Long save() {
		TableInfo info = TableInfo.get(getClass());
		SQLiteDatabase db = info.openDatabase();
		if (mId == null) {
			mId = db.insert(info.getQuotedTableName(), null, info.toContentValues(this));
		} else {
			db.update(info.getQuotedTableName(), info.toContentValues(this), "\"Id\" = ?",
					new String[] { mId.toString() });
		}
		return mId;
	}
}
