// Stand-in for ActiveAndroid (com.activeandroid), written from this app's use of it.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a model field as a table column. A unique column gets
 * "UNIQUE ON CONFLICT &lt;onUniqueConflict&gt;" in its table definition.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {

	public enum ConflictAction {
		FAIL, IGNORE, REPLACE
	}

	String name();

	boolean unique() default false;

	ConflictAction onUniqueConflict() default ConflictAction.FAIL;
}
