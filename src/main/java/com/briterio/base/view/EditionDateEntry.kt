/*
 * ArrayAdapter shows each entry by toString, so a day without a name shows as an empty row.
 */
package com.briterio.base.view

import com.briterio.edition.model.database.entity.EditionDate

/** A day of the edition as the day selector lists it: by its name. */
data class EditionDateEntry(val date: EditionDate) {
    override fun toString(): String = date.name ?: ""
}
