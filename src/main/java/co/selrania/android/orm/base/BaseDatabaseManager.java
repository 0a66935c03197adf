/*
 * Owns one open SQLite database and keeps one repository per entity class. getRepository reads the
 * class's @Entity annotation and builds the named repository by reflection. That repository's
 * constructor creates the table, so each table appears on first use.
 */
package co.selrania.android.orm.base;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import co.selrania.android.orm.annotation.Entity;

import java.util.HashMap;
import java.util.Map;

/**
 * One SQLite database, opened by its name, and the repositories of the entities stored in it.
 */
public class BaseDatabaseManager {

    private final SQLiteDatabase mDatabase;
    private final Map<Class<?>, BaseRepository<?>> mRepositories = new HashMap<>();

    public BaseDatabaseManager(Context context, String name) {
        // openOrCreateDatabase creates the file in the app's private database directory when it is
        // absent.
        mDatabase = context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
    }

    public SQLiteDatabase getDatabase() {
        return mDatabase;
    }

    /**
     * The repository named by the entity's {@link Entity#repositoryClass()}, made on the first call,
     * which also makes the entity's table.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T extends BaseEntity> BaseRepository<T> getRepository(Class<T> entityClass) {
        // synchronized, so two threads never build two repositories for one class, and CREATE
        // TABLE never runs twice for it.
        BaseRepository<?> repository = mRepositories.get(entityClass);
        if (repository == null) {
            Entity entity = entityClass.getAnnotation(Entity.class);
            if (entity == null) {
                throw new IllegalArgumentException(entityClass + " has no @Entity");
            }
            try {
                // The repository class needs a public constructor that takes a
                // BaseDatabaseManager, because getConstructor finds no other kind.
                repository = entity.repositoryClass().getConstructor(BaseDatabaseManager.class).newInstance(this);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot make " + entity.repositoryClass(), e);
            }
            mRepositories.put(entityClass, repository);
        }
        return (BaseRepository<T>) repository;
    }
}
