/*
 * Wraps a SpannableString copy of the text and applies spans across its full length; build returns
 * that same spannable, so later calls still change it.
 */
package co.selrania.android.ui.text

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.UnderlineSpan

/** Builds styled text: each call styles the whole text. */
class SpannableStringBuilder(private val context: Context, text: CharSequence) {

    private val spannable = SpannableString(text)

    fun underline(): SpannableStringBuilder {
        spannable.setSpan(UnderlineSpan(), 0, spannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return this
    }

    fun build(): CharSequence = spannable
}
