/*
 * Each row of the "music" table is one song, and the song's album is kept only as cdTitle and
 * cdIndex.
 */
package de.quataro.lattoflex.lattoflex.data.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "music")
public class MusicItem extends Model {
    /**
     * An insert with a uid that is already stored is ignored, so the first row wins.
     */
    @Column(name = "uid", onUniqueConflict = Column.ConflictAction.IGNORE, unique = true)
    public int uid;

    @Column(name = "title")
    public String title;

    @Column(name = "sorting")
    public int sorting;

    @Column(name = "link")
    public String link;

    @Column(name = "cdTitle")
    public String cdTitle;

    @Column(name = "cdIndex")
    public int cdIndex;

    @Column(name = "downloadLocation")
    public String downloadLocation = "";
}
