/*
 * Computes straight-line distances from the device's position, which lastLocation keeps between
 * calls. Every getDistanceTo calls deviceLocation, which checks permission, refreshes lastLocation
 * from one of two sources and returns whatever it then holds.
 */
package com.briterio.base.model.service

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import androidx.core.content.ContextCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng

/**
 * The device's location, for distances to places and friends. It asks the fused location client
 * where Google Play services run, else the platform's location providers.
 */
class FriendService(context: Context) {

    private val context = context.applicationContext
    /**
     * Outlives refreshes that find nothing: when a source yields no location, the previous one is
     * kept.
     */
    private var lastLocation: Location? = null

    /** Metres from the device's last known location to [location], or null while it is unknown. */
    fun getDistanceTo(location: LatLng): Int? {
        val here = deviceLocation() ?: return null
        val result = FloatArray(1)
        Location.distanceBetween(here.latitude, here.longitude, location.latitude, location.longitude, result)
        // distanceBetween writes the distance in metres into result[0]; toInt truncates, so 152.9
        // m becomes 152.
        return result[0].toInt()
    }

    @SuppressLint("MissingPermission")
    private fun deviceLocation(): Location? {
        // Either permission is enough. With neither, null is returned even when an earlier
        // location is kept.
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
        if (!granted) return null
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            // The fused client answers asynchronously: this call uses the location it gave before.
            LocationServices.getFusedLocationProviderClient(context).lastLocation
                .addOnSuccessListener { if (it != null) lastLocation = it }
        } else {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
            // Takes the last known fix of each enabled provider and keeps the newest by time.
            manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }
                .maxByOrNull { it.time }?.let { lastLocation = it }
        }
        return lastLocation
    }
}
