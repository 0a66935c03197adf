/*
 * Data access for one entity class. The constructor finds the entity type from the subclass's
 * generic superclass, builds its EntitySpec and creates the table. Reads are built as Query
 * objects whose filter values become bind arguments, and getObjectListFromCursor turns rows into
 * entities. Writes run the entity's hooks before converting it to ContentValues.
 */
package co.selrania.android.orm.base;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import co.selrania.android.orm.annotation.PrePersist;
import co.selrania.android.orm.annotation.PreUpdate;
import co.selrania.android.orm.query.filter.AndFilter;
import co.selrania.android.orm.query.filter.EqualsFilter;
import co.selrania.android.orm.query.filter.Filter;
import co.selrania.android.orm.util.OrderBy;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stores and reads the entities of one class, T, in the table of {@link #mEntitySpec}. Subclasses
 * name T in their superclass, {@code BaseRepository<Artist>}, and add their own queries.
 */
public class BaseRepository<T extends BaseEntity> {

    protected final BaseDatabaseManager mDatabaseManager;
    protected final EntitySpec<T> mEntitySpec;

    @SuppressWarnings("unchecked")
    public BaseRepository(BaseDatabaseManager databaseManager) {
        mDatabaseManager = databaseManager;
        Class<?> c = getClass();
        // Climbs until it reaches the class whose generic superclass is BaseRepository itself. For
        // ArtistRepository extends BaseRepository<Artist> it stops at once and takes Artist; a
        // subclass of ArtistRepository climbs one level first.
        while (!(c.getGenericSuperclass() instanceof ParameterizedType)
                || ((ParameterizedType) c.getGenericSuperclass()).getRawType() != BaseRepository.class) {
            c = c.getSuperclass();
        }
        Type entityType = ((ParameterizedType) c.getGenericSuperclass()).getActualTypeArguments()[0];
        mEntitySpec = new EntitySpec<>((Class<T>) entityType);
        // IF NOT EXISTS leaves an existing table unchanged, columns included.
        databaseManager.getDatabase().execSQL(mEntitySpec.createTableSql());
    }

    private SQLiteDatabase db() {
        return mDatabaseManager.getDatabase();
    }

    // Reading.
    // -------------------------------------------------------------------------

    public Query select() {
        return new Query();
    }

    public T select(String id) {
        return findById(id);
    }

    public T findById(String id) {
        // first() adds LIMIT 1 and returns null when no row has this _id.
        return select().where(new EqualsFilter(EntitySpec.ID, id)).first();
    }

    public boolean exists(String id) {
        // Counts rows instead of reading one, so no entity is built.
        return select().where(new EqualsFilter(EntitySpec.ID, id)).count() > 0;
    }

    public List<T> findAll() {
        // findAll closes its cursor, while cursorFindAll leaves closing to the caller.
        return getObjectListFromCursor(cursorFindAll());
    }

    public Cursor cursorFindAll() {
        return select().cursor();
    }

    /**
     * @param filter column to value, all of which must match; null or empty matches every row
     */
    public long countBy(Map<String, String> filter) {
        return select().where(filterOf(filter)).count();
    }

    public Cursor cursorFindBy(Map<String, String> filter, OrderBy... order) {
        return select().where(filterOf(filter)).orderBy(order).cursor();
    }

    public Cursor cursorFindBy(Map<String, String> filter, List<OrderBy> order) {
        // An empty list becomes an empty array, which adds no ORDER BY.
        return cursorFindBy(filter, order.toArray(new OrderBy[0]));
    }

    private static Filter filterOf(Map<String, String> map) {
        // Each entry adds an EqualsFilter, chained in the map's iteration order: {a=1, b=2} gives
        // AndFilter(EqualsFilter(a, 1), EqualsFilter(b, 2)). A null or empty map leaves the filter
        // null, which gives no WHERE clause.
        Filter filter = null;
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                Filter equals = new EqualsFilter(entry.getKey(), entry.getValue());
                filter = filter == null ? equals : new AndFilter(filter, equals);
            }
        }
        return filter;
    }

    /** The entity of the cursor's current row. */
    public T getObjectFromCursor(Cursor cursor) {
        try {
            return mEntitySpec.fromCursor(cursor, mDatabaseManager);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read " + mEntitySpec.name, e);
        }
    }

    /** The entities of all rows; the cursor is closed. A null cursor gives an empty list. */
    public List<T> getObjectListFromCursor(Cursor cursor) {
        List<T> list = new ArrayList<>();
        if (cursor != null) {
            try {
                // A fresh cursor starts before the first row, so moveToNext visits every row; the
                // finally block closes it even when reading an entity throws.
                while (cursor.moveToNext()) {
                    list.add(getObjectFromCursor(cursor));
                }
            } finally {
                cursor.close();
            }
        }
        return list;
    }

    // Writing.
    // -------------------------------------------------------------------------

    /** Updates the entity's row, running its {@link PreUpdate} hooks, or inserts it after its {@link PrePersist} hooks. */
    public void addOrUpdate(T entity) {
        // The id is read before the hooks run, and it is used both for the exists check and for
        // the update's WHERE.
        String id = entity.getId();
        try {
            if (exists(id)) {
                // The hooks run before toValues, so whatever they set is stored.
                mEntitySpec.runHooks(PreUpdate.class, entity);
                db().update(mEntitySpec.name, mEntitySpec.toValues(entity), EntitySpec.ID + " = ?", new String[]{id});
            } else {
                mEntitySpec.runHooks(PrePersist.class, entity);
                // insertOrThrow throws SQLException instead of returning -1 when the insert fails.
                db().insertOrThrow(mEntitySpec.name, null, mEntitySpec.toValues(entity));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot store " + mEntitySpec.name, e);
        }
    }

    /** Inserts the entity after its {@link PrePersist} hooks, replacing any row with its id. */
    public void addOrReplace(T entity) {
        try {
            // PrePersist runs even when an existing row is replaced; PreUpdate never runs here.
            mEntitySpec.runHooks(PrePersist.class, entity);
            // REPLACE deletes the row that holds the same _id and then inserts the new one.
            db().insertWithOnConflict(mEntitySpec.name, null, mEntitySpec.toValues(entity), SQLiteDatabase.CONFLICT_REPLACE);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot store " + mEntitySpec.name, e);
        }
    }

    public Delete delete() {
        return new Delete();
    }

    /** @param id matched as text, so an Int id works as well */
    public void deleteById(Object id) {
        delete().where(new EqualsFilter(EntitySpec.ID, id)).run();
    }

    public void deleteByFilter(Filter filter) {
        delete().where(filter).run();
    }

    public void deleteAll() {
        // With no filter, db.delete gets a null WHERE clause, which removes every row in the
        // table.
        delete().run();
    }

    // Statements.
    // -------------------------------------------------------------------------

    private static String whereSql(Filter filter, List<String> args) {
        // args collects the values for the filter's placeholders, which the caller then binds.
        return filter == null ? "" : " WHERE " + filter.getSql(args);
    }

    /** A SELECT on the table; the filter's values are bound as parameters. */
    public class Query {
        private Filter mFilter;
        private OrderBy[] mOrder = new OrderBy[0];

        public Query where(Filter filter) {
            // Replaces any earlier filter instead of combining with it; several conditions need an
            // AndFilter.
            mFilter = filter;
            return this;
        }

        public Query orderBy(OrderBy... order) {
            // Replaces any earlier order; with no arguments the query has no ORDER BY.
            mOrder = order;
            return this;
        }

        private Cursor cursor(String limit) {
            List<String> args = new ArrayList<>();
            String sql = "SELECT * FROM " + mEntitySpec.name + whereSql(mFilter, args);
            if (mOrder.length > 0) {
                // Each OrderBy is joined through its toString, so that text must be a valid ORDER
                // BY term.
                sql += " ORDER BY " + TextUtils.join(", ", mOrder);
            }
            // limit goes last, after ORDER BY, as SQL syntax requires.
            return db().rawQuery(sql + limit, args.toArray(new String[0]));
        }

        /** The caller closes the cursor. */
        public Cursor cursor() {
            return cursor("");
        }

        /** @return null when no row matches */
        public T first() {
            List<T> list = getObjectListFromCursor(cursor(" LIMIT 1"));
            return list.isEmpty() ? null : list.get(0);
        }

        public long count() {
            List<String> args = new ArrayList<>();
            // longForQuery returns the first column of the first row, which here is the count.
            return DatabaseUtils.longForQuery(db(), "SELECT COUNT(*) FROM " + mEntitySpec.name + whereSql(mFilter, args),
                    args.toArray(new String[0]));
        }
    }

    /** A DELETE on the table; without a filter it deletes every row. */
    public class Delete {
        private Filter mFilter;

        public Delete where(Filter filter) {
            mFilter = filter;
            return this;
        }

        public void run() {
            List<String> args = new ArrayList<>();
            // The bare condition is passed without the word WHERE, since db.delete adds it; the
            // count of deleted rows is dropped.
            db().delete(mEntitySpec.name, mFilter == null ? null : mFilter.getSql(args), args.toArray(new String[0]));
        }
    }
}
