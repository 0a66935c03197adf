package com.briterio.base.model.service

import com.google.android.gms.maps.model.LatLng

/** A friend's last shared location, as the map shows it. */
data class LiveFriend(
    val name: String?,
    val location: LatLng,
    /** When the location was shared, in milliseconds since the epoch. */
    val updateTimestamp: Long,
    val avatarUrl: String?
)
