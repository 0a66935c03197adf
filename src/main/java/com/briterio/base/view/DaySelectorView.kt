/*
 * Loads the edition's dates through DataProviders when constructed and wraps each in an
 * EditionDateEntry for the ArrayAdapter. The list is fixed from then on; init chooses the starting
 * day.
 */
package com.briterio.base.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ArrayAdapter
import androidx.appcompat.widget.AppCompatSpinner
import com.briterio.base.model.provider.DataProviders
import com.briterio.edition.model.provider.EditionDataProvider

/**
 * Picks a day of the selected edition: its dates in a drop-down, the day that runs now selected at
 * first (else the first day).
 */
class DaySelectorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.spinnerStyle
) : AppCompatSpinner(context, attrs, defStyleAttr) {

    /** The edition's days, in their order. */
    val entries: List<EditionDateEntry> = if (isInEditMode) emptyList()
        else DataProviders.from(context)[EditionDataProvider::class.java].edition?.dates?.map { EditionDateEntry(it) } ?: emptyList()

    /**
     * Runs after entries is set, because Kotlin initialises properties and init blocks in
     * declaration order.
     */
    init {
        adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, entries).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        val now = System.currentTimeMillis()
        // A day runs from startMillis inclusive to endMillis exclusive. When no day is running,
        // indexOfFirst gives -1.
        val today = entries.indexOfFirst { now >= it.date.startMillis && now < it.date.endMillis }
        // 0 is already the spinner's initial position, so only later days need setting, and -1
        // leaves the first day.
        if (today > 0) setSelection(today)
    }
}
