/*
 * Persists the loaded edition tree as JSON, together with the route identifier of the chosen
 * edition, and resolves that identifier back to an Edition. editionData is parsed from storage on
 * every read, so callers get a fresh object each time, and changes to it are not saved unless it
 * is assigned back. shouldSelectEdition settles the selection when there is one obvious choice and
 * writes it back, so reading it changes state.
 */
package com.briterio.edition.model.provider

import android.content.Context
import com.briterio.base.CoreApp
import com.briterio.base.model.database.DatabaseStorage
import com.briterio.core.Key
import com.briterio.core.Prefs
import com.briterio.core.PrefsStorage
import com.briterio.core.Storage
import com.briterio.edition.model.database.entity.Edition
import com.google.gson.Gson

/**
 * Storage defaults to shared preferences; JvmOverloads gives Java callers the one-argument form.
 */
class EditionStore @JvmOverloads constructor(private val context: Context, storage: Storage = PrefsStorage(context)) {
    /**
     * Written only through editionData, which controls how the JSON is produced.
     */
    var rawEditionData by Prefs(storage, Key.EDITION_DATA)
        private set
    var selectedEditionId by Prefs(storage, Key.SELECTED_EDITION, "default")

    private val gson: Gson by lazy { createGson() }

    var editionData: Edition?
        get() = rawEditionData?.let { gson.fromJson(it, Edition::class.java) }
        set(value) {
            // Sorts dates by id for the parent and for each child before serialising, so the
            // stored JSON keeps a stable order.
            rawEditionData = gson.toJson(
                value?.copy(
                    dates = value.dates?.sortedBy { it.id },
                    children = value.children?.map { child ->
                        child.copy(dates = child.dates?.sortedBy { it.id })
                    }
                )
            )
        }

    var selectedEdition: Edition?
        get() {
            val selectedEditionId = selectedEditionId
            // "default", null or the parent's own identifier mean the top-level edition; any other
            // id resolves to the matching child, or to null if no child has that id any more.
            val edition =
                if (selectedEditionId != editionData?.route_identifier.toString() && selectedEditionId != "default" && selectedEditionId != null) {
                    // Find the selected edition object
                    editionData?.children?.find { it.route_identifier.toString() == selectedEditionId }
                } else {
                    // Use the top-level edition
                    editionData
                }

            return edition
        }
        set(value) {
            selectedEditionId = value?.let { it.route_identifier.toString() }
        }

    /**
     * Ensure that an edition is selected
     *
     * @return true if an edition needs to be selected
     */
    val shouldSelectEdition: Boolean
        get() {
            val activeEditions = editionData?.getActiveChildren(context)

            return when {
                // With no active children there is nothing to choose; with exactly one, it is
                // selected automatically and the database is switched to it.
                activeEditions.isNullOrEmpty() -> false
                activeEditions.size == 1 -> {
                    selectedEditionId = activeEditions.first().route_identifier
                    DatabaseStorage.select(selectedEdition!!, CoreApp.from(context).getCurrentLocale())
                    false
                }
                else -> {
                    // With several active children, the current child selection is kept while that
                    // child is still active; otherwise the child flagged as default is chosen, and
                    // only when there is none does the caller need to ask the user.
                    if ((selectedEditionId != null) && editionData?.route_identifier != selectedEditionId) {
                        // Check that the selected edition is still active
                        activeEditions.firstOrNull { it.route_identifier == selectedEdition?.route_identifier }?.let {
                            return false
                        }
                    }
                    // Change the selection to a default edition
                    val defaultChild =
                        editionData?.children?.firstOrNull { it.is_default_child == true }
                    if (defaultChild != null) {
                        selectedEditionId = defaultChild.route_identifier
                        DatabaseStorage.select(
                            selectedEdition!!,
                            CoreApp.from(context).getCurrentLocale()
                        )
                        return false
                    } else {
                        return true
                    }
                }
            }
        }


}
