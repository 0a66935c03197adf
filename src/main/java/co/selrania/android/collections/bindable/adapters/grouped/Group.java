/*
 * The key and child collection are set once; the collection is shared, not copied, and the grouped
 * adapter rereads its size on every row lookup.
 */
package co.selrania.android.collections.bindable.adapters.grouped;

import co.selrania.android.collections.collections.observable.IObservableCollection;

/**
 * A header key and the children listed under it.
 */
public class Group<K, C extends IObservableCollection<?>> {

    private final K mKey;
    private final C mChilds;

    public Group(K key, C childs) {
        mKey = key;
        mChilds = childs;
    }

    public K getKey() {
        return mKey;
    }

    public C getChilds() {
        return mChilds;
    }
}
