/*
 * Holds one hospital stay claim: claim number, billable period, facility and admitting physician
 * NPIs, principal and admitting diagnoses, procedure lines and conditions. It is moved as a
 * Parcel, whose constructor reads the superclass part and then every field in the exact order
 * writeToParcel writes them, and it is copied through a Gson JSON round trip. The lazy getters
 * return empty lists and a placeholder billable period instead of null. equals and hashCode
 * identify a stay by claim number and period dates alone, and getNpis gives the facility and
 * physician NPIs to the Npi interface.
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

public class Hospitalization extends CommonModelData implements Parcelable, SortableBillablePeriod, Npi {

    private static final String TAG = "Hospitalization";

    private PrincipalDiagnosis principalDiagnosis;
    @Expose
    private AdmittingDiagnosis admittingDiagnosis;
    @Expose
    private ArrayList<HospitalizationProcedures> hospitalizationProcedures;
    @Expose
    private BillablePeriod billablePeriod;
    @Expose
    private String facilityNpi;
    @Expose
    private String claimNumber;
    @Expose
    private String admittingPhysicianNpi;
    @Expose
    private ArrayList<Condition> condition;

    public Hospitalization(){}

    /**
     * Creates and stores an empty list on first use, so callers get a list they can add to and
     * never null.
     */
    public ArrayList<HospitalizationProcedures> getHospitalizationProcedures() {
        if (hospitalizationProcedures == null) {
            hospitalizationProcedures = new ArrayList<>();
        }
        return hospitalizationProcedures;
    }

    /**
     * An unset period becomes a stored period whose start and end are one fixed early date. It
     * then travels with the record when parceled or copied.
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
     * Returns the condition field, creating and storing an empty list first if it is null.
     */
    public ArrayList<Condition> getConditions() {
        if (condition == null) {
            condition = new ArrayList<>();
        }
        return condition;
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

    /**
     * Returns the admitting physician NPI, since this class has no providerNpi field. getNpis
     * reports the facility NPI as well.
     */
    public String getProviderNpi() {
        return admittingPhysicianNpi;
    }

    public void setAdmittingDiagnosis(AdmittingDiagnosis admittingDiagnosis) {
        this.admittingDiagnosis = admittingDiagnosis;
    }

    public void setAdmittingPhysicianNpi(String admittingPhysicianNpi) {
        this.admittingPhysicianNpi = admittingPhysicianNpi;
    }

    public void setBillablePeriod(BillablePeriod billablePeriod) {
        this.billablePeriod = billablePeriod;
    }

    public void setClaimNumber(String claimNumber) {
        this.claimNumber = claimNumber;
    }

    public void setFacilityNpi(String npi) {
        this.facilityNpi = npi;
    }

    public void setPrincipalDiagnosis(PrincipalDiagnosis principalDiagnosis) {
        this.principalDiagnosis = principalDiagnosis;
    }

    /**
     * Order must match writeToParcel: the strings claim, facility and physician; the principal and
     * then the admitting diagnosis; procedures; period; conditions. Lists written as null come
     * back empty.
     */
    public Hospitalization(Parcel in) {
        super(in);
        claimNumber = in.readString();
        facilityNpi = in.readString();
        admittingPhysicianNpi = in.readString();
        principalDiagnosis = in.readParcelable(PrincipalDiagnosis.class.getClassLoader());
        admittingDiagnosis = in.readParcelable(AdmittingDiagnosis.class.getClassLoader());
        hospitalizationProcedures = new ArrayList<>();
        in.readList(hospitalizationProcedures, HospitalizationProcedures.class.getClassLoader());
        billablePeriod = in.readParcelable(BillablePeriod.class.getClassLoader());
        condition = new ArrayList<>();
        in.readList(condition, Condition.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(claimNumber);
        dest.writeString(facilityNpi);
        dest.writeString(admittingPhysicianNpi);
        dest.writeParcelable(principalDiagnosis, flags);
        dest.writeParcelable(admittingDiagnosis, flags);
        dest.writeList(hospitalizationProcedures);
        dest.writeParcelable(billablePeriod, flags);
        dest.writeList(condition);
    }

    @Override
    public boolean equals(Object other) {
        // Reads billablePeriod through the getter, so an unset period on either side compares as
        // the getter's default.
        if(!(other instanceof Hospitalization)){
            return false;
        }
        Hospitalization o = (Hospitalization) other;
        // Diagnoses, procedures, NPIs and conditions take no part, so two records with the same
        // claim number and dates are equal however else they differ.
        return new EqualsBuilder()
                .append(claimNumber, o.claimNumber)
                .append(getBillablePeriod().start, o.getBillablePeriod().start)
                .append(getBillablePeriod().end, o.getBillablePeriod().end)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Uses the same three values as equals, so equal stays hash alike.
        return new HashCodeBuilder()
                .append(claimNumber)
                .append(getBillablePeriod().start)
                .append(getBillablePeriod().end)
                .toHashCode();
    }

    /**
     * Copy currently annotated fields from the other Hospitalization to this one.
     */
    public void copyAnnotatedFieldsOnlyFrom(Hospitalization other) {
        setPrivateState(other.getPrivateState());
        setInError(other.getInError());
        // Unlike HomeHealthCare, this also copies the billable period. It is read through the
        // getter, so a source without a period hands over its placeholder. The period object is
        // stored, not copied, so both records then share it.
        setBillablePeriod(other.getBillablePeriod());
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public Hospitalization createFromParcel(Parcel in) {
            return new Hospitalization(in);
        }

        @Override
        public Hospitalization[] newArray(int size) {
            return new Hospitalization[size];
        }
    };

    public Hospitalization clone(Gson gson) {
        // A deep copy made by a JSON round trip, carrying only what the given Gson serializes.
        String json = gson.toJson(this);
        Hospitalization mcopy = gson.fromJson(json, Hospitalization.class);
        return mcopy;
    }

    public List<String> getNpis() {
        // The facility NPI comes before the physician NPI, and each is skipped when null or empty.
        // The list therefore has zero to two entries, and a value present in both fields appears
        // twice.
        List<String> npis = new ArrayList<>();
        if (!TextUtils.isEmpty(facilityNpi)) {
            npis.add(facilityNpi);
        }
        if (!TextUtils.isEmpty(admittingPhysicianNpi)) {
            npis.add(admittingPhysicianNpi);
        }
        return npis;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
