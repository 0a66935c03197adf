/*
 * Stores a practical info entry through the ORM, with each field a @Column and PracticalRepository
 * set by @Entity for its queries. The int id is the primary key, and getId turns it into the
 * String that BaseEntity expects, e.g. 42 becomes "42".
 */
package com.briterio.practical.model.entity;

import co.selrania.android.orm.annotation.Column;
import co.selrania.android.orm.annotation.Entity;
import co.selrania.android.orm.annotation.PrimaryKey;
import co.selrania.android.orm.base.BaseEntity;

import com.briterio.edition.model.database.entity.ItemLink;
import com.briterio.practical.model.repository.PracticalRepository;

/**
 * A practical info entry (a page of text, or a list of child entries under parent_id), as the API serves it.
 */
@Entity(repositoryClass = PracticalRepository.class)
public class Practical implements BaseEntity {
    @Column @PrimaryKey public int id;
    @Column public String title;
    @Column public String body;
    @Column public ItemLink link;
    @Column public int parent_id;
    @Column public int priority;
    @Column public boolean is_default_info;
    @Column public boolean published;
    @Column public String deleted_at;
    @Column public String modified_at;

    @Override
    public String getId() {
        return String.valueOf(id);
    }
}
