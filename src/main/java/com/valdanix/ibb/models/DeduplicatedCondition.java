/*
 * Represents a condition after deduplication, keyed by a hash and carrying its duplicate records,
 * their interactions, a billing period and a model type. Duplicates are themselves
 * DeduplicatedCondition objects, so the structure can nest and is parcelled recursively. Equality
 * and hashing use only the hash. Reading from a Parcel follows the same five-step order as
 * writeToParcel.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.Interaction;
import com.valdanix.ibb.api.models.eob.BillablePeriod;

import java.util.ArrayList;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class DeduplicatedCondition implements Parcelable, SortableBillablePeriod {
    @Expose
    private String hash;

    @Expose
    private ArrayList<DeduplicatedCondition> duplicates;

    @Expose
    private ArrayList<Interaction> interactions;

    @Expose
    private BillablePeriod billablePeriod;

    @Expose
    private Api.ModelType type;

    /**
     * Leaves both lists null; only the Parcel constructor creates them.
     */
    public DeduplicatedCondition() {}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(hash);
        // writeList writes each duplicate through writeValue, which calls that element's
        // writeToParcel, so nested duplicates are written in full.
        dest.writeList(duplicates);
        dest.writeList(interactions);
        dest.writeParcelable(billablePeriod, flags);
        dest.writeParcelable(type, flags);
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof DeduplicatedCondition)) {
            return false;
        }
        DeduplicatedCondition otherCondition = (DeduplicatedCondition) obj;

        return new EqualsBuilder()
                .append(this.hash, otherCondition.getHash())
                .isEquals();
    }

    public int hashCode() {
        return new HashCodeBuilder()
                .append(hash)
                .toHashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public BillablePeriod getBillablePeriod() {
        return billablePeriod;
    }

    public ArrayList<DeduplicatedCondition> getDuplicates() {
        return this.duplicates;
    }

    public String getHash() {
        return hash;
    }

    public Api.ModelType getType() {
        return type;
    }

    public void setBillablePeriod(BillablePeriod billablePeriod) {
        this.billablePeriod = billablePeriod;
    }

    public void setDuplicates(ArrayList<DeduplicatedCondition> duplicates) {
        this.duplicates = duplicates;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setInteractions(ArrayList<Interaction> interactions) {
        this.interactions = interactions;
    }

    public void setType(Api.ModelType type) {
        this.type = type;
    }

    public static final Parcelable.Creator<DeduplicatedCondition> CREATOR
            = new Parcelable.Creator<DeduplicatedCondition>() {
        public DeduplicatedCondition createFromParcel(Parcel in) {
            return new DeduplicatedCondition(in);
        }

        public DeduplicatedCondition[] newArray(int size) {
            return new DeduplicatedCondition[size];
        }
    };

    public DeduplicatedCondition(Parcel in) {
        hash = in.readString();

        // Each list is created before readList fills it, so both are non-null after unparceling;
        // the DeduplicatedCondition class loader lets nested duplicates find their CREATOR.
        duplicates = new ArrayList<>();
        in.readList(duplicates, DeduplicatedCondition.class.getClassLoader());

        interactions = new ArrayList<>();
        in.readList(interactions, Interaction.class.getClassLoader());
        // Billing period and type come last, matching their position in writeToParcel.
        billablePeriod = (BillablePeriod) in.readParcelable(BillablePeriod.class.getClassLoader());
        type = (Api.ModelType) in.readParcelable(Api.ModelType.class.getClassLoader());
    }
}
