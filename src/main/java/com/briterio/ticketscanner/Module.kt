/*
 * Handles ticket deep links for this module: add and add-multiple links register tickets through
 * the ticket data provider, and every tickets link ends in a TicketFragment. onCreate must run
 * before open, because it sets the provider that addTicket uses. Each add reports back through a
 * callback that records analytics, then opens the ticket details or shows an error dialog.
 */
package com.briterio.ticketscanner

import android.content.Context
import android.net.Uri
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import co.selrania.android.navigation.kotlin.startActivity

import com.briterio.base.CoreApp
import com.briterio.base.IModule
import com.briterio.base.analytics.Analytics
import com.briterio.base.analytics.BriterioAnalytics
import com.briterio.base.model.provider.DataProviders
import com.briterio.base.view.CoreFragment
import com.briterio.ticketscanner.repository.TicketDataProvider
import com.briterio.ticketscanner.view.TicketDetailActivity
import com.briterio.ticketscanner.view.TicketFragment

import java.net.URLDecoder

class Module : IModule {

    private lateinit var ticketDataProvider: TicketDataProvider

    override fun onCreate(context: Context) {
        super.onCreate(context)

        ticketDataProvider = DataProviders.from(context).get(TicketDataProvider::class.java)
    }

    override fun open(context: Context, uri: Uri, options: Bundle?): CoreFragment? {
        if (uri.scheme == CoreApp.from(context).urlScheme.removeSuffix("://")
            && uri.host == "tickets"
            && uri.path == "/add"
        ) {
            val code = uri.getQueryParameter("code")
            val validationFields = uri.getQueryParameters("validation_fields[]")

            // An add link without a code falls through to the generic tickets branch below.
            if (code != null) {
                // Add ticket and open it
                addTicket(context, code, validationFields)
                return TicketFragment()
            }
        }

        if (uri.host == "tickets"
            && uri.path == "/add-multiple"
        ) {
            val codes = uri.getQueryParameters("tickets[]")

            codes.forEach { ticketData ->
                val code = Uri.parse("${uri.scheme}://${uri.host}/add?${URLDecoder.decode(ticketData, "UTF-8")}").getQueryParameter("code")

                // Every ticket here shares the outer link's validation fields, and no details
                // screen opens for it.
                if (code != null) {
                    // Add ticket
                    addTicket(context, code, uri.getQueryParameters("validation_fields[]"), false)
                }
            }
        }

        // This also covers add-multiple links and add links without a code, passing the caller's
        // options through.
        if (uri.host == "tickets") {
            return TicketFragment().apply {
                arguments = options
            }
        }

        return super.open(context, uri, options)
    }

    /**
     * Adds nothing when context is not an AppCompatActivity.
     */
    private fun addTicket(context: Context, code: String, validationFields: List<String>?, openDetails: Boolean = true) {
        // Outside an activity the link is added when the main activity opens it again.
        ticketDataProvider.addTicket(context as? AppCompatActivity ?: return, null, code, validationFields) { success, ticket, errorMessage ->
            if (success && ticket != null) {
                // Missing ticket fields are sent as empty strings.
                Analytics.getAnalytics().trackTicketAddSuccess(ticket.code ?: "", ticket.email ?: "", ticket.identifier ?: "")

                if (openDetails) {
                    context.startActivity(TicketDetailActivity::class) { intent ->
                        intent.putExtra("ticketId", ticket.id)
                    }
                }
            } else if (errorMessage != null) {
                // Failures are tracked as unknown errors; a result without a ticket or a message
                // does nothing.
                Analytics.getAnalytics().trackTicketAddFailed(code, BriterioAnalytics.TicketAddFailedError.UNKNOWN_ERROR)

                AlertDialog.Builder(context)
                    .setTitle(R.string.wallet_scan_alert_error_title)
                    .setMessage(errorMessage)
                    .setPositiveButton(R.string.general_alert_btn_ok, null)
                    .show()
            }
        }
    }
}
