/*
 * Allergy record from the VA Lighthouse source that adds an event, a code system and a hash to the
 * base allergy fields. It moves through Android Parcels, with the base class writing its fields
 * first and this class then appending event, hash and codeSystem in a fixed order. It is cloned
 * through Gson. Identity comes from code, source, substance and the billable period bounds, so two
 * records that differ only in hash or event count as the same allergy.
 */
package com.valdanix.ibb.api.models.va_lighthouse;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.valdanix.ibb.models.Allergy;
import com.valdanix.ibb.models.BaseAllergy;
import com.valdanix.ibb.models.SortableBillablePeriod;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class VaLighthouseAllergy extends BaseAllergy implements Allergy, Parcelable, SortableBillablePeriod {
    @Expose
    private String event;

    @Expose
    private String codeSystem;

    @Expose
    private String hash;

    public VaLighthouseAllergy() {

    }

    /**
     * super(in) must run first because the base class wrote its fields first. The three strings
     * then follow in the same order writeToParcel writes them; swapping any two would mix up their
     * values.
     */
    public VaLighthouseAllergy(Parcel in) {
        super(in);
        event = in.readString();
        hash = in.readString();
        codeSystem = in.readString();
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

    public void setCodeSystem(String codeSystem) {
        this.codeSystem = codeSystem;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    /**
     * Equality uses code, source, substance and period bounds, not hash or event. A null
     * billablePeriod on either side compares as the getter's placeholder.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof VaLighthouseAllergy)) {
            return false;
        }
        VaLighthouseAllergy otherAllergy = (VaLighthouseAllergy) other;
        return new EqualsBuilder().append(code, otherAllergy.code)
                .append(source, otherAllergy.source)
                .append(substanceOrDrug, otherAllergy.substanceOrDrug)
                .append(getBillablePeriod().start, otherAllergy.getBillablePeriod().start)
                .append(getBillablePeriod().end, otherAllergy.getBillablePeriod().end)
                .isEquals();
    }

    /**
     * Uses the same fields as equals so equal allergies hash alike; a null billablePeriod is
     * read through the getter here too.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(code)
                .append(substanceOrDrug)
                .append(source)
                .append(getBillablePeriod().start)
                .append(getBillablePeriod().end)
                .toHashCode();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(event);
        dest.writeString(hash);
        dest.writeString(codeSystem);
    }

    public static final Creator CREATOR = new Creator() {
        public VaLighthouseAllergy createFromParcel(Parcel in) {
            return new VaLighthouseAllergy(in);
        }

        public VaLighthouseAllergy[] newArray(int size) {
            return new VaLighthouseAllergy[size];
        }
    };

    /**
     * Copies the user-set flags and the billable period from another allergy. Because equals and
     * hashCode read the period bounds, an allergy held in a HashSet, or used as a HashMap key,
     * should be removed before this call and put back after it.
     */
    @Override
    public void copyAnnotatedFieldsOnlyFrom(Allergy allergy) {
        this.setConditionPresent(allergy.getConditionPresent());
        this.setPrivateState(allergy.getPrivateState());
        this.setInError(allergy.getInError());
        this.setBillablePeriod(allergy.getBillablePeriod());
    }

    /**
     * Makes a deep copy by writing this object to JSON and parsing it back. Fields that the given
     * Gson does not write come back as the no-argument constructor leaves them.
     */
    @Override
    public VaLighthouseAllergy clone(Gson gson) {
        final String json = gson.toJson(this); // serialize into a JSON string
        final VaLighthouseAllergy clonedValue = gson.fromJson(json, VaLighthouseAllergy.class); // deserialize the JSON into a new object
        return clonedValue;
    }
}
