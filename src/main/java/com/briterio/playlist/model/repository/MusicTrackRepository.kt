/*
 * The repository for MusicTrack rows, with only the queries BaseRepository provides.
 */
package com.briterio.playlist.model.repository

import co.selrania.android.orm.base.BaseDatabaseManager
import co.selrania.android.orm.base.BaseRepository
import com.briterio.base.model.model.MusicTrack

class MusicTrackRepository(databaseManager: BaseDatabaseManager) : BaseRepository<MusicTrack>(databaseManager)
