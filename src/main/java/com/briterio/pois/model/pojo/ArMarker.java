package com.briterio.pois.model.pojo;

import java.util.LinkedHashMap;

/**
 * A POI's augmented-reality marker ("ar_marker"), kept as the API gives it for the AR view.
 */
public class ArMarker extends LinkedHashMap<String, Object> {
}
