package com.valdanix.ibb.api.models.hp;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Key model read from the JSON keys key, create_date and trial_period, and passed as a Parcelable.
 */
public class ValdanixKey implements Parcelable {
    
    @Expose
    private String key;
    @Expose
    @SerializedName("create_date")
    private Long createDate;
    @Expose
    @SerializedName("trial_period")
    private Integer trialPeriod;

    public ValdanixKey(){
        
    }
    
    /**
     * Field order must match writeToParcel: key, createDate, trialPeriod.
     */
    public ValdanixKey(Parcel in){
        key = in.readString();
        // readValue and writeValue keep the boxed types, so a null date or trial period comes out
        // of the parcel as null instead of zero.
        createDate = (Long) in.readValue(Long.class.getClassLoader());
        trialPeriod = (Integer) in.readValue(Integer.class.getClassLoader());
    }
    
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public ValdanixKey createFromParcel(Parcel in) {
            return new ValdanixKey(in);
        }

        @Override
        public ValdanixKey[] newArray(int size) {
            return new ValdanixKey[size];
        }

    };

    /**
     * Returns the created date.
     * 
     * @return The create date
     */
    public Long getCreateDate() {
        return createDate;
    }
    
    /**
     * Returns the trial period.
     * 
     * @return The trial period
     */
    public Integer getTrialPeriod() {
        return trialPeriod;
    }
    
    /**
     * Returns the UUID key.
     * 
     * @return The UUID key
     */
    public String getUuid() {
        // Returns the key field; the matching setter is setKey.
        return key;
    }
    
    /**
     * Set the created date.
     * 
     * @param date The created date
     */
    public void setCreateDate(Long date) {
        createDate = date;
    }
    
    /**
     * Set the UUID key.
     * 
     * @param key The UUID key
     */
    public void setKey(String key) {
        this.key = key;
    }
    
    /**
     * Set the trial period.
     * 
     * @param period The trial period
     */
    public void setTrialPeriod(Integer period) {
        trialPeriod = period;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeValue(createDate);
        dest.writeValue(trialPeriod);
    }
}
