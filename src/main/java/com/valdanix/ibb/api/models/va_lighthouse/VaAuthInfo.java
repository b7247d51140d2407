/*
 * Carries one OAuth token response. Gson fills the eight fields from the snake_case JSON names.
 * The setters let a newer response be copied into an existing object, and the Parcelable part lets
 * the whole set travel in intents and bundles. writeToParcel and the Parcel constructor visit the
 * same eight fields in the same order, so a field added to one must be added to the other at the
 * same position.
 */
package com.valdanix.ibb.api.models.va_lighthouse;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The VA Lighthouse OAuth token set kept for a profile (stored encrypted under "va_auth_info").
 * JSON names follow the token response, field for field like the SDK's VaAuth.
 */
public class VaAuthInfo implements Parcelable {

    @Expose
    @SerializedName("access_token")
    private String accessToken;
    @Expose
    @SerializedName("expires_in")
    private Long expiresIn;
    @Expose
    @SerializedName("token_type")
    private String tokenType;
    @Expose
    @SerializedName("scope")
    private String scope;
    @Expose
    @SerializedName("state")
    private String state;
    @Expose
    @SerializedName("refresh_token")
    private String refreshToken;
    @Expose
    @SerializedName("patient")
    private String patient;
    /**
     * Starts as false for objects made with new. It also stays false for objects that Gson builds
     * through the no-argument constructor from JSON that has no updated key. An explicit JSON null
     * or a null written to a parcel still yields null, so callers comparing it must allow for
     * that.
     */
    @Expose
    @SerializedName("updated")
    private Boolean updated = false;

    public VaAuthInfo() {
    }

    protected VaAuthInfo(Parcel in) {
        accessToken = in.readString();
        // expiresIn and updated are boxed types, so they go through readValue and writeValue.
        // These store a type tag and can carry null as well as a value, which writeLong cannot.
        // The reads must keep the exact order used in writeToParcel.
        expiresIn = (Long) in.readValue(Long.class.getClassLoader());
        tokenType = in.readString();
        scope = in.readString();
        state = in.readString();
        refreshToken = in.readString();
        patient = in.readString();
        updated = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(accessToken);
        dest.writeValue(expiresIn);
        dest.writeString(tokenType);
        dest.writeString(scope);
        dest.writeString(state);
        dest.writeString(refreshToken);
        dest.writeString(patient);
        dest.writeValue(updated);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This is the static field that Android uses to recreate instances from a parcel.
     */
    public static final Creator<VaAuthInfo> CREATOR = new Creator<VaAuthInfo>() {
        @Override
        public VaAuthInfo createFromParcel(Parcel in) {
            return new VaAuthInfo(in);
        }

        @Override
        public VaAuthInfo[] newArray(int size) {
            return new VaAuthInfo[size];
        }
    };

    public String getAccessToken() { return accessToken; }
    /**
     * Every field has a setter, so code holding this object can overwrite any value in place. For
     * example, it can store a new access token together with its expiresIn.
     */
    public void setAccessToken(String accessToken) { this.accessToken = accessToken; }
    public Long getExpiresIn() { return expiresIn; }
    public void setExpiresIn(Long expiresIn) { this.expiresIn = expiresIn; }
    public String getTokenType() { return tokenType; }
    public void setTokenType(String tokenType) { this.tokenType = tokenType; }
    public String getScope() { return scope; }
    public void setScope(String scope) { this.scope = scope; }
    public String getState() { return state; }
    public void setState(String state) { this.state = state; }
    public String getRefreshToken() { return refreshToken; }
    public void setRefreshToken(String refreshToken) { this.refreshToken = refreshToken; }
    public String getPatient() { return patient; }
    public void setPatient(String patient) { this.patient = patient; }
    public Boolean getUpdated() { return updated; }
    public void setUpdated(Boolean updated) { this.updated = updated; }
}
