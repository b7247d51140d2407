/*
 * Parcelable type with no state: writeToParcel writes nothing and the Parcel constructor reads
 * nothing, so a round trip yields a new empty instance.
 */
package com.valdanix.ibb.api.models.medicare;

import android.os.Parcel;
import android.os.Parcelable;

public class MedicareGiven implements Parcelable {

    public MedicareGiven(Parcel in) {

    }

    /**
     * Rebuilds instances through the Parcel constructor.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public MedicareGiven createFromParcel(Parcel parcel) {
            return new MedicareGiven(parcel);
        }

        @Override
        public MedicareGiven[] newArray(int size) {
            return new MedicareGiven[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

    }
}
