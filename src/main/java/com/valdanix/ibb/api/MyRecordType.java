/*
 * Lists six record kinds and parcels each one as its ordinal int, which is read back as an index
 * into values(). Reordering or inserting constants therefore changes what stored parcels decode
 * to.
 */
package com.valdanix.ibb.api;

import android.os.Parcel;
import android.os.Parcelable;

public enum MyRecordType implements Parcelable {
    TRICARE,
    VA,
    jpg,
    pdf,
    enc,
    empty;

    public static final Creator<MyRecordType> CREATOR = new Creator<MyRecordType>() {
        @Override
        public MyRecordType createFromParcel(Parcel in) {
            return MyRecordType.values()[in.readInt()];
        }

        @Override
        public MyRecordType[] newArray(int size) {
            return new MyRecordType[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(ordinal());
    }
}
