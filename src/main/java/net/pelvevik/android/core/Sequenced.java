package net.pelvevik.android.core;

/**
 * An object that carries a sequence number.
 */
public interface Sequenced {
    int getSequenceNumber();

    @Override
    String toString();
}
