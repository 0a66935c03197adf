package com.briterio.ticketscanner.repository

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

import androidx.fragment.app.FragmentActivity

import co.selrania.android.orm.query.filter.EqualsFilter
import co.selrania.android.serviceprovider.core.ServiceProvider
import co.selrania.android.serviceprovider.core.crashlogging.CrashLoggingService

import com.google.gson.JsonParseException

import com.briterio.base.analytics.Analytics
import com.briterio.base.model.api.Api
import com.briterio.base.model.database.DatabaseStorage
import com.briterio.base.model.provider.DataProvider
import com.briterio.dataconnector.ticket.Ticket
import com.briterio.dataconnector.ticket.TicketMetaDataList
import com.briterio.dataconnector.ticket.TicketRepository
import com.briterio.dataconnector.ticket.TicketType
import com.briterio.ticketscanner.R
import com.briterio.ticketscanner.api.BriterioTicketApiService
import com.briterio.ticketscanner.api.model.TicketApiErrorResponse
import com.briterio.ticketscanner.api.model.TicketApiResponse
import com.briterio.ticketscanner.model.TicketTypeConverter
import com.briterio.ticketscanner.model.asApiType
import com.briterio.ticketscanner.view.ValidationInputDialogFragment

import retrofit2.Response

class TicketDataProvider : DataProvider() {


    private lateinit var appContext: Context
    private lateinit var apiService: BriterioTicketApiService
    private lateinit var ticketRepository: TicketRepository

    override fun onCreate(context: Context) {
        super.onCreate(context)

        // The application context is kept so this provider does not hold on to an activity.
        appContext = context.applicationContext

        apiService = Api.createRestAdapterBuilder(context)
            .baseUrl(context.getString(R.string.ticket_api_url))
            .build()
            .create(BriterioTicketApiService::class.java)

        // Tickets live in the shared "global" database.
        ticketRepository = DatabaseStorage.getDatabase(context, "global", null).getRepository(Ticket::class.java) as TicketRepository
    }

    fun addTicket(
        activity: FragmentActivity,
        type: TicketType?,
        code: String,
        validationFields: List<String>? = null,
        callback: ((success: Boolean, ticket: Ticket?, errorMessage: String?) -> Unit)?
    ) {
        // Make a safe-copy of the festival and edition ID
        val festival = Api.festival(context)
        // Both values are read on the calling thread before the worker starts, so the request uses
        // the festival and edition current at the time of the call.
        val edition = Api.edition(context)

        // Check if we already have a ticket with that code
        val count = ticketRepository.select().where(EqualsFilter("code", code)).count()
        // This duplicate check runs on the calling thread against local storage before any network
        // call. A known code fails at once, without a request.
        if (count != 0L) {
            callback?.invoke(false, null, context.getString(R.string.wallet_alert_duplicate_ticket_body))
            return
        }

        // If the ticket code does not exist, then make an API request for the given ticket
        Thread {
            var errorMessage: String? = null
            // Declared outside the try so the catch block can still read the error body. For a
            // non-2xx reply, body() is null, so the !! below throws and control lands there with
            // the response set.
            var response: Response<TicketApiResponse>? = null

            try {
                // Execute the call here on the execute thread.
                // This way it will block the thread until a response is received and prevent
                // it from executing while we are already doing some work.
                // This way, the code flow remains the same when we handle the request's result
                response = apiService.validateBarcode(
                    festival,
                    edition,
                    code,
                    type?.asApiType(),
                    validationFields
                ).execute()

                // Extract data objects

                val dto: TicketApiResponse = response.body()!!

                // Fields are copied from the API reply. The order number becomes the key for
                // replacing an earlier copy of the same order.
                val ticket = Ticket()
                ticket.code = dto.code
                ticket.type = TicketTypeConverter.fromApiType(dto.code_type)
                ticket.identifier = dto.ticket_type_identifier
                ticket.orderNumber = dto.id
                ticket.email = dto.email
                ticket.hideBarcode = dto.hide_code
                ticket.customDataList = TicketMetaDataList(dto.meta_list.orEmpty())
                ticket.customDataDetail = TicketMetaDataList(dto.meta_detail.orEmpty())
                ticket.validationFields = dto.validation_fields

                // Remove any existing ticket
                ticketRepository.delete().where(EqualsFilter("orderNumber", ticket.orderNumber)).run()

                // Store the new ticket
                ticketRepository.addOrUpdate(ticket)

                // Update the TicketListView
                context.sendBroadcast(Intent("TicketListView.UPDATE"))

                // Results are always delivered on the main thread, because callers may touch views
                // from the callback.
                Handler(Looper.getMainLooper()).post {
                    callback?.invoke(true, ticket, null)
                }
            } catch (e: java.lang.Exception) {
                ServiceProvider.get(CrashLoggingService::class.java).logException(e)

                // Try to get the API error response from the code
                if (response?.errorBody() != null) {
                    // The error body can be read only once, so it is parsed a single time here and
                    // reused by both branches.
                    // A body that is not JSON (an HTML error page, say) gives no error response.
                    val errorResponse = try {
                        Api.getGson()
                            .fromJson<TicketApiErrorResponse>(response.errorBody()!!.string(), TicketApiErrorResponse::class.java)
                    } catch (parseError: JsonParseException) {
                        null
                    }

                    // On "validation_required" the callback is never invoked. A dialog asks for
                    // the extra fields instead, with the same code and type name, so the ticket
                    // can be requested again.
                    if (errorResponse != null && errorResponse.error_type == "validation_required") {
                        Analytics.getAnalytics()
                            .trackTicketAddValidation(code, errorResponse.input.firstOrNull()?.text ?: "")

                        // Show validation ticket
                        Handler(Looper.getMainLooper()).post {
                            val dialog = ValidationInputDialogFragment()
                            dialog.errorMessage = errorResponse.error_message
                            dialog.validationFields = ArrayList(errorResponse.input)
                            dialog.ticketCode = code
                            dialog.ticketTypeValue = type?.name
                            dialog.show(activity.supportFragmentManager, null)
                        }
                    } else {
                        // Falls back to the error type when there is no message, and to the general
                        // error when the error body parsed to nothing.
                        errorMessage = errorResponse?.error_message ?: errorResponse?.error_type
                            ?: context.getString(R.string.wallet_scan_alert_error_body)

                        Handler(Looper.getMainLooper()).post {
                            callback?.invoke(false, null, errorMessage)
                        }
                    }
                } else {
                    Handler(Looper.getMainLooper()).post {
                        callback?.invoke(false, null, context.getString(R.string.wallet_scan_alert_error_body))
                    }
                }
            }
        }.start()
    }

    fun getTickets(): List<Ticket> {
        return ticketRepository.findAll().toList()
    }

    fun getTicket(id: String): Ticket? {
        return ticketRepository.select(id)
    }

    fun store(ticket: Ticket) {
        ticketRepository.addOrReplace(ticket)
    }

    fun delete(ticket: Ticket) {
        ticketRepository.deleteById(ticket.id)
    }
}
