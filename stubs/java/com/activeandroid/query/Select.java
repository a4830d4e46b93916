// Stand-in for ActiveAndroid (com.activeandroid), written from this app's use of it.
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * Start of a query: new Select().from(Type.class).where(...).orderBy(...).execute().
 */
public final class Select {

	public From from(Class<? extends Model> table) {
		return new From(table, false);
	}
}
