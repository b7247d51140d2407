/*
 * Describes a provider identified by one NPI code, adding that code and an enumeration type on top
 * of BaseProvider's state. Equality and hashing use only the NPI code, so two instances with the
 * same code match in sets and maps whatever their other fields hold. The Parcel constructor and
 * writeToParcel let the superclass handle its part first, then this class's two strings in a fixed
 * order.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.valdanix.ibb.api.models.valdanix_services.Npi;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class Provider extends BaseProvider implements Parcelable, Npi {

    @Expose private String npiCode;
    @Expose public String enumerationType;

    /**
     * Copies only the private-state, in-error and in-use values from other. This instance keeps
     * its own NPI code and enumeration type.
     */
    public void copyAnnotatedFieldsOnlyFrom(Provider other){
        setPrivateState(other.getPrivateState());
        setInError(other.getInError());
        setInUse(other.getInUse());
    }

    public Provider clone(Gson gson) {
        // Makes a deep copy by a JSON round trip, so only the fields the given Gson writes reach
        // the copy.
        return gson.fromJson(gson.toJson(this), Provider.class);
    }

    public Provider(String npi){
        this.npiCode = npi;
    }

    public Provider(Parcel in) {
        super(in);
        npiCode = in.readString();
        enumerationType = in.readString();
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(npiCode);
        dest.writeString(enumerationType);
    }

    public String getEnumerationType() {return enumerationType;}

    public List<String> getNpis(){
        List<String> strings = new ArrayList<>();

        // TextUtils.isEmpty treats both null and "" as empty, so the result has zero or one entry:
        // a set code gives a one-item list, and null or "" gives an empty list.
        if (!TextUtils.isEmpty(npiCode)) {
            strings.add(npiCode);
        }

        return strings;
    }

    public String getNpiCode() {
        return npiCode;
    }

    @Override
    public boolean equals(Object rhs) {
        if (rhs instanceof Provider) {
            Provider castRhs = (Provider) rhs;
            return new EqualsBuilder()
                    .append(npiCode, castRhs.npiCode)
                    .isEquals();
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(npiCode)
                .toHashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator CREATOR
            = new Creator() {
        public Provider createFromParcel(Parcel in) {
            return new Provider(in);
        }

        public Provider[] newArray(int size) {
            return new Provider[size];
        }
    };

    public void setEnumerationType(String enumerationType) {this.enumerationType = enumerationType;}

    public void setNpiCode(String npiCode) {this.npiCode = npiCode;}
}
