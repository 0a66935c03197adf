/*
 * Pull-to-refresh container that lets a refresh start only from the scroll position of its
 * FeedListView child.
 */
package androidx.core.widget

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.briterio.feed.view.FeedListView

class FeedSwipeRefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SwipeRefreshLayout(context, attrs) {
    // Only allow the refresh gesture while the feed list shows its first item completely
    override fun canChildScrollUp(): Boolean {
        // If there is no FeedListView child, or its layout manager is not a LinearLayoutManager,
        // the chain yields false and the method returns true, so refresh never starts.
        return !((0 until childCount).asSequence()
            .map { getChildAt(it) }
            .firstOrNull { it is FeedListView }
            ?.let { (it as FeedListView).layoutManager as? LinearLayoutManager }
            ?.let { it.findFirstCompletelyVisibleItemPosition() == 0 }
            ?: false)
    }
}
