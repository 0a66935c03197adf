/*
 * Stores one pending reminder per performance, as the rows that ReminderDataProvider writes, reads
 * and deletes.
 */
package com.briterio.performers.model.database.entity;

import co.selrania.android.orm.annotation.Column;
import co.selrania.android.orm.annotation.Entity;
import co.selrania.android.orm.annotation.PrimaryKey;
import co.selrania.android.orm.base.BaseEntity;

import com.briterio.performers.model.database.repository.ReminderRepository;

/**
 * A reminder of a bookmarked performance: a notification shown at [time] (epoch millis).
 * Its id is the performance id, so a performance has at most one reminder.
 */
@Entity(repositoryClass = ReminderRepository.class)
public class Reminder implements BaseEntity {

    @PrimaryKey
    @Column
    public int id;

    /**
     * Set equal to id when created, and used to find the performance from the reminder.
     */
    @Column
    public int performance_id;

    /** The child edition the performance belongs to. */
    @Column
    public String child_edition;

    @Column
    public long time;

    /**
     * The repository looks rows up by this string, so callers pass the performance id as text,
     * e.g. "42".
     */
    @Override
    public String getId() {
        return String.valueOf(id);
    }
}
