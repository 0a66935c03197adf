/*
 * Plain holder of heat-map points: each point has a latitude, a longitude and a weight that starts
 * at one.
 */
package com.briterio.fullmap.model.model;

import java.util.List;

/**
 * The heat map of the festival grounds: weighted points where people are.
 */
public class HeatMapPoints {

    public List<Point> points;

    public static class Point {
        public double lat;
        public double lng;
        /** How many people the point stands for. */
        public double weight = 1;
    }
}
