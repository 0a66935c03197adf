/*
 * Tracks which regions have a registered geofence through the isActivated column, which is queried
 * as 1 or 0, on top of the ORM's BaseRepository.
 */
package com.briterio.regions.model.repository;

import co.selrania.android.orm.base.BaseDatabaseManager;
import co.selrania.android.orm.base.BaseRepository;
import co.selrania.android.orm.query.filter.EqualsFilter;

import com.briterio.regions.model.entity.GeoRegion;

import java.util.ArrayList;
import java.util.List;

public class GeoRegionRepository extends BaseRepository<GeoRegion> {

    public GeoRegionRepository(BaseDatabaseManager databaseManager) {
        super(databaseManager);
    }

    /** The regions whose geofence is registered. */
    public List<GeoRegion> getActivatedRegions() {
        // The base class builds the GeoRegion objects from the filtered cursor.
        return getObjectListFromCursor(select().where(new EqualsFilter("isActivated", 1)).cursor());
    }

    /** Removes the regions whose geofence is not registered. */
    public void deleteInactiveRegions() {
        delete().where(new EqualsFilter("isActivated", 0)).run();
    }

    /** Marks the regions' geofences as registered or not. */
    public void setActivated(List<GeoRegion> regions, boolean activated) {
        for (GeoRegion region : regions) {
            // Each region is updated in memory and then written back, with one addOrReplace per
            // region.
            region.setActivated(activated);
            addOrReplace(region);
        }
    }

    /** The regions whose geofences were registered under these request ids (GeoRegion.getGmsId). */
    public List<GeoRegion> findRegionsByGmsIds(List<String> gmsIds) {
        List<GeoRegion> found = new ArrayList<>();
        // Loads every region and filters in memory, keeping findAll's order; a request id listed
        // twice still yields its region once.
        for (GeoRegion region : findAll()) {
            if (gmsIds.contains(region.getGmsId())) found.add(region);
        }
        return found;
    }
}
