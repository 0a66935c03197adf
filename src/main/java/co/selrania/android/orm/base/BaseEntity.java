package co.selrania.android.orm.base;

/**
 * An entity stored by a {@link BaseRepository}.
 */
public interface BaseEntity {
    /** The id as text, as the "_id" column is matched against. */
    String getId();
}
