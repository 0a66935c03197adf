/*
 * Keeps a local database of points of interest and their categories in step with a paged remote
 * API, and answers queries against it. sync() pages through POIs first and starts the category
 * call from the POI call's onCompleted, so categories are fetched after POIs. Each completion
 * sends a local broadcast with ACTION, which receivers registered through subscribe() get. A
 * deleted item is removed with its cached images and tag links; any other item is stored with
 * serialized coordinates, refreshed image caches and rebuilt tag links. onCreate must run before
 * sync, because it creates the service that sync dereferences.
 */
package com.briterio.pois.model.provider

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.sqlite.SQLiteException
import android.graphics.Color
import android.text.TextUtils

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import co.selrania.android.collections.collections.observable.CursorCollection
import co.selrania.android.orm.base.BaseRepository
import co.selrania.android.serviceprovider.core.ServiceProvider
import co.selrania.android.serviceprovider.core.crashlogging.CrashLoggingService
import co.selrania.android.serviceprovider.core.logging.LoggingService
import co.selrania.android.utils.StorageUtils

import com.briterio.base.CoreApp
import com.briterio.base.model.api.Api
import com.briterio.base.model.api.ApiResult
import com.briterio.base.model.api.PagedCall
import com.briterio.base.model.provider.DBDataProvider
import com.briterio.base.model.provider.DataProviders
import com.briterio.edition.model.database.entity.asDbTag
import com.briterio.fullmap.model.provider.MapOptionsProvider
import com.briterio.pois.model.api.PoiService
import com.briterio.pois.model.database.entity.Category
import com.briterio.pois.model.database.entity.Poi
import com.briterio.pois.model.database.repository.CategoryRepository
import com.briterio.pois.model.database.repository.PoiRepository
import com.briterio.tags.entity.EntityTagLink
import com.briterio.tags.entity.Tag
import com.briterio.tags.repository.EntityTagLinkRepository
import com.google.android.gms.maps.model.LatLng

import java.util.Calendar
import java.util.Vector

import retrofit2.Call

class PoiDataProvider: DBDataProvider() {

	companion object {
		/**
		 * The class name serves both as the action of sent intents and in INTENT_FILTER, so
		 * subscribers match exactly these broadcasts.
		 */
		val ACTION = PoiDataProvider::class.java.name
		val INTENT_FILTER = IntentFilter(ACTION)
	}

	/**
	 * Stays null until onCreate runs; sync uses it with !!, so calling sync earlier throws.
	 */
	private var mPoiService: PoiService? = null

	override fun onCreate(context: Context) {
		super.onCreate(context)

		mPoiService = Api.get(context).create(PoiService::class.java)

		// Reads the getters only so that getRepository runs for these entities at creation; the
		// returned values are discarded.
		poiRepository
		tagRepo
		tagLinkRepo
	}

	/**
	 * Every access calls getRepository again and casts the result, so it throws ClassCastException
	 * if the repository for Poi is not a PoiRepository.
	 */
	private val poiRepository: PoiRepository
		get() {
			return getRepository(Poi::class.java) as PoiRepository
		}

	private val categoryRepository: CategoryRepository
		get() {
			return getRepository(Category::class.java) as CategoryRepository
		}

	private val tagRepo: BaseRepository<Tag>
		get() {
			return getRepository(Tag::class.java)
		}

	private val tagLinkRepo: EntityTagLinkRepository
		get() {
			return getRepository(EntityTagLink::class.java) as EntityTagLinkRepository
		}

	fun sync() {
		// receive call parameters
		val festival = Api.festival(context)
		val edition = Api.edition(context)
		val childEdition = Api.childEdition(context)

		// index stored tags by slug
		val allStoredTags = tagRepo.findAll().associateBy { it.slug!! }

		// define sync of POIs
		object : PagedCall<Poi>() {
			/**
			 * Requests 100 items per page; page 1 is sent with a null page parameter and later
			 * pages with their number.
			 */
			override fun onCall(page:Int): Call<ApiResult<Poi>> {
				return mPoiService!!.getPois(festival, edition, childEdition, 100, if (page == 1) null else page)
			}

			/**
			 * Returns isDateBeforeModifiedDate applied to deleted_at when it is set, otherwise to
			 * modified_at, against the latest local change date.
			 */
			override fun onReceivedObject(poi: Poi, latestLocalChangeDate: Calendar?): Boolean {

				// get marker and overlay caches
				val markerImgCacheFile = poi.getCacheFile(context, "marker")
				// Both cache files are resolved before branching, so the delete path and the
				// refresh path use the same files.
				val overlayImgCacheFile = poi.getCacheFile(context, "overlay")

				// delete or store
				if (poi.deleted_at != null) {

					// stamp deletion date on sync list
					announceModificationDate(poi.deleted_at)

					// delete POI
					poiRepository.deleteById(poi.id)

					// delete caches
					markerImgCacheFile?.apply { if (exists()) delete() }
					overlayImgCacheFile?.apply { if (exists()) delete() }

					// delete tags
					tagLinkRepo.deleteTagLinks("poi", poi.id)
				}
				else {

					// stamp modification date on sync list
					announceModificationDate(poi.modified_at)

					// serialize coordinates
					val coordinates = Vector<LatLng>()
					// A null coordinate list still yields a JSON array, "[]", because the empty
					// Vector is serialized.
					poi.coordinatesList?.apply { coordinates.addAll(this)}
					poi.serializedCoordinates = Api.getGson().toJson(coordinates)

					// serialize AR marker
					poi.arMarker?.let { poi.serializedArMarker = Api.getGson().toJson(it) }

					// donwload assets if available
					poi.marker_image?.apply {
						// An image with size 0 is skipped and any existing cache stays. Otherwise
						// the old file is deleted and the new one downloads asynchronously, so the
						// file can be missing until the download finishes. The !! throws if
						// getCacheFile returned null.
						if (this.size() != 0) {
							markerImgCacheFile?.apply { if (exists()) { delete() } }
							StorageUtils.downloadAsync(getUrl(-1)!!, markerImgCacheFile!!)
						}
					}
					poi.overlay_image?.apply {
						if (this.size() != 0) {
							overlayImgCacheFile?.apply { if (exists()) { delete() } }
							StorageUtils.downloadAsync(getUrl(-1)!!, overlayImgCacheFile!!)
						}
					}

					// insert or update POI
					poiRepository.addOrUpdate(poi)

					// update tags
					this@PoiDataProvider.tagLinkRepo.deleteTagLinks("poi", poi.id)
					// The POI's links were cleared just before, so tags dropped on the server
					// disappear, and a POI with null apiTags ends with no links.
					poi.apiTags?.apply {
						forEach {
							// Tags are matched by slug against the snapshot taken before paging. A
							// slug first seen in this sync is not added to the map, so each POI
							// carrying it converts it again and addOrReplace overwrites the row.
							var dbTag = allStoredTags[it.slug]
							if (dbTag == null) {
								dbTag = it.asDbTag()
							}
							this@PoiDataProvider.tagRepo.addOrReplace(dbTag)
							val link = EntityTagLink().apply {
								poi_id = poi.id
								itemType = "poi"
								tag_id = dbTag.id
							}
							// With tag id 7 and POI id 42 this gives "7-poi-42". The same link
							// always gets the same id, so addOrReplace replaces it rather than
							// duplicating it.
							link.linkId = "${link.tag_id}-${link.itemType}-${link.poi_id}"
							this@PoiDataProvider.tagLinkRepo.addOrReplace(link)
						}
					}
				}

				// compare against the latest local change date
				return isDateBeforeModifiedDate(if (TextUtils.isEmpty(poi.deleted_at)) poi.modified_at else poi.deleted_at, latestLocalChangeDate)
			}

			override fun onFailure(page: Int, error: Exception) {
				super.onFailure(page, error)
				ServiceProvider.get(LoggingService::class.java).log(this@PoiDataProvider, error)
			}

			override fun onCompleted() {
				super.onCompleted()
				// Announces the POI data before the category sync starts, so subscribers may
				// briefly see new POIs with old categories.
				val intent = Intent(ACTION)
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent)

				// define sync of POI Categories
				object : PagedCall<Category>() {
					override fun onCall(page:Int): Call<ApiResult<Category>> {
						return mPoiService!!.getCategories(festival, edition, childEdition, 100, if (page == 1) null else page)
					}

					override fun onReceivedObject(category: Category, latestLocalChangeDate: Calendar?): Boolean {

						// delete or store
						if (category.deleted_at != null) {

							// stamp deletion date on sync list
							announceModificationDate(category.deleted_at)

							categoryRepository.deleteById(category.id)
						}
						else {

							// stamp modification date on sync list
							announceModificationDate(category.modified_at)

							// Normalizes the color: characters up to the space are trimmed and "#"
							// is prefixed. "ff0000" becomes "#ff0000".
							if(!TextUtils.isEmpty(category.color)) {
								category.color = category.color!!.trim { it <= ' ' }
								if (!category.color!!.startsWith("#")) {
									category.color = "#" + category.color
								}
								try {
									val color = Color.parseColor(category.color)
									val hsv = FloatArray(3)
									Color.colorToHSV(color, hsv)
									// The stroke keeps hue and saturation at 80% brightness.
									// #FF0000 is HSV (0,1,1), which becomes (0,1,0.8), so 204 red
									// and "#CC0000". The mask drops alpha, so six hex digits
									// remain.
									hsv[2] *= 0.8f // value component
									category.strokeColor = String.format("#%06X", (0xFFFFFF and Color.HSVToColor(hsv)))
								}
								catch (ex: Exception) {
									// parseColor throws on unparsable text, so both colors are
									// cleared rather than storing an invalid value.
									category.color=null
									category.strokeColor=null
								}
							}
							else {
								category.color=null
								category.strokeColor=null
							}

							categoryRepository.addOrUpdate(category)
						}

						// compare against the latest local change date
						return isDateBeforeModifiedDate(if (TextUtils.isEmpty(category.deleted_at)) category.modified_at else category.deleted_at, latestLocalChangeDate)
					}

					override fun onFailure(page: Int, error: Exception) {
						super.onFailure(page, error)
						ServiceProvider.get(LoggingService::class.java).log(this@PoiDataProvider, error)
					}

					override fun onCompleted() {
						super.onCompleted()
						val intent = Intent(ACTION)
						LocalBroadcastManager.getInstance(context).sendBroadcast(intent)

						// Sends the second ACTION broadcast, now with categories stored, and
						// refreshes the app menu.
						CoreApp.from(context).broadcastMenuUpdate()
					}

				}.start(context, Category::class.java, "poicategories")
			}

		}.start(context, Poi::class.java, "pois")
	}

	/**
	 * Deserializes the coordinates so that coordinatesList is filled for the caller; unknown ids
	 * give null.
	 */
	fun find(id: String): Poi? {
		val poi = poiRepository.findById(id)
				?: return null

		poi.deserializeCoordinates(Api.getGson())
		return poi
	}

	/**
	 * Loads the rows into a list before closing the cursor, so the result stays usable after
	 * closing.
	 */
	fun getNonEmptyCategories(): List<Category?> {
		val cursor = categoryRepository.cursorFindNonEmpty()
		val categories = categoryRepository.getObjectListFromCursor(cursor)
		cursor.close()
		return categories
	}

	fun getAllCategories(): List<Category?> {
		val cursor = categoryRepository.cursorFindAll()
		val categories = categoryRepository.getObjectListFromCursor(cursor)
		cursor.close()
		return categories
	}

	fun findCategoryById(id: String): Category? {
		return categoryRepository.findById(id)
	}

	/**
	 * The cursor is not closed here; the returned collection holds it, so it stays open until that
	 * collection is closed.
	 */
	fun getByCategory(fixedId: Int): CursorCollection<Poi> {
		val cursor = poiRepository.cursorFindByCategory(fixedId)
		return CursorCollection(poiRepository, cursor)
	}

	fun subscribe(receiver: BroadcastReceiver) {
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, INTENT_FILTER)
	}

	fun unsubscribe(receiver: BroadcastReceiver) {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
	}

	/**
	 * categoryRepository is read only so that getRepository runs; the result is true when
	 * cursorFindForList has at least one row.
	 */
	fun hasData(): Boolean {

		// load up categories
		categoryRepository

		// check known POIs
		val cursor = poiRepository.cursorFindForList()
		try {
			return cursor.count != 0
		}
		finally {
			cursor.close()
		}
	}

	/**
	 * Keeps only POIs that have at least one coordinate and a non-empty category_id. The
	 * collection is closed after copying, so the returned Vector does not depend on the cursor.
	 */
	fun getPoisForMap(): List<Poi> {
		val list = CursorCollection(poiRepository, poiRepository.cursorFindForMap())
		val result = Vector<Poi>(list.size)
		for (i in 0 until list.size) {
			list.getItem(i)?.apply {
				deserializeCoordinates(Api.getGson())
				if (coordinatesList?.isNotEmpty() == true && !TextUtils.isEmpty(category_id)) {
					result.add(this)
				}
			}
		}
		list.close()
		return result
	}

	fun search(query: String): CursorCollection<Poi> {
		val mapOptionsProvider = DataProviders.from(context).get<MapOptionsProvider>(MapOptionsProvider::class.java)
		// Only map options that exist with published false give an empty result; a missing
		// provider or missing options let the search run.
		if(mapOptionsProvider?.mapOptions != null && !mapOptionsProvider.mapOptions!!.published) {
			return CursorCollection(poiRepository, null)
		}

		return try {
			val cursor = poiRepository.cursorSearch(query)
			CursorCollection(poiRepository, cursor)
		} catch (ex: SQLiteException) {
			ServiceProvider.get(CrashLoggingService::class.java).logException(ex)
			CursorCollection(poiRepository, null)
		}
	}

	/**
	 * Removes only links of item type "poi"; Tag rows themselves remain.
	 */
	fun deleteAll() {
		poiRepository.deleteAll()
		categoryRepository.deleteAll()
		tagLinkRepo.deleteAllTagLinks("poi")
	}
}
