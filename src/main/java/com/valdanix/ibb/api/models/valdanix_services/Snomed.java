/*
 * Gives the base condition a concrete Snomed type. The value constructor forwards all of its
 * arguments to BaseCommonCondition, and CREATOR rebuilds a Snomed from a parcel through the base
 * Parcel constructor, so an unparceled object is still a Snomed.
 */
package com.valdanix.ibb.api.models.valdanix_services;

import android.os.Parcel;
import android.os.Parcelable;

import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.ConditionWarning;

import java.util.ArrayList;

/**
 * Condition coded in the Snomed standard; adds no fields of its own, all state, including parceling, lives in the
 * base class.
 */
public class Snomed extends BaseCommonCondition implements CommonCondition {

    public Snomed() {

    }

    public Snomed(boolean found, String hash, String code, Api.Standard standard,
                         ArrayList<ConditionWarning> warnings) {
        super(found, hash, code, standard, warnings);
    }

    /**
     * Returns the inherited found field unchanged.
     */
    @Override
    public Boolean getFound() {
        return found;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    /**
     * CREATOR calls this constructor. The base constructor must consume exactly the values that
     * the base writeToParcel produced, in the same order.
     */
    public Snomed(Parcel in) {
        super(in);
    }

    /**
     * The raw Creator returns Object to callers typed against the interface. The overrides return
     * Snomed and Snomed[].
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Snomed createFromParcel(Parcel in) {
            return new Snomed(in);
        }

        @Override
        public Snomed[] newArray(int size) {
            return new Snomed[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

}
