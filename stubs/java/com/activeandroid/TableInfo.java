// Stand-in for ActiveAndroid (com.activeandroid), written from this app's use of it.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Table name and columns of a model class, read from its annotations. The table is made with
 * "CREATE TABLE IF NOT EXISTS" the first time the class is used. Column fields may be int, long
 * or String.
 */
public final class TableInfo {

	private static final Map<Class<?>, TableInfo> sInfos = new HashMap<Class<?>, TableInfo>();

	private final Class<? extends Model> mType;
	private final String mTableName;
	private final List<Field> mFields = new ArrayList<Field>();
	private volatile boolean mCreated = false;

	private TableInfo(Class<? extends Model> type) {
		mType = type;
		mTableName = type.getAnnotation(Table.class).name();
		for (Field field : type.getDeclaredFields()) {
			if (field.isAnnotationPresent(Column.class)) {
				field.setAccessible(true);
				mFields.add(field);
			}
		}
	}

	public static synchronized TableInfo get(Class<? extends Model> type) {
		TableInfo info = sInfos.get(type);
		if (info == null) {
			info = new TableInfo(type);
			sInfos.put(type, info);
		}
		return info;
	}

	static synchronized void reset() {
		sInfos.clear();
	}

	static synchronized void forgetCreated() {
		for (TableInfo info : sInfos.values()) {
			info.mCreated = false;
		}
	}

	/** The database, with this table made. */
	public SQLiteDatabase openDatabase() {
		SQLiteDatabase db = ActiveAndroid.getDatabase();
		// No lock is held here: the statement may wait for another thread's transaction.
		if (!mCreated) {
			db.execSQL(getCreateSql());
			mCreated = true;
		}
		return db;
	}

	public String getQuotedTableName() {
		return quote(mTableName);
	}

	private String getCreateSql() {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
		sql.append(quote(mTableName)).append(" (\"Id\" INTEGER PRIMARY KEY AUTOINCREMENT");
		for (Field field : mFields) {
			Column column = field.getAnnotation(Column.class);
			sql.append(", ").append(quote(column.name())).append(' ').append(sqlType(field));
			if (column.unique()) {
				sql.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict().name());
			}
		}
		return sql.append(')').toString();
	}

	ContentValues toContentValues(Model model) {
		ContentValues values = new ContentValues();
		try {
			for (Field field : mFields) {
				String name = field.getAnnotation(Column.class).name();
				Class<?> type = field.getType();
				if (type == int.class) {
					values.put(name, field.getInt(model));
				} else if (type == long.class) {
					values.put(name, field.getLong(model));
				} else {
					values.put(name, (String) field.get(model));
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		return values;
	}

	/** Makes a model from the cursor's current row. */
	public <T extends Model> T load(Cursor cursor) {
		try {
			@SuppressWarnings("unchecked")
			T model = (T) mType.newInstance();
			model.mId = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
			for (Field field : mFields) {
				int index = cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).name());
				Class<?> type = field.getType();
				if (type == int.class) {
					field.setInt(model, cursor.getInt(index));
				} else if (type == long.class) {
					field.setLong(model, cursor.getLong(index));
				} else {
					field.set(model, cursor.isNull(index) ? null : cursor.getString(index));
				}
			}
			return model;
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private static String sqlType(Field field) {
		Class<?> type = field.getType();
		if (type == int.class || type == long.class) {
			return "INTEGER";
		}
		if (type == String.class) {
			return "TEXT";
		}
		throw new IllegalArgumentException("Unsupported column type " + type + " of " + field);
	}

	private static String quote(String name) {
		return "\"" + name + "\"";
	}
}
