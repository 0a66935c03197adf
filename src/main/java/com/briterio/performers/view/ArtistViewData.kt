/*
 * Gives ArtistView one model type with a common nullable artist; being sealed, a when over the two
 * subclasses covers every case.
 */
package com.briterio.performers.view

import com.briterio.performers.model.database.entity.Artist
import com.briterio.performers.model.database.entity.Performance

/**
 * What an [ArtistView] shows: an artist (the artist page's header) or one of its performances (a
 * row of the lineup, the calendar or the favourites).
 */
sealed class ArtistViewData {
    /** The artist shown; null when a performance's artist is not stored. */
    abstract val artist: Artist?
}

class ArtistViewArtistData(override val artist: Artist) : ArtistViewData()

class ArtistViewPerformanceData(val performance: Performance) : ArtistViewData() {
    /**
     * Read through the performance's reference on every access, not held.
     */
    override val artist: Artist?
        get() = performance.artist?.get()
}
