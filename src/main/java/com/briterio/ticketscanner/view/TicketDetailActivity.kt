/*
 * Shows the stored tickets in a swipeable pager, opened at the ticket whose id equals ticketId,
 * with the screen at full brightness and kept on. In right-to-left layouts the list is reversed.
 * The pager adapter and the delete button share that one list, so the pager's current position
 * indexes the same ticket in both. Deleting asks for confirmation, then removes the ticket and
 * closes the activity.
 */
package com.briterio.ticketscanner.view

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import co.selrania.android.navigation.kotlin.ActivityExtras
import co.selrania.android.ui.util.onClick
import co.selrania.android.ui.util.setMargin
import com.briterio.base.model.provider.DataProviders
import com.briterio.base.view.CoreActivity
import com.briterio.dataconnector.ticket.Ticket
import com.briterio.ticketscanner.R
import com.briterio.ticketscanner.repository.TicketDataProvider
import kotlinx.android.synthetic.main.ticketscanner_activity_detail.*

class TicketDetailActivity : CoreActivity() {


    internal val ticketDataProvider: TicketDataProvider by lazy { DataProviders.from(this).get(TicketDataProvider::class.java) }

    var ticketId : String? by ActivityExtras()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Setting the layout
        setContentView(R.layout.ticketscanner_activity_detail)

        window.apply {
            attributes = attributes.apply {
                // 1f is the highest window brightness and applies while this window is shown.
                screenBrightness = 1f
            }
            addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        injectViews()

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(resources.getDrawable(com.briterio.base.R.drawable.ico_back_bidirection))


        val isRTL = resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
        // Reversing makes swipe order follow reading direction, e.g. [A, B, C] becomes [C, B, A].
        val ticketList = ticketDataProvider.getTickets().let { if (isRTL) it.reversed() else it }

        viewpager.setPagingEnabled(resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
        viewpager.adapter = TicketPagerAdapter(supportFragmentManager, ticketList)
        // When no ticket matches, or ticketId is null, indexOfFirst gives -1, which ViewPager
        // clamps to the first page.
        viewpager.currentItem = ticketList.indexOfFirst { it.id== ticketId }
        // The negative margin pulls neighbouring pages closer by half the left padding, e.g. 40 px
        // of padding gives -20.
        viewpager.pageMargin = -(viewpager.paddingLeft/2)
        viewpager.offscreenPageLimit = 2

        btnDelete.onClick() {
            // getOrNull skips the dialog when the list is empty or the position is out of range.
            ticketList.getOrNull(viewpager.currentItem)?.let { ticket ->
                AlertDialog.Builder(this)
                        .setTitle(R.string.wallet_alert_delete_ticket_title)
                        .setMessage(R.string.wallet_alert_delete_ticket_body)
                        .setPositiveButton(R.string.general_alert_btn_yes) { _, _ ->
                            ticketDataProvider.delete(ticket)
                            finish()
                        }
                        .setNegativeButton(R.string.general_alert_btn_no, null)
                        .show()
            }
        }

        // Insets are returned unconsumed after being turned into top and bottom margins.
        ViewCompat.setOnApplyWindowInsetsListener(container) { _, insets ->
            container.setMargin(top = insets.systemWindowInsetTop, bottom = insets.systemWindowInsetBottom)
            insets
        }

    }

    class TicketPagerAdapter(fragmentManager: FragmentManager, private val tickets : List<Ticket>) : FragmentPagerAdapter(fragmentManager) {

        /**
         * FragmentPagerAdapter calls getItem only for a position that has no existing fragment.
         */
        override fun getItem(position: Int): Fragment = TicketDetailFragment().apply { ticketId = tickets[position].id }

        override fun getCount(): Int = tickets.size
    }
}
