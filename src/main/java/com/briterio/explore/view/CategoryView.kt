/*
 * A vertical RecyclerView of one category's POIs. setCollection installs a bindable adapter over
 * the cursor collection and hands the same collection back through getCollection. The category is
 * only held.
 */
package com.briterio.explore.view

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.selrania.android.collections.bindable.adapters.BindableRecycleViewAdapter
import co.selrania.android.collections.collections.observable.CursorCollection
import com.briterio.explore.R
import com.briterio.pois.model.database.entity.Category
import com.briterio.pois.model.database.entity.Poi

/**
 * The list of one category's POIs: a row per POI, whose tap opens it on the map.
 */
class CategoryView(context: Context) : RecyclerView(context) {

    private var category: Category? = null
    private var collection: CursorCollection<Poi>? = null

    init {
        layoutManager = LinearLayoutManager(context)
    }

    fun setCategory(category: Category) {
        this.category = category
    }

    fun setCollection(collection: CursorCollection<Poi>) {
        this.collection = collection
        // Each call creates a new adapter; rows are inflated from explore_view_poi_simple.
        adapter = BindableRecycleViewAdapter(context, R.layout.explore_view_poi_simple, collection)
    }

    fun getCollection(): CursorCollection<Poi>? = collection
}
