/*
 * Keeps the feed cards in the local database. sync pages through the card service for the current
 * festival, edition and child edition and collects every card in memory. Only once all pages have
 * arrived does it replace the stored set with the published, undeleted cards. It then sends the
 * local ACTION broadcast, and subscribers re-read through getCards in priority order. onCreate
 * must run before sync, because it creates the service.
 */
package com.briterio.cards.model.provider

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import co.selrania.android.orm.util.Order
import co.selrania.android.orm.util.OrderBy
import com.briterio.base.model.api.Api
import com.briterio.base.model.api.PagedCall
import com.briterio.base.model.provider.DBDataProvider
import com.briterio.cards.model.entity.Card
import com.briterio.cards.model.entity.CardRepository
import com.briterio.cards.model.entity.CardService
import com.briterio.core.CardsConfig
import java.util.Calendar

/** The news feed's cards: fetched from the API and kept, replacing the stored ones after a completed sync. */
class CardDataProvider : DBDataProvider() {
    /**
     * Set in onCreate; a sync before that throws UninitializedPropertyAccessException.
     */
    private lateinit var service: CardService
    /**
     * Only loadConfig sets it; the provider itself never reads it.
     */
    var config: CardsConfig? = null
        private set

    /**
     * Looked up on every access and cast to the repository class that Card declares.
     */
    private val repository get() = getRepository(Card::class.java) as CardRepository

    override fun onCreate(context: Context) {
        super.onCreate(context)
        service = Api.get(context).create(CardService::class.java)
    }

    fun loadConfig(config: CardsConfig) {
        this.config = config
    }

    /**
     * Fetches the cards. With [progress] a caller shows a spinner until the update broadcast, so it is sent even
     * when the sync fails.
     */
    fun sync(progress: Boolean) {
        val festival = Api.festival(context)
        val edition = Api.edition(context)
        val childEdition = Api.childEdition(context)
        val cards = mutableListOf<Card>()
        object : PagedCall<Card>() {
            // The first page is requested without p; later pages carry their number, so page 3
            // sends p=3.
            override fun onCall(page: Int) = service.getCards(festival, edition, childEdition, if (page == 1) null else page)

            override fun onReceivedObject(card: Card, latestLocalChangeDate: Calendar?): Boolean {
                // Cards are only buffered here; the database is untouched until onCompleted, so a
                // failed sync leaves the stored cards as they were.
                cards.add(card)
                return false
            }

            override fun onFailure(page: Int, error: Exception) {
                super.onFailure(page, error)
                // The partial pages are discarded. Without progress no broadcast is sent, so
                // subscribers keep showing the stored cards.
                cards.clear()
                if (progress) updateCardslist()
            }

            override fun onCompleted() {
                super.onCompleted()
                // This is a full replace: stored cards missing from the new response are gone
                // after the sync.
                repository.deleteAll()
                // Kept only when published and deleted_at is null or empty; for example, an
                // unpublished card or one with a deletion date is not stored.
                cards.filter { it.published && it.deleted_at.isNullOrEmpty() }.forEach { repository.addOrReplace(it) }
                updateCardslist()
            }
        }.start(context, Card::class.java, "cards")
    }

    /** The cards to show, by priority. */
    fun getCards(): List<Card> =
        repository.getObjectListFromCursor(repository.cursorFindBy(emptyMap(), OrderBy.create("priority", Order.ASC)))

    /** Tells the subscribers to show the cards again (after a sync, or when what they depend on changed). */
    fun updateCardslist() {
        // The intent carries only the action; receivers read the cards through getCards.
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(ACTION))
    }

    fun deleteAll() {
        repository.deleteAll()
    }

    fun subscribe(receiver: BroadcastReceiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, INTENT_FILTER)
    }

    fun unsubscribe(receiver: BroadcastReceiver) {
        // Unregisters the receiver from every filter it was registered with.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
    }

    companion object {
        /**
         * The class name serves as the action; LocalBroadcastManager keeps the broadcast inside
         * the app's process.
         */
        val ACTION: String = CardDataProvider::class.java.name
        val INTENT_FILTER = IntentFilter(ACTION)
    }
}
