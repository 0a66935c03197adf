/*
 * Declares the Retrofit call that validates a scanned barcode for one festival edition and returns
 * the ticket data as a Call.
 */
package com.briterio.ticketscanner.api

import com.briterio.ticketscanner.api.model.TicketApiResponse

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface BriterioTicketApiService {
    /**
     * A null codeType or validationFields leaves that query parameter out, and each list entry
     * becomes its own validation_fields[] parameter.
     */
    @GET("function/events/{festivalRouteIdentifier}/editions/{editionRouteIdentifier}/tickets/validate")
    fun validateBarcode(
        @Path("festivalRouteIdentifier") festivalRouteIdentifier: String,
        @Path("editionRouteIdentifier") editionRouteIdentifier: String,
        @Query("code") barcode: String,
        @Query("code_type") codeType: String?,
        @Query("validation_fields[]") validationFields: List<String>?
    ): Call<TicketApiResponse>
}
