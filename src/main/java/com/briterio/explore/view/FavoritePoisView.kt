/*
 * Lists bookmarked points of interest in a RecyclerView, with a category header row above each
 * group. setCollection turns the flat favorites collection into category sections and builds a new
 * adapter around them. It runs at construction and again when the view becomes visible after being
 * flagged hidden. The two flags shared by onVisibilityChanged and onItemClicked decide when that
 * reload happens, and each reload or visibility change reports the item count to the optional
 * EventListener.
 */
package com.briterio.explore.view

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.selrania.android.collections.bindable.adapters.grouped.BindableGroupedRecycleViewAdapter
import co.selrania.android.collections.bindable.view.IBindableView
import co.selrania.android.collections.collections.observable.ArrayListObservable
import co.selrania.android.collections.collections.observable.IObservableCollection
import com.briterio.base.CoreApp
import com.briterio.base.decorator.StickyHeaderAdapter
import com.briterio.base.model.provider.DataProviders
import com.briterio.explore.R
import com.briterio.performers.model.provider.FavoritesDataProvider
import com.briterio.pois.model.database.entity.Category
import com.briterio.pois.model.database.entity.Poi
import com.briterio.pois.model.provider.PoiDataProvider
import com.briterio.pois.view.AbstractPoiView
import java.util.Vector

/**
 * POI's which were bookmarked
 *
 */
class FavoritePoisView : RecyclerView, BindableGroupedRecycleViewAdapter.ItemClickListener {

    private var mAdapter: FavoritePoisAdapter? = null
    private var mLayoutManager: LinearLayoutManager? = null
    /**
     * Set by a hiding change and cleared by the reload on the next VISIBLE change.
     */
    private var mHidden: Boolean = false
    /**
     * Set by a POI click so the next visibility change clears both flags instead of flagging the
     * view hidden.
     */
    private var mDontFlagAsHidden: Boolean = false
    private var mListener: EventListener? = null
    private var mPoiDataProvider: PoiDataProvider? = null

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    fun setEventListener(listener: EventListener?) {
        mListener = listener
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        mLayoutManager = LinearLayoutManager(context)
        layoutManager = mLayoutManager

        mPoiDataProvider = DataProviders.from(getContext()).get(PoiDataProvider::class.java)

        // Also creates mAdapter, which the later count reports dereference.
        setCollection(DataProviders.from(getContext()).get(FavoritesDataProvider::class.java).bookmarkedPois)
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)

        // Without a click, hiding sets mHidden and the next VISIBLE change reloads. After a click,
        // the hide lands in the last branch and clears both flags, so returning to VISIBLE only
        // sets mHidden and no reload happens.
        if (visibility == View.VISIBLE && mHidden) {
            mHidden = false
            mDontFlagAsHidden = false

            setCollection(DataProviders.from(getContext()).get(FavoritesDataProvider::class.java).bookmarkedPois)

        } else if (!mDontFlagAsHidden) {
            mHidden = true

        } else {
            mDontFlagAsHidden = false
            mHidden = false
        }

        if (mListener != null) {
            mListener!!.onAdapterCountChanged(mAdapter!!.itemCount)
        }
    }

    /**
     * Only neighbours are merged, so categories A, A, B, A give three sections A, B, A. An empty
     * collection gives an empty adapter.
     */
    fun setCollection(collection: IObservableCollection<Poi>) {
        mAdapter = FavoritePoisAdapter(context)
        mAdapter!!.setItemClickListener(this)

        // Grouped by category
        var currentCategory: Category? = null
        val currentGroup = Vector<CategorySection>()
        val groupedItems = ArrayListObservable(currentGroup)
        var items: MutableList<Poi> = ArrayList()
        for (i in 0 until collection.size()) {
            val poi = collection.getItem(i)
            if (currentCategory == null && !TextUtils.isEmpty(poi.category_id)) {
                currentCategory = mPoiDataProvider!!.findCategoryById(poi.category_id!!)
                items = ArrayList()
            }
            // A different category_id closes the current section and starts the next one. If the
            // lookup yields null, the next POI with an id opens a group at the check above.
            if (currentCategory != null && !TextUtils.equals(poi.category_id, currentCategory.id)) {
                val obsItems = ArrayListObservable(items)
                groupedItems.add(CategorySection(currentCategory, obsItems))
                currentCategory = poi.category_id?.let { mPoiDataProvider!!.findCategoryById(it) }
                items = ArrayList()
            }
            items.add(poi)

        }
        // Closes the last open group, which no category change inside the loop would close.
        if (currentCategory != null) {
            val obsItems = ArrayListObservable(items)
            groupedItems.add(CategorySection(currentCategory, obsItems))
        }
        mAdapter!!.setCollection(groupedItems)

        adapter = mAdapter

        if (mListener != null) {
            mListener!!.onAdapterCountChanged(mAdapter!!.itemCount)
        }
    }

    override fun onItemClicked(view: View, position: Int) {
        if (view is AbstractPoiView) {
            val poi = view.getModel()

            mDontFlagAsHidden = true
            mHidden = false

            val app = CoreApp.from(context)

            val uri = app.uriBuilder
                    .setPath("dynamicmap/poi/" + poi.id)
                    .build()

            app.open(context, uri, null)
        }
    }

    interface EventListener {
        fun onAdapterCountChanged(items: Int)
    }

    class FavoritePoisAdapter(context: Context) : BindableGroupedRecycleViewAdapter<CategorySection>(context, R.layout.explore_view_poi_sectionheader), StickyHeaderAdapter<BindableGroupedRecycleViewAdapter.BindableViewHolder> {
        companion object {
            const val TYPE_CATEGORY = 0
            const val TYPE_POI_SIMPLE = 1
            const val TYPE_POI_PARTNER = 2
        }

        /**
         * Walks back to the nearest category row. For example, rows [category, poi, poi, category,
         * poi] give 3 for position 4 and 0 for position 2, and negative positions give 0.
         */
        override fun getHeaderPositionForItem(itemPosition: Int): Int {
            var itemPosition = itemPosition
            if (itemPosition >= 0) {
                do {
                    val type = getItemViewType(itemPosition)
                    if (type == TYPE_CATEGORY) {
                        return itemPosition
                    }
                    itemPosition--
                } while (itemPosition >= 0)
            }
            return 0
        }

        /**
         * Binds only when the row is a Category and the header view implements IBindableView;
         * otherwise nothing is bound.
         */
        override fun onBindHeaderViewHolder(holder: BindableViewHolder, headerPosition: Int) {
            val item = getChildItem(headerPosition)
            val category = item as? Category
            if (category != null) {
                val bindable = holder.itemView as? IBindableView<Category>
                bindable?.bind(category)
            }
        }

        override fun onCreateHeaderViewHolder(parent: ViewGroup): BindableViewHolder {
            return BindableViewHolder(LayoutInflater.from(context).inflate(R.layout.explore_view_poi_sectionheader, parent, false))
        }

        /**
         * Every type except TYPE_POI_PARTNER maps to the simple POI layout, TYPE_CATEGORY
         * included.
         */
        override fun getLayoutIdForViewType(viewType: Int): Int {
            return if (viewType == TYPE_POI_PARTNER) R.layout.explore_view_poi_partner else R.layout.explore_view_poi_simple
        }

        /**
         * Any child that is not a Poi counts as a category row, and a POI with a non-empty
         * back_ground_image is a partner row.
         */
        override fun getItemViewType(position: Int): Int {
            val item = getChildItem(position)
            val poi = item as? Poi ?: return TYPE_CATEGORY
            return if (poi.back_ground_image != null && poi.back_ground_image!!.size() != 0) TYPE_POI_PARTNER else TYPE_POI_SIMPLE
        }
    }
}
