/*
 * Shows a category's name as a section header in bindable lists.
 */
package com.briterio.explore.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import co.selrania.android.collections.bindable.view.IBindableView
import com.briterio.pois.model.database.entity.Category

/** The header of a category's section: its name. */
class CategorySectionHeaderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs), IBindableView<Category> {

    override fun bind(model: Category) {
        // Set on every bind, so a recycled header always shows its new category.
        text = model.name
    }
}
