/*
 * Adapters call bind again whenever a reused row shows another item.
 */
package co.selrania.android.collections.bindable.view;

/**
 * A view that shows one item of a bindable adapter.
 */
public interface IBindableView<T> {
    void bind(T model);
}
