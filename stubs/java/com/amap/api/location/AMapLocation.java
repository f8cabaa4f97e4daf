// Stand-in for the AMap SDK: a location fix (an android.location.Location) with error code, city and address.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    String city = "";
    String address = "";

    AMapLocation(Location location) {
        super(location);
    }

    /** Always 0 (success): the stand-in only reports real fixes. */
    public int getErrorCode() {
        return 0;
    }

    public String getCity() {
        return city;
    }

    public String getAddress() {
        return address;
    }
}
