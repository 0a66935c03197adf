/*
 * Gives Reminder the repository its @Entity annotation names, with only the queries BaseRepository
 * provides.
 */
package com.briterio.performers.model.database.repository;

import co.selrania.android.orm.base.BaseDatabaseManager;
import co.selrania.android.orm.base.BaseRepository;

import com.briterio.performers.model.database.entity.Reminder;

public class ReminderRepository extends BaseRepository<Reminder> {

    public ReminderRepository(BaseDatabaseManager databaseManager) {
        super(databaseManager);
    }
}
