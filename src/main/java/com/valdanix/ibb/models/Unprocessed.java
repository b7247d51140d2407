/*
 * Holds one entry with a date, claim, status and hash that moves through Gson and Android Parcels.
 * The Parcel constructor reads the four strings in the same order writeToParcel writes them.
 * Equality and hashing use the claim alone.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class Unprocessed implements Parcelable {
    @Expose
    private String date, claim, status, hash;

    public Unprocessed() {
    }

    /**
     * Status and hash stay null until their setters run.
     */
    public Unprocessed(String date, String claim) {
        this.claim = claim;
        this.date = date;
    }

    public Unprocessed(Parcel in) {
        // The read order must match writeToParcel, or the fields swap values.
        date = in.readString();
        claim = in.readString();
        status = in.readString();
        hash = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(date);
        dest.writeString(claim);
        dest.writeString(status);
        dest.writeString(hash);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Unprocessed)) return false;

        Unprocessed u = (Unprocessed) o;

        return new EqualsBuilder()
                .append(claim, u.claim)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(claim)
                .toHashCode();
    }

    /**
     * Looked up by name when Android rebuilds an entry from a parcel.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public Unprocessed createFromParcel(Parcel in) {
            return new Unprocessed(in);
        }

        @Override
        public Unprocessed[] newArray(int size) {
            return new Unprocessed[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public String getClaim() {
        return claim;
    }

    public void setClaim(String claim) {
        this.claim = claim;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
