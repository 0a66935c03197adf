/*
 * Shows the entries of a CursorCollection in a vertical RecyclerView, inflating one
 * practical_li_item per row and filling only its title. The adapter reads the collection property
 * on every call. To change the list, a caller only assigns a new collection, which triggers a full
 * refresh.
 */
package com.briterio.practical.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.selrania.android.collections.collections.observable.CursorCollection

import com.briterio.base.CoreApp
import com.briterio.practical.R
import com.briterio.practical.model.entity.Practical

/**
 * The practical info entries, one row each. A tap opens the entry (`practical/<id>`): its children,
 * its text, or its link.
 */
class PracticalListView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {

    /** The entries shown; the owner closes it. */
    var collection: CursorCollection<Practical>? = null
        set(value) {
            field = value
            // Redraws every row, since nothing is known about how the new collection relates to
            // the old one.
            adapter?.notifyDataSetChanged()
        }

    init {
        layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        adapter = object : RecyclerView.Adapter<ViewHolder>() {
            // With no collection, the list is empty.
            override fun getItemCount() = collection?.size() ?: 0

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
                object : ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.practical_li_item, parent, false)) {}

            override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                val practical = collection?.getItem(position) ?: return
                holder.itemView.findViewById<TextView>(R.id.txt_title).text = practical.title
                holder.itemView.setOnClickListener {
                    // The app is looked up when the row is tapped, and its uriBuilder makes the
                    // link, e.g. id 7 gives the path practical/7.
                    val app = CoreApp.from(context)
                    app.open(context, app.uriBuilder.setPath("practical/${practical.id}").build())
                }
            }
        }
    }
}
