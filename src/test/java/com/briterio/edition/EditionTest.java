/*
 * Checks the Edition entity and its provider in four areas: the edition API as served locally
 * parses into dates and menu items, menu items of modules outside the build are hidden, children
 * are filtered by the app's version, and a sync downloads the map image and notifies edition and
 * map subscribers separately. Tests that need the server start it themselves and stop it in a
 * finally block. The two pure tests build Edition objects by hand.
 */
package com.briterio.edition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.briterio.BuildConfig;
import com.briterio.base.Modules;
import com.briterio.base.model.api.Api;
import com.briterio.base.model.provider.DataProviders;
import com.briterio.edition.model.api.EditionService;
import com.briterio.edition.model.database.entity.Edition;
import com.briterio.edition.model.database.entity.EditionMenuItem;
import com.briterio.edition.model.provider.EditionDataProvider;
import com.briterio.run.AppWait;
import com.briterio.stubs.FestivalApiServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EditionTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theStandInApiServesTheEditionTreeAsTheAppReadsIt() throws IOException {
        FestivalApiServer server = FestivalApiServer.start(FestivalApiServer.DEFAULT_DATA);
        try {
            // Api.festival and Api.edition supply the route parts, and execute() runs the call
            // synchronously on the test thread.
            Edition edition = Api.get(context).create(EditionService.class)
                    .edition(Api.festival(context), Api.edition(context), null).execute().body();

            assertEquals("2026", edition.route_identifier);
            assertEquals(2, edition.getDates().size());
            // Each date's start lies before its end.
            assertTrue(edition.getDates().get(0).getStartMillis() < edition.getDates().get(0).getEndMillis());
            // Modules.initialize must run before getEnabled_menu_items, which filters the menu
            // items by the enabled modules. Six items remain enabled here.
            Modules.initialize();
            assertEquals(6, edition.getEnabled_menu_items().size());
            assertEquals("briterio://lineup", edition.getMenu_items().get(1).getLink().getInternal_url());
        } finally {
            server.stop();
        }
    }

    @Test
    public void menuItemsOfModulesOutsideTheBuildAreHidden() {
        Modules.initialize();
        // After initialize, the enabled modules are exactly the modules available in the build.
        assertEquals(BuildConfig.AVAILABLE_MODULES, Modules.ENABLED_MODULES);
        assertFalse(Modules.moduleIsDisabled("com.briterio.lineup"));
        assertTrue(Modules.moduleIsDisabled("com.briterio.wallet"));

        EditionMenuItem lineup = menuItem(1, "com.briterio.lineup");
        // An item with a null module is kept by the filter, as the final assertion shows.
        EditionMenuItem web = menuItem(2, null);
        Edition edition = new Edition();
        edition.setMenu_items(Arrays.asList(lineup, menuItem(3, "com.briterio.wallet"), web));
        // Only the wallet item, whose module is not in the build, is dropped, and the remaining
        // items keep their order.
        assertEquals(Arrays.asList(lineup, web), edition.getEnabled_menu_items());
    }

    @Test
    public void onlyChildrenMadeForThisAppVersionAreActive() {
        Edition current = child("5.0", "5.0.1");
        Edition parent = new Edition();
        parent.setChildren(Arrays.asList(current, child("5.0.10", null), child(null, "4.9"), child(null, null)));

        // Of the four children, two are active for this build's version, and current is the first
        // of them.
        assertEquals(2, parent.getActiveChildren(context).size());
        assertEquals(current, parent.getActiveChildren(context).get(0));
        // An edition without children returns an empty list rather than null.
        assertEquals(Collections.emptyList(), new Edition().getActiveChildren(context));
    }

    @Test
    public void aSyncFetchesTheServersMapOverAnEarlierCachedOneAndTellsMapReceiversAlone() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        File map = new File(context.getExternalCacheDir(), "basic_map_2026.png");
        // The file is one byte long, so the map.length() > 1 check below proves the served map was
        // written over it.
        Files.write(map.toPath(), new byte[]{1}); // the map of an earlier image
        List<String> heard = new ArrayList<>();
        EditionDataProvider editions = DataProviders.from(context).get(EditionDataProvider.class);
        editions.subscribe(receiver(heard, "edition"));
        editions.subscribeOnMap(receiver(heard, "map"));
        FestivalApiServer server = FestivalApiServer.start(FestivalApiServer.DEFAULT_DATA);
        try {
            editions.sync();
            AppWait.until(() -> map.length() > 1 && heard.size() >= 2, 30000);
            // The sleep and idle give any cross-delivered broadcast time to arrive. Exactly one
            // entry per name then shows that each receiver heard only its own broadcast.
            Thread.sleep(500); // a receiver that heard the other's broadcast too would hear it by now
            shadowOf(Looper.getMainLooper()).idle();
            Collections.sort(heard); // the download and the sync end in either order
            assertEquals(Arrays.asList("edition", "map"), heard);
        } finally {
            server.stop();
        }
    }

    /**
     * Records the receiver's name once per received broadcast, so any duplicate delivery shows up
     * as an extra entry.
     */
    private static BroadcastReceiver receiver(List<String> heard, String name) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(name);
            }
        };
    }

    private static EditionMenuItem menuItem(int id, String module) {
        EditionMenuItem item = new EditionMenuItem();
        item.setId(id);
        item.setModule(module);
        return item;
    }

    /**
     * Either bound may be null, as the test cases use it.
     */
    private static Edition child(String minVersion, String maxVersion) {
        Edition child = new Edition();
        child.setAndroid_min_version(minVersion);
        child.setAndroid_max_version(maxVersion);
        return child;
    }
}
