/*
 * Maps positions onto cursor moves: size is the cursor's row count, and getItem moves the cursor,
 * then lets the repository read the entity at that row. Every read moves the one cursor that
 * getCursor also returns.
 */
package co.selrania.android.collections.collections.observable;

import android.database.Cursor;

import co.selrania.android.orm.base.BaseEntity;
import co.selrania.android.orm.base.BaseRepository;

/**
 * The rows of a repository's cursor, each read as an entity when it is asked for. A null cursor is
 * an empty collection. The owner closes it with {@link #close()}.
 */
public class CursorCollection<T extends BaseEntity> extends ObservableCollection<T> {

    private final BaseRepository<T> mRepository;
    private final Cursor mCursor;

    public CursorCollection(BaseRepository<T> repository, Cursor cursor) {
        mRepository = repository;
        mCursor = cursor;
    }

    public Cursor getCursor() {
        return mCursor;
    }

    @Override
    public int size() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    /** @return null when there is no such row */
    @Override
    public T getItem(int position) {
        // moveToPosition is false below 0 or at the count or beyond, e.g. 5 on a 5-row cursor,
        // giving null.
        if (mCursor == null || !mCursor.moveToPosition(position)) {
            return null;
        }
        return mRepository.getObjectFromCursor(mCursor);
    }

    public void close() {
        if (mCursor != null) {
            mCursor.close();
        }
    }
}
