package com.briterio.intake

import androidx.fragment.app.Fragment

/**
 * A page of the intake. Its host (the intake's pager) moves on when the page is done; hosted
 * elsewhere, the page has no next one.
 */
open class IntakeFragment : Fragment() {

    /** The activity that pages through the intake. */
    interface Host {
        /** @return false when there is no further page */
        fun moveToNextPage(): Boolean
    }

    /** Shows the next page; false when there is none. */
    open fun moveToNextPage(): Boolean = (activity as? Host)?.moveToNextPage() ?: false
}
