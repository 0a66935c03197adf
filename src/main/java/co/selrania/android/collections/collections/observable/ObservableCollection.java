/*
 * Subclasses provide only size and getItem; the iterator walks positions from 0 through them, and
 * remove is left to Iterator's default, which throws.
 */
package co.selrania.android.collections.collections.observable;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Base of the collections: iterates through {@link #getItem(int)}.
 */
public abstract class ObservableCollection<T> implements IObservableCollection<T> {

    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            private int mPosition;

            @Override
            public boolean hasNext() {
                // size is reread at each step, so items added mid-iteration are reached.
                return mPosition < size();
            }

            @Override
            public T next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return getItem(mPosition++);
            }
        };
    }
}
