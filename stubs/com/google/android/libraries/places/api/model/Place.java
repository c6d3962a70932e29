// Stand-in for the Places SDK's Place (com.google.android.libraries.places.api.model): a named
// position, Parcelable as a result intent carries it.
package com.google.android.libraries.places.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

/**
 * Holds only a name and position from a public constructor, unlike the SDK's abstract Place, whose
 * Field enum has many more values.
 */
public class Place implements Parcelable {
    public enum Field { NAME, LAT_LNG }

    public static final Creator<Place> CREATOR = new Creator<Place>() {
        public Place createFromParcel(Parcel in) {
            return new Place(in.readString(), (LatLng) in.readParcelable(LatLng.class.getClassLoader()));
        }
        public Place[] newArray(int size) { return new Place[size]; }
    };

    private final String mName;
    private final LatLng mLatLng;

    public Place(String name, LatLng latLng) {
        mName = name;
        mLatLng = latLng;
    }

    public String getName() { return mName; }
    public LatLng getLatLng() { return mLatLng; }

    public int describeContents() { return 0; }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mName);
        out.writeParcelable(mLatLng, flags);
    }
}
