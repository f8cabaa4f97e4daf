/*
 * One shared constant: a fixed LatLng, given latitude first and then longitude, used as a default
 * position.
 */
package com.amap.locationservice;

import com.amap.api.maps.model.LatLng;

public class Constants {
    /** The map's centre when no location is stored. */
    public static final LatLng SHENZHEN = new LatLng(22.543099, 114.057868);
}
