/*
 * Draws a list of tags as inflated chips inside a flow layout and rebuilds them on every bind.
 * bind removes the old chips, keeps only visible tags sorted by name, and hides the layout when
 * none remain. Each chip then gets its name, an optional text color and background color parsed
 * from strings, and a click listener. onClick must be non-null when bind runs for chips to become
 * clickable.
 */
package com.briterio.base.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import co.selrania.android.application.util.ScreenUtils
import com.briterio.base.R
import com.briterio.intake.view.FlowLayout
import com.briterio.tags.entity.Tag

class TagsFlowLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FlowLayout(context, attrs, defStyleAttr) {

    /**
     * Read once during bind to decide whether chips get listeners, and read again at tap time to
     * invoke.
     */
    public var onClick: ((Tag) -> Unit)? = null

    public fun bind(data: List<Tag>?) {

        // Without this, binding twice would leave duplicate chips.
        removeAllViews()

        val tags = data?.filter { it.visible }?.sortedBy { it.name };

        // A null list and a list whose tags are all invisible both hide the layout, for example
        // three tags with visible false give GONE.
        visibility = if (tags?.isEmpty() != false) View.GONE else View.VISIBLE;

        // An empty list continues here but adds no chips.
        if(tags == null) {
            return;
        }

        val inflater = LayoutInflater.from(context)
        tags.forEach { tag ->

            val view = inflater.inflate(R.layout.tags_li_tag, this, false)
            val txtTag: TextView = view.findViewById(R.id.txtTag)

            txtTag.text = tag.name

            // An unparseable text color is ignored, and the chip keeps its layout's text color.
            try {
                tag.textColor?.let {
                    txtTag.setTextColor(Color.parseColor(it))
                }
            } catch(e: Exception) {}

            // A missing or unparseable color gives null, which leaves the inflated background
            // untouched.
            val tagColor: Int? = try{
                tag.color?.let { Color.parseColor(it) }
            } catch(e: Exception) {
                null;
            }

            if(tagColor != null) {

                // Keep the corner radius of the layout's own background where it can be read
                val radius = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) (view.background as? GradientDrawable)?.cornerRadius else null)
                    ?: ScreenUtils.dp2px(context, 4f)

                // Builds a new drawable per chip. Below API N, or when the background is not a
                // GradientDrawable, the radius falls back to 4dp.
                val backgroundDrawable = GradientDrawable()
                backgroundDrawable.setColor(tagColor)
                backgroundDrawable.cornerRadius = radius

                view.background = backgroundDrawable
            }

            if(onClick != null) {
                txtTag.setClickable(true)
                // Because the lambda reads onClick at tap time, reassigning it after bind changes
                // what taps do.
                txtTag.setOnClickListener { onClick?.invoke(tag) }
            }

            addView(view);
        }
    }
}
