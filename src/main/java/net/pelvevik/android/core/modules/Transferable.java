package net.pelvevik.android.core.modules;

/**
 * Configuration that the core hands to its modules.
 */
public interface Transferable {
}
