/*
 * Keeps one process-wide Spotify session object that owns the SpotifyAuthenticator, built from the
 * festival id, the Spotify client id and a redirect URL derived from the app's URL scheme. When
 * the login state changes, it sends a local broadcast to subscribed receivers and stores the
 * logged-in flag. It then works on a background task: if the user is authenticated, festival
 * artists whose Spotify id is among the user's followed artists become recommendation cards, and
 * the card list is refreshed in either case.
 */
package com.briterio.spotify.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.briterio.base.CoreApp;
import com.briterio.base.model.api.Api;
import com.briterio.base.model.preferences.UserPreferences;
import com.briterio.base.model.provider.DataProviders;
import com.briterio.cards.model.provider.CardDataProvider;
import com.briterio.performers.model.database.entity.Artist;
import com.briterio.performers.model.provider.ArtistDataProvider;
import com.briterio.spotify.R;
import com.briterio.spotify.model.api.SpotifyAuthenticator;
import com.briterio.spotify.model.playlists.SpotifyApiManager;
import com.briterio.user.model.provider.RecommendationsProvider;

import java.util.ArrayList;
import java.util.List;

public class SpotifyClient
{
  /**
   * The class name doubles as the local broadcast action, so subscribers registered through
   * INTENT_FILTER receive only these login-change notifications.
   */
  public static final String ACTION = SpotifyClient.class.getName();
  private static final IntentFilter INTENT_FILTER = new IntentFilter(ACTION);

  private static SpotifyClient sSpotifyClient;

  /**
   * The instance is created lazily on the first call and keeps the application context, so holding
   * it statically keeps no Activity alive.
   */
  public static SpotifyClient from(Context context)
  {
    if (sSpotifyClient == null)
    {
      sSpotifyClient = new SpotifyClient(context.getApplicationContext());
    }

    return sSpotifyClient;
  }

  private Context mContext;
  private String mClientId;
  private SpotifyAuthenticator mSpotifyAuthenticator;

  private SpotifyClient(Context context)
  {
    mContext = context;

    String festivalId = Api.festival(context);

    mClientId = context.getString(R.string.spotifyClientId);
    // The redirect URI is the app's URL scheme with "spotifylogin" appended, and the authenticator
    // passes it to the Spotify login request.
    String redirectUrl = CoreApp.from(context).getUrlScheme() + "spotifylogin";
    mSpotifyAuthenticator = SpotifyAuthenticator.from(context, festivalId, mClientId, redirectUrl);
  }

  public String getClientId()
  {
    return mClientId;
  }

  public SpotifyAuthenticator getAuthenticator()
  {
    return mSpotifyAuthenticator;
  }

  /**
   * The broadcast and the stored flag happen synchronously, before the background work, so
   * receivers are notified before any recommendation cards exist.
   */
  public void notifyLoginStateChanged()
  {
    Intent intent = new Intent(ACTION);
    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    UserPreferences.setSpotifyLoggedIn(mContext, mSpotifyAuthenticator.isAuthenticated());

    new AsyncTask<Void, Void, Void>()
    {
      @Override
      protected Void doInBackground(Void... voids)
      {
        // Recommendations are only built while authenticated, but the card list is updated after a
        // logout too.
        if (mSpotifyAuthenticator.isAuthenticated())
          createRecommendationCards();

        // Update cards
        DataProviders.from(mContext).get(CardDataProvider.class).updateCardslist();
        
        return null;
      }
    }.execute();
  }

  /**
   * Runs on the background thread started by notifyLoginStateChanged, because it calls the
   * playlist manager and walks the full artist list.
   */
  private void createRecommendationCards()
  {
    List<String> spotifyIds = DataProviders.from(mContext).get(SpotifyApiManager.class).fetchFollowedArtists();

    // Get the ids of the artists in this festival
    List<Integer> artistIds = new ArrayList<>();
    for (Artist artist : DataProviders.from(mContext).get(ArtistDataProvider.class).getAll())
    {
      // Artists without links or with an empty Spotify id are skipped; for example, followed ids
      // ["a","b"] and an artist with id 7 and Spotify id "b" give artistIds [7].
      if (artist.links != null && !TextUtils.isEmpty(artist.links.spotifyArtistId) && spotifyIds.contains(artist.links.spotifyArtistId))
        artistIds.add(artist.id);
    }

    // Create recommendation cards
    DataProviders.from(mContext).get(RecommendationsProvider.class).addArtistIds(artistIds, "spotify_recommended");
  }

  public void subscribe(BroadcastReceiver receiver)
  {
    LocalBroadcastManager.getInstance(mContext).registerReceiver(receiver, INTENT_FILTER);
  }

  /**
   * Must be passed the same receiver instance that was given to subscribe.
   */
  public void unsubscribe(BroadcastReceiver receiver)
  {
    LocalBroadcastManager.getInstance(mContext).unregisterReceiver(receiver);
  }
}
