/*
 * Opens a uri in whatever app handles it and, if that launch throws, falls back to a given web
 * address or to the app's store listing. The file name annotation exposes these functions to Java
 * as static methods of OpenAppUtil.
 */
@file:JvmName("OpenAppUtil")

package com.briterio.base.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

/**
 * Opens the given uri; falls back to [fallbackUrl] or the app's store page when that fails.
 */
fun openApp(context: Context, applicationId: String, uri: String, fallbackUrl: String? = null) {
    try {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + context.packageName))
        context.startActivity(intent)
    } catch (ex: Exception) {
        if (fallbackUrl != null) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl))
            intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + context.packageName))
            context.startActivity(intent)
        } else {
            try {
                // If no store app handles market:, the same listing opens over https instead.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$applicationId")))
            } catch (anfe: ActivityNotFoundException) {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$applicationId")))
            }

        }
    }
}

/**
 * True when the package manager resolves applicationId; NameNotFoundException means it is not
 * installed.
 */
private fun isPackageInstalled(context: Context, applicationId: String): Boolean {
    val pm = context.packageManager
    try {
        pm.getPackageInfo(applicationId, PackageManager.GET_ACTIVITIES)
        return true
    } catch (e: PackageManager.NameNotFoundException) {
        return false
    }
}
