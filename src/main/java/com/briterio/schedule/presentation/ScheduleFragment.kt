/*
 * Shows one festival day's schedule by stage, with a day selector, a bookmarks-only filter, a
 * stage reorder overlay and first-run tutorials. Picking a day posts reloadDate(false), which logs
 * the view and, when the day differs from mPreviousDate or the call is forced, calls open() to
 * fetch stages from the data providers and hand them to ScheduleLayout. mBookmarksOnly and
 * mPreviousDate are shared: the bookmark toggle reopens mPreviousDate directly, and a saved stage
 * order forces a reload of the same day. The overlay's visibility is the only record of whether
 * the reorder dialog is open, and the back callback is enabled only while it is.
 */
package com.briterio.schedule.presentation

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Pair
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.marginTop
import androidx.core.view.updatePadding

import co.selrania.android.application.util.ScreenUtils
import co.selrania.android.ui.util.setMargin
import co.selrania.android.ui.widget.NoveTextView

import com.briterio.base.CoreApp
import com.briterio.base.analytics.Analytics
import com.briterio.base.analytics.BriterioAnalytics
import com.briterio.base.model.preferences.UserPreferences
import com.briterio.base.model.provider.DataProviders
import com.briterio.base.view.CoreFragment
import com.briterio.base.view.DaySelectorView
import com.briterio.base.view.EditionDateEntry
import com.briterio.edition.model.database.entity.EditionDate
import com.briterio.performers.model.database.entity.Stage
import com.briterio.performers.model.provider.FavoritesDataProvider
import com.briterio.performers.model.provider.StageDataProvider
import com.briterio.schedule.R
import com.briterio.schedule.reordering.StageReorderView
import com.briterio.schedule.reordering.StagesListAdapter
import com.briterio.schedule.view.ScheduleLayout
import com.briterio.schedule.view.ScheduleView
import com.briterio.tutorial.view.TutorialView

import dev.chrisbanes.insetter.Insetter
import dev.chrisbanes.insetter.OnApplyInsetsListener
import dev.chrisbanes.insetter.ViewState

import java.util.Calendar
import java.util.Locale

/**
 * Acts as its own day-selector listener, as the schedule layout's scroll listener, as the
 * toolbar's menu listener and as the reorder list's listener, so every flow below enters through
 * an override on this class.
 */
class ScheduleFragment : CoreFragment(R.layout.schedule_activity_schedule), AdapterView.OnItemSelectedListener, ScheduleLayout.ScheduleScrollListener, StagesListAdapter.OnStageReorderedListener {
    /**
     * When true, open() asks for favorite stages only and passes the bookmarked performance ids to
     * ScheduleView; flipped by the bookmarks menu item.
     */
    private var mBookmarksOnly = false
    /**
     * Last day opened by reloadDate. It stays null until the first reload, so a bookmark toggle
     * before then reaches open(null), which does nothing.
     */
    private var mPreviousDate: EditionDate? = null

    /**
     * Derived from the overlay's visibility rather than a flag: showReorderDialog sets it VISIBLE
     * and hideReorderDialog sets it GONE, so both must keep doing so for this to stay true. A
     * missing overlay reads as closed.
     */
    private val isReorderDialogOpened: Boolean
        get() {
            val overlay = requireView().findViewById<FrameLayout>(R.id.overlay)
            return overlay != null && overlay.visibility == View.VISIBLE
        }

    /**
     * Builds four title/body pairs anew on each read; they are spread as varargs into
     * showTutorialIfNecessary.
     */
    private val schedulePages: Array<Pair<CharSequence, CharSequence>>
        get() {
            val pages: MutableList<Pair<CharSequence, CharSequence>> =
                ArrayList<Pair<CharSequence, CharSequence>>()
            pages.add(
                Pair.create<CharSequence, CharSequence>(
                    getString(R.string.schedule_tutorial_title_1),
                    getString(R.string.schedule_tutorial_body_1)
                )
            )
            pages.add(
                Pair.create<CharSequence, CharSequence>(
                    getString(R.string.schedule_tutorial_title_2),
                    getString(R.string.schedule_tutorial_body_2)
                )
            )

            pages.add(
                Pair.create<CharSequence, CharSequence>(
                    getString(R.string.schedule_tutorial_title_3),
                    getString(R.string.schedule_tutorial_body_3)
                )
            )
            pages.add(
                Pair.create<CharSequence, CharSequence>(
                    getString(R.string.schedule_tutorial_title_4),
                    getString(R.string.schedule_tutorial_body_4)
                )
            )
            return pages.toTypedArray<Pair<CharSequence, CharSequence>>()
        }

    /**
     * One-page tutorial shown the first time the reorder overlay opens, under its own key.
     */
    val reorderPages: Array<Pair<CharSequence, CharSequence>>
        get() {
            val pages: MutableList<Pair<CharSequence, CharSequence>> =
                ArrayList<Pair<CharSequence, CharSequence>>()
            pages.add(
                Pair.create<CharSequence, CharSequence>(
                    getString(R.string.schedule_reorder_tutorial_title),
                    getString(R.string.schedule_reorder_tutorial_body)
                )
            )
            return pages.toTypedArray<Pair<CharSequence, CharSequence>>()
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The "nav_title" argument, when present, replaces the default schedule title.
        requireView().findViewById<NoveTextView>(R.id.txt_toolbar_title)?.let { textView ->
            textView.text = arguments?.getString("nav_title") ?: getString(R.string.schedule_title)
        }

        // Both menus go into the same toolbar menu, search items first; with no activity attached,
        // neither is inflated.
        val inflater = activity?.menuInflater
        inflater?.inflate(R.menu.search_menu, requireView().findViewById<Toolbar>(R.id.toolbar).menu)
        inflater?.inflate(R.menu.schedule_menu, requireView().findViewById<Toolbar>(R.id.toolbar).menu)
        requireView().findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener(this)

        // Whether the tutorial appears is decided by the TutorialView under TUTORIAL_SCHEDULE, so
        // the view is logged only if it actually became visible.
        requireView().findViewById<TutorialView>(R.id.tutorialView).showTutorialIfNecessary(TUTORIAL_SCHEDULE, *this.schedulePages)
        if (requireView().findViewById<TutorialView>(R.id.tutorialView).isVisible) {
            Analytics.getAnalytics().trackTutorialView(BriterioAnalytics.TutorialViewScreenName.SCHEDULE)
        }


        // Stage reorder view
        requireView().findViewById<StageReorderView>(R.id.list_stages)
            .setOnStageReorderedListener(this)

        // Tapping the dimmed area around the reorder list closes it.
        requireView().findViewById<FrameLayout>(R.id.overlay).setOnClickListener {
            hideReorderDialog()
        }

        // Subscribe to the global ViewTree to track when the view is ready to be used.
        requireView().findViewById<Toolbar>(R.id.toolbar).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            // Waits for a layout pass because the Toolbar's measuredHeight is zero until it has
            // been measured. Returns early if the fragment's view is already gone, since
            // requireView would throw.
            override fun onGlobalLayout() {
                if (this@ScheduleFragment.view == null) return

                // Stop listening for any layouts changed now, else it will continue to receive callbacks.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    requireView().findViewById<Toolbar>(R.id.toolbar)
                        .viewTreeObserver.removeOnGlobalLayoutListener(this)
                } else {
                    // Same removal under the older method name, for platforms before JELLY_BEAN.
                    @Suppress("DEPRECATION")
                    requireView().findViewById<Toolbar>(R.id.toolbar)
                        .viewTreeObserver.removeGlobalOnLayoutListener(this)
                }

                // Offset the stage list by the Toolbar's height
                requireView().findViewById<ScheduleLayout>(R.id.scheduleLayout).setStageListOffset(
                    requireView().findViewById<Toolbar>(R.id.toolbar).measuredHeight
                )
                // and the reorder list's top margin, so its first stage shows below the Toolbar
                requireView().findViewById<StageReorderView>(R.id.list_stages).let {
                    // The margin grows by the toolbar height on each call, which is why the
                    // listener removes itself first: with a margin of 8 and a 56-pixel toolbar it
                    // becomes 64 once, but would become 120 on a second pass.
                    it.setMargin(top = it.marginTop + requireView().findViewById<Toolbar>(R.id.toolbar).measuredHeight)
                }
            }
        })


        requireView().findViewById<DaySelectorView>(R.id.dayselector).setOnItemSelectedListener(this)
        // Returns true only on the ACTION_UP that closes an open reorder dialog, which consumes
        // that release so the selector does not act on it. Every other event returns false and
        // reaches the selector as usual.
        requireView().findViewById<DaySelectorView>(R.id.dayselector).setOnTouchListener { v, event ->
            (if (event.action == MotionEvent.ACTION_UP) {
                // Touching the day selector closes the reorder dialog
                if (isReorderDialogOpened) {
                    hideReorderDialog()
                    true
                } else {
                    false
                }
            } else false)
        }

        // Without arguments id is null and the lookup still runs. A stored -1 means no day was
        // requested, so the selector keeps its own selection.
        val id = arguments?.getInt(KEY_DAY_ID, -1)
        if (id == null || id != -1) {
            var initialPos = -1
            // Takes the first entry whose date id matches: with entry ids 10, 11 and 12 and a
            // requested 12, initialPos becomes 2. With no match, the selection is left alone.
            for ((pos, day) in requireView().findViewById<DaySelectorView>(R.id.dayselector).entries.withIndex()) {
                if (day.date.id == id) {
                    initialPos = pos
                    break
                }
            }
            if (initialPos >= 0) {
                requireView().findViewById<DaySelectorView>(R.id.dayselector).setSelection(initialPos)
            }
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            // Applied only on KITKAT_WATCH and later. The top system inset becomes the Toolbar's
            // top padding so its content clears the status bar, and the bottom inset becomes the
            // tutorial's bottom margin.
            Insetter.setOnApplyInsetsListener(view, object : OnApplyInsetsListener {
                override fun onApplyInsets(
                    view: View,
                    insets: WindowInsetsCompat,
                    initialState: ViewState
                ) {
                    requireView().findViewById<Toolbar>(R.id.toolbar).updatePadding(top = insets.systemWindowInsetTop)
                        requireView().findViewById<TutorialView>(R.id.tutorialView).setMargin(
                            bottom = insets.systemWindowInsetBottom
                        )
                }
            })
        }
    }


    /**
     * Turns the new list into stage ids in the same order and stores them. The reload is forced
     * because the day has not changed and reloadDate would otherwise skip open(). If there is no
     * context, the order is not saved, but the reload still runs.
     */
    override fun onStagesReordered(stages: List<Stage>) {
        val newOrder = arrayOfNulls<String>(stages.size)
        for (i in stages.indices) {
            newOrder[i] = stages[i].getId()
        }

        this.context?.let { context ->
            UserPreferences.setStagesOrder(context, *newOrder)
        }

        reloadDate(true)
    }

    /**
     * The scroll listener is attached here and detached in onPause, so toolbar and tab animations
     * only run while the fragment is resumed. The orientation event fires on every resume,
     * including the one after a rotation recreates the fragment.
     */
    override fun onResume() {
        super.onResume()

        requireView().findViewById<ScheduleLayout>(R.id.scheduleLayout)
            .setScheduleScrollListener(this)
        requireView().findViewById<ScheduleLayout>(R.id.scheduleLayout).onResume()

        context?.let { context ->
            CoreApp.from(context).announceMenuitemChange("com.briterio.schedule")

            val orientation: BriterioAnalytics.ScheduleOrientationChangedOrientation =
                if (ScreenUtils.getOrientation(context) == Configuration.ORIENTATION_PORTRAIT) BriterioAnalytics.ScheduleOrientationChangedOrientation.PORTRAIT else BriterioAnalytics.ScheduleOrientationChangedOrientation.LANDSCAPE
            Analytics.getAnalytics().trackScheduleOrientationChanged(orientation)
        }
    }

    override fun onPause() {
        requireView().findViewById<ScheduleLayout>(R.id.scheduleLayout).setScheduleScrollListener(null)
        super.onPause()
    }

    /**
     * A null date is ignored. The "filter" and "mode" arguments are passed both to the stage
     * queries and to ScheduleLayout.open.
     */
    private fun open(date: EditionDate?) {
        if (date != null) {
            val filter = arguments?.getString("filter")
            val mode = arguments?.getString("mode")
            var stages: MutableList<Stage>
            val bookmarkedIds: Set<String>?
            if (mBookmarksOnly) {
                // Filter bookmarks
                bookmarkedIds = DataProviders.from(this).get<FavoritesDataProvider?>(
                    FavoritesDataProvider::class.java
                )!!.bookmarkedPerformanceIds
                // Both providers must be registered for this fragment; the !! throws if either
                // lookup returns null.
                stages = DataProviders.from(this).get<StageDataProvider?>(
                    StageDataProvider::class.java
                )!!.getFavoriteStagesForDay(date.id, bookmarkedIds, filter, mode)
            } else {
                // Everything
                stages = DataProviders.from(this).get<StageDataProvider?>(
                    StageDataProvider::class.java
                )!!.getStagesForDay(date.id, filter, mode)
                requireView().findViewById<ScheduleView>(R.id.schedule).setFavoriteIds(null)
                bookmarkedIds = null
            }

            // ScheduleLayout.open's result chooses the view: true shows the layout and hides the
            // empty container, false does the reverse.
            if (requireView().findViewById<ScheduleLayout>(R.id.scheduleLayout).open(date, stages, filter, mode)) {
                requireView().findViewById<LinearLayout>(R.id.empty_container).visibility = View.GONE
                requireView().findViewById<ScheduleLayout>(R.id.scheduleLayout).setVisibility(View.VISIBLE)
            } else {
                requireView().findViewById<LinearLayout>(R.id.empty_container).visibility = View.VISIBLE
                requireView().findViewById<ScheduleLayout>(R.id.scheduleLayout).visibility = View.GONE
            }
            // Runs after open() in both branches, so all-stages mode ends with null favorite ids
            // and bookmarks mode with the fetched set.
            requireView().findViewById<ScheduleView>(R.id.schedule).setFavoriteIds(bookmarkedIds)
        }
    }

    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        // The date string is day, month and year zero-padded with an English locale. Calendar
        // months start at 0, hence the +1: day 5 with month index 2 gives "0503" followed by the
        // four-digit year.
        val day = (parent.getItemAtPosition(position) as EditionDateEntry).date
        val cal = Calendar.getInstance()
        cal.timeInMillis = day.startMillis
        Analytics.getAnalytics().trackSchedulePickDay(
                day.id.toString(),
                day.name.toString(),
                String.format(
                    Locale.ENGLISH,
                    "%02d%02d%04d",
                    cal[Calendar.DAY_OF_MONTH],
                    cal[Calendar.MONTH] + 1,
                    cal[Calendar.YEAR]
                ))

        // Posted: a day restored after a rotation is announced from inside the measure pass, where
        // the stage row and hour column that open() sizes would keep the sizes measured before.
        parent.post { this@ScheduleFragment.view ?: return@post; reloadDate(false) }
    }

    /**
     * Nothing to do: losing the selection keeps the schedule that is already shown.
     */
    override fun onNothingSelected(parent: AdapterView<*>) {

    }

    /**
     * Reads the day from the selector's current position rather than from a parameter, so it
     * always shows what the selector shows. The view is logged on every call, even when nothing is
     * reopened.
     */
    private fun reloadDate(forced: Boolean) {
        val date = (requireView().findViewById<DaySelectorView>(R.id.dayselector).getItemAtPosition(requireView().findViewById<DaySelectorView>(R.id.dayselector).selectedItemPosition) as EditionDateEntry).date
        val cal = Calendar.getInstance()
        cal.timeInMillis = date.startMillis
        Analytics.getAnalytics().trackScheduleView(date.id.toString(), date.name ?: "" , String.format(Locale.ENGLISH, "%02d%02d%04d",
            cal[Calendar.DAY_OF_MONTH],
            cal[Calendar.MONTH] + 1,
            cal[Calendar.YEAR]))

        // Reopens only when the day differs from the last one opened, compared with !=, or when
        // forced. The reorder list's current day is updated only on unforced calls, so a forced
        // reload after reordering keeps the list that was just edited.
        if (date != mPreviousDate || forced) {
            if (!forced) {
                requireView().findViewById<StageReorderView>(R.id.list_stages).setCurrentDay(date.id)
            }

            open(date)
            mPreviousDate = date
        }
    }

    /**
     * Over 250 ms, slides the Toolbar up by its own height and the activity's bottom tab down by
     * its own height, clearing both edges while the schedule scrolls; onStopScroll brings both
     * back to 0.
     */
    override fun onStartScroll() {
        requireView().findViewById<Toolbar>(R.id.toolbar).animate().setDuration(250).translationY(
            -requireView().findViewById<Toolbar>(R.id.toolbar).height.toFloat()
        )
        // With no main activity or no bottom tab, only the Toolbar moves.
        val act = this.mainActivity
        if (act != null) {
            val bottomTabView = act.getBottomTabView()
            bottomTabView?.animate()?.setDuration(250)?.translationY(bottomTabView.height.toFloat())
        }
    }

    override fun onStopScroll() {
        requireView().findViewById<Toolbar>(R.id.toolbar).animate().setDuration(250).translationY(0f)
        val act = this.mainActivity
        if (act != null) {
            val bottomTabView = act.getBottomTabView()
            bottomTabView?.animate()?.setDuration(250)?.translationY(0f)
        }
    }

    /**
     * Both handled items return true. Any other item goes to the superclass.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        if (item.itemId == R.id.btn_bookmarks) {
            // Toggle visibility of bookmarks only
            mBookmarksOnly = !mBookmarksOnly
            item.setIcon(
                if (mBookmarksOnly)
                    R.drawable.ico_performance_fav_topbar_active
                else
                    R.drawable.ico_performance_fav_topbar_inactive
            )
            item.title = getString(
                if (mBookmarksOnly)
                    R.string.schedule_btn_favorites_enabled
                else
                    R.string.schedule_btn_favorites_disabled
            )
            // Reopens the remembered day directly, skipping reloadDate's unchanged-day check and
            // its view logging.
            open(mPreviousDate)
            return true
        } else if (item.itemId == R.id.btn_reorder) {
            if (isReorderDialogOpened) {
                this.hideReorderDialog()
            } else {
                this.showReorderDialog()
            }
            return true
        }

        return super.onMenuItemClick(item)
    }

    /**
     * The overlay is made visible first, which is what makes isReorderDialogOpened report true
     * from then on.
     */
    private fun showReorderDialog() {
        Analytics.getAnalytics().trackScheduleEditStageSelect()
        requireView().findViewById<FrameLayout>(R.id.overlay).visibility = View.VISIBLE
        requireView().findViewById<TutorialView>(R.id.tutorialView).showTutorialIfNecessary(
            TUTORIAL_REORDER,
            *this.reorderPages
        )
        if (requireView().findViewById<TutorialView>(R.id.tutorialView).isVisible) {
            Analytics.getAnalytics().trackTutorialView(BriterioAnalytics.TutorialViewScreenName.REORDER)
        }

        // Animate ListView
        ViewCompat.setPivotX(
            requireView().findViewById<StageReorderView>(R.id.list_stages),
            requireView().findViewById<StageReorderView>(R.id.list_stages).width * 0.95f
        )
        // With the pivot at 95% of the width and 5% of the height, the list grows from near its
        // top-right corner, going from 85% scale and full transparency to full size and opacity
        // over 150 ms.
        ViewCompat.setPivotY(
            requireView().findViewById<StageReorderView>(R.id.list_stages),
            requireView().findViewById<StageReorderView>(R.id.list_stages).height * 0.05f
        )
        requireView().findViewById<StageReorderView>(R.id.list_stages).visibility = View.VISIBLE
        requireView().findViewById<StageReorderView>(R.id.list_stages).setScaleX(0.85f)
        requireView().findViewById<StageReorderView>(R.id.list_stages).setScaleY(0.85f)
        requireView().findViewById<StageReorderView>(R.id.list_stages).setAlpha(0f)
        ViewCompat.animate(requireView().findViewById<StageReorderView>(R.id.list_stages))
            .scaleX(1f)
            .scaleY(1f)
            .alpha(1f)
            .setInterpolator(DecelerateInterpolator())
            .setStartDelay(0)
            .setDuration(150)

        // The back callback is enabled only while the dialog is open. hideReorderDialog disables
        // it, and back presses then get their usual handling. An earlier registration is dropped
        // first, and this one ends with the view.
        this.activity?.let { activity ->
            backPressCallback.remove()
            activity.getOnBackPressedDispatcher()?.addCallback(viewLifecycleOwner, backPressCallback)
        }
        // Enabled after registration so the callback takes back presses only while the dialog is
        // open.
        backPressCallback.isEnabled = true

    }

    /**
     * Disables the back callback first, so a back press during the closing animation gets the
     * usual handling.
     */
    private fun hideReorderDialog() {
        backPressCallback.isEnabled = false
        requireView().findViewById<FrameLayout>(R.id.overlay).visibility = View.GONE
        requireView().findViewById<TutorialView>(R.id.tutorialView).hideTutorial(null)

        // Animate ListView
        requireView().findViewById<StageReorderView>(R.id.list_stages).visibility = View.VISIBLE
        // Scale is reset to full before shrinking so the animation starts from the open size. The
        // list is made INVISIBLE only when the 150 ms animation ends, so it stays in place long
        // enough to fade out.
        requireView().findViewById<StageReorderView>(R.id.list_stages).setScaleX(1f)
        requireView().findViewById<StageReorderView>(R.id.list_stages).setScaleY(1f)
        ViewCompat.animate(requireView().findViewById<StageReorderView>(R.id.list_stages))
            .scaleX(0.85f)
            .scaleY(0.85f)
            .alpha(0f)
            .setInterpolator(AccelerateInterpolator())
            .setStartDelay(0)
            .setDuration(150)
            .withEndAction {
                requireView().findViewById<StageReorderView>(R.id.list_stages).setVisibility(View.INVISIBLE)
            }
    }

    /**
     * Created enabled, but it only receives presses once showReorderDialog adds it to the
     * dispatcher, and the view lifecycle removes it when the view goes.
     */
    private val backPressCallback = object : OnBackPressedCallback(true) {
        /**
         * Closes the reorder dialog when it is open, otherwise forwards the back press to the activity.
         */
        override fun handleOnBackPressed() {
            if (isReorderDialogOpened) {
                hideReorderDialog()
            } else {
                activity?.onBackPressed()
            }
        }
    }

    companion object {
        /**
         * Public, so callers can put a day id in the arguments for onViewCreated to preselect.
         */
        val KEY_DAY_ID: String = "args.day_id"
        /**
         * Separate keys let the schedule and reorder tutorials each be shown once on their own.
         */
        private val TUTORIAL_SCHEDULE = "TUTORIAL_SCHEDULE"
        private val TUTORIAL_REORDER = "TUTORIAL_REORDER"
    }
}
