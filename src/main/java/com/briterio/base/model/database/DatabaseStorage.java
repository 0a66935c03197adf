/*
 * Keeps one BaseDatabaseManager per application context and file name, made on first request and
 * reused afterwards. select only records an edition route identifier and a locale. get turns them,
 * or their fallbacks, into a name and a locale and hands them to getDatabase, which builds the
 * cache key and the file name. All three methods lock on the class, so the cache and the selection
 * change together.
 */
package com.briterio.base.model.database;

import android.content.Context;

import co.selrania.android.orm.base.BaseDatabaseManager;

import com.briterio.base.R;
import com.briterio.edition.model.database.entity.Edition;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The app's ORM databases: one per edition and locale (the selected one is the app's database) and
 * named ones, such as "global", that every edition shares. Each is opened once per app.
 */
public final class DatabaseStorage {

    /**
     * Keyed only by the application context, since getDatabase always converts to it, so every
     * activity shares one inner map from full name to manager.
     */
    private static final Map<Context, Map<String, BaseDatabaseManager>> sDatabases = new WeakHashMap<>();
    private static String sEdition;
    private static String sLocale;

    private DatabaseStorage() {
    }

    /** Makes the database of this edition and locale the app's database. */
    public static synchronized void select(Edition edition, String locale) {
        sEdition = edition.route_identifier;
        sLocale = locale;
    }

    /**
     * The database of the selected edition and locale; until one is selected, that of the app's
     * edition (the editionRouteIdentifier setting) in the device's language.
     */
    public static synchronized BaseDatabaseManager get(Context context) {
        // Each part falls back on its own, so a null locale passed to select still gives the
        // selected edition in the device language.
        String edition = sEdition != null ? sEdition : context.getString(R.string.editionRouteIdentifier);
        String locale = sLocale != null ? sLocale : Locale.getDefault().getLanguage();
        return getDatabase(context, edition, locale);
    }

    /** The database of this name, and of this locale when one is given. */
    public static synchronized BaseDatabaseManager getDatabase(Context context, String name, String locale) {
        // Example: name "global" with locale "fr" gives key "global_fr" and file "global_fr.db"; a
        // null locale leaves "global" and "global.db".
        String fullName = locale == null ? name : name + "_" + locale;
        Context app = context.getApplicationContext();
        Map<String, BaseDatabaseManager> databases = sDatabases.get(app);
        if (databases == null) {
            databases = new HashMap<>();
            sDatabases.put(app, databases);
        }
        BaseDatabaseManager database = databases.get(fullName);
        if (database == null) {
            database = new BaseDatabaseManager(app, fullName + ".db");
            databases.put(fullName, database);
        }
        return database;
    }
}
