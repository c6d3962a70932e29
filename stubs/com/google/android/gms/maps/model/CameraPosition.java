// Stand-in for Google Play services Maps' CameraPosition (com.google.android.gms.maps.model): the
// camera's target and zoom, Parcelable as saved state carries it.
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public final class CameraPosition implements Parcelable {
    public static final Creator<CameraPosition> CREATOR = new Creator<CameraPosition>() {
        public CameraPosition createFromParcel(Parcel in) {
            return new CameraPosition((LatLng) in.readParcelable(LatLng.class.getClassLoader()), in.readFloat());
        }
        public CameraPosition[] newArray(int size) { return new CameraPosition[size]; }
    };

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static Builder builder() {
        return new Builder();
    }

    public int describeContents() { return 0; }

    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(target, flags);
        out.writeFloat(zoom);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CameraPosition && Objects.equals(target, ((CameraPosition) o).target) && zoom == ((CameraPosition) o).zoom;
    }

    @Override
    public int hashCode() {
        return Objects.hash(target, zoom);
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }

    public static final class Builder {
        private LatLng mTarget;
        private float mZoom;

        public Builder target(LatLng target) { mTarget = target; return this; }
        public Builder zoom(float zoom) { mZoom = zoom; return this; }
        public CameraPosition build() { return new CameraPosition(mTarget, mZoom); }
    }
}
