/*
 * Inflates its own layout and then shows one title and body pair at a time.
 * showTutorialIfNecessary records the key and opens the first page, each tap calls showPage with
 * the next index, and an index past the end hides the view. The page list and the current position
 * are the only state, and the click listener and showPage share it.
 */
package com.briterio.tutorial.view

import android.content.Context
import android.util.AttributeSet
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.briterio.base.R

/**
 * The tips of a screen: its pages (title, body) one after the other, with an indicator of the page
 * shown. A screen's tips show once for their key; a tap moves to the next page and past the last
 * one hides the view.
 */
class TutorialView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var pages: List<Pair<out CharSequence?, out CharSequence?>> = emptyList()
    private var position = 0

    init {
        LayoutInflater.from(context).inflate(R.layout.tutorial_view, this, true)
        // Reads position at tap time, so each tap moves exactly one page on from the page showPage
        // last set.
        setOnClickListener { showPage(position + 1) }
    }

    /** Shows [pages] unless the tips of [key] were shown before. */
    fun showTutorialIfNecessary(key: String, vararg pages: Pair<out CharSequence?, out CharSequence?>?) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val list = pages.filterNotNull()
        // With three pairs of which one is null, two pages show; when all of them are null nothing
        // is stored, so a later call with real pages still shows them.
        if (prefs.getBoolean(key, false) || list.isEmpty()) return
        // The key is stored before the first page appears, so tips left halfway are not shown
        // again.
        prefs.edit().putBoolean(key, true).apply()
        this.pages = list
        showPage(0)
    }

    /** Hides the tips, then runs [onHidden]. */
    fun hideTutorial(onHidden: Runnable?) {
        visibility = View.GONE
        onHidden?.run()
    }

    private fun showPage(index: Int) {
        // An index of pages.size, reached by tapping the last page, hides the view instead; with a
        // single page, the first tap hides it.
        if (index >= pages.size) return hideTutorial(null)
        position = index
        findViewById<TextView>(R.id.tutorialTitle).text = pages[index].first
        findViewById<TextView>(R.id.tutorialBody).text = pages[index].second
        findViewById<IndicatorView>(R.id.tutorialIndicator).apply { init(pages.size, index); requestLayout(); invalidate() }
        visibility = View.VISIBLE
    }

    companion object {
        private const val PREFS = "tutorial"
    }
}
