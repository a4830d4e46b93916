// Stand-in for ActiveAndroid (com.activeandroid), written from this app's use of it.
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * Start of a delete: new Delete().from(Type.class).execute() removes every row.
 */
public final class Delete {

	public From from(Class<? extends Model> table) {
		return new From(table, true);
	}
}
