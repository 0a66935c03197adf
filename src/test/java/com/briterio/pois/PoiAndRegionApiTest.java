package com.briterio.pois;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.briterio.base.model.api.Api;
import com.briterio.base.model.api.ApiResult;
import com.briterio.pois.model.api.PoiService;
import com.briterio.pois.model.database.entity.Category;
import com.briterio.pois.model.database.entity.Poi;
import com.briterio.regions.model.api.ApiRegion;
import com.briterio.regions.model.api.RegionService;
import com.briterio.regions.model.entity.GeoRegion;
import com.briterio.regions.model.provider.RegionDataProviderKt;
import com.briterio.stubs.FestivalApiServer;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The POI and region syncs need the Application (CoreApp) to run; until then this checks that the
 * stand-in serves their lists in the shapes the entities read.
 */
@RunWith(RobolectricTestRunner.class)
public class PoiAndRegionApiTest {

    @Test
    public void poisCategoriesAndRegionsReadAsTheEntitiesExpect() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FestivalApiServer server = FestivalApiServer.start(FestivalApiServer.DEFAULT_DATA);
        try {
            String f = Api.festival(context), e = Api.edition(context);
            PoiService pois = Api.get(context).create(PoiService.class);
            ApiResult<Poi> poiPage = pois.getPois(f, e, null, 100, null).execute().body();
            Poi stage = poiPage.data.get(0);
            assertEquals(4, stage.coordinatesList.size());
            assertEquals(50.8504, stage.coordinatesList.get(1).latitude, 1e-9);
            assertNotNull(stage.arMarker);
            assertEquals("1", stage.stageId);
            assertNotNull(poiPage.data.get(3).deleted_at);

            Category services = pois.getCategories(f, e, null, 100, null).execute().body().data.get(1);
            assertEquals(2, services.fixed_id);
            assertEquals(1f, services.zIndex, 0f);
            assertFalse(services.border);

            ApiRegion region = Api.get(context).create(RegionService.class).getRegions(f, e, null, null).execute().body().data.get(0);
            GeoRegion geoRegion = RegionDataProviderKt.asGeoRegion(region, Collections.<GeoRegion>emptyList());
            assertTrue(geoRegion.getPublished());
            assertEquals(Integer.valueOf(400), geoRegion.getGeofenceRadius());
            assertEquals("briterio://lineup", geoRegion.getOnEnterMsgLink().getInternal_url());
            assertEquals("geofence_1", geoRegion.getGmsId());
        } finally {
            if (server != null) server.stop();
        }
    }
}
