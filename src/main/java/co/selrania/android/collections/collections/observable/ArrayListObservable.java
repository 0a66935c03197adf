/*
 * Later changes to the caller's list don't show here; add appends to the private copy, and getItem
 * past the end throws IndexOutOfBoundsException.
 */
package co.selrania.android.collections.collections.observable;

import java.util.ArrayList;
import java.util.List;

/**
 * A collection over a copy of the given list.
 */
public class ArrayListObservable<T> extends ObservableCollection<T> {

    private final List<T> mList;

    public ArrayListObservable(List<T> list) {
        mList = new ArrayList<>(list);
    }

    public void add(T item) {
        mList.add(item);
    }

    @Override
    public int size() {
        return mList.size();
    }

    @Override
    public T getItem(int position) {
        return mList.get(position);
    }
}
