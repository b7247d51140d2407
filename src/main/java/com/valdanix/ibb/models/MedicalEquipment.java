/*
 * Holds one equipment entry from a claim: the equipment text, a code, the principal diagnosis, the
 * serviced period and the supplier NPI, on top of the shared fields of CommonModelData. It moves
 * between Android components as a Parcelable, writing its own fields after the superclass part in
 * a fixed order, and it is deep-copied through a Gson round trip. Equality and hashing treat two
 * entries as the same item when equipment, source, diagnosis and period dates agree, so matching
 * entries from different claims collapse in hash-based collections. Through the Npi interface it
 * reports its supplier NPI.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.valdanix.ibb.api.models.eob.ServicedPeriod;
import com.valdanix.ibb.api.models.valdanix_services.Npi;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class MedicalEquipment extends CommonModelData implements Parcelable , SortableServicedPeriod, Npi {
    @Expose
    private PrincipalDiagnosis    principalDiagnosis;
    @Expose
    private String                claimNumber;
    @Expose
    private String                code;
    @Expose
    private String                equipment;
    @Expose
    private ServicedPeriod servicedPeriod;
    @Expose
    private String supplierNpi;

    public MedicalEquipment() {
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them, after the superclass has
     * consumed its own part. Reordering either side shifts every later value.
     */
    public MedicalEquipment(Parcel in) {
        super(in);
        claimNumber         = in.readString();
        equipment           = in.readString();
        // Nested parcelables are read with their own class loaders so Android can rebuild those
        // types. A null written earlier comes back as null.
        principalDiagnosis  = in.readParcelable(PrincipalDiagnosis.class.getClassLoader());
        servicedPeriod      = in.readParcelable(ServicedPeriod.class.getClassLoader());
        supplierNpi = in.readString();
        code = in.readString();

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(claimNumber);
        dest.writeString(equipment);
        dest.writeParcelable(principalDiagnosis, flags);
        dest.writeParcelable(servicedPeriod, flags);
        dest.writeString(supplierNpi);
        dest.writeString(code);
    }

    public static final Parcelable.Creator<MedicalEquipment> CREATOR = new Parcelable.Creator<MedicalEquipment>() {
        @Override
        public MedicalEquipment createFromParcel(Parcel in) {
            return new MedicalEquipment(in);
        }

        @Override
        public MedicalEquipment[]                                                                     newArray(int size) {
            return new MedicalEquipment[size];
        }
    };

    @Override
    public ServicedPeriod getServicedPeriod() {
        // A null period is replaced by one whose start and end are both 1930-01-01, and that
        // object is stored in the field. After any call here, including calls made through equals
        // or hashCode, the entry carries this placeholder into later parceling and JSON output.
        // Two entries without periods therefore match on dates.
        if (servicedPeriod == null) {
            servicedPeriod                 = new ServicedPeriod();
            servicedPeriod.start = "1930-01-01";
            servicedPeriod.end   = "1930-01-01";
        }
        return servicedPeriod;
    }

    /**
     * Two entries are equal when equipment, source, diagnosis and period dates match. Claim
     * number, code and supplier NPI are ignored. The period is read through the getter, so a
     * missing period compares as the placeholder.
     */
    @Override
    public boolean equals(Object o) {
        // Returns false for null and for objects of other classes. Subclasses pass the instanceof
        // check.
        if (!(o instanceof MedicalEquipment)) return false;
        MedicalEquipment other = (MedicalEquipment) o;
        return new EqualsBuilder()
                .append(this.equipment, other.equipment)
                .append(this.source, other.source)
                .append(this.principalDiagnosis, other.principalDiagnosis)
                .append(getServicedPeriod().end, other.getServicedPeriod().end)
                .append(getServicedPeriod().start, other.getServicedPeriod().start)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Uses the same five values as equals, so equal entries always hash alike. Like equals, it
        // fills in a missing period before reading the dates.
        return new HashCodeBuilder()
                .append(this.equipment)
                .append(this.source)
                .append(this.principalDiagnosis)
                .append(getServicedPeriod().end)
                .append(getServicedPeriod().start)
                .toHashCode();


    }

    /**
     * Copies only the private state and the inError flag from the other entry. Equipment, code,
     * diagnosis, period and NPI keep their current values.
     */
    public void copyAnnotatedFieldsOnlyFrom(MedicalEquipment other) {
        setPrivateState(other.getPrivateState());
        setInError(other.inError);
    }

    /**
     * Serializes this entry to JSON and parses the result into a new object, so the nested
     * diagnosis and period become fresh objects. Which fields survive the round trip depends on
     * how the supplied Gson is configured, for example whether it honours Expose.
     */
    public MedicalEquipment clone(Gson myGson) {
        String json = myGson.toJson(this);
        return myGson.fromJson(json, MedicalEquipment.class);
    }

    /**
     * Builds a new list on each call. It holds the supplier NPI when that is neither null nor
     * empty, and is empty otherwise, never null.
     */
    @Override
    public List<String> getNpis() {
        List<String> npis = new ArrayList<>();
        if (!TextUtils.isEmpty(supplierNpi)) {
            npis.add(supplierNpi);
        }
        return npis;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getClaimNumber() {
        return claimNumber;
    }

    public String getCode() {
        return code;
    }

    public String getEquipment() {
        return equipment;
    }

    public PrincipalDiagnosis getPrincipalDiagnosis() {
        return principalDiagnosis;
    }

    public String getSupplierNpi() {
        return supplierNpi;
    }

    public void setClaimNumber(String claimNumber) {
        this.claimNumber = claimNumber;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setEquipment(String equipment) {
        this.equipment = equipment;
    }

    public void setPrincipalDiagnosis(PrincipalDiagnosis principalDiagnosis) {
        this.principalDiagnosis = principalDiagnosis;
    }

    public void setServicedPeriod(
            ServicedPeriod servicedPeriod) {
        this.servicedPeriod = servicedPeriod;
    }

    public void setSupplierNpi(String supplierNpi) {
        this.supplierNpi = supplierNpi;
    }
}
