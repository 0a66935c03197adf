package com.briterio.base.tabs

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentManager

import co.selrania.android.application.util.ScreenUtils
import co.selrania.android.application.util.getDrawable

import com.briterio.identityprovider.IdentityProviderManager
import com.briterio.base.CoreApp
import com.briterio.base.R
import com.briterio.base.analytics.Analytics
import com.briterio.base.model.provider.DataProviders
import com.briterio.base.tabs.more.MoreFragment
import com.briterio.base.util.StyleUtil
import com.briterio.base.util.equalBundles
import com.briterio.base.view.CoreActivity
import com.briterio.base.view.CoreFragment
import com.briterio.edition.model.database.entity.ItemLink
import com.briterio.edition.model.provider.EditionDataProvider
import com.briterio.webview.view.WebviewFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import dev.chrisbanes.insetter.doOnApplyWindowInsets

import kotlinx.android.synthetic.main.core_activity_main.*

class MainActivity : CoreActivity() {

    /** List of currently applied menu items. */
    private var listItems: List<TabbarItem>? = null

    /** Holds targets that are being downloaded until they are completed. */
    private val picassoTargets = mutableListOf<Target>()

    /** Provider for edition data. */
    private val editionDataProvider by lazy { DataProviders.from(this)[EditionDataProvider::class.java] }

    /**
     * Broadcast receiver to detect last data synchronization.
     */
    private val editionSyncReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Rebuilds the menu only when the edition items differ from listItems.
            updateMenu()
        }
    }

    /** Menu to use when there is none in the edition. */
    private val fallbackMenu by lazy {
        val title = getString(R.string.general_menu_news_title)
        // The fallback tab links to the app's own scheme plus "feed".
        val url = CoreApp.from(this).urlScheme + "feed"
        listOf(
            TabbarItem(
                id = 1,
                title = title,
                iconName = "feed",
                iconUrl = null,
                order = 1,
                link = ItemLink(
                    kind = "internal_link",
                    internal_url = url
                )
            )
        )
    }

    /**
     * Returns the view that holds the tab view.
     */
    fun getBottomTabView(): ViewGroup = findViewById<FrameLayout>(R.id.bottomNavigationViewContainer)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.core_activity_main)

        val context = this
        val colorText = StyleUtil.getColorFromStyle(context, R.style.menu_icon_title_active, android.R.attr.textColor, Color.WHITE)
        val colorTextInactive = StyleUtil.getColorFromStyle(context, R.style.menu_icon_title_inactive, android.R.attr.textColor, Color.WHITE)

        val background = StyleUtil.getDrawableFromStyle(context, R.style.tabbar_container, android.R.attr.background)

        // Set colors
        val states = arrayOf(
            intArrayOf(android.R.attr.state_selected),
            intArrayOf(0)
        )

        val colors = intArrayOf(
            colorText, colorTextInactive
        )

        // The selected state comes first because the first matching state set wins. The spec {0}
        // matches any state, so it serves as the default inactive colour.
        val colorStateList = ColorStateList(states, colors)

        // Restyle the default navigation View programmatically
        findViewById<BottomNavigationView>(R.id.bottomNavigationView).background = background
        findViewById<BottomNavigationView>(R.id.bottomNavigationView).itemTextColor = colorStateList
        findViewById<BottomNavigationView>(R.id.bottomNavigationView).itemIconTintList = colorStateList
        findViewById<BottomNavigationView>(R.id.bottomNavigationView).itemTextAppearanceActive = R.style.menu_icon_title_active
        findViewById<BottomNavigationView>(R.id.bottomNavigationView).itemTextAppearanceInactive = R.style.menu_icon_title_inactive

        // Apply menu from edition and listen for later updates
        val items = updateMenu()

        // If we were given a uri, use it to open an appropriate view (a re-created activity keeps its restored fragments)
        if (savedInstanceState == null) this.intent.data?.let {
            // Links that are not web links are routed by the app itself
            if (it.scheme != "http" && it.scheme != "https") {
                // Only http and https URIs open in a web view. Any other scheme goes to the app's
                // router, and the intent data is left in place.
                CoreApp.from(context).open(context, it)
            }
            else {
                val webView = WebviewFragment().apply {
                    arguments = Bundle().apply {
                        putString(WebviewFragment.URL, it.toString())
                    }
                }
                open(webView, it)
                intent.data = null // URI was consumed
            }
        } ?: run {

            // Otherwise, display the first view among the rendered menu items
            items.firstOrNull()?.also { firstItem ->
                firstItem.executeAction(context)
            }

        }

        // Replaces the navigation view's own inset handling, the container below is padded instead
        findViewById<BottomNavigationView>(R.id.bottomNavigationView).doOnApplyWindowInsets { _, _, _ -> }
        findViewById<FrameLayout>(R.id.content).let {
            ViewCompat.setOnApplyWindowInsetsListener(it) { view, insets ->
                // Pad the view container of the bottom navigation by the bottom system window inset
                findViewById<FrameLayout>(R.id.bottomNavigationViewContainer).apply {
                    // Only the bottom padding changes. The other paddings are kept from the
                    // layout.
                    setPadding(
                        paddingLeft,
                        paddingTop,
                        paddingRight,
                        insets.systemWindowInsetBottom
                    )
                }

                // Since the bottom bar is not in the same view than the fragment container, we need to update
                // accordingly all the view in it
                val bottomBar = findViewById<BottomNavigationView>(R.id.bottomNavigationView)
                // The bar sits outside the fragment container, so its height is added to what
                // fragments see. For example, a 48 px system inset plus a 56 px bar height gives
                // 104 px. A hidden bar adds 0.
                val bottomInset = if (bottomBar.visibility == View.VISIBLE)
                    view.resources.getDimensionPixelSize(R.dimen.core_bottom_height)
                else
                    0

                // These adjusted insets are what children of the content container receive.
                insets.replaceSystemWindowInsets(
                    insets.systemWindowInsetLeft,
                    insets.systemWindowInsetTop,
                    insets.systemWindowInsetRight,
                    insets.systemWindowInsetBottom + bottomInset,
                )
            }
        }
    }

    /**
     * Update the menu displayed with the current menu from the edition.
     */
    private fun updateMenu(): List<TabbarItem> {
        // Map to tabs and filter
        val tabs = editionDataProvider.edition?.enabled_menu_items?.mapNotNull {
            // Items that cannot be converted are dropped. If none remain, the fallback menu is
            // used.
            TabbarItem.fromEditionMenuItem(this, it)
        }?.sortedBy { it.order }

        // Use the fallback menu if there is none in the edition
        val items = if (tabs != null && tabs.isNotEmpty()) tabs else fallbackMenu

        // Limit the number of items so they fit in the bottom navigation
        val maxItems = if (items.size == findViewById<BottomNavigationView>(R.id.bottomNavigationView).maxItemCount) {
            // With exactly maxItemCount items, every item gets its own tab. Otherwise one slot is
            // left for "More".
            items.size // All menu items can be displayed
        }
        else {
            // Limit to maxItemCount - 1, as "More" is automatically added in that case
            findViewById<BottomNavigationView>(R.id.bottomNavigationView).maxItemCount - 1
        }

        // Return the menu, unless the view is already disposed
        val bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        // Returns before listItems is touched, so the next call with a bar present still builds
        // the menu.
        if (bottomNavigationView == null) return items

        // Display the menu only if it has more than 1 item
        findViewById<BottomNavigationView>(R.id.bottomNavigationView)?.visibility = if (items.size > 1) View.VISIBLE else View.GONE

        // Request inset dispatch when the visibility of the bottom navigation changed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
            // Visibility may have just changed, so insets are dispatched again and the content
            // listener recomputes bottomInset.
            findViewById<FrameLayout>(R.id.root).requestApplyInsets()

        // Avoid recreating the menu every time, only do when items change
        if (listItems != items) {
            // Create the menu
            listItems = items
            // Cleared before rebuilding, so menu ids always restart at 0 and match indexes into
            // listItems.
            bottomNavigationView.menu.clear()
            // For example, with maxItemCount 5, three items give maxItems 4, clamped to 3, so all
            // are shown. Seven items show four tabs, ids 0 to 3, and "More" takes id 4.
            items.subList(0, maxItems.coerceAtMost(items.size)).withIndex().forEach { (index, item) ->

                val menuItem = bottomNavigationView.menu.add(0, index, index, item.title)

                // If there is an icon name, retrieve it form the bundle
                if (item.iconName != null)
                    // The bundled icon is set at once. A loaded remote icon replaces it later.
                    menuItem.icon = this.getDrawable("ico_menu_" + item.iconName)

                item.iconUrl?.let { iconUrl ->

                    iconUrl.getUrl(ScreenUtils.dp2px(this, 40f).toInt())?.let {

                        // The list holds a strong reference to this target until its callback
                        // runs, because Picasso keeps only a weak reference to targets.
                        val target = object : Target {

                            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                                // Not used
                            }

                            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                                picassoTargets.remove(this)
                            }

                            override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                                picassoTargets.remove(this)
                                // Remote icons load at 40 dp.
                                menuItem.icon = BitmapDrawable(resources, bitmap)
                            }

                        }

                        // Keep reference until the image is loaded
                        picassoTargets.add(target)
                        Picasso.get()
                            .load(it)
                            .into(target)
                    }
                }

                // Set listeners
                menuItem.setOnMenuItemClickListener { currentItem ->
                    item.executeAction(this)
                    // Mark the item as checked on click
                    currentItem.isChecked = true

                    // Track the menu item as selected to analytics
                    Analytics.getAnalytics().trackMenuItemSelected(item.id.toString(), item.title)
                    true
                }
            }

            // If there are enough menu entries, add a "more" menu item to reach the list of
            // additional menu entries.
            if (items.size > bottomNavigationView.maxItemCount) {
                // This equals maxItems, so the "More" id follows the last visible tab.
                val moreIndex = bottomNavigationView.maxItemCount - 1
                val menuItem = bottomNavigationView.menu.add(0, moreIndex, moreIndex, R.string.more_title)
                menuItem.setIcon(R.drawable.ico_menu_more)
                menuItem.setOnMenuItemClickListener { currentItem ->
                    val more = MoreFragment()
                    // The "More" URI goes through open(), so back stack handling treats it as the
                    // last tab.
                    val uri = Uri.parse(CoreApp.from(this).urlScheme + "more")
                    open(more, uri)
                    currentItem.isChecked = true
                    true
                }
            }

        }
        return items
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Unlike onCreate, every scheme here, including http and https, goes to the app's router.
        intent?.let {
            intent.data?.let {
                CoreApp.from(this).open(this, it)
            }
        }
    }

    /** A sign-in screen's result goes to the identity provider that opened it. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        IdentityProviderManager.getInstance().identityProviders.any { it.onActivityResult(requestCode, resultCode, data) }
    }

    override fun onStart() {
        super.onStart()
        // Sync broadcasts are received only between onStart and onStop.
        editionDataProvider.subscribe(editionSyncReceiver)
    }

    override fun onStop() {
        super.onStop()
        editionDataProvider.unsubscribe(editionSyncReceiver)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dropping the references lets pending icon loads be collected before they apply.
        picassoTargets.clear()
    }

    override fun onBackPressed() {
        // Back is handled in this order: registered callbacks, then the fragment back stack, then
        // returning to the first tab, then finishing.
        if (onBackPressedDispatcher.hasEnabledCallbacks()) {
            onBackPressedDispatcher.onBackPressed()
        }
        else if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        }
        // If there's a bottom tab view, check if it's on the first item.
        // If not, select the first item.
        else if (bottomNavigationView?.menu?.getItem(0)?.let { !it.isChecked } == true) {
            if (bottomNavigationView != null) {
                // Back from any other tab selects the first tab instead of leaving.
                bottomNavigationView?.selectedItemId = bottomNavigationView?.menu?.getItem(0)?.itemId!!
            }
        }
        else {
            super.onBackPressed()
        }
    }

    fun open(fragment: CoreFragment, uri: Uri) {
        // Don't load the initial fragment if it is already displayed
        val initialFragment = supportFragmentManager.findFragmentById(R.id.content)
        // Reopening is skipped only when the class matches and the arguments are either both null
        // or equal. If only one side has arguments, the fragment is replaced.
        if (initialFragment != null && initialFragment.javaClass == fragment.javaClass) {
            val args = initialFragment.arguments
            val newArgs = fragment.arguments
            if (args != null && newArgs != null) {
                if (equalBundles(args, newArgs))
                    return
            }
            else if (args == null && newArgs == null) {
                return
            }
        }

        // Try to find a menu item that should match the opened url
        val menuIndex = listItems?.map { item ->
            item.link?.internal_url?.toUri()?.let { internalUrl ->
                return@map (internalUrl.host == uri.host
                        && uri.path?.startsWith(internalUrl.path ?: "-1") == true
                        && internalUrl.fragment == uri.fragment
                        && internalUrl.getQueryParameter("filter") == uri.getQueryParameter("filter")
                        && internalUrl.getQueryParameter("mode") == uri.getQueryParameter("mode"))
            }
            // An item whose link has no internal URL never matches.
            false
        }?.indexOfFirst { it == true } ?: -1

        // If we did not find a prior menu item with the matching url,
        // try to use the last menu option, which is the "more" menu
        val index = if (menuIndex != -1)
            menuIndex
        else {
            // An unmatched URI falls to the last slot, "More", so the fragment opens under that
            // tab and is added to the back stack.
            bottomNavigationView.maxItemCount - 1 // Bottom item is "More", which is the last one
        }

        // Select the appropriate bottom navigation bar item on this fragment load
        if (index >= 0) {
            // If the menu index is not on the more section, remove everything in the backstack
            if (index < (bottomNavigationView.maxItemCount - 1)) {
                // Opening a primary tab discards the whole back stack.
                supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }

            // In some cases, we need to keep the current selection
            val keepCurrentSelection = uri.getQueryParameter("keep_current_menu_selection") == "true"

            // Set the selected item, unless we are keeping the current selection
            if (bottomNavigationView?.selectedItemId != index && !keepCurrentSelection) {
                val maxItemIndex = (bottomNavigationView?.menu?.size()?.minus(1)
                    ?: (bottomNavigationView.maxItemCount - 1))
                // The index may exceed the menu when there is no "More" item. For example, with
                // three tabs, index 4 is clamped to 2.
                val safeIndex = index.coerceAtMost(maxItemIndex)
                bottomNavigationView?.menu?.getItem(safeIndex)?.isChecked = true
            }
        }

        // An empty container means this is the first fragment shown. Its own arguments bundle is
        // given the flag, or a new bundle if it had none.
        if (content.childCount == 0) {
            val args = fragment.arguments ?: Bundle()
            args.putBoolean(EXTRA_INITIAL_LAUNCH, true)
            fragment.arguments = args
        }

        // The new fragment should be added in the back stack if the open fragment is in the More tab or above
        val addToBackStack = index >= (bottomNavigationView.maxItemCount - 1) && fragment !is MoreFragment

        // Load the fragment
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.content, fragment)
            .run { if (index == -1 || addToBackStack) this.addToBackStack(null) else this }
            .commit()
    }

    companion object {
        /** The activity will be considered as initially loaded for this fragment */
        const val EXTRA_INITIAL_LAUNCH = "MainActivity.Extra.Initial_LAUNCH"
    }

}
