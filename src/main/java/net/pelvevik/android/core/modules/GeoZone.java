/*
 * Room entity for a zone keyed by id, storing a point as lat and lng doubles, an app key and two
 * integer radii. It has a getter and a setter for each column and no other behaviour.
 */
package net.pelvevik.android.core.modules;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public final class GeoZone {
    /**
     * Room requires this key to be non-null, and two zones with the same id cannot both be stored.
     */
    @PrimaryKey
    @NonNull
    private String id;

    private String appKey;
    private double lat;
    private double lng;
    /**
     * radius1 and radius2 are independent columns; nothing in this class checks their signs or how
     * they compare with each other.
     */
    private int radius1;
    private int radius2;

    public GeoZone(String id, String appKey, double lat, double lng, int radius1, int radius2) {
        this.id = id;
        this.appKey = appKey;
        this.lat = lat;
        this.lng = lng;
        this.radius1 = radius1;
        this.radius2 = radius2;
    }

    public int getRadius1() {
        return radius1;
    }

    public void setRadius1(int radius1) {
        this.radius1 = radius1;
    }

    public int getRadius2() {
        return radius2;
    }

    public void setRadius2(int radius2) {
        this.radius2 = radius2;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
