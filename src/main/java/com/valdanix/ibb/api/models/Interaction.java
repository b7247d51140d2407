/*
 * Holds one interaction entry: Gson reads and writes its two exposed fields, and Parcelable lets
 * it travel between Android components.
 */
package com.valdanix.ibb.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

/**
 * One drug interaction of a deduplicated medication: the hash of the other drug and the text,
 * which names the drugs through the [medication1]/[medication2] placeholders.
 */
public class Interaction implements Parcelable {

    @Expose
    private String hash;
    @Expose
    private String description;

    public Interaction() {
    }

    /**
     * Reads the fields in the same order writeToParcel writes them; changing one order without the
     * other would swap hash and description.
     */
    protected Interaction(Parcel in) {
        hash = in.readString();
        description = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(hash);
        dest.writeString(description);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special contents are reported.
        return 0;
    }

    /**
     * Used by Android to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<Interaction> CREATOR = new Creator<Interaction>() {
        @Override
        public Interaction createFromParcel(Parcel in) {
            return new Interaction(in);
        }

        @Override
        public Interaction[] newArray(int size) {
            return new Interaction[size];
        }
    };

    public String getHash() { return hash; }
    public void setHash(String hash) { this.hash = hash; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
}
