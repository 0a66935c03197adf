/*
 * Turns the app's two own link hosts into fragments. Inside the main activity the fragment opens
 * in place; from anywhere else an intent for MainActivity carrying the link is started. getIntent
 * must accept exactly the hosts that handle does.
 */
package com.briterio.base

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import com.briterio.base.tabs.MainActivity
import com.briterio.base.tabs.more.MoreFragment
import com.briterio.base.view.CoreFragment
import com.briterio.feed.presentation.FeedFragment

/**
 * The app's own links, asked before any module's: `more` (the More list, whose module is in no
 * module list) and `feed` (the news feed, the fallback tab, which has no module). Each opens in the
 * main screen.
 */
class NavigationManager : INavigationManager {

    override fun handle(context: Context, uri: Uri, options: Bundle?, vararg transitionViews: View): Boolean {
        // Any other host returns false at once, leaving the link to the modules.
        val fragment: CoreFragment = when (uri.host) {
            HOST_MORE -> MoreFragment()
            HOST_FEED -> FeedFragment()
            else -> return false
        }
        // The options, null included, become the fragment's arguments.
        fragment.arguments = options
        if (context is MainActivity) context.open(fragment, uri)
        else context.startActivity(getIntent(context, uri, options))
        return true
    }

    override fun getIntent(context: Context, uri: Uri, options: Bundle?): Intent? {
        if (uri.host != HOST_MORE && uri.host != HOST_FEED) return null
        // SINGLE_TOP with CLEAR_TOP brings back a running MainActivity rather than stacking
        // another, and NEW_TASK lets a non-activity context start it.
        return Intent(context, MainActivity::class.java).setData(uri)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    private companion object {
        const val HOST_MORE = "more"
        const val HOST_FEED = "feed"
    }
}
