/*
 * Declares the Retrofit endpoint that fetches one page of an edition's sponsors, wrapped in
 * ApiResult, for a festival route and an edition route.
 */
package com.briterio.sponsors.model.api;

import com.briterio.base.model.api.ApiResult;
import com.briterio.sponsors.model.entity.Sponsors;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface SponsorsService {

	/**
	 * The page argument is boxed, so passing null makes Retrofit leave the p parameter out of the
	 * request.
	 */
	@GET("events/{festivalRouteIdentifier}/editions/{editionRouteIdentifier}/sponsors")
	Call<ApiResult<Sponsors>> getSponsorsData(@Path("festivalRouteIdentifier") String festivalRouteIdentifier,
											  @Path("editionRouteIdentifier") String editionRouteIdentifier,
											  @Query("child_edition") String childEdition,
											  @Query("maxperpage") int maxPerPage,
											  @Query("p") Integer page);
}
