/*
 * Declares the two form-encoded POST calls to the token exchange server, both under an
 * application-name path: auth trades an authorization code for tokens, and refresh trades a
 * refresh token.
 */
package com.briterio.spotify.model.api;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;

interface IAuthService
{
  @FormUrlEncoded
  @POST("{appName}/auth")
  Call<AuthResponse> auth(@Path("appName") String appName, @Field("code") String code);

  @FormUrlEncoded
  @POST("{appName}/refresh")
  Call<AuthResponse> refresh(@Path("appName") String appName, @Field("refresh_token") String refreshToken);
}
