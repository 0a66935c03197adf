/*
 * Hosts the calendar screen: a day selector, a toolbar with a search menu, and a tutorial.
 * onViewCreated sets the title, preselects the day named by KEY_DAY_ID and routes selector changes
 * to onItemSelected. onItemSelected logs analytics and calls open, which swaps a
 * CalendarDayFragment for that day into lineup_container. The filter and mode arguments pass
 * unchanged to every day fragment, while window insets pad the toolbar top and lift the tutorial
 * above the bottom inset.
 */
package com.briterio.calendar.presentation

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
import com.briterio.calendar.R
import com.briterio.edition.model.database.entity.EditionDate
import com.briterio.tutorial.view.TutorialView
import dev.chrisbanes.insetter.Insetter
import java.util.Calendar

class CalendarFragment : CoreFragment(R.layout.calendar_fragment_lineup), AdapterView.OnItemSelectedListener, Toolbar.OnMenuItemClickListener {

    /**
     * Four title and body pairs in display order, spread into showTutorialIfNecessary as varargs.
     */
    private fun getTutorialCalendarPages(): Array<Pair<CharSequence, CharSequence>> {
        val pages = ArrayList<Pair<CharSequence, CharSequence>>()
        pages.add(Pair.create(getString(R.string.calendar_tutorial_title_1), getString(R.string.calendar_tutorial_body_1)))
        pages.add(Pair.create(getString(R.string.calendar_tutorial_title_2), getString(R.string.calendar_tutorial_body_2)))
        pages.add(Pair.create(getString(R.string.calendar_tutorial_title_3), getString(R.string.calendar_tutorial_body_3)))
        pages.add(Pair.create(getString(R.string.calendar_tutorial_title_4), getString(R.string.calendar_tutorial_body_4)))
        return pages.toTypedArray()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Nav title
        val navTitle = requireView().findViewById<NoveTextView>(R.id.txt_toolbar_title)
        // The null check covers layouts without this view; a nav_title from the URI takes
        // precedence over the default calendar title.
        if (navTitle != null) {
            navTitle.text = arguments?.getString("nav_title") ?: getString(R.string.calendar_title)
        }

        // The tutorial view is tracked only if the view is visible right after this call.
        requireView().findViewById<TutorialView>(R.id.tutorialView).showTutorialIfNecessary(TUTORIAL_CALENDAR, *getTutorialCalendarPages())
        if (requireView().findViewById<TutorialView>(R.id.tutorialView).visibility == View.VISIBLE) {
            Analytics.getAnalytics().trackTutorialView(BriterioAnalytics.TutorialViewScreenName.CALENDAR)
        }

        requireView().findViewById<DaySelectorView>(R.id.dayselector).apply {
            // The listener is registered before the preselection below is applied.
            this.setOnItemSelectedListener(this@CalendarFragment)
        }

        // Stays -1 when no day id was passed or no entry matches, which leaves the selector's own
        // default selection.
        var selectedIndex = -1

        arguments?.getInt(KEY_DAY_ID, -1)?.let { argsDate: Int ->
            if (argsDate != -1){
                // Counts entries up to the first match; if the wanted id is on the third entry, i
                // is 2 when it matches.
                var i = 0
                requireView().findViewById<DaySelectorView>(R.id.dayselector).entries.forEach { entry ->

                    val date = entry.date
                    if (date.id == argsDate){
                        selectedIndex = i
                        // Returns from the let lambda, which ends forEach at the first matching
                        // entry.
                        return@let // gtfo
                    } else {
                        i++
                    }
                }

            }
        }

        if (selectedIndex >= 0){
            requireView().findViewById<DaySelectorView>(R.id.dayselector).setSelection(selectedIndex)
        }

        // Runs each time insets are dispatched; requestApplyInsets below triggers the first pass.
        Insetter.setOnApplyInsetsListener(view) { _, insets, _ ->
            // Update top toolbar
            requireView().findViewById<Toolbar>(R.id.toolbar).apply {
                updatePadding(top = insets.systemWindowInsetTop)
            }

            // Update tutorialview
            requireView().findViewById<TutorialView>(R.id.tutorialView).apply {
                setMargin(bottom = insets.systemWindowInsetBottom)
            }
        }
        view.requestApplyInsets()


        // Menu
        val menuInflater = activity?.menuInflater

        // Without an activity the menu is not inflated, but the click listener is still set.
        menuInflater?.inflate(R.menu.search_menu, requireView().findViewById<Toolbar>(R.id.toolbar).menu)
        requireView().findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        CoreApp.from(context!!).announceMenuitemChange("com.briterio.calendar")
    }

    private fun open(date: EditionDate) {
        // The date label is day, 1-based month and year joined without separators; day 12 with
        // MONTH 0 gives "121" followed by the year digits.
        val cal = Calendar.getInstance().apply { timeInMillis = date.startMillis }
        Analytics.getAnalytics().trackCalendarView(date.id.toString(), date.name
                ?: "", "" + cal[Calendar.DAY_OF_MONTH] + (cal[Calendar.MONTH] + 1) + cal[Calendar.YEAR])

        // Replacing keeps a single day fragment in lineup_container, and the replaced fragment's
        // onDestroyView closes its cursor.
        val fragment = CalendarDayFragment.forDate(date, arguments?.getString("filter"), arguments?.getString("mode"))
        childFragmentManager.beginTransaction()
                .replace(R.id.lineup_container, fragment)
                .commit()
    }

    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        // Relies on the selector's adapter holding EditionDateEntry items; any other item type
        // throws ClassCastException.
        val entry = parent.getItemAtPosition(position) as EditionDateEntry
        val date = entry.date
        val cal = Calendar.getInstance().apply { timeInMillis = date.startMillis }
        // Uses the same label format as open, so each pick logs two events: this pick event, then
        // the view event inside open.
        Analytics.getAnalytics().trackCalendarPickDay(entry.date.id.toString(), entry.date.name
                ?: "", "" + cal[Calendar.DAY_OF_MONTH] + (cal[Calendar.MONTH] + 1) + cal[Calendar.YEAR])
        open(date)
    }

    /**
     * Nothing is done here; the last opened day stays in lineup_container.
     */
    override fun onNothingSelected(parent: AdapterView<*>) {

        return

    }

    companion object {
        private val TUTORIAL_CALENDAR = "TUTORIAL_CALENDAR"
        /**
         * The calendar Module writes the day id parsed from the URI path under this key.
         */
        val KEY_DAY_ID = "args.day_id"
    }

}
