package com.briterio.base.model.provider

import co.selrania.android.orm.base.BaseEntity
import co.selrania.android.orm.base.BaseRepository
import com.briterio.base.model.database.DatabaseStorage

/**
 * Data provider class for all repositories that needs to access a [BaseRepository].
 */
open class DBDataProvider : DataProvider() {
    /**
     * Unchecked cast: T must match the repository for entityClass, or a ClassCastException appears
     * where the result is used.
     */
    fun <T : BaseRepository<out BaseEntity>> getRepository(entityClass: Class<out BaseEntity>): T {
        return DatabaseStorage.get(context).getRepository(entityClass) as T
    }
}
