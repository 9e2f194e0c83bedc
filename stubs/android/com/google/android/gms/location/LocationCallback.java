// Stand-in for Google Play services' fused location provider, which yields fixes only through the
// Google Play services app: it hands on to Android's LocationManager.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
