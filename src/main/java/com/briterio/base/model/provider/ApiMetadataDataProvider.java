/*
 * Keeps one row per list key, holding the modification date string that the sync last stored. A
 * nested entity and repository describe that table, and every method goes through the repository
 * that the inherited getRepository returns for it. Dates set after one sync are read before the
 * next, and deleteAll resets them all.
 */
package com.briterio.base.model.provider;

import co.selrania.android.orm.annotation.Column;
import co.selrania.android.orm.annotation.Entity;
import co.selrania.android.orm.annotation.PrimaryKey;
import co.selrania.android.orm.base.BaseDatabaseManager;
import co.selrania.android.orm.base.BaseEntity;
import co.selrania.android.orm.base.BaseRepository;

/**
 * What the app knows of each list of the festival API it syncs: the latest change date it has
 * stored, per key ("artists", "stages", ...). It is kept in the database of the selected edition and
 * locale, beside the data it describes.
 */
public class ApiMetadataDataProvider extends DBDataProvider {

    /** The latest change date (ISO 8601, as the API gives it) stored for the key, or null. */
    public String getModificationDate(String key) {
        ApiMetadata metadata = getMetadataRepository().findById(key);
        // Null when no row has the key, as for a list that was never synced.
        return metadata == null ? null : metadata.modified_at;
    }

    public void setModificationDate(String key, String date) {
        // Builds a fresh row rather than reading the old one. addOrReplace overwrites any row with
        // the same key, so a key holds at most one date.
        ApiMetadata metadata = new ApiMetadata();
        metadata.key = key;
        metadata.modified_at = date;
        getMetadataRepository().addOrReplace(metadata);
    }

    /** Forgets every date, so that the next syncs fetch whole lists. */
    public void deleteAll() {
        getMetadataRepository().deleteAll();
    }

    private ApiMetadataRepository getMetadataRepository() {
        return getRepository(ApiMetadata.class);
    }

    @Entity(repositoryClass = ApiMetadataRepository.class)
    public static class ApiMetadata implements BaseEntity {
        @PrimaryKey
        @Column
        public String key;
        @Column
        public String modified_at;

        @Override
        public String getId() {
            return key;
        }
    }

    public static class ApiMetadataRepository extends BaseRepository<ApiMetadata> {
        public ApiMetadataRepository(BaseDatabaseManager databaseManager) {
            super(databaseManager);
        }
    }
}
