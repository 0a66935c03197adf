/*
 * Shows one festival day's lineup, optionally narrowed to one stage. The factory stores the day,
 * stage, filter and filter mode as arguments. onViewCreated reads the day, loads the stages that
 * play that day, fills the stage spinner and calls showLineup. showLineup asks the artist provider
 * for the performances and switches between the lineup view and the empty state. Picking a spinner
 * entry changes currentStageId and reruns showLineup, while the filter and mode arguments go
 * unchanged into every lineup query.
 */
package com.briterio.lineup.presentation

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.core.os.bundleOf
import com.briterio.base.model.provider.DataProviders
import com.briterio.base.view.CoreFragment
import com.briterio.edition.model.database.entity.EditionDate
import com.briterio.lineup.R
import com.briterio.lineup.view.PerformanceLineupView
import com.briterio.performers.model.database.entity.Stage
import com.briterio.performers.model.provider.ArtistDataProvider
import com.briterio.performers.model.provider.StageDataProvider

/**
 * One day of the lineup: its performances, of all stages or of the stage picked in the stage
 * selector (shown when the day has several stages), or an empty state when the day has none.
 */
class LineupDayFragment : CoreFragment(R.layout.lineup_fragment_day), AdapterView.OnItemSelectedListener {

    companion object {
        private const val ARG_ID = "id"
        private const val ARG_STAGE_ID = "stage_id"
        private const val ARG_FILTER = "filter"
        private const val ARG_FILTER_MODE = "mode"

        /**
         * Same as the four-argument form with no stage, so the day opens on all stages.
         */
        fun forDate(date: EditionDate, filter: String?, filterMode: String?): LineupDayFragment = forDate(date, null, filter, filterMode)

        /** [stageId] null shows all stages. */
        fun forDate(date: EditionDate, stageId: Int?, filter: String?, filterMode: String?): LineupDayFragment {
            return LineupDayFragment().apply {
                arguments = bundleOf(ARG_ID to date.id, ARG_STAGE_ID to stageId, ARG_FILTER to filter, ARG_FILTER_MODE to filterMode)
            }
        }
    }

    /** The stage shown, null for all stages. */
    var currentStageId: Int? = null
        private set

    /**
     * Stays -1 when the id argument is missing, and -1 is then passed to the providers as the day.
     */
    private var dayId = -1
    private var stages: List<Stage> = emptyList()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dayId = arguments?.getInt(ARG_ID, -1) ?: -1
        stages = DataProviders.from(requireContext()).get(StageDataProvider::class.java).findAllWithPerformanceForDay(dayId)
        // A stage carried over from another day only stays when it plays on this day
        currentStageId = arguments?.get(ARG_STAGE_ID) as Int?
        val stageIndex = stages.indexOfFirst { it.id == currentStageId }
        // indexOfFirst gives -1 both for a null stage and for a stage absent from this day, such
        // as stage 9 on a day with stages 3 and 5; both cases end as all stages.
        if (stageIndex < 0) currentStageId = null

        view.findViewById<Spinner>(R.id.stage_selector).apply {
            // Entry 0 is all stages and stage i sits at entry i + 1; onItemSelected relies on this
            // offset.
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item,
                listOf(getString(R.string.lineup_all_stages)) + stages.map { it.name ?: "" }).apply {
                setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            }
            // stageIndex + 1 maps a found stage to its entry and -1 to entry 0. For example,
            // stages [3, 5] with stage 5 picked selects entry 2. Passing false sets the selection
            // without animation.
            setSelection(stageIndex + 1, false)
            // With one stage the selector would only offer that stage and all stages, which show
            // the same performances, so it appears only for two or more stages.
            visibility = if (stages.size > 1) View.VISIBLE else View.GONE
            // The listener is set after the initial selection, and onItemSelected ignores a report
            // of the stage already shown, so a report of the initial entry does not load the
            // lineup a second time.
            onItemSelectedListener = this@LineupDayFragment
        }
        showLineup()
    }

    private fun showLineup() {
        val provider = DataProviders.from(requireContext()).get(ArtistDataProvider::class.java)
        val filter = arguments?.getString(ARG_FILTER)
        val mode = arguments?.getString(ARG_FILTER_MODE)
        val stageId = currentStageId
        // hasLineup is checked first, so a day without a lineup for this filter gives null and the
        // empty state without calling getLineup.
        val lineup = if (!provider.hasLineup(dayId, filter, mode)) null
            else if (stageId == null) provider.getLineup(dayId, filter, mode)
            else provider.getLineup(dayId, stageId, filter, mode)

        // Null and zero-size lineups both show the empty container in place of the lineup view.
        val empty = lineup == null || lineup.size() == 0
        requireView().findViewById<LinearLayout>(R.id.empty_container).visibility = if (empty) View.VISIBLE else View.GONE
        requireView().findViewById<PerformanceLineupView>(R.id.lineup_view).apply {
            visibility = if (empty) View.GONE else View.VISIBLE
            // The stage is named only when all stages show
            if (lineup != null) setCollection(lineup, stageId == null)
        }
    }

    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        // Entry 0 means all stages and entry n maps to stages[n - 1]; for example, entry 2 of
        // stages [3, 5] gives stage 5.
        val stageId = if (position == 0) null else stages[position - 1].id
        // A repeated selection, such as the spinner reporting the entry it was set to, does not
        // reload.
        if (stageId == currentStageId) return
        currentStageId = stageId
        showLineup()
    }

    override fun onNothingSelected(parent: AdapterView<*>) {}
}
