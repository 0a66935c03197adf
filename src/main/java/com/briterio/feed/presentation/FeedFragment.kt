/*
 * Runs the news feed screen: a collapsing app bar with logo and toolbar buttons over a refreshable
 * card list, plus a tutorial overlay shown after a delay. onViewCreated sets up insets, click
 * handlers, the optional entry animation and the tutorial timer. onResume and onPause pair up the
 * app bar offset listener and the card provider subscription. Card update broadcasts, resumes and
 * manual refreshes all end in onCardsUpdated, which stops the refresh spinner and hands the change
 * to the list. updateStyles loads edition imagery, and onOffsetChanged switches the toolbar
 * between its expanded and collapsed looks.
 */
package com.briterio.feed.presentation

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.util.Pair
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.ImageView

import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.updatePadding
import androidx.core.widget.FeedSwipeRefreshLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.transition.Fade
import androidx.transition.Slide
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet

import co.selrania.android.application.util.ScreenUtils
import co.selrania.android.ui.util.afterLayout
import co.selrania.android.ui.util.setHeight
import co.selrania.android.ui.util.setMargin
import co.selrania.android.ui.widget.NoveImageButton
import co.selrania.android.ui.widget.NoveTextView
import co.selrania.android.utils.network.ConnectivityUtils

import com.briterio.base.CoreApp
import com.briterio.base.analytics.Analytics
import com.briterio.base.analytics.BriterioAnalytics
import com.briterio.base.model.provider.DataProviders
import com.briterio.base.util.StyleUtil
import com.briterio.base.view.BriterioSnackbar
import com.briterio.base.view.CoreFragment
import com.briterio.cards.model.provider.CardDataProvider
import com.briterio.edition.model.database.entity.getFeedBgFile
import com.briterio.edition.model.database.entity.getFeedHeroFile
import com.briterio.edition.model.provider.EditionDataProvider
import com.briterio.feed.R
import com.briterio.feed.view.FeedListView
import com.briterio.search.view.SearchActivity
import com.briterio.tutorial.view.TutorialView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.squareup.picasso.Picasso

import dev.chrisbanes.insetter.Insetter

import java.util.Locale

/**
 * Acts as its own refresh listener for the swipe layout and its own offset listener for the app
 * bar, so both callbacks land in methods of this class.
 */
class FeedFragment
    : CoreFragment(R.layout.feed_fragment),
    SwipeRefreshLayout.OnRefreshListener, AppBarLayout.OnOffsetChangedListener {

    companion object {
        /**
         * Argument key read in onViewCreated; only when it is true do the list's visible children
         * fade and slide in.
         */
        const val EXTRA_INITIAL_LAUNCH = "MainActivity.Extra.Initial_LAUNCH"
        /**
         * Key handed to showTutorialIfNecessary to identify this tutorial.
         */
        private const val TUTORIAL_FEED = "TUTORIAL_FEED"
    }

    // Set in onResume after subscribing and cleared in onPause, so the receiver is subscribed to
    // the card provider at most once at a time.
    private var isSubscribed = false

    // Any broadcast it gets is treated as a card update, whatever the intent holds.
    private val updateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            onCardsUpdated()
        }
    }

    // Rebuilt from string resources on each read, so it needs an attached context; it is only read
    // after the delayed check that the fragment's view still exists.
    private val tutorialFeedPages: Array<Pair<CharSequence, CharSequence>>
        get() {
            val pages = arrayListOf<Pair<CharSequence, CharSequence>>()
            pages.add(
                Pair.create(
                    getString(R.string.news_tutorial_title_1),
                    getString(R.string.news_tutorial_body_1)
                )
            )
            pages.add(
                Pair.create(
                    getString(R.string.news_tutorial_title_2),
                    getString(R.string.news_tutorial_body_2)
                )
            )
            pages.add(
                Pair.create(
                    getString(R.string.news_tutorial_title_3),
                    getString(R.string.news_tutorial_body_3)
                )
            )
            pages.add(
                Pair.create(
                    getString(R.string.news_tutorial_title_4),
                    getString(R.string.news_tutorial_body_4)
                )
            )

            // The array form is needed for the spread into showTutorialIfNecessary's vararg
            // parameter.
            return Array<Pair<CharSequence,  CharSequence>>(pages.size) { index -> pages[index] }
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initialState keeps the padding from before any insets, so the list's bottom padding is
        // rebuilt from it on each dispatch instead of growing. The toolbar and tutorial margins
        // are also set outright, not added to.
        Insetter.setOnApplyInsetsListener(view) { insetView, insets, initialState ->
            // Push the toolbar below the status bar and keep the list and tutorial
            // clear of the navigation bar.

            val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
            toolbar.setMargin(top = insets.systemWindowInsetTop)

            requireView().findViewById<FeedListView>(R.id.feedlist)
                .updatePadding(bottom = insets.systemWindowInsetBottom + initialState.paddings.bottom)

            val tutorialView = requireView().findViewById<TutorialView>(R.id.tutorialView)
            tutorialView.setMargin(bottom = insets.systemWindowInsetBottom)

            // The insets (and therefore the scrimVisibleHeightTrigger) has now changed,
            // so we need to refresh the trigger.
            requireView().findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbarLayout)
                .scrimVisibleHeightTrigger = ScreenUtils.dp2px(
                    view.context,
                    16f
                ).toInt() + insets.systemWindowInsetTop + resources.getDimensionPixelSize(R.dimen.feed_toolbar_height)

        }
        // Request that insets are applied.
        view.requestApplyInsets()

        // The content scrim and the status bar scrim use the same drawable, so the collapsed bar
        // and the area behind the status bar look the same.
        requireView().findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbarLayout)
            .setContentScrimResource(R.drawable.titlebar_container)
        requireView().findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbarLayout)
            .setStatusBarScrimResource(R.drawable.titlebar_container)

        // The same announcement is made again in onResume, so it is repeated on each return to
        // this screen.
        CoreApp.from(view.context).announceMenuitemChange("com.briterio.feed")


        //Size the logo header once the layout is measured
        requireView().findViewById<CoordinatorLayout>(R.id.coordinatorLayout)?.afterLayout {
            // The layout callback can run after the fragment has left its activity; returning here
            // avoids requireView failing.
            if ( activity == null )
                return@afterLayout
            // The logo takes 35% of the coordinator's measured height, e.g. 2000 px gives 700 px.
            requireView().findViewById<ImageView>(R.id.img_logo).setHeight((height * 0.35f).toInt())
            // Assigning the layout params back to the view requests a new layout, so the new
            // height takes effect.
            requireView().findViewById<ImageView>(R.id.img_logo).layoutParams =
                requireView().findViewById<ImageView>(R.id.img_logo).layoutParams
        }
        //set buttons click listeners
        requireView().findViewById<NoveImageButton>(R.id.btn_search).setOnClickListener { openSearch(it) }
        requireView().findViewById<NoveImageButton>(R.id.btn_practical).setOnClickListener {
                openPractical(it)
        }

        val txtTitle = requireView().findViewById<NoveTextView>(R.id.txt_toolbar_title)
            // The "nav_title" argument wins; without it the application name is shown.
            txtTitle?.text = arguments?.getString("nav_title") ?: getString(R.string.applicationName)

        //Animate screen .
        if (arguments?.getBoolean(EXTRA_INITIAL_LAUNCH, false) == true) {
            // Posted so it runs after the first layout pass, once the list has child views to
            // animate.
            requireView().findViewById<AppBarLayout>(R.id.appBarLayout).post {

                // The fragment's view may already be gone when the posted block runs.
                if ( this@FeedFragment.view?.findViewById<CoordinatorLayout>(R.id.coordinatorLayout) == null)
                    return@post

                // Fade and slide run together for 400 ms. The fade interpolator maps 0.25 to 0 and
                // 0.75 to 1, so the fade starts about 100 ms in and reaches full opacity at about
                // 300 ms, while the slide uses the whole time.
                val set = TransitionSet().setOrdering(TransitionSet.ORDERING_TOGETHER)
                    .addTransition(Fade(Fade.IN).setInterpolator { input -> (input - 0.25f) * 2 })
                    .addTransition(Slide(Gravity.BOTTOM)).setDuration(400)

                //make all items invisible, so they will fade in gradually
                requireView().findViewById<FeedListView>(R.id.feedlist).visibility = View.VISIBLE
                // Children are hidden before beginDelayedTransition and shown after it, so the
                // transition records invisible as the start state and visible as the end state.
                // Only children laid out at this moment are animated.
                for (i in 0 until requireView().findViewById<FeedListView>(R.id.feedlist).childCount) {
                    requireView().findViewById<FeedListView>(R.id.feedlist).getChildAt(i).visibility =
                        View.INVISIBLE
                }
                TransitionManager.beginDelayedTransition(requireView().findViewById<FeedListView>(R.id.feedlist), set)
                for (i in  0 until requireView().findViewById<FeedListView>(R.id.feedlist).childCount) {
                    requireView().findViewById<FeedListView>(R.id.feedlist).getChildAt(i).visibility = View.VISIBLE
                }
            }
        }

        // show the tutorial after a delay
        requireView().findViewById<TutorialView>(R.id.tutorialView).postDelayed({
            // The view is looked up again because it may have been destroyed during the 1.5 second
            // delay.
            this@FeedFragment.view?.findViewById<TutorialView>(R.id.tutorialView)?.let {
                val pages = tutorialFeedPages
                it.showTutorialIfNecessary(TUTORIAL_FEED, *pages)
            }

            // The view is tracked only if showTutorialIfNecessary actually left the tutorial
            // visible.
            if(this@FeedFragment.view?.findViewById<TutorialView>(R.id.tutorialView)?.visibility == View.VISIBLE) {
                Analytics.getAnalytics().trackTutorialView(BriterioAnalytics.TutorialViewScreenName.NEWSFEED)
            }
        }, 1500)

        requireView().findViewById<FeedSwipeRefreshLayout>(R.id.swiperefresh).setOnRefreshListener(this)

        updateStyles()
    }

    // Styles are applied again on each resume, so edition imagery that changed while paused is
    // picked up.
    override fun onResume() {
        updateStyles()
        super.onResume()

        // Removed in onPause, so the listener is only active while the fragment is resumed.
        requireView().findViewById<AppBarLayout>(R.id.appBarLayout).addOnOffsetChangedListener(this)
        CoreApp.from(requireContext()).announceMenuitemChange("com.briterio.feed")
        if (!isSubscribed) {
            DataProviders.from(this).get(CardDataProvider::class.java)!!
                .subscribe(updateReceiver)
            isSubscribed = true
        }
        // Called right away because updates sent while unsubscribed were never received.
        onCardsUpdated()
        Analytics.getAnalytics().trackNewsFeedView()
    }

    private fun updateStyles() {

        // Returns without changes if the fragment is detached.
        val context = this.context ?: return
        val editionProvider =
            DataProviders.from(this).get(EditionDataProvider::class.java)!!
        val edition = editionProvider.edition
        val parentEdition = editionProvider.parentEdition

        if (edition != null) {
            val activityWidth = ScreenUtils.getWidthPx(context)
            val backgroundImageSet = edition.feed_background_image
            val heroImageSet = edition.feed_hero_image
            val editionAlias = edition.edition_alias?.toLowerCase(Locale.ENGLISH)

            // The image for the current screen width is tried first, then the parent edition's. If
            // both are missing, null reaches getFeedHeroFile.
            var heroURL: String? = heroImageSet?.getUrl(activityWidth)
            if (heroURL == null) {
                heroURL = parentEdition?.feed_hero_image?.getUrl(activityWidth)
            }

            var bgURL: String? = backgroundImageSet?.getUrl(activityWidth)
            if (bgURL == null) {
                bgURL = parentEdition?.feed_background_image?.getUrl(activityWidth)
            }

            // Images are only loaded from local files that exist. Otherwise the bundled drawable
            // is shown, and Picasso's error drawable covers files that fail to load.
            val backgroundFile = edition.getFeedBgFile(context, bgURL)
            val heroFile = edition.getFeedHeroFile(context, heroURL)

            if (heroFile != null && heroFile.exists()) {
                Picasso.get().load(heroFile).error(R.drawable.logo_big)
                    .into(requireView().findViewById<ImageView>(R.id.img_logo))
            } else {
                requireView().findViewById<ImageView>(R.id.img_logo).setImageResource(R.drawable.logo_big)
            }

            if (backgroundFile != null && backgroundFile.exists()) {
                Picasso.get().load(backgroundFile).error(R.drawable.bg_feed)
                    .into(requireView().findViewById<ImageView>(R.id.img_bg_feed))
            } else {
                requireView().findViewById<ImageView>(R.id.img_bg_feed)
                    .setImageResource(R.drawable.bg_feed)
            }

            // Color.parseColor expects a string such as "#RRGGBB" or "#AARRGGBB".
            if (edition.feed_background_color != null) {
                requireView().findViewById<FeedListView>(R.id.feedlist)
                    .setBackgroundColor(Color.parseColor(edition.feed_background_color))
            }

        } else {
            // With no edition, only the coordinator's background is set, and the logo and
            // background images keep their current content.
            requireView().findViewById<CoordinatorLayout>(R.id.coordinatorLayout)
                .setBackgroundResource(R.drawable.bg_feed)
        }
    }

    // Resolves the style by name and tries its background attribute, first as a drawable and then
    // as a color, with -1 as the not-found default. Returns whether the list's background was
    // changed.
    private fun setCardsContainerBackground(style: String): Boolean {
        val context = this.context ?: return false
        val drawable = StyleUtil.getDrawableFromStyle(
            context,
            resources.getIdentifier(style, "style", context.packageName),
            android.R.attr.background
        )
        if (drawable != null) {
            requireView().findViewById<FeedListView>(R.id.feedlist).background = drawable
            return true
        } else {
            val color = StyleUtil.getColorFromStyle(
                context,
                resources.getIdentifier(style, "style", context.packageName),
                android.R.attr.background,
                -1
            )
            if (color != -1) {
                requireView().findViewById<FeedListView>(R.id.feedlist).setBackgroundColor(color)
                return true
            }
        }
        return false
    }

    // Called by the swipe layout. Both branches end with the spinner turned off.
    override fun onRefresh() {
        val context = this.context ?: return
        if (!ConnectivityUtils.hasNetworkConnection(context)) {
            //don't bother to start loading data, network is absent
            requireView().findViewById<FeedSwipeRefreshLayout>(R.id.swiperefresh).isRefreshing = false
            BriterioSnackbar.showInternetSnackBar(requireView().findViewById<FeedSwipeRefreshLayout>(R.id.swiperefresh))
        } else {
            // start data loading
            object : AsyncTask<Void, Void, Void>() {
                override fun doInBackground(vararg params: Void): Void? {
                    val cardsProvider = DataProviders.from(this@FeedFragment).get<CardDataProvider>(CardDataProvider::class.java)!!
                    cardsProvider.sync(true)
                    return null
                }

                override fun onPostExecute(aVoid: Void?) {
                    // The fragment's view may be gone by the time the sync finishes.
                    val view = this@FeedFragment.view?.findViewById<FeedSwipeRefreshLayout>(R.id.swiperefresh) ?: return
                    view.isRefreshing = false
                }
            }.execute()
        }

    }

    // Undoes what onResume set up, in the same lifecycle pairing.
    override fun onPause() {
        requireView().findViewById<AppBarLayout>(R.id.appBarLayout).removeOnOffsetChangedListener(this)
        DataProviders.from(this).get(CardDataProvider::class.java)!!
            .unsubscribe(updateReceiver)
        // Cleared so that the next onResume subscribes again.
        isSubscribed = false
        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the feed list through its own close().
        requireView().findViewById<FeedListView>(R.id.feedlist)?.close()
    }

    // Reached from the update receiver and from each onResume.
    private fun onCardsUpdated() {
        Log.d("Card", "onCardsUpdated()")
        requireView().findViewById<FeedSwipeRefreshLayout>(R.id.swiperefresh).isRefreshing = false
        requireView().findViewById<FeedListView>(R.id.feedlist)?.onCardsUpdated()
    }

    // Passes the button's center in window coordinates as "cx" and "cy". For a 96×96 button at
    // (900, 60), that gives cx 948 and cy 108. The target is opened by a URI with path
    // "practical".
    private fun openPractical(v: View) {
        val context = v.context
        val app = CoreApp.from(context)
        val args = Bundle()
        val coords = IntArray(2)
        v.getLocationInWindow(coords)
        args.putInt("cx", coords[0] + v.width / 2)
        args.putInt("cy", coords[1] + v.height / 2)
        val uri = app.uriBuilder.setPath("practical").build()
        app.open(context, uri, args)
    }

    // Passes the same center coordinates as openPractical, but as extras on an explicit intent for
    // SearchActivity.
    private fun openSearch(v: View) {
        val context = v.context
        val intent = Intent(context, SearchActivity::class.java)
        val args = Bundle()
        val coords = IntArray(2)

        v.getLocationInWindow(coords)
        args.putInt("cx", coords[0] + v.width / 2)
        args.putInt("cy", coords[1] + v.height / 2)

        intent.putExtras(args)

        startActivity(intent)
    }

    // Menu items share ids with the toolbar buttons, so the matching button serves as the origin
    // point. The item counts as handled even when no such view is found.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == R.id.btn_practical) {
            val button = view?.findViewById<View>(item.itemId)
            if(button != null) {
                openPractical(button)
            }
            return true
        }

        if (item.itemId == R.id.btn_search) {
            val button = view?.findViewById<View>(item.itemId)
            if(button != null) {
                openSearch(button)
            }
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    // verticalOffset is 0 when the bar is fully expanded and grows negative as it collapses. With
    // a height of 600 and a trigger of 192, an offset below -408 gives the small icons and fades
    // the title in; otherwise the large icons return and the title fades out. This runs on every
    // offset change, so these calls repeat as the user scrolls.
    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        val view = requireView().findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbarLayout) ?: return
        val height = view.height
        val trigger = view.scrimVisibleHeightTrigger

        if (height - trigger < -verticalOffset) {
            requireView().findViewById<NoveImageButton>(R.id.btn_search).setImageResource(R.drawable.ico_search)
            requireView().findViewById<NoveImageButton>(R.id.btn_practical).setImageResource(R.drawable.ico_practical)
            requireView().findViewById<NoveTextView>(R.id.txt_toolbar_title).animate()
                .alpha(1f)
        } else {
            requireView().findViewById<NoveImageButton>(R.id.btn_search).setImageResource(R.drawable.ico_search_big)
            requireView().findViewById<NoveImageButton>(R.id.btn_practical).setImageResource(R.drawable.ico_practical_big)
            requireView().findViewById<NoveTextView>(R.id.txt_toolbar_title).animate()
                .alpha(0f)
        }
    }
}
