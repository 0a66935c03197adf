/*
 * Builds and runs the intent for a link. executeAction first offers an app link to CoreApp.open.
 * When the router does not take it, executeAction falls back to getIntent and adds NEW_TASK when
 * started from a context that is not an activity.
 */
package com.briterio.edition.model.database.entity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.briterio.base.CoreApp

/**
 * Where a menu item, a push or a region leads: an app link ([kind] "internal_link", [internal_url]
 * such as "briterio://lineup") that the app's router opens, or a web page ([external_url]).
 */
data class ItemLink(
    var kind: String? = null,
    var internal_url: String? = null,
    var external_url: String? = null
) {
    /**
     * Any other kind, null included, is treated as a web link.
     */
    private val isInternal get() = kind == KIND_INTERNAL

    /**
     * The intent that opens the link: for an app link the router's (CoreApp.getIntent), else the
     * app's launch intent with the link as its data; null when the link has no url.
     */
    fun getIntent(context: Context): Intent? {
        // A web link without external_url gives null.
        if (!isInternal) return external_url?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
        // An app link without internal_url gives null.
        val uri = internal_url?.let { Uri.parse(it) } ?: return null
        return CoreApp.from(context).getIntent(context, uri)
            ?: context.packageManager.getLaunchIntentForPackage(context.packageName)?.setData(uri)
    }

    /** Opens the link: an app link through the app's router (CoreApp.open), else its intent. */
    fun executeAction(context: Context) {
        // A missing internal_url returns here without starting anything. A router that returns
        // false lets the link fall through to its intent.
        if (isInternal && CoreApp.from(context).open(context, Uri.parse(internal_url ?: return))) return
        val intent = getIntent(context) ?: return
        // Starting an activity from a context that is not an activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    companion object {
        const val KIND_INTERNAL = "internal_link"
    }
}
