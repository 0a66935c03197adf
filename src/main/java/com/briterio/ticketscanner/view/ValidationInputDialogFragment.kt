package com.briterio.ticketscanner.view

import android.app.Dialog
import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import android.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.briterio.base.model.provider.DataProviders
import com.briterio.dataconnector.ticket.TicketType
import com.briterio.ticketscanner.R
import com.briterio.ticketscanner.api.model.TicketApiErrorResponse
import com.briterio.ticketscanner.repository.TicketDataProvider

/** Asks for the fields a ticket code needs to validate, then adds the ticket again with what was typed. */
class ValidationInputDialogFragment : DialogFragment() {
    var errorMessage: String? = null
    var validationFields: ArrayList<TicketApiErrorResponse.Field> = arrayListOf()
    var ticketCode: String? = null
    var ticketTypeValue: String? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inputs = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        val edits = validationFields.map { field ->
            EditText(requireContext()).apply { hint = field.text }.also { inputs.addView(it) }
        }
        return AlertDialog.Builder(requireContext())
            .setMessage(errorMessage)
            .setView(inputs)
            .setPositiveButton(R.string.general_alert_btn_ok) { _, _ ->
                DataProviders.from(requireContext()).get(TicketDataProvider::class.java).addTicket(
                    requireActivity(),
                    ticketTypeValue?.let { TicketType.valueOf(it) },
                    ticketCode ?: "",
                    edits.map { it.text.toString() },
                    null
                )
            }
            .create()
    }
}
