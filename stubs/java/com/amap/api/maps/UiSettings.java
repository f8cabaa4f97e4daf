// Stand-in for the AMap SDK: the map's UI switches; it only keeps what it is given.
package com.amap.api.maps;

public final class UiSettings {
    private boolean myLocationButtonEnabled;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        this.myLocationButtonEnabled = enabled;
    }
}
