/*
 * Syncs each content provider once against a local FestivalApiServer with the default data, then
 * checks what the provider returns: counts, lookups by id, tag filters combined with "or" and
 * "and", search and ordering. Each sync has finished by the time it returns, so assertions follow
 * directly. Only the card provider's update broadcast needs the main looper idled before it is
 * counted. Each provider is reached through DataProviders for the Robolectric application.
 */
package com.briterio.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.briterio.albums.model.entity.Album;
import com.briterio.albums.model.provider.AlbumDataProvider;
import com.briterio.base.model.provider.DataProviders;
import com.briterio.cards.model.provider.CardDataProvider;
import com.briterio.playlist.model.provider.PlaylistDataProvider;
import com.briterio.practical.model.provider.PracticalDataProvider;
import com.briterio.sponsors.model.provider.SponsorsDataProvider;
import com.briterio.stubs.FestivalApiServer;
import com.briterio.tickettypes.provider.TicketTypesDataProvider;


import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each content provider's sync stores what the stand-in API serves. */
@RunWith(RobolectricTestRunner.class)
public class ContentSyncTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * May stay null if FestivalApiServer.start throws in startServer, which is why stopServer
     * checks it.
     */
    private FestivalApiServer server;

    @Before
    public void startServer() throws IOException {
        server = FestivalApiServer.start(FestivalApiServer.DEFAULT_DATA);
        // Running the wipe before any test syncs means it cannot clear what the test stores
        // afterwards.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); // the app's first-start wipe
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    @Test
    public void practicalSyncStoresPublishedEntriesUnderTheDefaultEntry() {
        PracticalDataProvider provider = DataProviders.from(context).get(PracticalDataProvider.class);
        provider.sync();

        // Three entries are stored in all, and find returns null for id 4, which the sync does not
        // store.
        assertEquals(3, provider.getAll().size());
        assertNull(provider.find("4"));
        // The default entry groups two of the three entries, with "Opening hours" first.
        assertEquals("Opening hours", provider.getDefault().getItem(0).title);
        assertEquals(2, provider.getDefault().size());
        // A search for "gates" matches exactly one entry.
        assertEquals(1, provider.search("gates").size());
    }

    @Test
    public void sponsorsSyncStoresPublishedSponsorsWithTheirTags() {
        SponsorsDataProvider provider = DataProviders.from(context).get(SponsorsDataProvider.class);
        provider.sync();

        // The unfiltered list starts with s2, and filtering by the "main" tag puts s1 first.
        assertEquals("s2", provider.getSponsors(null, null).get(0).getId());
        assertEquals(2, provider.getSponsors(null, null).size());
        assertEquals("s1", provider.getSponsors("main", null).get(0).getId());
        // Comma-separated tags match two sponsors under "or" and none under "and", so no sponsor
        // carries both tags.
        assertEquals(2, provider.getSponsors("main,media", "or").size());
        assertEquals(0, provider.getSponsors("main,media", "and").size());
    }

    @Test
    public void albumSyncStoresPublishedAlbumsAndTheirItems() {
        AlbumDataProvider provider = DataProviders.from(context).get(AlbumDataProvider.class);
        provider.sync();

        // Null tag and mode return every album, and the "photos" tag narrows the list to album
        // "1".
        assertEquals(2, provider.getAll(null, null).size());
        assertEquals("1", provider.getAll("photos", null).get(0).getId());
        // getAlbum takes an int id, while the entries from getAll report their id as a String.
        Album album = provider.getAlbum(1);
        assertEquals(2, album.getItemCount());
        assertEquals(2, album.getItems().size());
        assertEquals("http://127.0.0.1:18089/images/photo.png", album.getItems().get(1).getImageSet().getUrl(-1));
        // A search for "back" matches one album.
        assertEquals(1, provider.searchAlbums("back").size());
    }

    @Test
    public void ticketTypesSyncStoresThePublishedTypes() {
        TicketTypesDataProvider provider = DataProviders.from(context).get(TicketTypesDataProvider.class);
        provider.sync();

        assertEquals(2, provider.getTicketTypes().size());
        // deleteAll empties the stored ticket types, as the count of zero after it shows.
        provider.deleteAll();
        assertEquals(0, provider.getTicketTypes().size());
    }

    @Test
    public void cardSyncStoresTheCardsByPriorityAndTellsTheFeed() {
        CardDataProvider provider = DataProviders.from(context).get(CardDataProvider.class);
        // A one-element array lets the anonymous receiver increment a count that the test reads
        // afterwards.
        int[] updates = {0};
        provider.subscribe(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context c, android.content.Intent intent) {
                updates[0]++;
            }
        });
        provider.sync(false);
        // The update broadcast is delivered on the main looper, so it is idled before counting.
        // Exactly one broadcast is expected per sync.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(1, updates[0]);
        assertEquals(2, provider.getCards().size());
        // The first card by priority carries the app link to the lineup.
        assertEquals("briterio://lineup", provider.getCards().get(0).getLink().getInternal_url());
    }

    @Test
    public void playlistSyncStoresPublishedPlaylistsWithTheirCompleteTracks() {
        PlaylistDataProvider provider = DataProviders.from(context).get(PlaylistDataProvider.class);
        provider.sync();

        assertEquals("Briterio Fest 2026", provider.getFeaturedPlaylist().getTitle());
        assertEquals(2, provider.getFeaturedTracks().length);
        assertEquals("http://127.0.0.1:18089/images/photo.png", provider.getFeaturedTracks()[0].backgroundImage);
        // Playlist "2" has one track and is a stream, unlike the featured playlist.
        assertEquals(1, provider.getTracksForPlaylist("2").length);
        assertEquals(true, provider.isPlaylistStream("2"));
        assertEquals(false, provider.isFeaturedPlaylistStream());
        // With no filter two playlists are displayable, and the "lineup" tag narrows them to one.
        assertEquals(2, provider.getDisplayablePlaylistsCollection(null, null).size());
        assertEquals(1, provider.getDisplayablePlaylistsCollection("lineup", null).size());
        assertEquals(1, provider.searchPlaylist("radio").size());
    }
}
