/*
 * Two labels for a location: matched, or the plain default.
 */
package net.pelvevik.android.core;

/**
 * Whether a {@link Location} was matched or is a plain position.
 */
public enum LocationType {
    MATCHED,
    DEFAULT
}
