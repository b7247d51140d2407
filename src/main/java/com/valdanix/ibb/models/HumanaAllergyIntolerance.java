/*
 * Holds one allergy or intolerance record, adding an event, hash, code system and name to the
 * shared allergy fields of BaseAllergy. It is parceled by writing the BaseAllergy part first and
 * then the four strings, which the Parcel constructor reads back in the same order. It is copied
 * through a Gson JSON round trip. Equality and hashing combine the inherited code, source and
 * substance-or-drug with the name and the billable period dates; event, hash and code system play
 * no part.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class HumanaAllergyIntolerance extends BaseAllergy implements Allergy, Parcelable, SortableBillablePeriod {
    @Expose
    private String event;
    @Expose
    private String hash;
    @Expose
    private String codeSystem;
    @Expose
    private String name;

    public HumanaAllergyIntolerance(){}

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

    /**
     * super(in) must run first because writeToParcel writes the BaseAllergy part before event,
     * hash, codeSystem and name.
     */
    public HumanaAllergyIntolerance(Parcel in) {
        super(in);
        event = in.readString();
        hash = in.readString();
        codeSystem = in.readString();
        name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(event);
        dest.writeString(hash);
        dest.writeString(codeSystem);
        dest.writeString(name);
    }

    @Override
    public boolean equals(Object other) {
        // Reads billablePeriod through the superclass getter, so a null period on either side
        // compares as the placeholder.
        if(!(other instanceof HumanaAllergyIntolerance)){
            return false;
        }
        HumanaAllergyIntolerance o = (HumanaAllergyIntolerance) other;
        // Event, hash and code system are not compared, so two records with the same code,
        // substance, source, name and dates are equal even if their events differ.
        return new EqualsBuilder()
                .append(code, o.code)
                .append(source, o.source)
                .append(substanceOrDrug, o.substanceOrDrug)
                .append(getBillablePeriod().start, o.getBillablePeriod().start)
                .append(getBillablePeriod().end, o.getBillablePeriod().end)
                .append(name, o.name)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the same six values equals compares. The order differs from equals, but every
        // instance uses this order, so equal records still hash alike.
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
     * Copy currently annotated fields from other Allergy to this one.
     */
    @Override
    public void copyAnnotatedFieldsOnlyFrom(Allergy other) {
        setConditionPresent(other.getConditionPresent());
        setPrivateState(other.getPrivateState());
        setInError(other.getInError());
        // The other record's period object is stored rather than copied, so afterwards both
        // records share the same period.
        setBillablePeriod(other.getBillablePeriod());
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public HumanaAllergyIntolerance createFromParcel(Parcel in) {
            return new HumanaAllergyIntolerance(in);
        }

        @Override
        public HumanaAllergyIntolerance[] newArray(int size) {
            return new HumanaAllergyIntolerance[size];
        }
    };

    @Override
    public HumanaAllergyIntolerance clone(Gson gson) {
        // A deep copy made by serializing to JSON and parsing back with the given Gson; the copy
        // shares no objects with this record.
        String json = gson.toJson(this);
        HumanaAllergyIntolerance mcopy = gson.fromJson(json, HumanaAllergyIntolerance.class);
        return mcopy;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
