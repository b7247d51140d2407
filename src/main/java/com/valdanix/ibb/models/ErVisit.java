/*
 * Holds a claim number, provider and facility NPIs, principal and admitting diagnoses, a list of
 * service providers and a billable period, on top of the shared data in CommonModelData. Two
 * visits are equal when claim number, source, principal diagnosis and both billable-period dates
 * match; the NPIs, admitting diagnosis and providers play no part. The list and period getters
 * create their values on first use, so reading them never yields null but does change the object.
 * The Parcel constructor and writeToParcel share one field order after the superclass data, and
 * getNpis gathers whichever of the two NPIs are set.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.valdanix.ibb.api.models.eob.BillablePeriod;
import com.valdanix.ibb.api.models.valdanix_services.Npi;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ErVisit extends CommonModelData implements Parcelable, SortableBillablePeriod, Npi {
    @SuppressWarnings("unused")
    public static final Creator CREATOR = new Creator() {
        @Override
        public ErVisit createFromParcel(Parcel in) {
            return new ErVisit(in);
        }

        @Override
        public ErVisit[] newArray(int size) {
            return new ErVisit[size];
        }
    };

    @Expose
    private String claimNumber;

    @Expose
    private String providerNpi;

    @Expose
    private String facilityNpi;

    @Expose
    private PrincipalDiagnosis principalDiagnosis;

    @Expose
    private AdmittingDiagnosis admittingDiagnosis;

    @Expose
    private List<ServiceProvider> serviceProviders;

    @Expose
    private BillablePeriod billablePeriod;

    /**
     * Creates and keeps an empty list on the first call, so callers can add to the result directly
     * and the added entries stay with this visit.
     */
    public List<ServiceProvider> getServiceProviders() {
        if (serviceProviders == null) {
            serviceProviders = new ArrayList<>();
        }
        return serviceProviders;
    }

    /**
     * With no period set, stores and returns a placeholder whose start and end are both
     * 1930-01-01. The placeholder stays: once equals, hashCode or any caller has read it,
     * writeToParcel and Gson write that date instead of null.
     */
    public BillablePeriod getBillablePeriod() {
        if (billablePeriod == null) {
            billablePeriod = new BillablePeriod();
            billablePeriod.start = "1930-01-01";
            billablePeriod.end = "1930-01-01";
        }
        return billablePeriod;
    }

    /**
     * Reads and writes the privateState field inherited from CommonModelData directly.
     */
    @Override
    public String getPrivateState() {
        return privateState;
    }

    @Override
    public void setPrivateState(String privateState) {
        this.privateState = privateState;
    }

    /**
     * Field order must match writeToParcel. The list is created before readList fills it, so a
     * restored visit always holds a list, possibly an empty one.
     */
    public ErVisit(Parcel in) {
        super(in);
        claimNumber = in.readString();
        providerNpi = in.readString();
        facilityNpi = in.readString();
        principalDiagnosis = in.readParcelable(PrincipalDiagnosis.class.getClassLoader());
        admittingDiagnosis = in.readParcelable(AdmittingDiagnosis.class.getClassLoader());
        serviceProviders = new ArrayList<>();
        in.readList(serviceProviders, ServiceProvider.class.getClassLoader());
        billablePeriod = in.readParcelable(BillablePeriod.class.getClassLoader());
    }

    public ErVisit() {

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(claimNumber);
        dest.writeString(providerNpi);
        dest.writeString(facilityNpi);
        dest.writeParcelable(principalDiagnosis, flags);
        dest.writeParcelable(admittingDiagnosis, flags);
        dest.writeList(serviceProviders);
        dest.writeParcelable(billablePeriod, flags);
    }

    /**
     * Reads billablePeriod through the getter, so a visit with no period yet compares as the
     * placeholder period.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ErVisit)) {
            return false;
        }
        ErVisit other = (ErVisit) obj;
        return new EqualsBuilder()
            .append(claimNumber, other.claimNumber)
            .append(source, other.source)
            .append(principalDiagnosis, other.principalDiagnosis)
            .append(getBillablePeriod().end, other.getBillablePeriod().end)
            .append(getBillablePeriod().start, other.getBillablePeriod().start)
            .isEquals();
    }

    /**
     * Must use the same fields as equals; like equals it reads billablePeriod through the getter.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder()
            .append(claimNumber)
            .append(source)
            .append(principalDiagnosis)
            .append(getBillablePeriod().end)
            .append(getBillablePeriod().start)
            .toHashCode();
    }

    /**
     * Takes only the error flag and private state from source; claim, diagnosis, provider and
     * period data stay as they are.
     */
    public void copyAnnotatedFieldsOnlyFrom(ErVisit source) {
        setInError(source.getInError());
        setPrivateState(source.getPrivateState());
    }

    /**
     * Deep copy through a JSON round trip with the given Gson; a placeholder period the getter has
     * already created is copied too.
     */
    public ErVisit clone(Gson gson) {
        return gson.fromJson(gson.toJson(this), ErVisit.class);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public AdmittingDiagnosis getAdmittingDiagnosis() {
        return admittingDiagnosis;
    }

    public String getClaimNumber() {
        return claimNumber;
    }

    public String getFacilityNpi() {
        return facilityNpi;
    }

    public PrincipalDiagnosis getPrincipalDiagnosis() {
        return principalDiagnosis;
    }

    public String getProviderNpi() {
        return providerNpi;
    }

    public void setAdmittingDiagnosis(AdmittingDiagnosis admittingDiagnosis) {
        this.admittingDiagnosis = admittingDiagnosis;
    }

    public void setBillablePeriod(BillablePeriod billablePeriod) {
        this.billablePeriod = billablePeriod;
    }

    public void setClaimNumber(String claimNumber) {
        this.claimNumber = claimNumber;
    }

    public void setFacilityNpi(String facilityNpi) {
        this.facilityNpi = facilityNpi;
    }

    public void setPrincipalDiagnosis(PrincipalDiagnosis principalDiagnosis) {
        this.principalDiagnosis = principalDiagnosis;
    }

    public void setProviderNpi(String providerNpi) {
        this.providerNpi = providerNpi;
    }

    public void setServiceProviders(List<ServiceProvider> serviceProviders) {
        this.serviceProviders = serviceProviders;
    }

    /**
     * Builds a new list on each call, provider NPI first and then facility NPI, skipping null or
     * empty values. For example, providerNpi "" with facilityNpi set gives a one-element list
     * holding the facility NPI, and with neither set the list is empty.
     */
    @Override
    public List<String> getNpis() {
        List<String> npis = new ArrayList<>();
        if (!TextUtils.isEmpty(providerNpi)) {
            npis.add(providerNpi);
        }
        if (!TextUtils.isEmpty(facilityNpi)) {
            npis.add(facilityNpi);
        }
        return npis;
    }
}
