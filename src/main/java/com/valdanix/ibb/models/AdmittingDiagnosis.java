/*
 * Holds one admitting diagnosis (code, diagnosis text, coding standard, hash and model type) as a
 * Gson bean whose fields are marked with @Expose, and lets it travel through an Android Parcel.
 * The Parcel constructor reads the fields in the same order writeToParcel writes them: code,
 * diagnosis, standard, hash, type. Changing the order on one side without the other shifts every
 * later value. CREATOR rebuilds instances through that constructor.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.valdanix.ibb.api.Api;

public class AdmittingDiagnosis implements Parcelable{

    public AdmittingDiagnosis(){}

    /**
     * CREATOR calls this constructor. The standard and type are read with their own class loaders
     * so that their Parcelable creators can be found.
     */
    public AdmittingDiagnosis(Parcel in) {
        code = in.readString();
        diagnosis = in.readString();
        standard = in.readParcelable(Api.Standard.class.getClassLoader());
        hash = in.readString();
        type = in.readParcelable(Api.ModelType.class.getClassLoader());
    }

    @Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(code);
        dest.writeString(diagnosis);
        dest.writeParcelable(standard, flags);
        dest.writeString(hash);
        dest.writeParcelable(type, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator CREATOR = new Creator() {
		@Override
		public AdmittingDiagnosis createFromParcel(Parcel in) {
			return new AdmittingDiagnosis(in);
		}

		@Override
		public AdmittingDiagnosis[] newArray(int size) {
			return new AdmittingDiagnosis[size];
		}
	};

    @Expose private String code;
    @Expose private String diagnosis;
    @Expose private Api.Standard standard;
    @Expose private String hash;
    @Expose private Api.ModelType type;

    public String getCode() {
        return code;
    }

    public String getDiagnosis() {
        // Returns an empty string instead of null, so callers can show or compare the text without
        // a null check.
        return diagnosis == null ? "" : diagnosis;
    }

    public String getHash() {
        return hash;
    }

    public Api.Standard getStandard() {
        return standard;
    }

    public Api.ModelType getType() {
        return type;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDiagnosis(String diagnosis) {
        this.diagnosis = diagnosis;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setStandard(Api.Standard standard) {
        this.standard = standard;
    }

    public void setType(Api.ModelType type) {
        this.type = type;
    }
}
