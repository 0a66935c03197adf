/*
 * Runs a PagedCall subclass against a festival API server that serves news.json from a temporary
 * folder, two items per page. onCall records each requested page and leaves the p parameter out
 * for page 1. onReceivedObject collects ids, announces each item's modification date and returns
 * isDateBeforeModifiedDate. As the tests show, that return value ends paging once an item is older
 * than the date stored for the key. The stored date is read through ApiMetadataDataProvider under
 * the key passed to start.
 */
package com.briterio.base.model.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.briterio.base.model.provider.ApiMetadataDataProvider;
import com.briterio.base.model.provider.DataProviders;
import com.briterio.stubs.FestivalApiServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/** A provider's sync in the form the app's providers write it, against the stand-in festival API. */
@RunWith(RobolectricTestRunner.class)
public class PagedCallTest {

    interface NewsService {
        @GET("news")
        Call<ApiResult<News>> getNews(@Query("maxperpage") int maxPerPage, @Query("p") Integer page);
    }

    static class News {
        String id;
        String modified_at;
    }

    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    private Context context;
    private FestivalApiServer server;
    /**
     * Pages requested by onCall across syncs; cleared by hand between syncs inside one test.
     */
    private final List<Integer> pages = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        server = FestivalApiServer.start(data.getRoot());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void pagesThroughTheListThenStopsAtAnItemOlderThanTheDateStoredForItsKey() throws IOException {
        // Five items at two per page need pages 1, 2 and 3; with no stored date, every item is
        // received.
        writeNews("e:05", "d:04", "c:03", "b:02", "a:01");
        assertEquals(Arrays.asList("e", "d", "c", "b", "a"), sync("news"));
        assertEquals(Arrays.asList(1, 2, 3), pages);

        // The newest date (e's) is stored: the next sync stops at the first item older than it.
        writeNews("f:06", "e:05", "d:04", "c:03", "b:02", "a:01");
        pages.clear();
        // With e's date stored, page 1 holds f and e and page 2 holds d and c. d is the first item
        // older than e: it is still received, then paging stops, so c and page 3 are never
        // reached.
        assertEquals(Arrays.asList("f", "e", "d"), sync("news"));
        assertEquals(Arrays.asList(1, 2), pages);

        // Each key keeps its own date.
        assertEquals(6, sync("other news").size());
    }

    @Test
    public void aFailedSyncStoresNoDate() {
        assertEquals(0, sync("news").size()); // no such list: 404
        // Nothing was received, so no date was announced and the key still has none.
        assertNull(DataProviders.from(context).get(ApiMetadataDataProvider.class).getModificationDate("news"));
    }

    private List<String> sync(String key) {
        NewsService service = Api.get(context).create(NewsService.class);
        List<String> received = new ArrayList<>();
        new PagedCall<News>() {
            @Override
            protected Call<ApiResult<News>> onCall(int page) {
                pages.add(page);
                // Page size is 2 on every call. Page 1 passes a null p, which Retrofit leaves out
                // of the query.
                return service.getNews(2, page == 1 ? null : page);
            }

            @Override
            protected boolean onReceivedObject(News news, Calendar latestLocalChangeDate) {
                received.add(news.id);
                announceModificationDate(news.modified_at);
                return isDateBeforeModifiedDate(news.modified_at, latestLocalChangeDate);
            }
        }.start(context, News.class, key);
        return received;
    }

    /** Items "id:day", newest first, as the API lists changes. */
    private void writeNews(String... items) throws IOException {
        StringBuilder json = new StringBuilder("[");
        for (String item : items) {
            String[] idAndDay = item.split(":");
            // The builder holds only "[" until the first item, so every item but the first gets a
            // leading comma.
            json.append(json.length() > 1 ? "," : "")
                    .append("{\"id\":\"").append(idAndDay[0]).append("\",\"modified_at\":\"2026-07-")
                    .append(idAndDay[1]).append("T12:00:00+0200\"}");
        }
        // Written into the folder the server was started with in setUp.
        Files.writeString(new File(data.getRoot(), "news.json").toPath(), json.append("]").toString());
    }
}
