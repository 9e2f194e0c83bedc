// Stand-in for Google Play services' fused location provider, which yields fixes only through the
// Google Play services app: it hands on to Android's LocationManager.
package com.google.android.gms.location;

public final class Priority {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private Priority() {
    }
}
