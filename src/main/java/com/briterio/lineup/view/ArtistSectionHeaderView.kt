/*
 * Shows the string a bindable list hands it as its own text, so section headers are bound by the
 * same IBindableView mechanism as the list's item rows.
 */
package com.briterio.lineup.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import co.selrania.android.collections.bindable.view.IBindableView

/** A section header that binds its title: the letter over a group of the A–Z artist list, the day over the favourites' performances. */
class ArtistSectionHeaderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : AppCompatTextView(context, attrs), IBindableView<String> {

    override fun bind(model: String) {
        text = model
    }
}
