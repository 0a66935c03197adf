/*
 * The JSON answer of the token exchange, plus the local expiry moment.
 */
package com.briterio.spotify.model.api;

/** The token exchange's answer ({app}/auth, {app}/refresh); expires_at is set by the app on arrival. */
public class AuthResponse
{
  public String access_token;
  public String token_type;
  public long expires_in;
  public String refresh_token;
  public long expires_at;

  /** An access token that has not expired yet. */
  public boolean isValid()
  {
    // expires_at is compared with epoch milliseconds, so it must be stored in that unit. A missing
    // token or a past expiry is invalid.
    return access_token != null && System.currentTimeMillis() < expires_at;
  }
}
