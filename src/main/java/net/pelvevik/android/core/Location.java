/*
 * Copies a Position's metric and geographic coordinates, timestamp, surface id and floor into a
 * read-only snapshot, and classifies it as MATCHED or DEFAULT from the position's type string.
 * Pixel coordinates are the only mutable state, and callers fill them in later through the
 * setters. The static decode helper reverses a character-wise XOR scheme and is used by other
 * classes for their string constants.
 */
package net.pelvevik.android.core;

import net.pelvevik.android.core.events.EventTask;

/**
 * A location built from a {@link Position}.
 */
public final class Location {

    //The type of this location, derived from the position's type.
    private final LocationType locationType;

    private final double xMetres;
    private final double yMetres;

    private final double latitude;
    private final double longitude;

    private final long timestamp;
    private final String surfaceId;
    /**
     * Boxed, so it stays null when setFloor was never called on the source Position.
     */
    private final Integer floor;

    //Pixel coordinates are not taken from the position; they are set afterwards.
    private double xPixels;
    private double yPixels;

    public LocationType getLocationType() {
        return locationType;
    }

    public void setYPixels(double yPixels) {
        this.yPixels = yPixels;
    }

    public double getYPixels() {
        return yPixels;
    }

    public Integer getFloor() {
        return floor;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public double getXPixels() {
        return xPixels;
    }

    public String getSurfaceId() {
        return surfaceId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getYMetres() {
        return yMetres;
    }

    public double getXMetres() {
        return xMetres;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setXPixels(double xPixels) {
        this.xPixels = xPixels;
    }

    /**
     * The position's type must not be null, since equalsIgnoreCase is called on it; a null type
     * throws NullPointerException.
     */
    public Location(Position position) {
        this.xMetres = position.getX();
        this.yMetres = position.getY();
        this.latitude = position.getLat();
        this.longitude = position.getLng();
        this.timestamp = position.getTimestamp();
        this.surfaceId = position.getSurfaceId();
        this.floor = position.getFloor();
        // Case-insensitive match against one decoded constant; every other type string gives
        // DEFAULT.
        this.locationType = position.getType().equalsIgnoreCase(EventTask.decode("")) ? LocationType.MATCHED : LocationType.DEFAULT;
    }

    @Override
    public String toString() {
        return Configuration.decode("") + xMetres +
                EventTask.decode("") + yMetres +
                Configuration.decode("") + latitude +
                EventTask.decode("") + longitude +
                Configuration.decode("") + timestamp +
                EventTask.decode("") + surfaceId + '\'' +
                Configuration.decode("") + floor +
                    EventTask.decode("") + xPixels +
                    Configuration.decode("") + yPixels +
                EventTask.decode("") + locationType +
                '}';
    }

    // Decodes an encoded string constant.
    public static String decode(Object o) {
        // Walks from the last character backwards, XORing that character with 0x7d and the one
        // before it with 0x34, then steps back two. For a four-char input, indexes 3 and 1 use
        // 0x7d and indexes 2 and 0 use 0x34; for three chars, indexes 2 and 0 use 0x7d and index 1
        // uses 0x34. A null argument throws NullPointerException and a non-String throws
        // ClassCastException.
        String s = (String) o;
        int length = s.length();
        char[] chars = new char[length];
        int i = length - 1;
        while (i >= 0) {
            char current = s.charAt(i);
            int next = i - 1;
            chars[i] = (char) (current ^ 0x7d);
            if (next < 0) {
                break;
            }
            i = next - 1;
            chars[next] = (char) (s.charAt(next) ^ 0x34);
        }
        return new String(chars);
    }
}
