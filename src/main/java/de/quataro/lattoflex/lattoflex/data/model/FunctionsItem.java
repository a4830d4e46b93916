/*
 * ActiveAndroid model for one row of the functions table: an app function's title, text and
 * sorting value, identified by its unique uid.
 */
package de.quataro.lattoflex.lattoflex.data.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "functions")
public class FunctionsItem extends Model {
    /**
     * A later import with the same uid overwrites the whole row.
     */
    @Column(name = "uid", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    public int uid;

    @Column(name = "title")
    public String title;

    @Column(name = "sorting")
    public int sorting;

    @Column(name = "text")
    public String text;
}
