package net.pelvevik.android.core;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import net.pelvevik.android.core.modules.MonitoringInfo;

/**
 * Data object holding what is known about a position of the user.
 */
@Entity
public final class Position implements Sequenced {

    private long timestamp;
    /**
     * Room maps public fields such as this one directly; it maps private fields through their
     * getters and setters.
     */
    public double xMetres;

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getPositionQuality() {
        return positionQuality;
    }
    public double yMetres;
    public double latitude;
    public double longitude;
    private String surfaceId;

    private boolean utilise;
    private Integer floor;
    public int positionQuality;

    //The time when we actually calculated the position.
    private long calcTime;
    /**
     * With autoGenerate, inserting a row whose sequenceNumber is 0 lets Room assign the next key,
     * so a caller can pass 0 before the first insert.
     */
    @PrimaryKey(autoGenerate = true)
    private int sequenceNumber;
    private String type;

    @Override
    public int getSequenceNumber() {
        return sequenceNumber;
    }

    @Ignore
    public Position(long timestamp, double latitude, double longitude, String surfaceId, int positionQuality, int sequenceNumber, String type) {
        this.timestamp = timestamp;
        this.latitude = latitude;
        this.longitude = longitude;
        this.surfaceId = surfaceId;
        this.positionQuality = positionQuality;
        this.sequenceNumber = sequenceNumber;
        this.type = type;
    }

    /**
     * Room matches these parameter names to the fields, then fills latitude, longitude, floor and
     * utilise through the public fields or setters.
     */
    public Position(long timestamp, double xMetres, double yMetres, String surfaceId, int positionQuality, long calcTime, int sequenceNumber, String type) {
        this.timestamp = timestamp;
        this.xMetres = xMetres;
        this.yMetres = yMetres;
        this.surfaceId = surfaceId;
        this.positionQuality = positionQuality;
        this.calcTime = calcTime;
        this.sequenceNumber = sequenceNumber;
        this.type = type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getFloor() {
        return floor;
    }

    public String getSurfaceId() {
        return surfaceId;
    }

    public double getX() {
        return xMetres;
    }

    public double getLat() {
        return latitude;
    }

    public double getY() {
        return yMetres;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setFloor(Integer floor) {
        this.floor = floor;
    }

    public void setUtilise(boolean utilise) {
        this.utilise = utilise;
    }

    public boolean getUtilise() {
        return utilise;
    }

    public void setY(double yMetres) {
        this.yMetres = yMetres;
    }

    public void setSurfaceId(String surfaceId) {
        this.surfaceId = surfaceId;
    }

    public String getType() {
        return type;
    }

    public void setCalcTime(long calcTime) {
        this.calcTime = calcTime;
    }

    public long getCalcTime() {
        return calcTime;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public void setLng(double longitude) {
        this.longitude = longitude;
    }

    public void setLat(double latitude) {
        this.latitude = latitude;
    }

    public void setX(double xMetres) {
        this.xMetres = xMetres;
    }

    public double getLng() {
        return longitude;
    }

    @Override
    public String toString() {
        // Starts with type, then labelled fields. utilise is shown as one of two decoded strings,
        // and floor and positionQuality are left out.
        return type + ConfigurationBuilder.decode("") +
                xMetres + MonitoringInfo.decode("") +
                yMetres + ConfigurationBuilder.decode("") +
                latitude + MonitoringInfo.decode("") +
                longitude + ConfigurationBuilder.decode("") +
                surfaceId + MonitoringInfo.decode("") +
                (utilise ? ConfigurationBuilder.decode("") : MonitoringInfo.decode("")) +
                calcTime + ConfigurationBuilder.decode("") +
                timestamp + MonitoringInfo.decode("") +
                sequenceNumber;
    }
}
