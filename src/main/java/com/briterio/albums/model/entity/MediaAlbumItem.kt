/*
 * A plain mutable holder; every field stays null until set, so readers must handle a missing url,
 * provider or image.
 */
package com.briterio.albums.model.entity

import co.selrania.android.orm.type.ImageSet

/** The video of an album item, stored as JSON in its column: where it plays and its still image. */
class MediaAlbumItem {
    var url: String? = null
    var provider: String? = null
    var image: ImageSet? = null
}
