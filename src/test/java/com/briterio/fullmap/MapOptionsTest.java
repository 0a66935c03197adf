/*
 * Checks that a sync of the map options provider, run while a FestivalApiServer serves the default
 * data, stores the edition's map options. The server is stopped in the finally block before any
 * assertion runs. A newly built provider that has made no request then reads back the published
 * flag, the north-east bound and the single ground overlay image, which shows the values came from
 * storage.
 */
package com.briterio.fullmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.briterio.base.model.provider.DataProviders;
import com.briterio.fullmap.model.pojo.MapOptions;
import com.briterio.fullmap.model.provider.MapOptionsProvider;
import com.briterio.stubs.FestivalApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapOptionsTest {

    @Test
    public void syncStoresTheEditionsMapOptions() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FestivalApiServer server = FestivalApiServer.start(FestivalApiServer.DEFAULT_DATA);
        try {
            DataProviders.from(context).get(MapOptionsProvider.class).sync();
        } finally {
            if (server != null) server.stop();
        }
        // a new provider reads what the sync stored
        MapOptionsProvider fresh = new MapOptionsProvider();
        // The provider is built with new instead of being taken from DataProviders, so onCreate
        // must be called by hand before getMapOptions is read.
        fresh.onCreate(context);
        MapOptions options = fresh.getMapOptions();
        assertTrue(options.published);
        assertEquals(50.852, options.bounds.north_east.lat, 1e-9);
        assertEquals(1, options.ground_overlays.size());
        assertTrue(options.ground_overlays.get(0).image.getUrl(-1).endsWith("grounds_900.jpg"));
    }
}
