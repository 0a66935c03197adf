/*
 * Retrofit builds the implementation; postEvents returns an unsent Call that runs only when the
 * caller executes or enqueues it, and the path is relative to the base URL.
 */
package co.selrania.android.analytics.cmcdp

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * The CM.com data platform's events API: a batch of events for a tenant, authorised by the
 * product token.
 */
interface ICDPService {

    @POST("cdp/events/v1/tenants/{tenantId}/events")
    fun postEvents(@Header("X-CM-PRODUCTTOKEN") productToken: String,
                   @Path("tenantId") tenantId: String,
                   @Body events: List<ApiCdpEvent>): Call<Unit>
}
