/*
 * Key record with a string key, a creation time and a trial period, mapped from the JSON keys
 * create_date and trial_period and passed as a Parcelable. getUuid returns the key field.
 */
package com.valdanix.ibb.api.models.medicare;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ValdanixKey implements Parcelable {
    @Expose
    private String key;

    /**
     * Boxed types let createDate and trialPeriod stay null when JSON omits them, instead of
     * reading as zero.
     */
    @Expose
    @SerializedName("create_date")
    private Long createDate;

    @Expose
    @SerializedName("trial_period")
    private Integer trialPeriod;

    public static final Creator CREATOR = new Creator() {
        @Override
        public ValdanixKey createFromParcel(Parcel parcel) {
            return new ValdanixKey(parcel);
        }

        @Override
        public ValdanixKey[] newArray(int size) {
            return new ValdanixKey[size];
        }
    };

    public ValdanixKey() {
    }

    public ValdanixKey(Parcel in) {
        this.key = in.readString();
        // readValue paired with writeValue round-trips boxed numbers including null, which
        // readLong or readInt could not; the order key, create date, trial period must match
        // writeToParcel.
        this.createDate = (Long) in.readValue(Long.class.getClassLoader());
        this.trialPeriod = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts a null key.
        dest.writeString(this.key);
        dest.writeValue(this.createDate);
        dest.writeValue(this.trialPeriod);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Long getCreateDate() {
        return createDate;
    }

    public Integer getTrialPeriod() {
        return trialPeriod;
    }

    public String getUuid() {
        return key;
    }

    public void setCreateDate(Long createDate) {
        this.createDate = createDate;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setTrialPeriod(Integer trialPeriod) {
        this.trialPeriod = trialPeriod;
    }
}
