/*
 * Caches one Retrofit and one OkHttp client in static fields, guarded by the class lock. get
 * rebuilds the Retrofit when the API url changes and reuses the client. The route helpers and
 * childEdition give the festival, edition and selected child edition identifiers.
 */
package com.briterio.base.model.api;

import android.content.Context;

import com.briterio.base.R;
import com.briterio.base.CoreApp;
import com.briterio.core.Key;
import com.briterio.core.PrefsStorage;
import com.google.gson.Gson;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The festival API: Retrofit at the app's API url (CoreApp.apiUrl; the api_url_v6 setting while the
 * Application is no CoreApp) over an OkHttp client with the app's interceptors (CoreApp.addInterceptors),
 * one Gson for its JSON, and the route identifiers of its paths.
 */
public final class Api {

    /**
     * One Gson serves both Retrofit's converter and any caller of getGson.
     */
    public static final Gson gson = new Gson();

    private static OkHttpClient sClient;
    private static Retrofit sRetrofit;

    private Api() {
    }

    public static Gson getGson() {
        return gson;
    }

    public static synchronized Retrofit get(Context context) {
        String url = apiUrl(context);
        // Comparing against the current url means a changed url takes effect on the next get,
        // without a restart.
        if (sRetrofit == null || !sRetrofit.baseUrl().toString().equals(url)) {
            sRetrofit = createRestAdapterBuilder(context).build();
        }
        return sRetrofit;
    }

    public static Retrofit.Builder createRestAdapterBuilder(Context context) {
        // Each call makes a new builder, so callers can add to it without touching the cached
        // Retrofit.
        return new Retrofit.Builder()
                .baseUrl(apiUrl(context))
                .client(getOkHttpClient(context))
                .addConverterFactory(GsonConverterFactory.create(gson));
    }

    public static synchronized OkHttpClient getOkHttpClient(Context context) {
        if (sClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // The interceptors are added once, when the client is first made; that client then
            // serves every Retrofit built later.
            sClient = CoreApp.from(context).addInterceptors(builder).build();
        }
        return sClient;
    }

    public static String festival(Context context) {
        return context.getString(R.string.festivalRouteIdentifier);
    }

    public static String edition(Context context) {
        return context.getString(R.string.editionRouteIdentifier);
    }

    /**
     * The selected child edition (as the edition store keeps it), or null when the edition itself is
     * selected.
     */
    public static String childEdition(Context context) {
        String selected = new PrefsStorage(context).get(Key.SELECTED_EDITION);
        // "default", the edition's own identifier and no selection all give null; any other stored
        // value is returned as it is.
        return selected == null || "default".equals(selected) || selected.equals(edition(context)) ? null : selected;
    }

    private static String apiUrl(Context context) {
        return CoreApp.from(context).getApiUrl();
    }
}
