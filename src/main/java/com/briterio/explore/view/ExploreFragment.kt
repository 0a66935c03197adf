/*
 * Shows points of interest as one swipeable page per category, with tabs, a toolbar and an
 * optional first-run tutorial. onViewCreated reads the arguments built by the module's open():
 * "nav_title" replaces the default title and "id" picks the starting category page.
 * CategoryAdapter loads the non-empty categories once, orders them by weight and reverses them for
 * right-to-left layouts. Each page it creates holds a POI collection, which is closed again when
 * that page is destroyed.
 */
package com.briterio.explore.view

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Pair
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowInsetsCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import co.selrania.android.ui.util.setMargin
import co.selrania.android.ui.widget.NoveTextView
import com.briterio.base.CoreApp
import com.briterio.base.analytics.Analytics
import com.briterio.base.analytics.BriterioAnalytics
import com.briterio.base.model.provider.DataProviders
import com.briterio.base.view.BriterioTabLayout
import com.briterio.base.view.CoreFragment
import com.briterio.explore.R
import com.briterio.pois.model.database.entity.Category
import com.briterio.pois.model.provider.PoiDataProvider
import com.briterio.tutorial.view.TutorialView
import dev.chrisbanes.insetter.Insetter
import dev.chrisbanes.insetter.ViewState
import java.util.Collections

class ExploreFragment : CoreFragment(R.layout.explore_activity_list) {

    /**
     * Rebuilt from string resources on every read, giving the four title/body pairs passed to the
     * tutorial.
     */
    val tutorialExplorePages: Array<Pair<CharSequence, CharSequence>>
        get() {
            val pages = ArrayList<Pair<CharSequence, CharSequence>>()

            pages.add(Pair.create(getString(R.string.pois_tutorial_title_1), getString(R.string.pois_tutorial_body_1)))
            pages.add(Pair.create(getString(R.string.pois_tutorial_title_2), getString(R.string.pois_tutorial_body_2)))
            pages.add(Pair.create(getString(R.string.pois_tutorial_title_3), getString(R.string.pois_tutorial_body_3)))
            pages.add(Pair.create(getString(R.string.pois_tutorial_title_4), getString(R.string.pois_tutorial_body_4)))

            return pages.toTypedArray()
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val context = view.context

        // Toolbar title.
        val txtToolbarTitle = requireView().findViewById<NoveTextView>(R.id.txt_toolbar_title)
        if (txtToolbarTitle != null) {
            txtToolbarTitle.text = arguments?.getString("nav_title") ?: getString(R.string.pois_title)
        }

        // Toolbar.
        requireView().findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.search_menu)
        // The map entry is added only when the fullmap module is present, and onMenuItemClick
        // checks the same condition again before acting.
        if (CoreApp.from(context).hasModule("com.briterio.fullmap")) {
            requireView().findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.explore_menu_fullmap)
        }
        requireView().findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener(this)

        // Tutorial.
        requireView().findViewById<TutorialView>(R.id.tutorialView).showTutorialIfNecessary(TUTORIAL_EXPLORE, *tutorialExplorePages)
        // The event is logged only when the tutorial view is visible right after
        // showTutorialIfNecessary has run.
        if (requireView().findViewById<TutorialView>(R.id.tutorialView).visibility == View.VISIBLE) {
            Analytics.getAnalytics().trackTutorialView(BriterioAnalytics.TutorialViewScreenName.POI_LIST)
        }

        // Category tabs.
        val layoutDirection = resources.configuration.layoutDirection
        val isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        val adapter = CategoryAdapter(context, isRtl)
        val count = adapter.count
        if (count != 0) {
            requireView().findViewById<ViewPager>(R.id.pager).adapter = adapter
            requireView().findViewById<BriterioTabLayout>(R.id.tabs).setupWithViewPager(requireView().findViewById<ViewPager>(R.id.pager))
            // Tabs are shown only for two or more categories.
            requireView().findViewById<BriterioTabLayout>(R.id.tabs).visibility = if (adapter.count >= 2) View.VISIBLE else View.GONE
            // In RTL the lowest-weight category sits at the last index, so with three categories
            // the pager starts on index 2.
            requireView().findViewById<ViewPager>(R.id.pager).currentItem = if (isRtl) adapter.count - 1 else 0
            // A link's id (pois/<fixed_id>) opens that category's page.
            adapter.findIndexForId(arguments?.getInt("id", -1) ?: -1).takeIf { it >= 0 }?.let { requireView().findViewById<ViewPager>(R.id.pager).currentItem = it }
            // Registered after the starting page is set, so this listener does not receive those
            // initial selections.
            requireView().findViewById<ViewPager>(R.id.pager).addOnPageChangeListener(CategoryPageChangeListener(adapter))

        } else {
            requireView().findViewById<ViewPager>(R.id.pager).visibility = View.GONE
            requireView().findViewById<BriterioTabLayout>(R.id.tabs).visibility = View.GONE
        }

        // Insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            // Each pass sets absolute values, so repeated passes do not pile up. The toolbar's top
            // padding takes the top system inset, and the tutorial's bottom margin and the pager's
            // bottom padding take the bottom inset.
            Insetter.setOnApplyInsetsListener(view) { _: View?, insets: WindowInsetsCompat, _: ViewState? ->
                val toolbar: Toolbar = requireView().findViewById(R.id.toolbar)
                toolbar.setPadding(
                        toolbar.paddingLeft,
                        insets.systemWindowInsetTop,
                        toolbar.paddingRight,
                        toolbar.paddingBottom)

                val tutorialView: TutorialView = requireView().findViewById(R.id.tutorialView)
                tutorialView.setMargin(
                        bottom = insets.systemWindowInsetBottom)

                val pager: ViewPager = requireView().findViewById(R.id.pager)
                pager.setPadding(
                        pager.paddingLeft,
                        pager.paddingTop,
                        pager.paddingRight,
                        insets.systemWindowInsetBottom)
            }
        }
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        val context = context ?: return super.onMenuItemClick(item)

        // Returns true only after opening the dynamicmap link. Any other item, a missing fullmap
        // module or a fragment without a context goes to the base class.
        if (item.itemId == R.id.btn_fullmap && CoreApp.from(context).hasModule("com.briterio.fullmap")) {
            val app = CoreApp.from(context)
            val uri = app.uriBuilder
                    .setPath("dynamicmap")
                    .build()
            app.open(context, uri)
            return true
        }

        return super.onMenuItemClick(item)
    }

    /**
     * Adapter for displaying a list of category pagers
     *
     * @see Category
     */
    class CategoryAdapter(context: Context, isRtl: Boolean) : PagerAdapter() {
        /**
         * Keeps the application context, so the adapter holds no reference to the activity.
         */
        private val mContext: Context
        internal var mData: List<Category>

        init {
            this.mContext = context.applicationContext

            mData = DataProviders.from(mContext).get(PoiDataProvider::class.java).getNonEmptyCategories().filterNotNull()
            // Sorts by ascending weight, and equal weights keep their order. For example, weights
            // 5, 1, 3 become 1, 3, 5, and then 5, 3, 1 after the RTL reversal.
            Collections.sort(mData, { a, b -> if (a.weight < b.weight) -1 else if (a.weight == b.weight) 0 else 1 })

            if (isRtl) {
                mData = mData.reversed()
            }
        }

        /**
         * Linear scan that returns the first position whose fixed_id matches, or -1; positions
         * follow the possibly reversed order.
         */
        fun findIndexForId(id: Int): Int {
            for (i in 0 until mData.size) {
                if (mData[i].fixed_id == id) {
                    return i
                }
            }
            return -1
        }

        /**
         * index must lie in 0 until getCount(); other values throw from the list lookup.
         */
        fun findIdForIndex(index: Int): Int {
            return mData[index].fixed_id
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }

        /**
         * Each page gets a fresh CategoryView and its category's POIs queried by fixed_id. The
         * view holds that collection until destroyItem closes it.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = CategoryView(container.context)
            val category = mData[position]
            val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            container.addView(view, params)

            val poiCollection = DataProviders.from(container.context).get(PoiDataProvider::class.java).getByCategory(category.fixed_id)

            view.setCategory(category)
            view.setCollection(poiCollection)

            return view
        }

        /**
         * A null collection or a failing close is swallowed, so the view is still removed.
         */
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            if (`object` is CategoryView) {
                try {
                    val poiCollection = `object`.getCollection()
                    poiCollection!!.close()

                } catch (e: Exception) {
                    // eat it
                }

            }
            container.removeView(`object` as View)
        }

        override fun getCount(): Int {
            return mData.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return mData[position].name
        }
    }

    companion object {
        /**
         * Key passed to showTutorialIfNecessary together with the tutorial pages.
         */
        private val TUTORIAL_EXPLORE = "TUTORIAL_EXPLORE"
    }
}
