/*
 * Shows one edition day's lineup. onCreate reads the arguments built by forDate, and onViewCreated
 * queries ArtistDataProvider with them. It then either hands the result to the lineup view or
 * shows the empty container. The result holds a cursor that must be closed: at once when nothing
 * is shown, otherwise in onDestroyView.
 */
package com.briterio.calendar.presentation

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.core.os.bundleOf
import com.briterio.base.model.provider.DataProviders
import com.briterio.base.view.CoreFragment
import com.briterio.calendar.R
import com.briterio.calendar.view.CalendarLineupView
import com.briterio.edition.model.database.entity.EditionDate
import com.briterio.performers.model.provider.ArtistDataProvider

class CalendarDayFragment : CoreFragment(R.layout.calendar_fragment_day) {

    /**
     * Set in onCreate, so it must not be touched before then.
     */
    private lateinit var artistDataProvider: ArtistDataProvider
    /**
     * -1 means no day id came in the arguments; it is still passed to getCalendar as is.
     */
    private var dateId: Int = -1
    private var filter : String? = null
    private var filterMode : String? = null

    companion object {
        /**
         * A null filter or mode is stored as a null entry and read back as null in onCreate.
         */
        @JvmOverloads
        fun forDate(date: EditionDate, filter: String? = null, filterMode: String? = null): CalendarDayFragment {
            return CalendarDayFragment().apply {
                arguments = bundleOf(ARG_ID to date.id, ARG_FILTER to filter, ARG_FILTER_MODE to filterMode)
            }
        }

        private const val ARG_ID = "id"
        private const val ARG_FILTER = "filter"
        private const val ARG_FILTER_MODE = "mode"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // context!! relies on the fragment being attached, which holds during onCreate.
        artistDataProvider = DataProviders.from(context!!).get(ArtistDataProvider::class.java)
        dateId = arguments?.getInt(ARG_ID, -1) ?: -1
        filter = arguments?.getString(ARG_FILTER)
        filterMode = arguments?.getString(ARG_FILTER_MODE)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        artistDataProvider.getCalendar(dateId, filter, filterMode).let { calendar ->
            if (calendar.cursor != null && calendar.cursor!!.moveToFirst() && calendar.cursor!!.count > 0) {
                // This branch runs only when the cursor exists and has at least one row; the
                // cursor is left on its first row when it reaches the view.
                requireView().findViewById<LinearLayout>(R.id.empty_container).visibility = View.GONE
                requireView().findViewById<CalendarLineupView>(R.id.lineup_view).visibility = View.VISIBLE
                requireView().findViewById<CalendarLineupView>(R.id.lineup_view).collection = calendar

            } else {
                requireView().findViewById<LinearLayout>(R.id.empty_container).visibility = View.VISIBLE
                requireView().findViewById<CalendarLineupView>(R.id.lineup_view).visibility = View.GONE
                // The result never reaches the lineup view in this branch, so onDestroyView cannot
                // close it; it is closed here instead.
                calendar.close()
            }
        }
    }

    /**
     * The close runs before super, while the view can still be reached through requireView.
     */
    override fun onDestroyView() {
        // Each view's query closes with it; the next view queries again.
        requireView().findViewById<CalendarLineupView>(R.id.lineup_view).collection?.close()
        super.onDestroyView()
    }
}
