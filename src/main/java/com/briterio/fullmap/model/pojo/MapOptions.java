/*
 * Plain data that MapOptionsProvider stores as JSON and restores with Gson. MapPresenter turns
 * each Bounds into map bounds, and each ground overlay into a downloaded image laid over its
 * bounds.
 */
package com.briterio.fullmap.model.pojo;

import co.selrania.android.orm.type.ImageSet;

import java.util.List;

/**
 * The options of an edition's dynamic map: whether it is published, the area it shows and the
 * images laid over that area.
 */
public class MapOptions {

    public boolean published;

    /** The area the map is limited to. */
    public Bounds bounds;

    public List<GroundOverlay> ground_overlays;

    public String modified_at;

    /**
     * Either corner may be null; MapPresenter then skips these bounds.
     */
    public static class Bounds {
        public Coordinate south_west;
        public Coordinate north_east;
    }

    public static class Coordinate {
        public double lat;
        public double lng;
    }

    /** An image laid over the map, stretched over its bounds. */
    public static class GroundOverlay {
        public ImageSet image;
        public Bounds bounds;
    }
}
