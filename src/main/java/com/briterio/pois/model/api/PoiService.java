/*
 * Declares the Retrofit endpoints for an edition's points of interest and their categories. Both
 * take the same route identifiers, child edition, page size and page, so a caller can page through
 * either list the same way.
 */
package com.briterio.pois.model.api;

import com.briterio.base.model.api.ApiResult;
import com.briterio.pois.model.database.entity.Category;
import com.briterio.pois.model.database.entity.Poi;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * maxPerPage, a primitive int, is sent on every call, and both paths are resolved against the
 * Retrofit base URL.
 */
public interface PoiService {

	/**
	 * The points of interest of an edition. A null child edition or page is left out of the query.
	 */
	@GET("events/{festivalRouteIdentifier}/editions/{editionRouteIdentifier}/pois")
	Call<ApiResult<Poi>> getPois(@Path("festivalRouteIdentifier") String festivalRouteIdentifier,
								 @Path("editionRouteIdentifier") String editionRouteIdentifier,
								 @Query("child_edition") String childEdition,
								 @Query("maxperpage") int maxPerPage,
								 @Query("p") Integer page);

	/**
	 * The categories of the points of interest.
	 */
	@GET("events/{festivalRouteIdentifier}/editions/{editionRouteIdentifier}/poicategories")
	Call<ApiResult<Category>> getCategories(@Path("festivalRouteIdentifier") String festivalRouteIdentifier,
											@Path("editionRouteIdentifier") String editionRouteIdentifier,
											@Query("child_edition") String childEdition,
											@Query("maxperpage") int maxPerPage,
											@Query("p") Integer page);
}
