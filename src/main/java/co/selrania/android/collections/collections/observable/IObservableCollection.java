/*
 * Adapters read size for row counts and getItem per position; being Iterable lets them loop over
 * groups in for-each.
 */
package co.selrania.android.collections.collections.observable;

/**
 * An indexed collection that lists bind to.
 */
public interface IObservableCollection<T> extends Iterable<T> {

    int size();

    /** The same as {@link #size()}, for Kotlin's {@code .size}. */
    default int getSize() {
        return size();
    }

    T getItem(int position);
}
