/*
 * Holds one outpatient visit claim on top of data inherited from CommonModelData: claim number,
 * billing period, provider and facility NPIs, principal diagnosis and the list of billed services.
 * Two visits are equal when claim number, source and billing period start and end match, so sets
 * or maps merge copies of the same visit. getBillablePeriod and getOutpatientVisitsService never
 * return null and store their replacement in place, so reading them changes what a later parcel or
 * JSON write contains. Data crosses components by parcel in a fixed field order and by a Gson
 * round trip in clone.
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

public class OutpatientVisit extends CommonModelData implements Parcelable, SortableBillablePeriod, Npi {
    @Expose
    private String claimNumber;
    @Expose
    private BillablePeriod billablePeriod;
    @Expose
    private String providerNpi;
    @Expose
    private String facilityNpi;
    @Expose
    private PrincipalDiagnosis principalDiagnosis;
    @Expose
    private ArrayList<OutpatientVisitsService> outpatientVisitsService;
    /**
     * Neither exposed nor parceled, so it is lost in a parcel round trip and comes back false.
     */
    private boolean outpatientVisitType = false;

    public ArrayList<OutpatientVisitsService> getOutpatientVisitsService() {
        if(outpatientVisitsService==null){
            outpatientVisitsService = new ArrayList<>();
        }
        return outpatientVisitsService;
    }

    @Override
    public BillablePeriod getBillablePeriod() {
        // A missing period becomes a fixed default whose start and end are both 1930-01-01, so
        // callers always get dates to compare. The default is stored, so a later writeToParcel
        // writes it instead of null.
        if(billablePeriod == null){
            billablePeriod = new BillablePeriod();
            billablePeriod.start = "1930-01-01";
            billablePeriod.end = "1930-01-01";
        }
        return billablePeriod;
    }

    @Override
    public String getPrivateState() {
        return privateState;
    }

    @Override
    public void setPrivateState(String state) {
        privateState = state;
    }

    public OutpatientVisit() {

    }

    public OutpatientVisit(Parcel in) {
        // Superclass fields come first and billablePeriod last, mirroring writeToParcel step for
        // step. readList appends into the new list, so a null list written out arrives as an empty
        // list.
        super(in);
        claimNumber = in.readString();
        providerNpi = in.readString();
        facilityNpi = in.readString();
        principalDiagnosis = in.readParcelable(PrincipalDiagnosis.class.getClassLoader());
        outpatientVisitsService = new ArrayList<>();
        in.readList(outpatientVisitsService, OutpatientVisitsService.class.getClassLoader());
        billablePeriod = in.readParcelable(BillablePeriod.class.getClassLoader());

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(claimNumber);
        dest.writeString(providerNpi);
        dest.writeString(facilityNpi);
        dest.writeParcelable(principalDiagnosis, flags);
        dest.writeList(outpatientVisitsService);
        dest.writeParcelable(billablePeriod, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads the period through getBillablePeriod(), so a visit whose period is null compares as
     * the placeholder period.
     */
    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof OutpatientVisit)) return false;
        OutpatientVisit other = (OutpatientVisit) obj;
        return  new EqualsBuilder()
                .append(claimNumber, other.claimNumber)
                .append(source, other.source)
                .append(getBillablePeriod().end, other.getBillablePeriod().end)
                .append(getBillablePeriod().start, other.getBillablePeriod().start)
                .isEquals();
    }

    /**
     * Kept consistent with equals: same fields, the period also read through the getter.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(claimNumber)
                .append(source)
                .append(getBillablePeriod().end)
                .append(getBillablePeriod().start)
                .toHashCode();
    }

    /**
     * Copies only the error flag and private state; the fields equals compares are untouched, so
     * the two visits stay as equal or unequal as before.
     */
    public void copyAnnotatedFieldsOnlyFrom(OutpatientVisit outpatientVisit) {
        setInError(outpatientVisit.getInError());
        setPrivateState(outpatientVisit.getPrivateState());
    }

    public OutpatientVisit clone(Gson gsonParser) {
        // Copies through JSON; the copy holds only the fields gsonParser writes, and the rest keep
        // their defaults.
        return gsonParser.fromJson(gsonParser.toJson(this), OutpatientVisit.class);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public OutpatientVisit createFromParcel(Parcel in) {
            return new OutpatientVisit(in);
        }

        @Override
        public OutpatientVisit[] newArray(int size) {
            return new OutpatientVisit[size];
        }
    };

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

    public boolean isOutpatientVisitType() {
        return outpatientVisitType;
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

    public void setOutpatientVisitType(boolean outpatientVisitType) {
        this.outpatientVisitType = outpatientVisitType;
    }

    public void setOutpatientVisitsService(ArrayList<OutpatientVisitsService> outpatientVisitsService) {
        this.outpatientVisitsService = outpatientVisitsService;
    }

    public void setPrincipalDiagnosis(PrincipalDiagnosis principalDiagnosis) {
        this.principalDiagnosis = principalDiagnosis;
    }

    public void setProviderNpi(String providerNpi) {
        this.providerNpi = providerNpi;
    }

    @Override
    public List<String> getNpis() {
        List<String> npis = new ArrayList<>();
        if(!TextUtils.isEmpty(facilityNpi)){
            npis.add(facilityNpi);
        }
        if(!TextUtils.isEmpty(providerNpi)){
            npis.add(providerNpi);
        }
        return npis;
    }
}
