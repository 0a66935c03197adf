/*
 * A list showing the music widget on top, then the stored cards. onCardsUpdated asks CoreApp once
 * for the music widget, reloads the cards from CardDataProvider and redraws everything. close
 * drops both. CardsAdapter places the widget at position 0 when present, so card positions are
 * shifted by widgetCount.
 */
package com.briterio.feed.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.briterio.base.CoreApp
import com.briterio.base.model.provider.DataProviders
import com.briterio.cards.model.entity.Card
import com.briterio.cards.model.provider.CardDataProvider
import com.briterio.feed.R
import com.squareup.picasso.Picasso

/**
 * The news feed: the music player of the featured playlist on top (when the music module gives
 * one), then the cards of the edition by priority. A card shows its image, title and body as far
 * as it has them; a tap runs its link.
 */
class FeedListView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {

    private var cards: List<Card> = emptyList()
    /**
     * Null until CoreApp returns a widget. While no module builds one, every update asks again.
     */
    private var musicWidget: View? = null

    init {
        layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        adapter = CardsAdapter()
    }

    /** Shows the cards that are stored now. */
    fun onCardsUpdated() {
        if (musicWidget == null) {
            musicWidget = CoreApp.from(context).getWidget(context, "com.briterio.musicplayer", "feedwidget", this, null)
        }
        // Throws when no CardDataProvider is registered.
        cards = DataProviders.from(context).get(CardDataProvider::class.java)!!.getCards()
        // Cards are replaced wholesale, so the whole list is redrawn.
        adapter?.notifyDataSetChanged()
    }

    /** Lets go of the music player, whose view is gone with the list's. */
    fun close() {
        musicWidget = null
        cards = emptyList()
    }

    private inner class CardsAdapter : RecyclerView.Adapter<ViewHolder>() {

        /**
         * With the widget and 3 cards, getItemCount is 4, position 0 is the widget and position 2
         * shows cards[1].
         */
        private val widgetCount get() = if (musicWidget != null) 1 else 0

        override fun getItemCount() = widgetCount + cards.size

        override fun getItemViewType(position: Int) = if (position < widgetCount) TYPE_WIDGET else TYPE_CARD

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // The single widget view can have only one parent. It is removed from its old parent
            // first, because adding a view that already has a parent throws.
            val view = if (viewType == TYPE_WIDGET) musicWidget!!.also { (it.parent as? ViewGroup)?.removeView(it) }
            else LayoutInflater.from(parent.context).inflate(R.layout.feed_li_card, parent, false)
            return object : ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The widget's holder needs no binding.
            if (position < widgetCount) return
            val card = cards[position - widgetCount]
            val view = holder.itemView
            val image = view.findViewById<ImageView>(R.id.img_card)
            // The image URL is chosen for the list's width; a null URL hides the image.
            val url = card.image?.getUrl(width)
            image.visibility = if (url == null) View.GONE else View.VISIBLE
            if (url != null) Picasso.get().load(url).into(image)
            bindText(view.findViewById(R.id.txt_title), card.title)
            bindText(view.findViewById(R.id.txt_body), card.body)
            // A card without a link gets a null listener. setOnClickListener leaves the view
            // clickable, so the next line resets it.
            view.setOnClickListener(card.link?.let { link -> OnClickListener { link.executeAction(it.context) } })
            view.isClickable = card.link != null
        }

        private fun bindText(textView: TextView, text: String?) {
            textView.text = text
            // Null or empty text hides the view, so an empty title takes no space.
            textView.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
    }

    private companion object {
        const val TYPE_WIDGET = 0
        const val TYPE_CARD = 1
    }
}
