/*
 * Test entity that the ORM maps to a Band table, with an int id exposed as a string through getId.
 * related is not a column. The @PrePersist/@PreUpdate hook joins it into the private
 * related_ids_string column and counts its runs in hookRuns, and the @PostLoad hook splits that
 * column back into integers. gigs is filled through Gig's band_id column, and BandRepository adds
 * a raw SQL query over both tables.
 */
package co.selrania.android.orm;

import android.database.Cursor;
import android.text.TextUtils;

import co.selrania.android.orm.annotation.Column;
import co.selrania.android.orm.annotation.Entity;
import co.selrania.android.orm.annotation.OneToMany;
import co.selrania.android.orm.annotation.PostLoad;
import co.selrania.android.orm.annotation.PrePersist;
import co.selrania.android.orm.annotation.PreUpdate;
import co.selrania.android.orm.annotation.PrimaryKey;
import co.selrania.android.orm.base.BaseDatabaseManager;
import co.selrania.android.orm.base.BaseEntity;
import co.selrania.android.orm.base.BaseRepository;
import co.selrania.android.orm.type.ImageSet;

import java.util.ArrayList;
import java.util.List;

/** A test entity in the form of Artist: an int id beside getId(), a private column its hooks fill. */
@Entity(repositoryClass = Band.BandRepository.class)
public class Band implements BaseEntity {
    @Column
    @PrimaryKey
    public int id;
    @Column
    public String name;
    @Column
    public int priority;
    @Column
    public Boolean published;
    @Column
    public ImageSet image;
    @Column
    private String related_ids_string;
    /**
     * Not a column. Its stored form is related_ids_string; for example, [3, 4] is stored as "3,4".
     */
    public List<Integer> related;
    /**
     * Not a column, so a loaded Band starts at 0 and counts only the hook runs made on that
     * instance.
     */
    public int hookRuns;
    @OneToMany(mappedBy = "band_id")
    public transient List<Gig> gigs;

    Band() {
    }

    Band(int id, String name, int priority, Boolean published) {
        this.id = id;
        this.name = name;
        this.priority = priority;
        this.published = published;
    }

    @Override
    public String getId() {
        // For example, id 7 gives "7", the form findById and Gig.band_id use.
        return String.valueOf(id);
    }

    @PostLoad
    private void onPostLoad() {
        // A null column leaves related as it is, so a row saved with related null loads with
        // related null.
        if (related_ids_string != null) {
            related = new ArrayList<>();
            for (String id : related_ids_string.split(",")) {
                related.add(Integer.valueOf(id));
            }
        }
    }

    @PrePersist
    @PreUpdate
    public void onPrePersist() {
        // For example, [3, 4] becomes "3,4", and null stays null.
        related_ids_string = related == null ? null : TextUtils.join(",", related);
        hookRuns++;
    }

    public static class BandRepository extends BaseRepository<Band> {
        public BandRepository(BaseDatabaseManager databaseManager) {
            super(databaseManager);
        }

        /** Raw SQL as the app's repositories write it, on the tables and columns the ORM made. */
        public Cursor cursorFindShownGigs(String bandName) {
            // The SQL names Band._id, so it relies on mEntitySpec.name being Band and on the
            // primary key column being _id. bandName is bound through the ? placeholder, and the
            // rows come back with the earliest start_time first.
            return mDatabaseManager.getDatabase().rawQuery("SELECT Gig.* FROM Gig LEFT JOIN " + mEntitySpec.name
                    + " ON (Gig.band_id = Band._id) WHERE Band.name = ? AND Gig.shown = 1 ORDER BY Gig.start_time ASC",
                    new String[]{bandName});
        }
    }
}
