/*
 * Deletes entity tag links through the base repository's delete builder, either for one item of a
 * given type or for every item of that type.
 */
package com.briterio.tags.repository

import co.selrania.android.orm.base.BaseDatabaseManager
import co.selrania.android.orm.base.BaseRepository
import co.selrania.android.orm.query.filter.AndFilter
import co.selrania.android.orm.query.filter.EqualsFilter

import com.briterio.tags.entity.EntityTagLink

class EntityTagLinkRepository(databaseManager: BaseDatabaseManager) : BaseRepository<EntityTagLink>(databaseManager) {

    fun deleteTagLinks(itemType: String, typeId: Any) {
        // The id column name comes from the type, so itemType "event" filters on column event_id,
        // and both conditions must match.
        delete().where(AndFilter(EqualsFilter(EntityTagLink::itemType.name, itemType), EqualsFilter("${itemType}_id", typeId))).run()
    }

    fun deleteAllTagLinks(itemType: String) {
        delete().where(EqualsFilter(EntityTagLink::itemType.name, itemType)).run()
    }
}
