/*
 * Parcelable type with no fields: the parcel constructor reads nothing and writeToParcel writes
 * nothing, so an instance round-trips as an empty object.
 */
package com.valdanix.ibb.api.models.hp;

import android.os.Parcel;
import android.os.Parcelable;

public class MedicareGiven implements Parcelable {

    /**
     * Parcel constructor.
     * 
     * @param in The parcel
     */
    public MedicareGiven(Parcel in) {
    }
    
    /**
     * The creator rebuilds instances through the parcel constructor, and newArray supplies typed
     * arrays for parcelled arrays.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public MedicareGiven createFromParcel(Parcel in) {
            return new MedicareGiven(in);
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
    public void writeToParcel(Parcel dest, int flags) {
    }

}
