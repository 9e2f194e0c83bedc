// Stand-in for Google Play services' fused location provider, which yields fixes only through the
// Google Play services app: it hands on to Android's LocationManager.
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public final class LocationResult {

    private final List<Location> locations;

    LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public List<Location> getLocations() {
        return locations;
    }
}
