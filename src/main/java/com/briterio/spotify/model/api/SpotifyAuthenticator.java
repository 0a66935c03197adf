/*
 * Handles Spotify login with the authorization-code flow, persisting the resulting tokens in the
 * "SpotifyAuth" shared preferences. startLogin either reports success at once, refreshes with a
 * stored refresh token, or opens the Spotify login activity. The host Activity must then forward
 * its result to onActivityResult, which sends the code to the token exchange server through
 * offerCode. Saved responses are loaded at construction, and each successful exchange or refresh
 * overwrites them and stamps an absolute expiry time.
 */
package com.briterio.spotify.model.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.briterio.base.CoreApp;
import com.briterio.base.model.preferences.UserPreferences;
import com.briterio.musicplayer.player.service.MusicPlayerCommands;
import com.spotify.sdk.android.auth.AuthorizationClient;
import com.spotify.sdk.android.auth.AuthorizationRequest;
import com.spotify.sdk.android.auth.AuthorizationResponse;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class SpotifyAuthenticator
{
  /**
   * Each call builds a new instance that reloads tokens from preferences; SpotifyClient keeps the
   * one shared instance.
   */
  public static SpotifyAuthenticator from(Context context, String applicationName, String clientId, String redirectUrl)
  {
    return new SpotifyAuthenticator(context, applicationName, clientId, redirectUrl);
  }


  /**
   * Tags the Spotify login activity so onActivityResult can tell its result apart from other
   * requests.
   */
  private static final int REQUEST_CODE = 57071;

  private Context mContext;
  private String mClientId;
  private String mApplication;
  private IAuthService mIAuthService;
  private AuthResponse mAuthResponse;
  private AuthenticationListener mLoginAuthenticationListener;
  private String mRedirectUri;

  private SpotifyAuthenticator(Context context, String applicationName, String clientId, String redirectUrl)
  {
    mContext = context;
    mApplication = applicationName;
    mClientId = clientId;
    mRedirectUri = redirectUrl;
    buildRestAdapter();
    loadResponse();
  }

  /**
   * The HTTP client gets the app's interceptors, and the base URL comes from the
   * spotify_token_exchange_url string resource.
   */
  private void buildRestAdapter()
  {
    OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
    httpClientBuilder = CoreApp.from(mContext).addInterceptors(httpClientBuilder);

    Retrofit retrofit = new Retrofit.Builder()
            .client(httpClientBuilder.build())
        .baseUrl(mContext.getString(com.briterio.R.string.spotify_token_exchange_url))
        .addConverterFactory(GsonConverterFactory.create())
        .build();

    mIAuthService = retrofit.create(IAuthService.class);
  }

  /**
   * Missing keys read as null or 0; if neither an access token nor a refresh token is stored, the
   * state becomes null, so isAuthenticated and canRefresh both return false.
   */
  private void loadResponse()
  {
    SharedPreferences prefs = mContext.getSharedPreferences("SpotifyAuth", Context.MODE_PRIVATE);
    mAuthResponse = new AuthResponse();
    mAuthResponse.access_token = prefs.getString("access_token", null);
    mAuthResponse.expires_in = prefs.getLong("expires_in", 0);
    mAuthResponse.token_type = prefs.getString("token_type", null);
    mAuthResponse.refresh_token = prefs.getString("refresh_token", null);
    mAuthResponse.expires_at = prefs.getLong("expires_at", 0);

    if (TextUtils.isEmpty(mAuthResponse.access_token)
        && TextUtils.isEmpty(mAuthResponse.refresh_token))
    {
      mAuthResponse = null;
    }
  }

  /**
   * The in-memory response is replaced at once, while apply writes the preferences asynchronously.
   */
  private void saveResponse(AuthResponse response)
  {
    mAuthResponse = response;

    SharedPreferences.Editor editor = mContext.getSharedPreferences("SpotifyAuth", Context.MODE_PRIVATE).edit();
    editor.putString("access_token", mAuthResponse.access_token)
        .putLong("expires_in", mAuthResponse.expires_in)
        .putString("token_type", mAuthResponse.token_type)
        .putString("refresh_token", mAuthResponse.refresh_token)
        .putLong("expires_at", mAuthResponse.expires_at)
        .apply();
  }

  /**
   * Clears every key in the "SpotifyAuth" preferences file, not only the token fields.
   */
  private void clearResponse()
  {
    mAuthResponse = null;
    mContext.getSharedPreferences("SpotifyAuth", Context.MODE_PRIVATE).edit().clear().apply();
  }

  /**
   * The callback arrives asynchronously; a response with no body and a network failure both end in
   * onError, and nothing is saved.
   */
  private void offerCode(String code, final AuthenticationListener listener)
  {
    Call<AuthResponse> doAuth = mIAuthService.auth(mApplication, code);
    doAuth.enqueue(new Callback<AuthResponse>()
    {
      @Override
      public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response)
      {
        AuthResponse body = response.body();
        if (body == null)
        {
          listener.onError();
          return;
        }
        // The relative lifetime in seconds becomes an absolute time in milliseconds, for example
        // expires_in 3600 gives now plus 3,600,000 ms.
        body.expires_at = System.currentTimeMillis() + body.expires_in * 1000;
        saveResponse(body);
        listener.onAuthenticated();
      }

      @Override
      public void onFailure(Call<AuthResponse> call, Throwable t)
      {
        listener.onError();
      }
    });
  }

  /**
   * Requests an authorization code rather than a token, so the token exchange server performs the
   * exchange; apps where isBeatswitchApp is true ask for four extra scopes.
   */
  private void doLogin(Activity activity)
  {
    AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(mClientId, AuthorizationResponse.Type.CODE, mRedirectUri);

    if (CoreApp.from(activity).isBeatswitchApp())
    {
      builder.setScopes(new String[]{"user-read-private", "streaming", "playlist-modify-public", "user-follow-read", "user-library-read", "user-read-birthdate", "user-read-email", "user-top-read"});
    }
    else
    {
      builder.setScopes(new String[]{"user-read-private", "streaming", "playlist-modify-public", "user-follow-read"});
    }

    // Makes the Spotify SDK ask the user to approve the app again even if they approved it before.
    builder.setShowDialog(true);

    AuthorizationRequest request = builder.build();

    AuthorizationClient.openLoginActivity(activity, REQUEST_CODE, request);
  }

  /**
   * True only when there is no valid session and no refresh token to renew one.
   */
  public boolean shouldLogin()
  {
    if (isAuthenticated())
    {
      return false;
    }

    return !canRefresh();
  }

  /**
   * The listener is stored before branching so that onActivityResult can report the outcome of an
   * interactive login.
   */
  public void startLogin(final Activity activity, final AuthenticationListener listener)
  {
    mLoginAuthenticationListener = listener;
    if (isAuthenticated())
    {
      listener.onAuthenticated();
      return;
    }

    if (shouldLogin())
    {
      doLogin(activity);
      return;
    }

    refreshSession(new AuthenticationListener()
    {
      @Override
      public void onAuthenticated()
      {
        UserPreferences.setSpotifyLoggedIn(mContext, true);
        mLoginAuthenticationListener.onAuthenticated();
      }

      @Override
      public void onError()
      {
        UserPreferences.setSpotifyLoggedIn(mContext, false);
        // A failed refresh falls back to the interactive login, whose result comes back through
        // onActivityResult.
        doLogin(activity);
      }
    });
  }

  /**
   * Returns true only when a code was received and handed to offerCode; an error or cancelled
   * response calls onError and returns false, and other request codes are ignored.
   */
  public boolean onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    if (requestCode != REQUEST_CODE)
      return false;

    AuthorizationResponse response = AuthorizationClient.getResponse(resultCode, intent);

    if (response.getType() == AuthorizationResponse.Type.CODE && mLoginAuthenticationListener != null)
    {
      offerCode(response.getCode(), mLoginAuthenticationListener);
      return true;
    }

    if (mLoginAuthenticationListener != null) mLoginAuthenticationListener.onError();
    return false;
  }

  public boolean canRefresh()
  {
    return mAuthResponse != null && !TextUtils.isEmpty(mAuthResponse.refresh_token);
  }

  /**
   * Any failure marks the user logged out; the refresh token itself is kept, so later calls can
   * try again.
   */
  public void refreshSession(final AuthenticationListener listener)
  {
    if (mAuthResponse == null || TextUtils.isEmpty(mAuthResponse.refresh_token))
    {
      UserPreferences.setSpotifyLoggedIn(mContext, false);
      listener.onError();
      return;
    }

    Call<AuthResponse> doRefresh = mIAuthService.refresh(mApplication, mAuthResponse.refresh_token);
    doRefresh.enqueue(new Callback<AuthResponse>()
    {
      @Override
      public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response)
      {
        AuthResponse body = response.body();
        if (body == null)
        {
          UserPreferences.setSpotifyLoggedIn(mContext, false);
          listener.onError();
          return;
        }
        body.expires_at = System.currentTimeMillis() + body.expires_in * 1000;

        // If the server omits a new refresh token, the previous one is carried over so later
        // refreshes still work.
        if (TextUtils.isEmpty(body.refresh_token))
        {
          body.refresh_token = mAuthResponse.refresh_token;
        }

        saveResponse(body);
        // The listener runs before the logged-in flag is stored.
        listener.onAuthenticated();
        UserPreferences.setSpotifyLoggedIn(mContext, true);
      }

      @Override
      public void onFailure(Call<AuthResponse> call, Throwable t)
      {
        UserPreferences.setSpotifyLoggedIn(mContext, false);
        listener.onError();
      }
    });
  }

  public boolean isAuthenticated()
  {
    return mAuthResponse != null && mAuthResponse.isValid();
  }

  public String getAccessToken()
  {
    return mAuthResponse == null ? null : mAuthResponse.access_token;
  }

  /**
   * Stops Spotify playback through the music player, then removes the tokens from memory and from
   * preferences.
   */
  public void logout()
  {
    UserPreferences.setSpotifyLoggedIn(mContext, false);
    MusicPlayerCommands.logoutSpotify(mContext);
    clearResponse();
  }

  public static interface AuthenticationListener
  {
    void onAuthenticated();

    void onError();
  }
}
