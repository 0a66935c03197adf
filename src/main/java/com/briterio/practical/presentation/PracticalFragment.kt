/*
 * Shows one practical entry either as a list of its children or as a rich-text detail page.
 * onViewCreated picks the mode by whether the provider returns any children. The id argument
 * selects the entry, and a missing id (or -1) means the provider's default children. In list mode
 * the children collection goes to the list view and stays open until onDestroyView closes it; in
 * detail mode it is closed at once. mIsList and mData, set during view creation, later decide the
 * analytics call in onResume, and an insets listener keeps the toolbar and bottom content clear of
 * the system bars.
 */
package com.briterio.practical.presentation

import android.os.Build
import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.WindowInsetsCompat

import co.selrania.android.ui.util.setMargin
import co.selrania.android.ui.widget.NoveTextView

import com.briterio.base.CoreApp
import com.briterio.base.analytics.Analytics
import com.briterio.base.model.provider.DataProviders
import com.briterio.base.view.CoreFragment
import com.briterio.practical.R
import com.briterio.practical.model.entity.Practical
import com.briterio.practical.model.provider.PracticalDataProvider
import com.briterio.practical.view.PracticalListView
import com.briterio.tutorial.view.TutorialView
import com.briterio.webview.view.RichTextWebView

import dev.chrisbanes.insetter.Insetter
import dev.chrisbanes.insetter.OnApplyInsetsListener
import dev.chrisbanes.insetter.ViewState

class PracticalFragment : CoreFragment(R.layout.practical_activity) {
    /**
     * True when the entry has children and the list view is shown; false selects the detail view.
     */
    private var mIsList = false
    /**
     * The entry for the current id, or null when the provider finds none.
     */
    private var mData: Practical? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // getInt falls back to -1 when no id was put, and takeIf turns that into null, so an
        // explicit id of -1 behaves like no id at all.
        val id = arguments?.getInt("id", -1).takeIf { it != -1 }

        val dataProvider = DataProviders.from(this).get(PracticalDataProvider::class.java)

        val children = if (id != null) {
            dataProvider.getChildren(id)
        } else {
            dataProvider.getDefault()
        }

        // With no children collection at all, the screen closes itself before any view is filled.
        if (children == null) {
            activity?.onBackPressed()
            return
        } else if (children.size() == 0) {
            children.close()
            mIsList = false

            requireView().findViewById<Toolbar>(R.id.toolbar).navigationIcon = ResourcesCompat.getDrawable(resources, R.drawable.ico_back_bidirection, context?.theme)
            requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { activity?.onBackPressed() }
        } else {
            mIsList = true
        }

        // The entry is looked up by the string form of id, so a null id is passed as the text
        // "null".
        mData = dataProvider.find(id.toString())

        requireView().findViewById<PracticalListView>(R.id.listview).visibility = if (mIsList) View.VISIBLE else View.GONE
        requireView().findViewById<RichTextWebView>(R.id.detailView).visibility = if (!mIsList) View.VISIBLE else View.GONE

        if (mData != null) {
            // A found entry's title wins over the nav_title argument, which in turn wins over the
            // default string.
            requireView().findViewById<NoveTextView>(R.id.txt_toolbar_title).text = mData!!.title
        } else {
            requireView().findViewById<NoveTextView>(R.id.txt_toolbar_title)?.let {
                it.text = arguments?.getString("nav_title") ?: getString(R.string.practical_title)
            }
        }

        // In detail mode, an entry with a link runs that link and closes the screen. If the action
        // throws, execution carries on and the body is shown instead.
        mData?.link?.let {
            if (!mIsList) {
                try {
                    it.executeAction(view.context)

                    //close this view (again)
                    activity?.onBackPressed()

                    return
                } catch (e: Exception) {
                    // Fail silently
                }
            }
        }

        if (mIsList) {
            // The view keeps the open collection until onDestroyView closes it.
            requireView().findViewById<PracticalListView>(R.id.listview).collection = children
        } else {
            mData?.body?.let {
                requireView().findViewById<RichTextWebView>(R.id.detailView).bind(it)
            }
        }

        // Apply insets (content offset)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            requireView().findViewById<Toolbar>(R.id.toolbar)?.fitsSystemWindows = false

            Insetter.setOnApplyInsetsListener(view, object : OnApplyInsetsListener {
                override fun onApplyInsets(view: View, insets: WindowInsetsCompat, initialState: ViewState) {
                    requireView().findViewById<Toolbar>(R.id.toolbar)?.let {
                        // The top inset replaces the toolbar's top padding rather than adding to
                        // it, so repeated inset passes do not stack.
                        it.setPadding(it.paddingLeft, insets.systemWindowInsetTop, it.paddingRight, it.paddingBottom)
                    }

                    // push the list, webview and tutorial above the navigation bar
                    val listview = requireView().findViewById<PracticalListView>(R.id.listview)
                    // The bottom inset is added to the padding captured before any insets.
                    listview.setPadding(listview.paddingLeft, listview.paddingTop, listview.paddingRight,
                            insets.systemWindowInsetBottom + initialState.paddings.bottom)

                    val detailView = requireView().findViewById<RichTextWebView>(R.id.detailView)
                    // The detail view is shifted by a margin equal to the bottom inset alone, not
                    // by padding added to its initial value.
                    detailView.setMargin(bottom = insets.systemWindowInsetBottom)

                    val tutorialView = requireView().findViewById<TutorialView>(R.id.tutorialView)
                    // Same rule as the list: for example, an initial bottom padding of 8 and a
                    // bottom inset of 48 give 56.
                    tutorialView.setPadding(tutorialView.paddingLeft, tutorialView.paddingTop, tutorialView.paddingRight,
                            insets.systemWindowInsetBottom + initialState.paddings.bottom)
                }
            })
        }
    }

    override fun onResume() {
        super.onResume()

        CoreApp.from(context!!).announceMenuitemChange("com.briterio.practical")

        // List mode tracks with an empty id and title, while a detail view with no entry tracks
        // nothing.
        if (mIsList) {
            Analytics.getAnalytics().trackPracticalView("", "")
        } else if (mData != null) {
            Analytics.getAnalytics().trackPracticalView(mData!!.getId(), mData!!.title!!)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // In detail mode no collection was assigned here, so the ?. call may find null.
        requireView().findViewById<PracticalListView>(R.id.listview).collection?.close()
    }
}
