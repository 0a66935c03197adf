/*
 * Decides whether a named condition string holds for the current app state, covering login
 * identity, battery level, stored tickets and notification or location permission. Login checks
 * return their answer directly. Every other recognized branch returns false only when its check
 * fails, and otherwise falls through to the single final return true. Because the when has no
 * else, null and any unrecognized string are both treated as met.
 */
package com.briterio.base.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.briterio.base.AppNotificationManager
import com.briterio.base.CoreApp
import com.briterio.base.model.database.DatabaseStorage
import com.briterio.dataconnector.ticket.Ticket
import com.briterio.dataconnector.ticket.TicketRepository
import com.briterio.identityprovider.IdentityProviderManager

private const val CONDITION_LOGGED_IN = "logged_in"
private const val CONDITION_NOT_LOGGED_IN = "not_logged_in"
private const val CONDITION_HAS_TICKETS = "has_tickets"
private const val CONDITION_NO_TICKETS = "no_tickets"
private const val CONDITION_NO_PUSH_PERMISSION = "no_push_permission"
private const val CONDITION_NO_LOCATION_PERMISSION = "no_location_permission"
private const val CONDITION_NO_BACKGROUND_LOCATION_PERMISSION = "no_background_location_permission"
private const val CONDITION_BATTERY_BELOW_10PCT = "battery_below_10_pct"
private const val CONDITION_BATTERY_BELOW_20PCT = "battery_below_20_pct"
private const val CONDITION_BATTERY_BELOW_30PCT = "battery_below_30_pct"

fun String?.isConditionMet(context: Context): Boolean {
    when (this) {
        null -> return true
        CONDITION_NOT_LOGGED_IN -> return IdentityProviderManager.getInstance().currentIdentity == null
        CONDITION_LOGGED_IN -> return IdentityProviderManager.getInstance().currentIdentity != null
        // The comparison is strictly greater-than, so a batteryLevel of exactly 10 still counts as
        // met, and 11 returns false. The 20 and 30 branches follow the same rule.
        CONDITION_BATTERY_BELOW_10PCT -> {
            if (CoreApp.from(context).batteryLevel > 10) return false
        }
        CONDITION_BATTERY_BELOW_20PCT -> {
            if (CoreApp.from(context).batteryLevel > 20) return false
        }
        CONDITION_BATTERY_BELOW_30PCT -> {
            if (CoreApp.from(context).batteryLevel > 30) return false
        }
        CONDITION_HAS_TICKETS -> {
            // Each evaluation reopens the "global" database and counts tickets through countBy
            // with an empty criteria map; a count of 0 fails this condition.
            val database = DatabaseStorage.getDatabase(context, "global", null)
            val ticketRepo = database.getRepository(Ticket::class.java) as TicketRepository
            val ticketCount = ticketRepo.countBy(HashMap<String, String>())
            if (ticketCount == 0L) return false
        }
        CONDITION_NO_PUSH_PERMISSION -> {
            // Met only when AppNotificationManager reports pushes as not allowed.
            if (AppNotificationManager(context).arePushNotificationsAllowed()) return false
        }
        CONDITION_NO_LOCATION_PERMISSION -> {
            // Either fine or coarse location permission counts as location permission.
            val fineLocationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            val coarseLocationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)

            // Granting only coarse location is enough to make this condition fail.
            if (fineLocationPermission == PackageManager.PERMISSION_GRANTED || coarseLocationPermission == PackageManager.PERMISSION_GRANTED) return false
        }
        CONDITION_NO_BACKGROUND_LOCATION_PERMISSION -> {
            // Either fine or coarse location permission counts as location permission.
            val fineLocationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            val coarseLocationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
            val basePermissionGiven = fineLocationPermission == PackageManager.PERMISSION_GRANTED || coarseLocationPermission == PackageManager.PERMISSION_GRANTED

            // Below API 29 (Q) there is no separate background grant, so a foreground fine or
            // coarse grant is taken as background access. From Q on, only
            // ACCESS_BACKGROUND_LOCATION decides.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                if (basePermissionGiven) return false
            } else {
                val backgroundPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                if (backgroundPermission == PackageManager.PERMISSION_GRANTED) return false
            }
        }
        CONDITION_NO_TICKETS -> {
            val database = DatabaseStorage.getDatabase(context, "global", null)
            val ticketRepo = database.getRepository(Ticket::class.java) as TicketRepository
            val ticketCount = ticketRepo.countBy(HashMap<String, String>())
            // Mirror of has_tickets: any stored ticket, one or more, makes this condition fail.
            if (ticketCount > 0) return false
        }
    }

    // Reached by null, unknown strings, and every branch whose check passed.
    return true
}
