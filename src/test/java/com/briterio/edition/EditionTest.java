package com.briterio.edition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.briterio.BuildConfig;
import com.briterio.base.Modules;
import com.briterio.base.model.api.Api;
import com.briterio.edition.model.api.EditionService;
import com.briterio.edition.model.database.entity.Edition;
import com.briterio.edition.model.database.entity.EditionMenuItem;
import com.briterio.stubs.FestivalApiServer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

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
            Edition edition = Api.get(context).create(EditionService.class)
                    .edition(Api.festival(context), Api.edition(context), null).execute().body();

            assertEquals("2026", edition.route_identifier);
            assertEquals(2, edition.getDates().size());
            assertTrue(edition.getDates().get(0).getStartMillis() < edition.getDates().get(0).getEndMillis());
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
        assertEquals(BuildConfig.AVAILABLE_MODULES, Modules.ENABLED_MODULES);
        assertFalse(Modules.moduleIsDisabled("com.briterio.lineup"));
        assertTrue(Modules.moduleIsDisabled("com.briterio.wallet"));

        EditionMenuItem lineup = menuItem(1, "com.briterio.lineup");
        EditionMenuItem web = menuItem(2, null);
        Edition edition = new Edition();
        edition.setMenu_items(Arrays.asList(lineup, menuItem(3, "com.briterio.wallet"), web));
        assertEquals(Arrays.asList(lineup, web), edition.getEnabled_menu_items());
    }

    @Test
    public void onlyChildrenMadeForThisAppVersionAreActive() {
        Edition current = child("5.0", "5.0.1");
        Edition parent = new Edition();
        parent.setChildren(Arrays.asList(current, child("5.0.10", null), child(null, "4.9"), child(null, null)));

        assertEquals(2, parent.getActiveChildren(context).size());
        assertEquals(current, parent.getActiveChildren(context).get(0));
        assertEquals(Collections.emptyList(), new Edition().getActiveChildren(context));
    }

    private static EditionMenuItem menuItem(int id, String module) {
        EditionMenuItem item = new EditionMenuItem();
        item.setId(id);
        item.setModule(module);
        return item;
    }

    private static Edition child(String minVersion, String maxVersion) {
        Edition child = new Edition();
        child.setAndroid_min_version(minVersion);
        child.setAndroid_max_version(maxVersion);
        return child;
    }
}
