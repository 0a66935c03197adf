/*
 * Holds one point of interest both as a database row and as an object parsed by Gson from the API.
 * Values the table keeps as text must be turned back into objects after loading:
 * deserializeCoordinates rebuilds the coordinate list and deserializeArMarker rebuilds the AR
 * marker. Before each insert or update, onPrePersist flattens the API tag list into two
 * space-prefixed strings. The category and tag-link relations are transient, so Gson skips them.
 */
package com.briterio.pois.model.database.entity;

import android.content.Context;
import android.text.TextUtils;

import co.selrania.android.orm.annotation.Column;
import co.selrania.android.orm.annotation.Entity;
import co.selrania.android.orm.annotation.ManyToOne;
import co.selrania.android.orm.annotation.OneToMany;
import co.selrania.android.orm.annotation.PrePersist;
import co.selrania.android.orm.annotation.PreUpdate;
import co.selrania.android.orm.annotation.PrimaryKey;
import co.selrania.android.orm.base.BaseEntity;
import co.selrania.android.orm.base.LazyEntity;
import co.selrania.android.orm.type.ISO8601Date;
import co.selrania.android.orm.type.ImageSet;

import com.briterio.edition.model.database.entity.ApiTag;
import com.briterio.edition.model.database.entity.Tags;
import com.briterio.pois.model.database.repository.PoiRepository;
import com.briterio.pois.model.pojo.ArMarker;
import com.briterio.tags.entity.EntityTagLink;
import com.briterio.tags.entity.Tag;
import com.briterio.tags.entity.TagKt;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.List;
import java.util.Vector;

/**
 * This is entity for a point of interest
 */
@Entity(repositoryClass = PoiRepository.class)
public class Poi implements BaseEntity {

    private static final String TAG_SPLITTER = ";-;";

    @PrimaryKey
    @Column
    public int id;

    @Column
    public String name;

    @Column
    public String body;

    @Column
    public String category_id;

    @Column
    public ISO8601Date start_date;

    @Column
    public ISO8601Date end_date;

    @Column
    public ImageSet list_image;

    @Column
    public ImageSet back_ground_image;

    @Column
    public ImageSet marker_image;

    @Column
    public ImageSet overlay_image;

    @Column
    public int priority;

    @Column
    public boolean is_partner = false;

    @Column
    public boolean published = false;

    @SerializedName("tags")
    public Tags apiTags = null;

    @Column
    public String searchableTags;

    @Column
    public String filterableTags;

    public String modified_at = "";

    @Column
    public String near;

    @Column
    public String serializedCoordinates;

    @Column
    @SerializedName("stage_id")
    public String stageId = null;

    /**
     * Filled by Gson from the API's coordinates array, or by deserializeCoordinates from
     * serializedCoordinates.
     */
    @SerializedName("coordinates")
    public List<LatLng> coordinatesList;

    @SerializedName("ar_marker")
    public ArMarker arMarker;

    @OneToMany(mappedBy = "poi_id")
    public transient List<EntityTagLink> tagLinks;

    @Column
    public String serializedArMarker;

    @ManyToOne(mappedBy = "category_id")
    public transient LazyEntity<Category> category;

    public boolean selected = false;
    public String deleted_at;

    @Override
    public String getId() {
        // BaseEntity expects a String id, so the int key is converted, e.g. 42 becomes "42".
        return String.valueOf(id);
    }

    public void deserializeCoordinates(Gson gson) {
        // Null, empty or "[]" gives an empty Vector without calling Gson, so this method never
        // leaves the list null for those inputs.
        if (TextUtils.isEmpty(serializedCoordinates) || TextUtils.equals("[]", serializedCoordinates))
            coordinatesList = new Vector<>();
        else
            coordinatesList = gson.fromJson(serializedCoordinates, new TypeToken<List<LatLng>>() {
            }.getType());
    }

    public void deserializeArMarker(Gson gson) {
        // An empty stored value leaves arMarker as it was, whether that is null or a marker set by
        // Gson.
        if (!TextUtils.isEmpty(serializedArMarker)) {
            arMarker = gson.fromJson(serializedArMarker, ArMarker.class);
        }
    }

    @PrePersist
    @PreUpdate
    public void onPrePersist() {
        // A null tag list keeps both stored strings unchanged, while a non-null list (even an
        // empty one) resets both to "" first.
        if (apiTags != null) {
            this.searchableTags = "";
            this.filterableTags = "";
            if (!apiTags.isEmpty()) {
                for (ApiTag tag : apiTags) {
                    // Example: tags Food/food (filter true) and Bar/bar (filter false) give
                    // searchableTags " Food" and filterableTags " food bar".
                    if (tag.filter) {
                        this.searchableTags += " " + tag.name;
                    }
                    this.filterableTags += " " + tag.slug;
                }
            }
        }
    }

    public File getCacheFile(Context context, String key) {
        // getExternalCacheDir can return null when external storage is unavailable; the resulting
        // exception, like any other, makes this return null.
        try {
            // Example: id 7 and key "marker" give "<external cache>/7.marker.png".
            return new File(context.getApplicationContext().getExternalCacheDir().getPath() + "/" + id + "." + key + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Return the linked tags for this poi.
     */
    public List<Tag> getLinkedTags() {
        // Converts the links loaded through the @OneToMany relation on poi_id.
        return TagKt.asTagList(tagLinks);
    }
}
