/*
 * Exercises the music player from MainActivity against two servers, a FestivalApiServer and a
 * SpotifyServer. It covers playlists, the radio, stream playback in MediaPlayer, the artist and
 * favourites widgets, and Spotify sign-in with the player's more menu. Setup subscribes one
 * receiver to both the playlist and artist providers before the activity exists and waits for at
 * least two broadcasts. Spotify playback is observed as the URI SpotifyAppRemoteStandIn reports,
 * and MediaPlayer playback through the players a ShadowMediaPlayer create listener collects.
 * Widgets come from CoreApp by module and widget name and sit in a FrameLayout attached to the
 * activity's content view.
 */
package com.briterio.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.briterio.base.CoreApp;
import com.briterio.base.model.provider.DataProviders;
import com.briterio.base.tabs.MainActivity;
import com.briterio.performers.model.provider.ArtistDataProvider;
import com.briterio.performers.model.provider.FavoritesDataProvider;
import com.briterio.musicplayer.player.service.MusicPlayerCommands;
import com.briterio.playlist.model.provider.PlaylistDataProvider;
import com.briterio.spotify.model.SpotifyClient;
import com.briterio.spotify.view.SpotifyAddToPlaylistActivity;
import com.briterio.stubs.FestivalApiServer;
import com.briterio.stubs.SpotifyAppRemoteStandIn;
import com.briterio.stubs.SpotifyServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import com.briterio.run.AppWait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The music player's jobs with the stand-in data: playlists, the radio, the artist and favourites widgets, Spotify. */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {

    private FestivalApiServer api;
    private SpotifyServer spotify;
    private MainActivity main;

    @Before
    public void startApp() throws Exception {
        api = FestivalApiServer.start(FestivalApiServer.DEFAULT_DATA);
        spotify = SpotifyServer.start();
        shadowOf(Looper.getMainLooper()).idle();
        Context app = RuntimeEnvironment.getApplication();
        // An AtomicInteger keeps the count correct whichever thread delivers a broadcast or
        // evaluates the wait condition.
        AtomicInteger synced = new AtomicInteger();
        BroadcastReceiver counter = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                synced.incrementAndGet();
            }
        };
        // Subscribing before MainActivity is built means broadcasts sent while it starts are
        // counted too.
        DataProviders.from(app).get(PlaylistDataProvider.class).subscribe(counter);
        DataProviders.from(app).get(ArtistDataProvider.class).subscribe(counter);
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Waits up to 10000 ms. The count does not tell which provider sent each broadcast, so two
        // from one provider also end the wait.
        AppWait.until(() -> synced.get() >= 2, 10000);
    }

    @After
    public void stop() {
        if (api != null) api.stop();
        if (spotify != null) spotify.stop();
    }


    private void open(String uri) {
        CoreApp.from(main).open(main, Uri.parse(uri));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(View root, int id) {
        // A wrong id fails here with a NullPointerException or ClassCastException, not with a
        // failed assertion.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void thePlaylistsListOpensAPlaylistsTracksWithThePlayer() {
        open("briterio://playlists");
        RecyclerView list = main.findViewById(R.id.listview);
        // The default data holds two playlists. Clicking the first row and idling opens its two
        // tracks together with the player.
        assertEquals(2, list.getAdapter().getItemCount());

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView tracks = main.findViewById(R.id.playlist);
        assertEquals(2, tracks.getAdapter().getItemCount());
        assertEquals("Briterio Fest 2026", text(main.findViewById(R.id.container), R.id.txt_toolbar_title));
        assertEquals("Lakeside", text(main.findViewById(R.id.player), R.id.txt_track_title));
    }

    @Test
    public void theRadioPlaysTheFeaturedPlaylistAndNextAndPreviousChangeTheTrack() {
        open("briterio://radio");
        View player = main.findViewById(R.id.player);
        // Play starts the featured playlist at its first track, and next and previous then step
        // one track each way in the URI reported as playing.
        player.findViewById(R.id.btn_play).performClick();
        assertEquals("spotify:track:0001", SpotifyAppRemoteStandIn.getPlayingUri());

        player.findViewById(R.id.btn_next).performClick();
        assertEquals("spotify:track:0002", SpotifyAppRemoteStandIn.getPlayingUri());
        assertEquals("Night Ferry", text(player, R.id.txt_track_title));
        player.findViewById(R.id.btn_previous).performClick();
        assertEquals("spotify:track:0001", SpotifyAppRemoteStandIn.getPlayingUri());
    }

    @Test
    public void theStreamPlaylistsPlayPlaysItsStreamInTheMediaPlayerUntilItEnds() {
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer the app creates is recorded, so the first one can be queried after
        // play is tapped.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        open("briterio://playlists/2");
        TextView play = main.findViewById(R.id.player).findViewById(R.id.btn_play);
        play.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // While the stream plays, the play button shows the pause label.
        assertEquals(main.getString(R.string.audioplayer_btn_pause), play.getText().toString());
        assertTrue(players.get(0).isPlaying());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past the stand-in's half-second clip
        assertEquals(main.getString(R.string.audioplayer_btn_play), play.getText().toString());
        // Once the clip has ended, the label returns to play and the shared MusicPlayerCommands
        // instance reports not playing.
        assertFalse(MusicPlayerCommands.INSTANCE.isPlaying());
    }

    private ViewGroup attachedParent() {
        // A fresh FrameLayout inside the activity's content view gives each widget a parent that
        // is attached to the window, as on screen.
        FrameLayout parent = new FrameLayout(main);
        ((ViewGroup) main.findViewById(android.R.id.content)).addView(parent);
        return parent;
    }

    @Test
    public void theArtistPagesMusicWidgetPlaysTheArtistsTracks() {
        Bundle params = new Bundle();
        params.putString("artistId", "1");
        // With autoplay set, building the widget for artist 1 starts that artist's first track
        // without a tap.
        params.putBoolean("autoplay", true);
        ViewGroup parent = attachedParent();
        // The returned view is not added here, unlike in the favourites tests. The assertions read
        // parent, so they rely on getWidget placing its view inside the parent it receives.
        CoreApp.from(main).getWidget(main, "com.briterio.musicplayer", "artistwidget", parent, params);

        assertEquals("Moonlight", text(parent, R.id.txt_track_title));
        assertEquals("spotify:track:t1", SpotifyAppRemoteStandIn.getPlayingUri());
    }

    @Test
    public void theFavouritesWidgetListsTheFavouriteArtistsTracks() {
        // Artist 1 is favourited before the widget exists, so its first load holds one track and
        // the empty view is gone.
        DataProviders.from(main).get(FavoritesDataProvider.class).setFavoritedArtist(1, true);
        ViewGroup parent = attachedParent();
        parent.addView(CoreApp.from(main).getWidget(main, "com.briterio.musicplayer", "favorites", parent, null));
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView tracks = parent.findViewById(R.id.recyclerview);
        assertEquals(1, tracks.getAdapter().getItemCount());
        assertEquals(View.GONE, parent.findViewById(R.id.emptyContainer).getVisibility());
        tracks.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Tapping the row plays that track through Spotify.
        assertEquals("spotify:track:t1", SpotifyAppRemoteStandIn.getPlayingUri());
    }

    @Test
    public void aFavouritesWidgetKeepsUpdatingWhenAnOlderOneIsHidden() {
        ViewGroup parent = attachedParent();
        View older = CoreApp.from(main).getWidget(main, "com.briterio.musicplayer", "favorites", parent, null);
        // Both widgets follow the same favourites provider. Hiding the older one before the change
        // checks that the newer one still receives the update and lists the one track.
        View newer = CoreApp.from(main).getWidget(main, "com.briterio.musicplayer", "favorites", parent, null);
        parent.addView(older);
        parent.addView(newer);
        older.setVisibility(View.GONE);
        DataProviders.from(main).get(FavoritesDataProvider.class).setFavoritedArtist(1, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((RecyclerView) newer.findViewById(R.id.recyclerview)).getAdapter().getItemCount());
    }

    private static ListView listIn(View view) {
        if (view instanceof ListView) return (ListView) view;
        // The loop condition tests instanceof before each cast, so a leaf view ends the search at
        // once and yields null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    /**
     * Clicks, by position, every item of the latest popup window's list whose text equals title. A
     * title that is absent clicks nothing, and the idle lets the chosen action run.
     */
    private void chooseInMoreMenu(String title) {
        ListView items = listIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(title)) items.performItemClick(null, i, i);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signingInToSpotifyLetsTheMoreMenuFollowTheFestivalPlaylistAndAddATrack() throws Exception {
        main.open(new com.briterio.profile.settings.SettingsFragment(), Uri.parse("briterio://settings"));
        shadowOf(Looper.getMainLooper()).idle();
        SwitchCompat toggle = main.findViewById(R.id.btnToggle);
        toggle.performClick();
        // Turning the toggle on starts the sign-in, and SpotifyServer.signIn completes it for the
        // activity. The authenticator state is then awaited for up to 10000 ms before the toggle
        // is checked.
        SpotifyServer.signIn(main);
        AppWait.until(() -> SpotifyClient.from(main).getAuthenticator().isAuthenticated(), 10000);
        assertTrue(toggle.isChecked());

        open("briterio://radio");
        View more = main.findViewById(R.id.player).findViewById(R.id.btn_more);
        more.performClick();
        chooseInMoreMenu(main.getString(R.string.audioplayer_options_follow_playlist));
        // The follow request is confirmed on the server, where the playlist id shows up in its
        // library.
        AppWait.until(() -> spotify.library.contains("37i9dQZF1DXbriterio"), 10000);

        more.performClick();
        chooseInMoreMenu(main.getString(R.string.audioplayer_options_add_to_playlist));
        // Add to playlist starts SpotifyAddToPlaylistActivity. Its list gets an adapter only once
        // the user's playlists have loaded, hence the wait, and the server holds exactly one.
        Intent add = shadowOf(main).getNextStartedActivity();
        SpotifyAddToPlaylistActivity adding = Robolectric.buildActivity(SpotifyAddToPlaylistActivity.class, add).setup().get();
        ListView playlists = listIn(adding.findViewById(android.R.id.content));
        AppWait.until(() -> playlists.getAdapter() != null, 10000);
        assertEquals(1, playlists.getAdapter().getCount());
        playlists.performItemClick(null, 0, 0);
        // Choosing that playlist adds the current track to pl-roadtrip on the server, awaited for
        // up to 10000 ms.
        AppWait.until(() -> spotify.playlists.get("pl-roadtrip").getAsJsonArray("tracks").size() == 1, 10000);

        main.open(new com.briterio.profile.settings.SettingsFragment(), Uri.parse("briterio://settings"));
        shadowOf(Looper.getMainLooper()).idle();
        // Opening settings again builds a new fragment, so the toggle has to be looked up again.
        // Turning it off signs out of Spotify.
        toggle = main.findViewById(R.id.btnToggle);
        toggle.performClick();
        assertFalse(toggle.isChecked());
        assertFalse(SpotifyClient.from(main).getAuthenticator().isAuthenticated());
    }
}
