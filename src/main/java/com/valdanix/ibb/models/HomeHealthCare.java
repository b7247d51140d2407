/*
 * Holds one home health care claim (claim number, billable period, principal diagnosis, provider
 * NPI and a list of service lines), moves it between Android components as a Parcel, and copies it
 * through a Gson JSON round trip. The Parcel constructor reads the superclass part and then each
 * field in exactly the order writeToParcel writes them, so the two must change together. When
 * unset, the service list getter returns an empty list and the period getter returns a placeholder
 * period, and equals and hashCode rely on that placeholder. getNpis supplies the provider NPI to
 * the Npi interface.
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

public class HomeHealthCare extends CommonModelData implements Parcelable, SortableBillablePeriod, Npi {
    @Expose
    private BillablePeriod billablePeriod;
    @Expose
    private String claimNumber;
    @Expose
    private PrincipalDiagnosis principalDiagnosis;
    @Expose
    private String providerNpi;
    @Expose
    private ArrayList<HomeHealthCareService> homeHealthCareServices;

    public HomeHealthCare(){}

    /**
     * Creates and stores an empty list on first use, so this never returns null and callers can
     * add to the returned list, which stays part of this record.
     */
    public ArrayList<HomeHealthCareService> getHomeHealthCareServices() {
        if (homeHealthCareServices == null) {
            homeHealthCareServices = new ArrayList<>();
        }
        return homeHealthCareServices;
    }

    /**
     * An unset period is replaced by a stored period whose start and end are the same fixed early
     * date. Once created it belongs to the record and is parceled and serialized with it.
     */
    public BillablePeriod getBillablePeriod() {
        if (billablePeriod == null) {
            billablePeriod = new BillablePeriod();
            billablePeriod.start = "1930-01-01";
            billablePeriod.end = "1930-01-01";
        }
        return billablePeriod;
    }

    public String getClaimNumber() {
        return claimNumber;
    }

    public PrincipalDiagnosis getPrincipalDiagnosis() {
        return principalDiagnosis;
    }

    public String getProviderNpi() {
        return providerNpi;
    }

    public void setBillablePeriod(BillablePeriod billablePeriod) {
        this.billablePeriod = billablePeriod;
    }

    public void setClaimNumber(String claimNumber) {
        this.claimNumber = claimNumber;
    }

    public void setHomeHealthCareServices(ArrayList<HomeHealthCareService> homeHealthCareServices) {
        this.homeHealthCareServices = homeHealthCareServices;
    }

    public void setPrincipalDiagnosis(PrincipalDiagnosis principalDiagnosis) {
        this.principalDiagnosis = principalDiagnosis;
    }

    public void setProviderNpi(String providerNpi) {
        this.providerNpi = providerNpi;
    }

    /**
     * The reads mirror writeToParcel: superclass, claim number, provider NPI, diagnosis, services,
     * period. A list written as null comes back empty, and a null period stays null until
     * getBillablePeriod fills it.
     */
    public HomeHealthCare(Parcel in) {
        super(in);
        claimNumber = in.readString();
        providerNpi = in.readString();
        principalDiagnosis = in.readParcelable(PrincipalDiagnosis.class.getClassLoader());
        homeHealthCareServices = new ArrayList<>();
        in.readList(homeHealthCareServices, HomeHealthCareService.class.getClassLoader());
        billablePeriod = in.readParcelable(BillablePeriod.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass part goes first because the matching constructor passes the Parcel to
        // super(in) before reading anything else.
        super.writeToParcel(dest, flags);
        dest.writeString(claimNumber);
        dest.writeString(providerNpi);
        dest.writeParcelable(principalDiagnosis, flags);
        dest.writeList(homeHealthCareServices);
        dest.writeParcelable(billablePeriod, flags);
    }

    @Override
    public boolean equals(Object other) {
        // Uses the getter rather than the billablePeriod field, so a record whose period was never
        // set or read compares as the placeholder period.
        if(!(other instanceof HomeHealthCare)){
            return false;
        }
        HomeHealthCare o = (HomeHealthCare) other;
        // Services and provider NPI take no part, so two records that differ only in service lines
        // or provider are equal.
        return new EqualsBuilder()
                .append(claimNumber, o.claimNumber)
                .append(source, o.source)
                .append(principalDiagnosis, o.principalDiagnosis)
                .append(getBillablePeriod().end, o.getBillablePeriod().end)
                .append(getBillablePeriod().start, o.getBillablePeriod().start)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes exactly the values equals compares, so equal records produce equal hash codes.
        return new HashCodeBuilder()
                .append(claimNumber)
                .append(source)
                .append(principalDiagnosis)
                .append(getBillablePeriod().end)
                .append(getBillablePeriod().start)
                .toHashCode();
    }

    /**
     * Copy currently annotated fields from the other home health care record to this one.
     */
    public void copyAnnotatedFieldsOnlyFrom(HomeHealthCare other) {
        // Copies only private state and in-error; this record's period and claim data are left
        // unchanged.
        setPrivateState(other.getPrivateState());
        setInError(other.getInError());
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public HomeHealthCare createFromParcel(Parcel in) {
            return new HomeHealthCare(in);
        }

        @Override
        public HomeHealthCare[] newArray(int size) {
            return new HomeHealthCare[size];
        }
    };

    public HomeHealthCare clone(Gson gson) {
        // A deep copy made by serializing to JSON and parsing it back. The copy shares no objects
        // with this record and holds only what the given Gson writes and reads.
        String json = gson.toJson(this);
        return  gson.fromJson(json, HomeHealthCare.class);
    }

    @Override
    public List<String> getNpis() {
        // Returns a new list with zero or one entry; a null or empty provider NPI is left out.
        List<String> npis = new ArrayList<>();
        if (!TextUtils.isEmpty(providerNpi)) {
            npis.add(providerNpi);
        }
        return npis;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
