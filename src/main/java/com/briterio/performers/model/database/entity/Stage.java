/*
 * Stores a stage and orders stages for display; StageRepository returns cursors over these rows.
 */
package com.briterio.performers.model.database.entity;

import androidx.annotation.NonNull;

import co.selrania.android.orm.annotation.Column;
import co.selrania.android.orm.annotation.Entity;
import co.selrania.android.orm.annotation.PrimaryKey;
import co.selrania.android.orm.base.BaseEntity;

import com.briterio.performers.model.database.repository.StageRepository;

/**
 * A stage of the festival, on which performances take place.
 */
@Entity(repositoryClass = StageRepository.class)
public class Stage implements BaseEntity, Comparable<Stage> {

    @PrimaryKey
    @Column
    public int id;

    @Column
    public String name;

    /** The stage colour, "#rrggbb" once synced. */
    @Column
    public String color;

    /**
     * Lower values come first, see compareTo.
     */
    @Column
    public int priority;

    public boolean published = true;
    public String deleted_at;
    public String modified_at = "";

    @Override
    public String getId() {
        return String.valueOf(id);
    }

    /**
     * By priority, then by name.
     */
    @Override
    public int compareTo(@NonNull Stage other) {
        // Comparing rather than subtracting keeps extreme values from overflowing; priority 1
        // sorts before 2.
        if (priority != other.priority) {
            return priority < other.priority ? -1 : 1;
        }
        // A null name counts as "", so it sorts first within its priority, and "main" and "Main"
        // compare as equal.
        String lhs = name != null ? name : "";
        String rhs = other.name != null ? other.name : "";
        return lhs.compareToIgnoreCase(rhs);
    }
}
