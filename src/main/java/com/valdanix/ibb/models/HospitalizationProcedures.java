/*
 * Holds one procedure line of a hospital claim: procedure name and code, claim number, provider
 * NPI, principal diagnosis and a serviced period exposed through SortableServicedPeriod. It is
 * parceled as an element of Hospitalization's procedure list, and its Parcel constructor reads the
 * fields in the order writeToParcel writes them. getServicedPeriod stores a placeholder period
 * when none is set, and getNpis exposes the provider NPI to the Npi interface.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.valdanix.ibb.api.models.eob.ServicedPeriod;
import com.valdanix.ibb.api.models.valdanix_services.Npi;

import java.util.ArrayList;
import java.util.List;

public class HospitalizationProcedures implements Parcelable, SortableServicedPeriod, Npi {
    @Expose
    private PrincipalDiagnosis principalDiagnosis;
    @Expose
    private ServicedPeriod servicedPeriod;
    @Expose
    private String claimNumber;
    @Expose
    private String procedure;
    @Expose
    private String procedureCode;
    @Expose
    private String providerNpi;

    public HospitalizationProcedures(){}

    /**
     * An unset period is replaced by one whose start and end are the same fixed early date. It is
     * stored, so it is written out the next time the record is parceled.
     */
    public ServicedPeriod getServicedPeriod() {
        if (servicedPeriod == null) {
            servicedPeriod = new ServicedPeriod();
            servicedPeriod.start = "1930-01-01";
            servicedPeriod.end = "1930-01-01";
        }
        return servicedPeriod;
    }

    public String getClaimNumber() {
        return claimNumber;
    }

    public PrincipalDiagnosis getPrincipalDiagnosis() {
        return principalDiagnosis;
    }

    public String getProcedure() {
        return procedure;
    }

    public String getProcedureCode() {
        return procedureCode;
    }

    public String getProviderNpi() {
        return providerNpi;
    }

    public void setClaimNumber(String claimNumber) {
        this.claimNumber = claimNumber;
    }

    public void setPrincipalDiagnosis(PrincipalDiagnosis principalDiagnosis) {
        this.principalDiagnosis = principalDiagnosis;
    }

    public void setProcedure(String procedure) {
        this.procedure = procedure;
    }

    public void setProcedureCode(String procedureCode) {
        this.procedureCode = procedureCode;
    }

    public void setProviderNpi(String providerNpi) {
        this.providerNpi = providerNpi;
    }

    public void setServicedPeriod(ServicedPeriod servicedPeriod) {
        this.servicedPeriod = servicedPeriod;
    }


    /**
     * There is no superclass part, so reading starts directly with the four strings in
     * writeToParcel's order, then the diagnosis and period. A period parceled as null stays null
     * until getServicedPeriod is called.
     */
    public HospitalizationProcedures(Parcel in) {
        claimNumber = in.readString();
        procedure = in.readString();
        procedureCode = in.readString();
        providerNpi = in.readString();
        principalDiagnosis = in.readParcelable(PrincipalDiagnosis.class.getClassLoader());
        servicedPeriod = in.readParcelable(ServicedPeriod.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(claimNumber);
        dest.writeString(procedure);
        dest.writeString(procedureCode);
        dest.writeString(providerNpi);
        dest.writeParcelable(principalDiagnosis, flags);
        dest.writeParcelable(servicedPeriod, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public HospitalizationProcedures createFromParcel(Parcel in) {
            return new HospitalizationProcedures(in);
        }

        @Override
        public HospitalizationProcedures[] newArray(int size) {
            return new HospitalizationProcedures[size];
        }
    };

    @Override
    public List<String> getNpis() {
        // Returns zero or one entry: the provider NPI when it is neither null nor empty.
        List<String> npis = new ArrayList<>();
        if (!TextUtils.isEmpty(providerNpi)) {
            npis.add(providerNpi);
        }
        return npis;
    }
}
