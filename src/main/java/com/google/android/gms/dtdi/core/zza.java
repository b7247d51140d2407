/*
 * Rebuilds an AnalyticsInfo from a parcel in the SafeParcel layout. createFromParcel reads tagged
 * fields up to the object's end offset, stores each known field id in a local, skips any other id,
 * and then passes the locals to the AnalyticsInfo constructor. newArray supplies typed arrays to
 * the Parcelable machinery.
 */
package com.google.android.gms.dtdi.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class zza implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Fields missing from the parcel keep these defaults: 0, false and null arrays.
        long longValue = 0;
        boolean flag = false;
        byte[] firstBytes = null;
        byte[] thirdBytes = null;
        byte[] secondBytes = null;
        while (parcel.dataPosition() < end) {
            int readHeader = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(readHeader);
            if (fieldId == 1) {
                longValue = SafeParcelReader.readLong(parcel, readHeader);
            } else if (fieldId == 2) {
                firstBytes = SafeParcelReader.createByteArray(parcel, readHeader);
            } else if (fieldId == 3) {
                secondBytes = SafeParcelReader.createByteArray(parcel, readHeader);
            } else if (fieldId == 4) {
                flag = SafeParcelReader.readBoolean(parcel, readHeader);
            } else if (fieldId != 5) {
                SafeParcelReader.skipUnknownField(parcel, readHeader);
            } else {
                thirdBytes = SafeParcelReader.createByteArray(parcel, readHeader);
            }
        }
        // Throws if reading stopped before or after the end offset.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Argument order differs from id order: field 3's bytes come before the flag from field 4,
        // and field 5's bytes come last.
        return new AnalyticsInfo(longValue, firstBytes, secondBytes, flag, thirdBytes);
    }

    @Override
    public final Object[] newArray(int size) {
        return new AnalyticsInfo[size];
    }
}
