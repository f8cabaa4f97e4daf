/*
 * A plain holder that mirrors one row of the location table: dateTime, lat and lng map to its
 * three fields, with getters, setters and no checks.
 */
package com.amap.locationservice;

/**
 * One stored fix of the location table.
 */
public class LocationData {
    /**
     * Epoch milliseconds, the same unit as the dateTime column.
     */
    private long dateTime;
    private double latitude;
    private double longitude;

    public long getDateTime() {
        return dateTime;
    }

    public void setDateTime(long dateTime) {
        this.dateTime = dateTime;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
