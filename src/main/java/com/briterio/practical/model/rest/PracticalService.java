/*
 * Declares the Retrofit call that fetches an edition's practical entries as an ApiResult page,
 * with the two route identifiers filling the path.
 */
package com.briterio.practical.model.rest;

import com.briterio.base.model.api.ApiResult;
import com.briterio.practical.model.entity.Practical;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface PracticalService {

    @GET("events/{festivalRouteIdentifier}/editions/{editionRouteIdentifier}/practicals")
    Call<ApiResult<Practical>> getPracticalData(@Path("festivalRouteIdentifier") String festivalRouteIdentifier,
                                                @Path("editionRouteIdentifier") String editionRouteIdentifier,
                                                @Query("child_edition") String childEdition,
                                                @Query("maxperpage") int maxPerPage,
                                                @Query("p") Integer page);
}
