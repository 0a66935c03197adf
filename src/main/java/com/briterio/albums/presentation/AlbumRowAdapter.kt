/*
 * Binds a list of items of any type to rows inflated from one layout, asking the row function for
 * each item's image, title and subtitle at bind time. A tap hands back the row's view and its
 * item. The list is read as given and never changed here.
 */
package com.briterio.albums.presentation

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.selrania.android.orm.type.ImageSet
import com.briterio.R
import com.squareup.picasso.Picasso

/** Rows of an image, a title and a subtitle, for albums and their items; a tap hands the row's item on. */
internal class AlbumRowAdapter<T>(
    private val items: List<T>,
    private val row: (T) -> Triple<ImageSet?, String?, String?>,
    private val onClick: (View, T) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.albums_li_item, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        val (image, title, subtitle) = row(item)
        val imageView = holder.itemView.findViewById<ImageView>(R.id.img_item)
        // Before layout the view's width is 0, so -1 is passed in its place instead of 0.
        val url = image?.getUrl(imageView.width.takeIf { it > 0 } ?: -1)
        if (url == null) imageView.setImageResource(R.drawable.img_thumbs_artist_big)
        else Picasso.get().load(url).placeholder(R.drawable.img_thumbs_artist_big).into(imageView)
        holder.itemView.findViewById<TextView>(R.id.txt_title).text = title
        holder.itemView.findViewById<TextView>(R.id.txt_subtitle).apply {
            text = subtitle
            // An empty or null subtitle hides its line, so the title stands alone.
            visibility = if (subtitle.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        holder.itemView.setOnClickListener { onClick(it, item) }
    }
}
