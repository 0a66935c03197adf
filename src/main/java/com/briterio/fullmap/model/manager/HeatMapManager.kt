/*
 * Loads heat map points for the current festival and edition and returns them as an RxJava
 * Observable. The Retrofit service is built on first use, from the shared Api OkHttp client with a
 * header interceptor added. getHeatMap reads the festival, edition and child edition from Api when
 * it is called. The blocking request only runs when the Observable is subscribed, on the
 * subscriber's thread.
 */
package com.briterio.fullmap.model.manager

import co.selrania.android.serviceprovider.core.ServiceProvider
import co.selrania.android.serviceprovider.core.logging.LoggingService
import com.briterio.base.model.api.Api
import com.briterio.base.model.provider.DataProvider
import com.briterio.base.model.provider.DataProviders
import com.briterio.edition.model.provider.EditionDataProvider
import com.briterio.fullmap.R
import com.briterio.fullmap.model.api.IHeatMapService
import com.briterio.fullmap.model.model.HeatMapPoints
import com.briterio.fullmap.model.pojo.MapOptions
import com.briterio.fullmap.model.provider.MapOptionsProvider
import okhttp3.Interceptor
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import rx.Observable

class HeatMapManager : DataProvider() {

    private val editionDataProvider by lazy { DataProviders.from(context).get(EditionDataProvider::class.java) }
    private val pelveVikSurface by lazy {
        context.getString(R.string.pelveVikSurface).ifEmpty { "" }
    }
    private val mapOptions: MapOptions by lazy {
        DataProviders.from(context).get(MapOptionsProvider::class.java).mapOptions
    }

    private val heatMapService: IHeatMapService by lazy {
        // Every heat map request carries the x-protect header
        val okHttpClient = Api.getOkHttpClient(context).newBuilder()
            .addInterceptor { chain: Interceptor.Chain ->
                val original = chain.request()
                val request = original.newBuilder()
                    .addHeader("x-protect", context.getString(R.string.x_Protect))
                    .build()
                chain.proceed(request)
            }
            .build()

        // The base URL comes from a string resource, and bodies are parsed with Api's shared Gson
        // instance.
        Retrofit.Builder()
            .baseUrl(context.getString(R.string.heatmap_api_url))
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(Api.getGson()))
            .build()
            .create(IHeatMapService::class.java)
    }

    fun getHeatMap(): Observable<HeatMapPoints> {
        // This catch only covers reading the identifiers and creating the Observable, because the
        // request itself runs later, at subscription. A caught exception is logged, and the caller
        // gets an empty Observable that completes without an item.
        return try {
            val festival = Api.festival(context)
            val edition = Api.edition(context)
            val childEdition = Api.childEdition(context)
            // Nothing is sent until something subscribes, and each subscription makes its own
            // request.
            return Observable.create { subscriber ->
                val response = heatMapService.getHeatMap(
                    festivalRouteIdentifier = festival,
                    editionRouteIdentifier = edition,
                    childEdition = childEdition
                ).execute()
                // An error status is an error to the subscriber, not a heat map without body.
                if (!response.isSuccessful) {
                    subscriber.onError(HttpException(response))
                    // Returning here keeps the subscriber from getting onNext or onCompleted after
                    // the error.
                    return@create
                }
                // A successful response can still have a null body, and that null is passed to
                // onNext unchanged.
                subscriber.onNext(response.body())
                subscriber.onCompleted()
            }
        } catch (ex: Exception) {
            ServiceProvider.get(LoggingService::class.java).log(this, ex)
            Observable.empty()
        }
    }

}
