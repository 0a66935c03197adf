/*
 * Base class for the screens. mainActivity casts the host activity, and onMenuItemClick handles
 * only the search button, returning true once it has started the search activity.
 */
package com.briterio.base.view

import android.content.Intent
import android.view.MenuItem
import android.view.View
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.briterio.base.R
import com.briterio.base.tabs.MainActivity
import com.briterio.search.view.SearchActivity

/**
 * The screens that modules open in the main activity. It handles the clicks of its toolbar's menu
 * that its subclasses leave: the search button opens the search screen, revealed from the button.
 */
open class CoreFragment : Fragment, Toolbar.OnMenuItemClickListener {

    constructor() : super()

    constructor(@LayoutRes contentLayoutId: Int) : super(contentLayoutId)

    /** The main activity that shows this screen, or null when another activity does. */
    val mainActivity: MainActivity?
        get() = activity as? MainActivity

    override fun onMenuItemClick(item: MenuItem): Boolean {
        // False tells the toolbar that the click was not handled here.
        if (item.itemId != R.id.btn_search) return false
        val intent = Intent(requireContext(), SearchActivity::class.java)
        view?.findViewById<View>(item.itemId)?.let { button ->
            val coords = IntArray(2)
            button.getLocationInWindow(coords)
            // Passes the button's centre in window coordinates: a 120 px button at (900, 60) gives
            // cx 960 and cy 120. When the button view is not found, the intent carries no extras.
            intent.putExtra("cx", coords[0] + button.width / 2).putExtra("cy", coords[1] + button.height / 2)
        }
        startActivity(intent)
        return true
    }
}
