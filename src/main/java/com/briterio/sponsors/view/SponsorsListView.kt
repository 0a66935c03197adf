/*
 * A vertical RecyclerView that shows sponsors through its own anonymous adapter, which reads the
 * sponsors field. setCollection swaps that list and rebinds every row. Each bind loads the logo
 * with Picasso, sets the name, and adds or removes the tap handler.
 */
package com.briterio.sponsors.view

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.briterio.sponsors.R
import com.briterio.sponsors.model.entity.Sponsors
import com.squareup.picasso.Picasso

/** The sponsors, one row each with logo and name; a tap on a sponsor with a website opens it. */
class SponsorsListView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {

    /**
     * Replaced as a whole by setCollection; the adapter reads it for every count and every bind.
     */
    private var sponsors: List<Sponsors> = emptyList()

    init {
        layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        adapter = object : RecyclerView.Adapter<ViewHolder>() {
            override fun getItemCount() = sponsors.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
                object : ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.sponsors_li_item, parent, false)) {}

            override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                val sponsor = sponsors[position]
                val logo = holder.itemView.findViewById<ImageView>(R.id.img_logo)
                val url = sponsor.image?.getUrl(-1)
                // INVISIBLE rather than GONE, so the row keeps the logo's space when there is no
                // image.
                logo.visibility = if (url == null) View.INVISIBLE else View.VISIBLE
                if (url != null) Picasso.get().load(url).into(logo)
                holder.itemView.findViewById<TextView>(R.id.txt_title).text = sponsor.name
                // Rows are recycled, so a sponsor without a url sets a null listener, which drops
                // the handler of the row's previous sponsor.
                holder.itemView.setOnClickListener(sponsor.url?.let { site ->
                    OnClickListener { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(site))) }
                })
                // Comes after the listener because setting a listener makes the view clickable;
                // this turns clicking off again for sponsors without a site.
                holder.itemView.isClickable = sponsor.url != null
            }
        }
    }

    fun setCollection(collection: List<Sponsors>) {
        sponsors = collection
        // Rebinds every row, with no diffing.
        adapter?.notifyDataSetChanged()
    }
}
