package com.briterio.sponsors.model.provider

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.text.TextUtils

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import co.selrania.android.orm.base.BaseRepository

import com.briterio.base.model.api.Api
import com.briterio.base.model.api.ApiResult
import com.briterio.base.model.api.PagedCall
import com.briterio.base.model.provider.DBDataProvider
import com.briterio.edition.model.database.entity.asDbTag
import com.briterio.sponsors.model.api.SponsorsService
import com.briterio.sponsors.model.entity.Sponsors
import com.briterio.sponsors.model.repository.SponsorsRepository
import com.briterio.tags.entity.EntityTagLink
import com.briterio.tags.entity.Tag
import com.briterio.tags.repository.EntityTagLinkRepository

import java.util.Calendar

import retrofit2.Call

class SponsorsDataProvider : DBDataProvider() {
	var mDataService: SponsorsService? = null

	override fun onCreate(context: Context) {
		super.onCreate(context)
		mDataService = Api.get(this.context).create(SponsorsService::class.java)
		sponsorsRepository // Initialize repository
	}

	private val sponsorsRepository: SponsorsRepository
		get() = getRepository(Sponsors::class.java)

	private val tagRepo: BaseRepository<Tag>
		get() = getRepository(Tag::class.java)

	private val tagLinkRepo: EntityTagLinkRepository
		get() = getRepository(EntityTagLink::class.java)

	fun sync() {
		val context = context

		val festival = Api.festival(context)
		val edition = Api.edition(context)
		val childEdition = Api.childEdition(context)

		// Get a map of all tags indexed by their slug.
		val tags = tagRepo.findAll()
		// Tags are keyed by slug, so a later tag with the same slug replaces an earlier one; a
		// stored tag with a null slug throws here.
		val allStoredTags: MutableMap<String, Tag> = LinkedHashMap()
		for (tag in tags) {
			allStoredTags[tag.slug!!] = tag
		}

		(object : PagedCall<Sponsors>() {
			override fun onCall(page: Int): Call<ApiResult<Sponsors>> {
					// The first page is requested without a page parameter; later pages pass their
					// number.
					return mDataService!!.getSponsorsData(festival, edition, childEdition, 100, if(page == 1) null else page)
			}

			// The returned check compares deleted_at when it is set, otherwise modified_at,
			// against the latest local change.
			override fun onReceivedObject(sponsor: Sponsors, latestLocalChangeDate: Calendar): Boolean {
				// If the item is not deleted, we process it
				if (sponsor.deleted_at == null && sponsor.published) {
					// Update the timestamp of the latest change.
					announceModificationDate(sponsor.modified_at)

					sponsorsRepository.addOrUpdate(sponsor)

					// Store all tags associated to this sponsor
					val apiTags = sponsor.apiTags

					if (apiTags != null) {
						for (apiTag in apiTags) {
							// Is the tag already stored?
							var tag = allStoredTags[apiTag.slug]

							// If that tag is not already stored, let's convert to an entity
							if (tag == null) {
								// Converted tags are not added to allStoredTags, so each later
								// sponsor with the same slug converts it again.
								tag = apiTag.asDbTag()
							}

							tagRepo.addOrReplace(tag)

							// Link the sponsor to the tag
							val link = EntityTagLink()
							link.sponsor_id = sponsor.id
							link.itemType = "sponsor"
							link.tag_id = tag.id
							// The key is built only from tag, type and sponsor, e.g. tag "t1" and
							// sponsor "s9" give "t1-sponsor-s9", so every sync produces the same
							// key for the same pair.
							link.linkId = "${link.tag_id}-${link.itemType}-${link.sponsor_id}"

							tagLinkRepo.addOrReplace(link)
						}
					}

				} else {
					// Update the timestamp of the latest change.
					if (sponsor.deleted_at != null) {
						// Unpublished sponsors also land in this branch; with no deleted_at, no
						// date is announced.
						announceModificationDate(sponsor.deleted_at)
					}

					// Remove the item from the local database , if present
					sponsorsRepository.deleteById(sponsor.id)

					// Links are removed with the sponsor so that no tag link is left pointing at a
					// missing sponsor.
					tagLinkRepo.deleteTagLinks("sponsor", sponsor.id)
				}

				// Check if this item's data is newer than our local one
				return isDateBeforeModifiedDate(
					if (TextUtils.isEmpty(sponsor.deleted_at)) sponsor.modified_at else sponsor.deleted_at,
					latestLocalChangeDate)
			}

			override fun onFailure(page: Int, error: Exception) {
				super.onFailure(page, error)
			}

			override fun onCompleted() {
				super.onCompleted()

				// Notify that the sponsors collection has been updated
				val intent = Intent(ACTION)
				// Receivers registered through subscribe match this, since INTENT_FILTER uses the
				// same ACTION.
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
			}
		}).start(context, Sponsors::class.java, "sponsors")
	}

	fun getSponsors(tagsFilter: String?, filterMode: String?): List<Sponsors> {
		return sponsorsRepository.getOrdered(tagsFilter, filterMode)
	}

	fun find(id: String): Sponsors? {
		return sponsorsRepository.findById(id)
	}

	fun subscribe(receiver: BroadcastReceiver) {
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, INTENT_FILTER)
	}

	fun unsubscribe(receiver: BroadcastReceiver) {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
	}

	fun deleteAll() {
		sponsorsRepository.deleteAll()

		tagLinkRepo.deleteAllTagLinks("sponsor")
	}

	companion object {
		val ACTION = SponsorsDataProvider::class.java.name
		val INTENT_FILTER = IntentFilter(ACTION)
	}
}
