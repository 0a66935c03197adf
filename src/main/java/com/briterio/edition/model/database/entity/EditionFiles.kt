/*
 * Gives the cache files for an edition's images and checks this app's version against the
 * edition's bounds. Each image file sits in the cache directory and is named after the edition's
 * route_identifier, the image kind and the hex hash of the url. The version check splits both
 * versions into numbers and compares them part by part.
 */
package com.briterio.edition.model.database.entity

import android.content.Context
import java.io.File

/** The file that keeps the edition's splash image of this url; null without a url. */
fun Edition.getSplashBgFile(context: Context, url: String?): File? = imageFile(context, "splash", url)

/**
 * Same JVM parameters as the extension above, so it needs its own JVM name; it gives Java callers
 * a static form that takes the edition first.
 */
@JvmName("getSplashBgFileOf")
fun getSplashBgFile(edition: Edition, context: Context, url: String?): File? = edition.getSplashBgFile(context, url)

/** The file that keeps the edition's news feed background of this url; null without a url. */
fun Edition.getFeedBgFile(context: Context, url: String?): File? = imageFile(context, "feed_bg", url)

/** The file that keeps the edition's news feed hero image of this url; null without a url. */
fun Edition.getFeedHeroFile(context: Context, url: String?): File? = imageFile(context, "feed_hero", url)

// One file per url, so that an image whose url changes is fetched again.
private fun Edition.imageFile(context: Context, kind: String, url: String?): File? =
    url?.let { File(context.cacheDir, "edition_${route_identifier}_${kind}_${Integer.toHexString(it.hashCode())}") }

/**
 * Whether this app's version lies within the edition's android_min_version and android_max_version
 * (both included; a missing bound allows any). Versions compare number by number: 5.0.1 < 5.0.10.
 */
fun isCompatibleWithAppVersion(edition: Edition, context: Context): Boolean {
    // An app with no versionName is treated as compatible.
    val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: return true
    val min = edition.android_min_version
    val max = edition.android_max_version
    return (min.isNullOrBlank() || compareVersions(version, min) >= 0) && (max.isNullOrBlank() || compareVersions(version, max) <= 0)
}

private fun compareVersions(a: String, b: String): Int {
    // A part that is not a number counts as 0, so "5.0-beta" becomes [5, 0].
    val x = a.split('.').map { it.trim().toIntOrNull() ?: 0 }
    val y = b.split('.').map { it.trim().toIntOrNull() ?: 0 }
    // The shorter list is padded with zeros, so 5.0 equals 5.0.0. For 5.0.1 against 5.0.10, the
    // third parts compare 1 < 10, giving a negative result.
    for (i in 0 until maxOf(x.size, y.size)) {
        val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
        if (c != 0) return c
    }
    return 0
}
