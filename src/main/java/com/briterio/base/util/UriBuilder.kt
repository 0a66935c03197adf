/*
 * Collects a path and ordered parameters for build.
 */
package com.briterio.base.util

import android.net.Uri

/** Builds the app's links: `scheme://path?param=value&...`. */
class UriBuilder(private val scheme: String) {
    private var path = ""
    private val params = mutableListOf<Pair<String, String>>()

    fun setPath(path: String): UriBuilder {
        this.path = path.trimStart('/')
        return this
    }

    fun setParam(name: String, value: String): UriBuilder {
        params.add(name to value)
        return this
    }

    fun build(): Uri = params.fold(Uri.parse("$scheme://$path").buildUpon()) { builder, (name, value) ->
        builder.appendQueryParameter(name, value)
    }.build()
}
