/*
 * Checks that the POI and region syncs fill the database from FestivalApiServer's default data,
 * that the geofence receiver is declared in the manifest, and how a region decides whether it is
 * activated. Setup starts a new server and then drains the main looper's queued work before any
 * test syncs. Without that, work the app posted at start could run later and clear rows the test
 * has just stored. The sync tests read POIs back through PoiDataProvider, but they read regions
 * straight from GeoRegion's repository.
 */
package com.briterio.pois;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import com.briterio.base.model.database.DatabaseStorage;
import com.briterio.base.model.provider.DataProviders;
import com.briterio.pois.model.database.entity.Poi;
import com.briterio.pois.model.provider.PoiDataProvider;
import com.briterio.regions.model.entity.GeoRegion;
import com.briterio.regions.model.provider.RegionDataProvider;
import com.briterio.regions.model.receiver.GeoRegionReceiver;
import com.briterio.stubs.FestivalApiServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The POI and region syncs store what the stand-in API serves; the regions' geofence transitions have their receiver. */
@RunWith(RobolectricTestRunner.class)
public class PoiAndRegionSyncTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private FestivalApiServer server;

    @Before
    public void startServer() throws Exception {
        server = FestivalApiServer.start(FestivalApiServer.DEFAULT_DATA);
        shadowOf(Looper.getMainLooper()).idle(); // the app's first-start wipe
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    @Test
    public void poiSyncStoresPoisWithShapesAndCategoriesAndDropsDeletedOnes() {
        PoiDataProvider provider = DataProviders.from(context).get(PoiDataProvider.class);
        provider.sync();

        Poi stage = provider.find("1");
        // POI 1's shape is stored as four coordinate points; the latitude is compared as a double
        // with a 1e-9 tolerance.
        assertEquals(4, stage.coordinatesList.size());
        assertEquals(50.8504, stage.coordinatesList.get(1).latitude, 1e-9);
        // The POI keeps its link to stage "1".
        assertEquals("1", stage.stageId);
        // POI 4 is not in the served data, so find returns null after the sync.
        assertNull(provider.find("4"));
        assertEquals(2, provider.getAllCategories().size());
        assertEquals(3, provider.getPoisForMap().size());
    }

    @Test
    public void regionSyncStoresPublishedRegionsWithTheirGeofence() {
        // sync reports its outcome as a boolean, and the test expects true.
        assertTrue(DataProviders.from(context).get(RegionDataProvider.class).sync());

        List<GeoRegion> regions = DatabaseStorage.get(context).getRepository(GeoRegion.class).findAll();
        assertEquals(2, regions.size());
        // Picks the region with id 1; calling Integer.valueOf(1).equals compares values rather
        // than references and does not throw when a region's id is null.
        GeoRegion region = regions.stream().filter(r -> Integer.valueOf(1).equals(r.id)).findFirst().get();
        assertEquals(Integer.valueOf(400), region.getGeofenceRadius());
        assertEquals("geofence_1", region.getGmsId());
        assertEquals("briterio://lineup", region.getOnEnterMsgLink().getInternal_url());
        // A region stored by the sync is not activated, whereas the region built in memory below
        // says it should be.
        assertFalse(region.isActivated());
    }

    @Test
    public void theGeofencesTransitionsHaveTheirReceiverDeclared() throws Exception {
        // getReceiverInfo throws NameNotFoundException when GeoRegionReceiver is not declared,
        // which fails the test, hence the throws clause; the receiver must also be declared not
        // exported.
        assertFalse(context.getPackageManager().getReceiverInfo(new ComponentName(context, GeoRegionReceiver.class), 0).exported);
    }

    @Test
    public void aGeofenceRegionWithoutATimeFrameIsActivated() {
        // Built without a time frame: only the type, the published flag, the centre and a 400 m
        // radius are set.
        GeoRegion region = new GeoRegion();
        region.setType("geofence");
        region.setPublished(true);
        region.setGeofenceLat(50.85);
        region.setGeofenceLng(4.35);
        region.setGeofenceRadius(400);
        assertTrue(region.shouldBeActivated());
    }
}
