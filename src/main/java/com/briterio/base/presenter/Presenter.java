/*
 * Holds one view at a time. attachView first calls onViewDetached while getView still returns the
 * old view, then stores the new one and calls onViewAttached unless it is null.
 */
package com.briterio.base.presenter;

/** The logic of a screen, apart from its view; the view attaches while it shows and detaches with null. */
public abstract class Presenter<V> {

    private V mView;

    public void attachView(V view) {
        if (mView != null) {
            onViewDetached();
        }
        mView = view;
        if (view != null) {
            onViewAttached(view);
        }
    }

    public void onViewAttached(V view) {
    }

    public void onViewDetached() {
    }

    /** The attached view, or null. */
    public V getView() {
        return mView;
    }
}
