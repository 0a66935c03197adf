/*
 * Fills a performance row with its day, times and stage. The view inflates nothing itself, so its
 * children txt_day and txt_time must come from the layout that holds it. bind looks both up on
 * each call and gets the day, with its time zone, from EditionDataProvider.
 */
package com.briterio.performers.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.briterio.base.model.provider.DataProviders
import com.briterio.edition.model.provider.EditionDataProvider
import com.briterio.performers.R
import com.briterio.performers.model.database.entity.Performance

/** A performance on the artist page: its day, then its times (in the day's time zone) and stage. */
class DetailPerformanceListItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : LinearLayout(context, attrs, defStyleAttr) {

    fun bind(performance: Performance) {
        // No day id or no stored day leaves the day text empty and passes a null time zone.
        val day = performance.edition_day_id?.let { DataProviders.from(context).get(EditionDataProvider::class.java).findEditionDate(it) }
        findViewById<TextView>(R.id.txt_day).text = day?.name
        val time = performance.getFormattedTimingInfo(context, day?.time_zone)
        // Time and stage joined by " · ", leaving out whichever is null.
        findViewById<TextView>(R.id.txt_time).text = listOfNotNull(time, performance.stage?.get()?.name).joinToString(" · ")
    }
}
