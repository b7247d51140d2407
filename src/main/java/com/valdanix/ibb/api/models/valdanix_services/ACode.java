/*
 * Gives the base condition a concrete ACode type. The value constructor passes every argument
 * straight to BaseCommonCondition. CREATOR rebuilds an ACode from a parcel through the base Parcel
 * constructor, so the object keeps its subclass after unparceling.
 */
package com.valdanix.ibb.api.models.valdanix_services;

import android.os.Parcel;
import android.os.Parcelable;

import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.ConditionWarning;

import java.util.ArrayList;

/**
 * Condition coded in the ACode standard; adds no fields of its own, all state, including parceling, lives in the
 * base class.
 */
public class ACode extends BaseCommonCondition implements CommonCondition {

    public ACode() {

    }

    public ACode(boolean found, String hash, String code, Api.Standard standard,
                         ArrayList<ConditionWarning> warnings) {
        super(found, hash, code, standard, warnings);
    }

    @Override
    public Boolean getFound() {
        return found;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    /**
     * This constructor is public so that CREATOR can call it. The base constructor must read
     * exactly what the base writeToParcel wrote.
     */
    public ACode(Parcel in) {
        super(in);
    }

    /**
     * This is a raw Parcelable.Creator, so callers typed against the interface get Object unless
     * they cast. The overrides themselves return ACode.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public ACode createFromParcel(Parcel in) {
            return new ACode(in);
        }

        @Override
        public ACode[] newArray(int size) {
            return new ACode[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

}
