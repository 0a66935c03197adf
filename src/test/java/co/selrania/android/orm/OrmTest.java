/*
 * Runs the ORM against a database named test. setUp gets the Band and Gig repositories from one
 * BaseDatabaseManager. The tests store entities, query them with filters and ordering, follow
 * relations, run raw repository SQL, delete rows, read rows through CursorCollection, and parse
 * the date and image-set types. names turns a cursor into band names in row order, which is how
 * most query results are compared.
 */
package co.selrania.android.orm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import co.selrania.android.collections.collections.observable.CursorCollection;
import co.selrania.android.orm.base.BaseDatabaseManager;
import co.selrania.android.orm.base.BaseRepository;
import co.selrania.android.orm.query.filter.AndFilter;
import co.selrania.android.orm.query.filter.EqualsFilter;
import co.selrania.android.orm.query.filter.InFilter;
import co.selrania.android.orm.type.ISO8601Date;
import co.selrania.android.orm.type.ImageSet;
import co.selrania.android.orm.util.Order;
import co.selrania.android.orm.util.OrderBy;

import com.google.gson.Gson;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OrmTest {

    private BaseDatabaseManager dbm;
    private Band.BandRepository bands;
    private BaseRepository<Gig> gigs;

    @Before
    public void setUp() {
        dbm = new BaseDatabaseManager(RuntimeEnvironment.getApplication(), "test");
        // The manager returns the repositoryClass named in @Entity, so the cast holds, and later
        // calls return the same instance.
        bands = (Band.BandRepository) dbm.getRepository(Band.class);
        gigs = dbm.getRepository(Gig.class);
    }

    private static List<String> names(Cursor cursor, BaseRepository<Band> repository) {
        List<String> names = new ArrayList<>();
        for (Band band : repository.getObjectListFromCursor(cursor)) {
            names.add(band.name);
        }
        return names;
    }

    @Test
    public void storesReadsAndUpdatesThroughHooks() {
        Band band = new Band(7, "Alpha", 2, true);
        band.related = Arrays.asList(3, 4);
        // The JSON keys are image widths, and getUrl picks an image by width, as traced in
        // typesReadTheApiForms.
        band.image = new Gson().fromJson("{\"300\":\"s.jpg\",\"900\":\"l.jpg\"}", ImageSet.class);
        bands.addOrUpdate(band);
        assertSame(bands, dbm.getRepository(Band.class));

        Band stored = bands.findById("7");
        assertEquals("Alpha", stored.name);
        assertEquals(2, stored.priority);
        assertTrue(stored.published);
        assertEquals(Arrays.asList(3, 4), stored.related); // @PrePersist wrote the column, @PostLoad read it
        // 301 is above 300, so the smallest width at least 301 is 900 and l.jpg is returned.
        assertEquals("l.jpg", stored.image.getUrl(301));
        assertTrue(bands.exists("7"));
        assertFalse(bands.exists("8"));
        // select returns null for a missing id rather than failing.
        assertNull(bands.select("8"));

        stored.name = "Alpha 2";
        stored.published = null;
        stored.related = null;
        bands.addOrUpdate(stored);
        assertEquals(1, stored.hookRuns); // the hook ran once, as @PreUpdate
        Band updated = bands.findById("7");
        assertEquals("Alpha 2", updated.name);
        assertNull(updated.published);
        // related was null, so the hook stored null, and @PostLoad then left related null.
        assertNull(updated.related);

        bands.addOrReplace(new Band(7, "Beta", 0, false));
        assertEquals("Beta", bands.findById("7").name);
        // addOrReplace replaced row 7 instead of adding one, so there is one row. countBy(null)
        // counts with no filter.
        assertEquals(1, bands.countBy(null));
    }

    @Test
    public void queriesFilterAndOrder() {
        bands.addOrUpdate(new Band(1, "Cee", 1, true));
        bands.addOrUpdate(new Band(2, "Bee", 1, true));
        bands.addOrUpdate(new Band(3, "Ay", 2, true));
        bands.addOrUpdate(new Band(4, "Dee", 0, false));
        bands.addOrUpdate(new Band(5, "Eee", 0, null));

        // published "1" keeps ids 1, 2 and 3 (4 is false and 5 is null), and the InFilter also
        // allows only ids 1 to 4. Sorting by priority and then name gives Bee and Cee at 1, then
        // Ay at 2.
        Cursor cursor = bands.select()
                .where(new AndFilter(new EqualsFilter("published", "1"), new InFilter("_id", Arrays.asList("1", "2", "3", "4"))))
                .orderBy(OrderBy.create("priority", Order.ASC), OrderBy.create("name", Order.ASC))
                .cursor();
        assertEquals(Arrays.asList("Bee", "Cee", "Ay"), names(cursor, bands));
        // An empty InFilter matches no rows instead of failing.
        assertEquals(0, bands.select().where(new InFilter("_id", Collections.emptyList())).count());
        // A null value matches only the row whose published is null, Eee.
        assertEquals(1, bands.select().where(new EqualsFilter("published", null)).count());
        // The number 0 matches the row stored with false, Dee.
        assertEquals("Dee", bands.select().where(new EqualsFilter("published", 0)).first().name);
        assertNull(bands.select().where(new EqualsFilter("name", "Zed")).first());

        HashMap<String, String> filter = new HashMap<>();
        filter.put("priority", "1");
        // Cee and Bee are the two rows with priority 1.
        assertEquals(2, bands.countBy(filter));
        assertEquals(Arrays.asList("Ay", "Bee", "Cee", "Dee", "Eee"),
                names(bands.cursorFindBy(new HashMap<>(), OrderBy.create("name", Order.ASC)), bands));
    }

    @Test
    public void relationsLoadOnFirstUse() {
        bands.addOrUpdate(new Band(1, "Alpha", 0, true));
        gigs.addOrUpdate(new Gig(10, "1", true, "2000-01-01T22:00:00+0100"));
        gigs.addOrUpdate(new Gig(11, "1", false, "2000-01-01T21:00:00+0100"));
        gigs.addOrUpdate(new Gig(12, null, true, "2000-01-01T20:00:00+0100"));

        assertEquals("Alpha", gigs.findById("10").band.get().name);
        assertNull(gigs.findById("12").band.get());

        Band band = bands.findById("1");
        gigs.addOrUpdate(new Gig(13, "1", true, "2000-01-01T23:00:00+0100"));
        // Gigs 10, 11 and 13 carry band_id 1, including the unshown gig 11 and gig 13, added after
        // findById. The count of 3 shows the list is read on first access, not when the band was
        // loaded.
        assertEquals(3, band.gigs.size());
    }

    @Test
    public void repositorySqlRunsOnTheTablesTheOrmMade() {
        bands.addOrUpdate(new Band(1, "Alpha", 0, true));
        bands.addOrUpdate(new Band(2, "Beta", 0, true));
        gigs.addOrUpdate(new Gig(10, "1", true, "2000-01-01T22:00:00+0100"));
        gigs.addOrUpdate(new Gig(11, "1", false, "2000-01-01T21:00:00+0100"));
        gigs.addOrUpdate(new Gig(12, "1", true, "2000-01-01T20:00:00+0100"));
        gigs.addOrUpdate(new Gig(13, "2", true, "2000-01-01T19:00:00+0100"));

        // Of Alpha's gigs 10, 11 and 12, the unshown 11 is dropped, and 13 belongs to Beta. Gig 12
        // at 20:00 comes before gig 10 at 22:00.
        List<Gig> shown = gigs.getObjectListFromCursor(bands.cursorFindShownGigs("Alpha"));
        assertEquals(2, shown.size());
        assertEquals(12, shown.get(0).id);
        assertEquals("2000-01-01T20:00:00+0100", shown.get(0).start_time.toString());
        assertEquals(10, shown.get(1).id);
    }

    @Test
    public void deletesByIdFilterAndAll() {
        for (int i = 1; i <= 5; i++) {
            // i % 2 gives priorities 1, 0, 1, 0, 1 for B1 to B5.
            bands.addOrUpdate(new Band(i, "B" + i, i % 2, true));
        }
        bands.deleteById(1);
        bands.deleteByFilter(new EqualsFilter("name", "B2"));
        // With B1 and B2 already gone, this removes B3 and B5, which have priority 1, leaving B4.
        bands.delete().where(new EqualsFilter("priority", 1)).run();
        assertEquals(Arrays.asList("B4"), names(bands.cursorFindAll(), bands));
        bands.deleteAll();
        assertTrue(bands.findAll().isEmpty());
    }

    @Test
    public void cursorCollectionReadsRowsOnDemand() {
        bands.addOrUpdate(new Band(1, "Bee", 0, true));
        bands.addOrUpdate(new Band(2, "Ay", 0, true));
        // Ordered by name, the rows are Ay at index 0 and Bee at index 1.
        CursorCollection<Band> collection = new CursorCollection<>(bands,
                bands.cursorFindBy(new HashMap<>(), OrderBy.create("name", Order.ASC)));
        assertEquals(2, collection.size());
        assertEquals(2, collection.getSize());
        assertEquals("Bee", collection.getItem(1).name);
        // An index past the end returns null rather than throwing.
        assertNull(collection.getItem(2));
        List<String> names = new ArrayList<>();
        for (Band band : collection) {
            names.add(band.name);
        }
        assertEquals(Arrays.asList("Ay", "Bee"), names);
        collection.close();
        assertTrue(collection.getCursor().isClosed());

        // A null cursor behaves as an empty collection.
        CursorCollection<Band> empty = new CursorCollection<>(bands, null);
        assertEquals(0, empty.size());
        assertFalse(empty.iterator().hasNext());
    }

    @Test
    public void typesReadTheApiForms() throws ParseException {
        // 20:00 at +0100 is 19:00 UTC, the same instant as the Z form below.
        long instant = ISO8601Date.ISO8601.toCalendar("2000-01-01T20:00:00+0100").getTimeInMillis();
        assertEquals(instant, ISO8601Date.ISO8601.toCalendar("2000-01-01T19:00:00Z").getTimeInMillis());
        Calendar calendar = ISO8601Date.ISO8601.toCalendar("2000-01-01T21:00:00.250+02:00");
        // 21:00:00.250 at +02:00 is 19:00:00.250 UTC, so this equality holds only because parsing
        // drops the fractional seconds.
        assertEquals(instant, calendar.getTimeInMillis());
        // The calendar comes back in the default time zone, not the offset written in the string.
        assertEquals(TimeZone.getDefault(), calendar.getTimeZone());
        try {
            // A string with no time part throws ParseException.
            ISO8601Date.ISO8601.toCalendar("2000-01-01");
            throw new AssertionError("no ParseException");
        } catch (ParseException expected) {
        }

        ImageSet images = new Gson().fromJson("{\"900\":\"l.jpg\",\"300\":\"s.jpg\"}", ImageSet.class);
        // getUrl returns the smallest width at least the request, so 100 gives the 300 image. When
        // no width is big enough, as with 2000, it gives the largest, and -1 also gives the
        // largest. An empty set gives null.
        assertEquals("s.jpg", images.getUrl(100));
        assertEquals("l.jpg", images.getUrl(2000));
        assertEquals("l.jpg", images.getUrl(-1));
        assertNull(new ImageSet().getUrl(-1));
        // Gson reads the start_time text into an ISO8601Date, whose toString returns the same text
        // with its offset.
        Gig gig = new Gson().fromJson("{\"id\":3,\"start_time\":\"2000-01-01T20:00:00+0100\"}", Gig.class);
        assertEquals("2000-01-01T20:00:00+0100", gig.start_time.toString());
    }
}
