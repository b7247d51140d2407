/*
 * Holds one allergy record from VA data, adding event, hash and code system to the fields that
 * BaseAllergy keeps. Parcel transport writes the superclass fields first, then these three strings
 * in a fixed order. Equality and hashing use code, source, substance and the billable period's
 * start and end, not the hash.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class VaAllergy extends BaseAllergy implements
        Allergy,
        Parcelable,
        SortableBillablePeriod {

    @Expose
    private String event, hash, codeSystem;

    public VaAllergy() {
    }

    public VaAllergy(Parcel in) {
        // Superclass fields are read first to match writeToParcel; the three strings then follow
        // in written order.
        super(in);

        event = in.readString();
        hash = in.readString();
        codeSystem = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(event);
        dest.writeString(hash);
        dest.writeString(codeSystem);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof VaAllergy)) return false;

        VaAllergy a = (VaAllergy) o;

        return new EqualsBuilder()
                .append(code, a.code)
                .append(source, a.source)
                .append(substanceOrDrug, a.substanceOrDrug)
                .append(getBillablePeriod().start, a.getBillablePeriod().start)
                .append(getBillablePeriod().end, a.getBillablePeriod().end)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(code)
                .append(substanceOrDrug)
                .append(source)
                .append(getBillablePeriod().start)
                .append(getBillablePeriod().end)
                .toHashCode();
    }

    @Override
    public void copyAnnotatedFieldsOnlyFrom(Allergy allergy) {
        setConditionPresent(allergy.getConditionPresent());
        setPrivateState(allergy.getPrivateState());
        setInError(allergy.getInError());
        setBillablePeriod(allergy.getBillablePeriod());
    }

    @Override
    public VaAllergy clone(Gson gson) {
        String json = gson.toJson(this);

        return gson.fromJson(json, VaAllergy.class);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this by name to rebuild allergies from a parcel.
     */
    public static final Parcelable.Creator CREATOR = new Creator() {

        public VaAllergy createFromParcel(Parcel in) {
            return new VaAllergy(in);
        }

        public VaAllergy[] newArray(int size) {
            return new VaAllergy[size];
        }
    };

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getCodeSystem() {
        return codeSystem;
    }

    public void setCodeSystem(String codeSystem) {
        this.codeSystem = codeSystem;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }
}
