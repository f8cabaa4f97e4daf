/*
 * A plain holder for one place in a list: its name, its position text, its coordinates, its city
 * and a selected flag, with no checks on any value.
 */
package com.mf.loverunning.amap;

/**
 * One row of the nearby places list.
 */
public class LocationAddress {
    private String addressName;
    private String addressPosition;
    private boolean selected;
    private double lat;
    private double lng;
    private String city;

    public String getAddressName() {
        return addressName;
    }

    public void setAddressName(String addressName) {
        this.addressName = addressName;
    }

    public String getAddressPosition() {
        return addressPosition;
    }

    public void setAddressPosition(String addressPosition) {
        this.addressPosition = addressPosition;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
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

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }
}
