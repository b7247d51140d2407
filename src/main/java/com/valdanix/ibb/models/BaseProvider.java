/*
 * Adds an in-use flag, defaulting to HMContext.TRUE, to CommonModelData and carries it through a
 * Parcel after the superclass fields.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.valdanix.ibb.HMContext;

public class BaseProvider extends CommonModelData implements Parcelable {
    @Expose protected String inUse = HMContext.TRUE;

    public BaseProvider() {
        super();
    }

    /**
     * Reads inUse after super(in), matching writeToParcel, which writes it after the superclass
     * part; the two must change together.
     */
    public BaseProvider(Parcel in) {
        super(in);
        inUse = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.inUse);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getInUse() {
        return inUse;
    }

    public void setInUse(String inUse) {
        this.inUse = inUse;
    }

    /**
     * Lets Android rebuild a BaseProvider from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<BaseProvider> CREATOR = new Parcelable.Creator<BaseProvider>() {
        public BaseProvider createFromParcel(Parcel source) {
            return new BaseProvider(source);
        }

        public BaseProvider[] newArray(int size) {
            return new BaseProvider[size];
        }
    };
}
