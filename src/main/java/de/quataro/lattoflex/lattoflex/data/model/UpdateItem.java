/*
 * Records, for each data type, when that type was last updated.
 */
package de.quataro.lattoflex.lattoflex.data.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "updates")
public class UpdateItem extends Model {
    /**
     * Unique with REPLACE, so one row per type.
     */
    @Column(name = "type", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    public String type;

    @Column(name = "timestamp")
    public long timestamp;
}
