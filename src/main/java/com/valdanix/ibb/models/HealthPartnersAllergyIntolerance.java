/*
 * Holds one allergy or intolerance record with an event, hash, code system and name on top of what
 * BaseAllergy keeps. Equality combines the inherited code, source and substance or drug with the
 * billable-period dates and the name, and leaves out hash, event and code system. writeToParcel
 * puts the four fields of this class after the superclass data, in the order the Parcel
 * constructor reads them. clone makes a deep copy by a Gson JSON round trip.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class HealthPartnersAllergyIntolerance extends BaseAllergy implements Allergy, Parcelable, SortableBillablePeriod {
    @SuppressWarnings("WeakerAccess")
    public static final Creator CREATOR = new Creator() {
        @Override
        public HealthPartnersAllergyIntolerance createFromParcel(Parcel in) {
            return new HealthPartnersAllergyIntolerance(in);
        }

        @Override
        public HealthPartnersAllergyIntolerance[] newArray(int size) {
            return new HealthPartnersAllergyIntolerance[size];
        }
    };

    @Expose
    private String event;

    @Expose
    private String hash;

    @Expose
    private String codeSystem;

    @Expose
    private String name;

    /**
     * Superclass data comes first, then event, hash, codeSystem and name, matching writeToParcel
     * exactly.
     */
    public HealthPartnersAllergyIntolerance(Parcel in) {
        super(in);
        event = in.readString();
        hash = in.readString();
        codeSystem = in.readString();
        name = in.readString();
    }

    public HealthPartnersAllergyIntolerance() {

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(event);
        dest.writeString(hash);
        dest.writeString(codeSystem);
        dest.writeString(name);
    }

    /**
     * Reads billablePeriod through the getter, so a side with no billable period compares as the
     * placeholder.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof HealthPartnersAllergyIntolerance)) {
            return false;
        }
        HealthPartnersAllergyIntolerance other = (HealthPartnersAllergyIntolerance) obj;
        return new EqualsBuilder()
            .append(code, other.code)
            .append(source, other.source)
            .append(substanceOrDrug, other.substanceOrDrug)
            .append(getBillablePeriod().start, other.getBillablePeriod().start)
            .append(getBillablePeriod().end, other.getBillablePeriod().end)
            .append(name, other.name)
            .isEquals();
    }

    /**
     * Uses the same fields as equals in a different order, which is fine for hashing; it reads
     * billablePeriod through the getter as well.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder()
            .append(code)
            .append(substanceOrDrug)
            .append(source)
            .append(name)
            .append(getBillablePeriod().start)
            .append(getBillablePeriod().end)
            .toHashCode();
    }

    /**
     * Copies the condition-present flag, private state, error flag and billable period from
     * source. Since the period is part of equals and hashCode, the copy can make this record equal
     * to other records, or stop it from being equal to them.
     */
    public void copyAnnotatedFieldsOnlyFrom(Allergy source) {
        setConditionPresent(source.getConditionPresent());
        setPrivateState(source.getPrivateState());
        setInError(source.getInError());
        setBillablePeriod(source.getBillablePeriod());
    }

    /**
     * Deep copy through a JSON round trip; the copy carries only the fields the given Gson
     * serialises.
     */
    public HealthPartnersAllergyIntolerance clone(Gson gson) {
        return gson.fromJson(gson.toJson(this), HealthPartnersAllergyIntolerance.class);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getCodeSystem() {
        return codeSystem;
    }

    public String getEvent() {
        return event;
    }

    public String getHash() {
        return hash;
    }

    public String getName() {
        return name;
    }

    public void setCodeSystem(String codeSystem) {
        this.codeSystem = codeSystem;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setName(String name) {
        this.name = name;
    }
}
