/*
 * Checks that DatabaseStorage.select switches the database that get returns, by edition route
 * identifier and locale. A tag saved under one pair is not found under another locale, another
 * edition or the named "global" database. It is found again once the first pair is selected.
 */
package com.briterio.base.model.database;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import co.selrania.android.orm.base.BaseDatabaseManager;

import com.briterio.edition.model.database.entity.Edition;
import com.briterio.tags.entity.Tag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatabaseStorageTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void eachEditionAndLocaleHasItsOwnDatabaseBesideTheNamedOnes() {
        Edition edition2026 = edition("2026");
        // select is static and changes what later DatabaseStorage.get calls return, so each get
        // here reads the pair selected last.
        DatabaseStorage.select(edition2026, "en");
        Tag rock = new Tag();
        rock.id = "rock";
        DatabaseStorage.get(context).getRepository(Tag.class).addOrReplace(rock);

        DatabaseStorage.select(edition2026, "nl");
        assertNull(findRock(DatabaseStorage.get(context)));
        DatabaseStorage.select(edition("2027"), "en");
        assertNull(findRock(DatabaseStorage.get(context)));
        // The named database is opened with getDatabase and is checked to be separate from the
        // edition databases.
        assertNull(findRock(DatabaseStorage.getDatabase(context, "global", null)));

        DatabaseStorage.select(edition2026, "en");
        assertNotNull(findRock(DatabaseStorage.get(context)));
    }

    private static Tag findRock(BaseDatabaseManager database) {
        return database.getRepository(Tag.class).findById("rock");
    }

    private static Edition edition(String routeIdentifier) {
        Edition edition = new Edition();
        // Only the route identifier is set; it alone tells the two editions apart in this test.
        edition.route_identifier = routeIdentifier;
        return edition;
    }
}
