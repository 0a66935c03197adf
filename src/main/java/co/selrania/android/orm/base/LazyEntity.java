/*
 * Defers reading a related row until get() is first called, then keeps the result, so later calls
 * return the same object without another query; a null id skips the query entirely.
 */
package co.selrania.android.orm.base;

/**
 * The related entity of a {@link co.selrania.android.orm.annotation.ManyToOne} field, read on the
 * first {@link #get()}.
 */
public class LazyEntity<T extends BaseEntity> {

    private final BaseDatabaseManager mDatabaseManager;
    private final Class<T> mEntityClass;
    private final String mId;
    /**
     * Kept apart from mEntity so that a null result is cached too; without it a missing row would
     * be queried again on every call.
     */
    private boolean mLoaded;
    private T mEntity;

    LazyEntity(BaseDatabaseManager databaseManager, Class<T> entityClass, String id) {
        mDatabaseManager = databaseManager;
        mEntityClass = entityClass;
        mId = id;
    }

    /**
     * @return null when no id was set or no row has it
     */
    public T get() {
        if (!mLoaded) {
            mEntity = mId == null ? null : mDatabaseManager.getRepository(mEntityClass).findById(mId);
            mLoaded = true;
        }
        return mEntity;
    }
}
