/*
 * Fetches the edition's map options with a blocking Retrofit call and keeps them twice: in memory,
 * and as JSON in private shared preferences under a key built from edition and child edition. sync
 * blocks its calling thread until the request ends. getMapOptions returns the memory copy, falling
 * back to the stored JSON while that copy is still null.
 */
package com.briterio.fullmap.model.provider;

import android.content.Context;
import android.content.SharedPreferences;

import co.selrania.android.serviceprovider.core.ServiceProvider;
import co.selrania.android.serviceprovider.core.logging.LoggingService;

import com.briterio.base.model.api.Api;
import com.briterio.base.model.provider.DataProvider;
import com.briterio.fullmap.model.pojo.MapOptions;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Fetches the current edition's map options and keeps them, per edition, for the map screens.
 */
public class MapOptionsProvider extends DataProvider {

    interface MapOptionsService {
        @GET("events/{festivalRouteIdentifier}/editions/{editionRouteIdentifier}/mapoptions")
        Call<MapOptions> getMapOptions(@Path("festivalRouteIdentifier") String festivalRouteIdentifier,
                                       @Path("editionRouteIdentifier") String editionRouteIdentifier,
                                       @Query("child_edition") String childEdition);
    }

    /**
     * Once set, this copy is returned as is; key() is consulted only while it is null.
     */
    private MapOptions mMapOptions;

    /**
     * Fetches the map options on the caller's thread and stores them; on failure the stored ones
     * stay.
     */
    public void sync() {
        Context context = getContext();
        try {
            Response<MapOptions> response = Api.get(context).create(MapOptionsService.class)
                    .getMapOptions(Api.festival(context), Api.edition(context), Api.childEdition(context)).execute();
            // An unsuccessful status or an empty body leaves both copies untouched.
            if (response.isSuccessful() && response.body() != null) {
                // The JSON is written before the memory copy is set; apply saves to disk in the
                // background.
                prefs().edit().putString(key(), Api.getGson().toJson(response.body())).apply();
                mMapOptions = response.body();
            }
        } catch (Exception e) {
            // Network, parsing and any other exceptions are logged and swallowed, so the caller
            // never sees a failure.
            ServiceProvider.get(LoggingService.class).log(this, e);
        }
    }

    /** The stored map options of the current edition, or null before the first sync. */
    public MapOptions getMapOptions() {
        if (mMapOptions == null) {
            String json = prefs().getString(key(), null);
            // When nothing is stored, mMapOptions stays null and the next call reads the
            // preferences again.
            mMapOptions = json != null ? Api.getGson().fromJson(json, MapOptions.class) : null;
        }
        return mMapOptions;
    }

    private String key() {
        Context context = getContext();
        // Example: edition a and child edition b give the key a_b; a null child edition is
        // concatenated as the text null.
        return Api.edition(context) + "_" + Api.childEdition(context);
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(MapOptionsProvider.class.getName(), Context.MODE_PRIVATE);
    }
}
