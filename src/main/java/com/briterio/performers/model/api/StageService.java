/*
 * Declares the stages endpoint for Retrofit: the route identifiers fill the path and the other
 * arguments become query parameters.
 */
package com.briterio.performers.model.api;

import com.briterio.base.model.api.ApiResult;
import com.briterio.performers.model.database.entity.Stage;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * maxPerPage, a primitive int, is sent on every call; page is a boxed Integer, which is what makes
 * its null possible.
 */
public interface StageService {

	/**
	 * The stages of an edition. A null child edition or page is left out of the query.
	 */
	@GET("events/{festivalRouteIdentifier}/editions/{editionRouteIdentifier}/stages")
	Call<ApiResult<Stage>> getStages(@Path("festivalRouteIdentifier") String festivalRouteIdentifier,
									 @Path("editionRouteIdentifier") String editionRouteIdentifier,
									 @Query("child_edition") String childEdition,
									 @Query("maxperpage") int maxPerPage,
									 @Query("p") Integer page);
}
