/*
 * Hosts the lineup screen: a DaySelectorView of edition days plus a child LineupDayFragment for
 * the chosen day in lineup_container. A day gets chosen either by the user or by setSelection from
 * the day id argument. Either way the choice reaches onItemSelected, which logs analytics and
 * calls open to replace the child. open keeps a soft reference to the child it shows, so the next
 * day can start on the same stage. The tutorial, insets and search menu are set up once in
 * onViewCreated.
 */
package com.briterio.lineup.presentation

import android.os.Build
import android.os.Bundle
import android.util.Pair
import android.view.View
import android.widget.AdapterView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.updatePadding
import co.selrania.android.ui.util.setMargin
import co.selrania.android.ui.widget.NoveTextView
import com.briterio.base.CoreApp
import com.briterio.base.analytics.Analytics
import com.briterio.base.analytics.BriterioAnalytics
import com.briterio.base.view.CoreFragment
import com.briterio.base.view.DaySelectorView
import com.briterio.base.view.EditionDateEntry
import com.briterio.edition.model.database.entity.EditionDate
import com.briterio.lineup.R
import com.briterio.tutorial.view.TutorialView
import dev.chrisbanes.insetter.Insetter
import java.lang.ref.SoftReference
import java.util.Calendar

class LineupFragment : CoreFragment(R.layout.lineup_fragment_lineup), AdapterView.OnItemSelectedListener, Toolbar.OnMenuItemClickListener {

    companion object {
        /**
         * Key handed to TutorialView so it can decide whether the tutorial still has to be shown.
         */
        private val TUTORIAL_LINEUP = "TUTORIAL_LINEUP"

        /**
         * Argument key for the day id; Module fills it from a numeric Uri path.
         */
        val KEY_DAY_ID = "args.day_id"
    }

    /**
     * Soft, so the garbage collector may clear it; open then builds the next day without a stage
     * id.
     */
    private var currentFragment: SoftReference<LineupDayFragment>? = null

    /**
     * Four title and body pairs, in page order, spread into the tutorial call.
     */
    private fun getTutorialLineupPages(): Array<Pair<CharSequence, CharSequence>> {
        val list = mutableListOf<Pair<CharSequence, CharSequence>>()

        list.add(Pair.create(getString(R.string.lineup_tutorial_title_1), getString(R.string.lineup_tutorial_body_1)))
        list.add(Pair.create(getString(R.string.lineup_tutorial_title_2), getString(R.string.lineup_tutorial_body_2)))
        list.add(Pair.create(getString(R.string.lineup_tutorial_title_3), getString(R.string.lineup_tutorial_body_3)))
        list.add(Pair.create(getString(R.string.lineup_tutorial_title_4), getString(R.string.lineup_tutorial_body_4)))

        return list.toTypedArray()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<NoveTextView?>(R.id.txt_toolbar_title)?.let { textView ->
            textView.text = arguments?.getString("nav_title") ?: getString(R.string.lineup_title)
        }

        requireView().findViewById<TutorialView>(R.id.tutorialView).showTutorialIfNecessary(
            TUTORIAL_LINEUP,
            *getTutorialLineupPages()
        )
        // The view is visible only when showTutorialIfNecessary chose to show it, so the tutorial
        // view event is logged only then.
        if (requireView().findViewById<TutorialView>(R.id.tutorialView).visibility == View.VISIBLE) {
            Analytics.getAnalytics().trackTutorialView(BriterioAnalytics.TutorialViewScreenName.LINEUP)
        }

        requireView().findViewById<DaySelectorView>(R.id.dayselector).setOnItemSelectedListener(this)

        // getInt returns -1 when the key is absent, so a lineup Uri without a numeric path leaves
        // the selector's own selection. With no arguments dayId is null, and the loop runs without
        // finding a match.
        val dayId = arguments?.getInt(LineupFragment.KEY_DAY_ID, -1)
        if (dayId == null || dayId != -1) {
            // -- a day id of -1 skips the explicit selection
            // -- otherwise select the first day with a matching id
            var dayIdx = -1
            for ((index, entry) in requireView().findViewById<DaySelectorView>(R.id.dayselector).entries.withIndex()) {
                val loopId = entry.date.id
                if (dayId != null && loopId == dayId) {
                    dayIdx = index
                    break
                }
            }
            // If no entry has the id, the selection stays unchanged. For entry ids 10 and 12 and
            // dayId 12, index 1 is selected.
            if (dayIdx >= 0) requireView().findViewById<DaySelectorView>(R.id.dayselector).setSelection(dayIdx)
        }

        // Insets are applied only on API 20 and above. The toolbar gets the top inset as padding
        // and the tutorial view gets the bottom inset as its margin.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            Insetter.setOnApplyInsetsListener(view) { _, insets, _ ->
                requireView().findViewById<Toolbar>(R.id.toolbar).updatePadding(top = insets.systemWindowInsetTop)
                requireView().findViewById<TutorialView>(R.id.tutorialView).setMargin(bottom = insets.systemWindowInsetBottom)
            }
            view.requestApplyInsets()
        }

        activity?.menuInflater?.let { menuInflater ->
            menuInflater.inflate(R.menu.search_menu, requireView().findViewById<Toolbar>(R.id.toolbar).menu)
        }
        requireView().findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        CoreApp.from(requireContext()).announceMenuitemChange("com.briterio.lineup")
    }

    private fun open(date: EditionDate) {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = date.startMillis
        // The date label joins day, 1-based month and year with no separators or padding. Day 5
        // with month index 2 therefore starts with "53", followed by the year.
        Analytics.getAnalytics().trackLineupView(date.id.toString(), date.name ?: "", calendar.get(Calendar.DAY_OF_MONTH).toString() + (calendar.get(Calendar.MONTH) + 1).toString() + calendar.get(Calendar.YEAR).toString())

        val filter = arguments?.getString("filter")
        val mode = arguments?.getString("mode")

        // If the previous child is still referenced, its currentStageId carries over to the new
        // day. Otherwise the day fragment is built without a stage.
        val fragment = currentFragment?.let { currentFragment ->
            currentFragment.get()?.let { LineupDayFragment.forDate(date, it.currentStageId, filter, mode) } ?: LineupDayFragment.forDate(date, filter, mode)
        } ?: LineupDayFragment.forDate(date, filter, mode)

        currentFragment = SoftReference(fragment)

        // replace takes the previous day's child out of the container before adding the new one.
        childFragmentManager.beginTransaction()
            .replace(R.id.lineup_container, fragment)
            .commit()
    }

    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        val date = (parent.getItemAtPosition(position) as EditionDateEntry).date
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = date.startMillis
        // Same date label as in open; this logs the pick, and open then logs the lineup view as
        // well.
        Analytics.getAnalytics().trackLineupPickDay(date.id.toString(), date.name ?: "", calendar.get(Calendar.DAY_OF_MONTH).toString() + (calendar.get(Calendar.MONTH) + 1).toString() + calendar.get(Calendar.YEAR).toString())

        open(date)
    }

    /**
     * When the selection clears, the current child fragment is left in place.
     */
    override fun onNothingSelected(parent: AdapterView<*>) {}
}
