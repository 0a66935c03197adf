/*
 * Fragment that shows one stored ticket, looked up by the id in its arguments. onViewCreated reads
 * the ticket and its synced type, then fills the title, the code text, the drawn code and the
 * detail lines. draw renders the code with zxing into a bitmap.
 */
package com.briterio.ticketscanner.view

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

import com.briterio.base.model.provider.DataProviders
import com.briterio.ticketscanner.R
import com.briterio.ticketscanner.repository.TicketDataProvider
import com.briterio.tickettypes.provider.TicketTypesDataProvider

import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter

/** One page of the ticket detail screen: the ticket's type, its code drawn and as text (unless the API hides it) and its detail lines. */
class TicketDetailFragment : Fragment(R.layout.ticketscanner_fragment_detail) {

    /** The shown ticket's id, kept in the fragment's arguments. */
    var ticketId: String?
        get() = arguments?.getString("ticketId")
        set(value) {
            // Replaces the whole arguments bundle with one that holds only the id.
            arguments = bundleOf("ticketId" to value)
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With no id or no stored ticket, the layout is left as inflated.
        val ticket = ticketId?.let { DataProviders.from(this).get(TicketDataProvider::class.java).getTicket(it) } ?: return

        val type = DataProviders.from(this).get(TicketTypesDataProvider::class.java).getTicketType(ticket.identifier)
        view.findViewById<TextView>(R.id.txt_title).apply {
            // Falls back to the raw identifier until ticket types are synced. The colour is
            // applied only when the type has one.
            text = type?.name ?: ticket.identifier
            type?.color?.let { setTextColor(Color.parseColor(it)) }
        }
        view.findViewById<TextView>(R.id.txt_code).apply {
            text = ticket.code
            visibility = if (ticket.hideBarcode) View.GONE else View.VISIBLE
        }
        // The code drawn to be scanned, as its type says (the enum names are zxing's formats).
        val format = ticket.type?.takeUnless { ticket.hideBarcode }?.let { BarcodeFormat.valueOf(it.name) }
        // hideBarcode also hides the drawing, and so does a ticket without a type.
        view.findViewById<ImageView>(R.id.img_code).apply {
            visibility = if (format == null) View.GONE else View.VISIBLE
            format?.let { setImageBitmap(draw(ticket.code.orEmpty(), it)) }
        }
        // One "label: value" line per detail; with no details the text is null.
        view.findViewById<TextView>(R.id.txt_details).text =
            ticket.customDataDetail?.joinToString("\n") { "${it.label}: ${it.value}" }
    }

    /** Black modules on white; a QR code is square, a barcode a wide strip. */
    private fun draw(code: String, format: BarcodeFormat): Bitmap {
        // 512×512 for QR and 512×192 for linear formats. The bitmap takes its size from the
        // returned matrix.
        val matrix = MultiFormatWriter().encode(code, format, 512, if (format == BarcodeFormat.QR_CODE) 512 else 192)
        // Pixels are row-major: index i is column i % width and row i / width. With width 512, i =
        // 513 is (1, 1).
        return Bitmap.createBitmap(IntArray(matrix.width * matrix.height) { i ->
            if (matrix[i % matrix.width, i / matrix.width]) Color.BLACK else Color.WHITE
        }, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }
}
