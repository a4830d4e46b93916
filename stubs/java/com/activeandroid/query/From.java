// Stand-in for ActiveAndroid (com.activeandroid), written from this app's use of it.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The table part of a select or delete. The where clause's "?" take the arguments as bound
 * parameters.
 */
public final class From {

	private final TableInfo mTable;
	private final boolean mDelete;
	private String mWhere = null;
	private String[] mArguments = null;
	private String mOrderBy = null;

	From(Class<? extends Model> table, boolean delete) {
		mTable = TableInfo.get(table);
		mDelete = delete;
	}

	public From where(String clause, Object... args) {
		mWhere = clause;
		mArguments = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			mArguments[i] = String.valueOf(args[i]);
		}
		return this;
	}

	public From orderBy(String orderBy) {
		mOrderBy = orderBy;
		return this;
	}

	/**
	 * Runs the query and returns its models in query order; a delete returns null.
	 */
	public <T extends Model> List<T> execute() {
		SQLiteDatabase db = mTable.openDatabase();
		if (mDelete) {
			db.delete(mTable.getQuotedTableName(), mWhere, mArguments);
			return null;
		}
		return query(db, null);
	}

	/**
	 * Returns the first model of the query, or null when there is none.
	 */
	public <T extends Model> T executeSingle() {
		List<T> list = query(mTable.openDatabase(), "1");
		return list.isEmpty() ? null : list.get(0);
	}

	private <T extends Model> List<T> query(SQLiteDatabase db, String limit) {
		StringBuilder sql = new StringBuilder("SELECT * FROM ").append(mTable.getQuotedTableName());
		if (mWhere != null) {
			sql.append(" WHERE ").append(mWhere);
		}
		if (mOrderBy != null) {
			sql.append(" ORDER BY ").append(mOrderBy);
		}
		if (limit != null) {
			sql.append(" LIMIT ").append(limit);
		}
		List<T> list = new ArrayList<T>();
		Cursor cursor = db.rawQuery(sql.toString(), mArguments);
		try {
			while (cursor.moveToNext()) {
				list.add(mTable.<T>load(cursor));
			}
		} finally {
			cursor.close();
		}
		return list;
	}
}
