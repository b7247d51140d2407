/*
 * Holds state shared by model classes: private and error flags stored as strings, the record's
 * source, and its model type. The two flags default to HMContext.FALSE, and their getters report
 * FALSE whenever a field is null. The Parcel constructor and writeToParcel use the same four-field
 * order.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.api.Api;

public class CommonModelData implements Parcelable {
    @Expose
    protected String privateState = HMContext.FALSE;

    @Expose
    protected String inError = HMContext.FALSE;

    @Expose
    protected String source;

    @Expose
    protected Api.ModelType type;


    public CommonModelData() {
    }

    public CommonModelData(Api.ModelType type) {
        this.type = type;
    }

    public CommonModelData(Parcel in) {
        privateState = in.readString();
        inError = in.readString();
        source = in.readString();
        type = (Api.ModelType) in.readParcelable(Api.ModelType.class.getClassLoader());
    }

    /**
     * Sets every field as given; passing null for a flag replaces the FALSE default, and the
     * getters then hide that null.
     */
    public CommonModelData(String privateState, String inError, String source, Api.ModelType type) {
        this.privateState = privateState;
        this.inError = inError;
        this.source = source;
        this.type = type;
    }

    public String getPrivateState() {
        return privateState == null ? HMContext.FALSE : privateState;
    }

    public String getInError() {
        return inError == null ? HMContext.FALSE : inError;
    }

    protected void copyAnnotatedFieldsOnlyFrom(com.valdanix.ibb.models.Immunization immunization) {
        // Copies private state, error flag and source from an immunization; type is not copied, so
        // this object keeps its own.
        setPrivateState(immunization.getPrivateState());
        setInError(immunization.getInError());
        setSource(immunization.getSource());

    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The raw fields are written, so a null flag is still null after unparceling even though
        // its getter reports FALSE.
        dest.writeString(privateState);
        dest.writeString(inError);
        dest.writeString(source);
        dest.writeParcelable(type, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getSource() {
        return source;
    }

    public Api.ModelType getType() {
        return type;
    }

    public void setInError(String inError) {
        this.inError = inError;
    }

    public void setPrivateState(String privateState) {
        this.privateState = privateState;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setType(Api.ModelType type) {
        this.type = type;
    }

    public static final Creator<CommonModelData> CREATOR
            = new Creator<CommonModelData>() {
        public CommonModelData createFromParcel(Parcel in) {
            return new CommonModelData(in);
        }

        public CommonModelData[] newArray(int size) {
            return new CommonModelData[size];
        }
    };

}
