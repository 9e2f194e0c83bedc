// Stand-in for Google Play services' tasks API, for the fused location provider stand-in.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
