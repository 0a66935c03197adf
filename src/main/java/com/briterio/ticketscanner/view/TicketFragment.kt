/*
 * Fragment that lists the stored tickets. showTickets rebuilds the whole ListView from the ticket
 * and ticket-type providers. It runs in onStart and whenever the update broadcast arrives; the
 * receiver only gets broadcasts between onStart and onStop. A tap opens TicketDetailActivity with
 * the ticket's id.
 */
package com.briterio.ticketscanner.view

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView

import co.selrania.android.navigation.kotlin.startActivity
import co.selrania.android.ui.widget.NoveTextView

import com.briterio.base.model.provider.DataProviders
import com.briterio.base.view.CoreFragment
import com.briterio.ticketscanner.R
import com.briterio.ticketscanner.repository.TicketDataProvider
import com.briterio.tickettypes.provider.TicketTypesDataProvider

/**
 * The wallet: the stored tickets, each opening the detail screen at it. The list is read again when
 * a ticket is added (the "TicketListView.UPDATE" broadcast) and when the screen comes back.
 */
class TicketFragment : CoreFragment(R.layout.ticketscanner_fragment_list) {

    /**
     * A single instance, so onStop unregisters the same receiver that onStart registered.
     */
    private val updateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            showTickets()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A "nav_title" argument overrides the default wallet title.
        view.findViewById<NoveTextView>(R.id.txt_toolbar_title).text = arguments?.getString("nav_title") ?: getString(R.string.wallet_title)
    }

    override fun onStart() {
        super.onStart()

        val filter = IntentFilter("TicketListView.UPDATE")
        // From Android 13 a runtime receiver must declare its export flag. Not exported, it
        // receives only the app's own broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireContext().registerReceiver(updateReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            requireContext().registerReceiver(updateReceiver, filter)
        }
        // Refreshed on every start, since tickets may have changed while the fragment was stopped.
        showTickets()
    }

    override fun onStop() {
        // Unregistered before super.onStop, mirroring the registration in onStart.
        requireContext().unregisterReceiver(updateReceiver)
        super.onStop()
    }

    private fun showTickets() {
        val tickets = DataProviders.from(this).get(TicketDataProvider::class.java).getTickets()
        // Types keyed by identifier, so each ticket needs only one lookup.
        val ticketTypes = DataProviders.from(this).get(TicketTypesDataProvider::class.java).getTicketTypes().associateBy { it.identifier }

        // An empty list shows the no-tickets view; otherwise that view is hidden.
        requireView().findViewById<View>(R.id.no_tickets_view).visibility = if (tickets.isEmpty()) View.VISIBLE else View.GONE
        requireView().findViewById<ListView>(R.id.listview).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, tickets.map { ticket ->
                // The ticket's type by its synced name, in its colour; the identifier until the types are synced.
                val type = ticketTypes[ticket.identifier]
                // Row text is the type name or identifier, then one "label: value" line per custom
                // datum. A null first line is dropped.
                SpannableString((listOf(type?.name ?: ticket.identifier) + ticket.customDataList.orEmpty().map { "${it.label}: ${it.value}" })
                    .filterNotNull().joinToString("\n")).apply {
                    // The colour covers only the name, from 0 to its length: name "VIP" colours
                    // the first 3 characters. With no name the span is empty.
                    type?.color?.let { setSpan(ForegroundColorSpan(Color.parseColor(it)), 0, type.name?.length ?: 0, 0) }
                }
            })
            // The position indexes the same tickets list the adapter was built from.
            setOnItemClickListener { _, _, position, _ ->
                context.startActivity(TicketDetailActivity::class) { intent ->
                    intent.putExtra("ticketId", tickets[position].id)
                }
            }
        }
    }
}
