/*
 * Dialog that collects the extra fields a ticket code needs. The caller sets errorMessage,
 * validationFields and ticketCode before showing it. onCreateDialog adds one text input per field;
 * on OK it rebuilds the tickets/add link with the code and the typed values.
 */
package com.briterio.ticketscanner.view

import android.app.Dialog
import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import android.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.briterio.base.CoreApp
import com.briterio.ticketscanner.R
import com.briterio.ticketscanner.api.model.TicketApiErrorResponse

/** Asks for the fields a ticket code needs to validate, then opens the ticket's add link again with what was typed. */
class ValidationInputDialogFragment : DialogFragment() {
    var errorMessage: String? = null
    var validationFields: ArrayList<TicketApiErrorResponse.Field> = arrayListOf()
    var ticketCode: String? = null
    var ticketTypeValue: String? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inputs = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        // One input per field in list order, with the field's text as its hint.
        val edits = validationFields.map { field ->
            EditText(requireContext()).apply { hint = field.text }.also { inputs.addView(it) }
        }
        return AlertDialog.Builder(requireContext())
            .setMessage(errorMessage)
            .setView(inputs)
            .setPositiveButton(R.string.general_alert_btn_ok) { _, _ ->
                // The module's add link alerts on failure and opens the ticket on success.
                val app = CoreApp.from(requireContext())
                // A missing code is sent as an empty string.
                val link = app.uriBuilder.setPath("tickets/add").setParam("code", ticketCode ?: "")
                // A repeated parameter, one per input in field order, so each value pairs with its
                // field by position.
                edits.forEach { link.setParam("validation_fields[]", it.text.toString()) }
                app.open(requireActivity(), link.build())
            }
            .create()
    }
}
