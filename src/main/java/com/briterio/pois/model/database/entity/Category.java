/*
 * Holds one category both as a stored row and as a Gson-read API object. Fields marked @Column are
 * columns of the ORM table, and zIndex is filled from the JSON key "z_index". @Entity ties the
 * class to CategoryRepository, which runs its custom queries, and getId passes the String primary
 * key to the BaseEntity contract unchanged.
 */
package com.briterio.pois.model.database.entity;

import co.selrania.android.orm.annotation.Column;
import co.selrania.android.orm.annotation.Entity;
import co.selrania.android.orm.annotation.PrimaryKey;
import co.selrania.android.orm.base.BaseEntity;

import com.briterio.pois.model.database.repository.CategoryRepository;
import com.google.gson.annotations.SerializedName;

/**
 * A category of points of interest: a page of the explore screen and the colour of its POIs on
 * the map.
 */
@Entity(repositoryClass = CategoryRepository.class)
public class Category implements BaseEntity {

    /**
     * The String primary key; getId returns it as is, so a category with no id reaches BaseEntity
     * as null.
     */
    @PrimaryKey
    @Column
    public String id;

    /** A fixed number per kind of category, e.g. for its thumbnail img_thumbs_poi_&lt;fixed_id&gt;_big. */
    @Column
    public int fixed_id;

    @Column
    public String name;

    /** Page order on the explore screen, lowest first. */
    @Column
    public int weight;

    /** "#rrggbb" once synced, or null. */
    @Column
    public String color;

    /** A darker {@link #color} for the borders of the category's areas on the map. */
    @Column
    public String strokeColor;

    /** Drawing order of the category's areas on the map. */
    @Column
    @SerializedName("z_index")
    public float zIndex;

    /** Whether the category's areas on the map have a border. */
    @Column
    public boolean border = true;

    public String deleted_at;
    public String modified_at = "";

    @Override
    public String getId() {
        return id;
    }
}
