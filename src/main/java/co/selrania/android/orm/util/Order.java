/*
 * Holds sort directions; OrderBy writes the constant's name straight into the SQL.
 */
package co.selrania.android.orm.util;

/**
 * Sort direction of an {@link OrderBy}.
 */
public enum Order {
    ASC
}
