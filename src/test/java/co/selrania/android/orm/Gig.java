/*
 * Test entity for the Gig table, whose band_id column holds a Band's id in the string form
 * Band.getId returns. The @ManyToOne field resolves that id to a LazyEntity<Band>, and Band's
 * @OneToMany gigs list reads the same column from the other side. The constructor parses the start
 * time text into an ISO8601Date.
 */
package co.selrania.android.orm;

import co.selrania.android.orm.annotation.Column;
import co.selrania.android.orm.annotation.Entity;
import co.selrania.android.orm.annotation.ManyToOne;
import co.selrania.android.orm.annotation.PrimaryKey;
import co.selrania.android.orm.base.BaseDatabaseManager;
import co.selrania.android.orm.base.BaseEntity;
import co.selrania.android.orm.base.BaseRepository;
import co.selrania.android.orm.base.LazyEntity;
import co.selrania.android.orm.type.ISO8601Date;

/** A test entity in the form of the Java entities (Poi). */
@Entity(repositoryClass = Gig.GigRepository.class)
public class Gig implements BaseEntity {
    @PrimaryKey
    @Column
    public int id;
    @Column
    public String band_id;
    @Column
    public boolean shown;
    @Column
    public ISO8601Date start_time;
    @ManyToOne(mappedBy = "band_id")
    public transient LazyEntity<Band> band;

    Gig() {
    }

    Gig(int id, String bandId, boolean shown, String startTime) {
        this.id = id;
        this.band_id = bandId;
        this.shown = shown;
        // The text keeps its offset, and toString gives it back unchanged, as the SQL test
        // asserts.
        this.start_time = new ISO8601Date(startTime);
    }

    @Override
    public String getId() {
        return String.valueOf(id);
    }

    public static class GigRepository extends BaseRepository<Gig> {
        public GigRepository(BaseDatabaseManager databaseManager) {
            super(databaseManager);
        }
    }
}
