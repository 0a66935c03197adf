/*
 * Two outcomes of a start; a failure carries the exception's text.
 */
package net.pelvevik.android.core;

/**
 * Tells the app whether {@link PelveVik#start} succeeded.
 */
public interface StatusCallback {
    void onStartUpSuccess();

    void onStartUpFailure(String error);
}
