// Stand-in for the AMap SDK: a forward-geocode result; the stand-in never produces one.
package com.amap.api.services.geocoder;

public class GeocodeResult {
    GeocodeResult() {
    }
}
