/*
 * Holds one procedure-code record: the code, its set and version, validity dates and descriptive
 * terms of several lengths. It can be passed between Android components as a Parcelable, but only
 * the code, sub-type, consumer-friendly text and the two dates cross the parcel. The static
 * helpers classify a code by its leading characters or numeric range. They map that class to a
 * string resource label, and the HCPCS case is checked first.
 */
package com.valdanix.ibb.database;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.valdanix.iBlueButton.R;

import java.util.Date;

public class Cpt implements Parcelable {

    private String code;
    private String codeVersion;
    private String codeSubType;
    private String codeSet;
    private Boolean active;
    private String shortTerm;
    private Date codeStart;

    private Date codeEnd;
    private String mediumTerm;
    private String consumerFriendly;
    private String longTerm;
    public static String CPT_HCPCS_TYPE_II = "2";
    public static final String FIELD_CODE = "code";

    /**
     * Argument order differs from field order: the terms come as medium, short, long, then
     * consumer-friendly.
     */
    public Cpt(String code, String codeVersion, String codeSubType, String codeSet, Boolean active, Date codeStart, Date codeEnd, String mediumTerm, String shortTerm, String longTerm, String consumerFriendly) {

        this.code = code;
        this.codeVersion = codeVersion;
        this.codeSubType = codeSubType;
        this.codeSet = codeSet;
        this.active = active;
        this.codeStart = codeStart;
        this.codeEnd = codeEnd;
        this.mediumTerm = mediumTerm;
        this.shortTerm = shortTerm;
        this.longTerm = longTerm;
        this.consumerFriendly = consumerFriendly;

    }

    public Cpt(){};


    /**
     * Reads in exactly the order writeToParcel writes. codeVersion, codeSet, active and the short,
     * medium and long terms are left null on the rebuilt object.
     */
    public Cpt(Parcel in) {
        code = in.readString();
        codeSubType = in.readString();
        consumerFriendly = in.readString();
        codeStart = (Date) in.readSerializable();
        codeEnd = (Date) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(codeSubType);
        dest.writeString(consumerFriendly);
        // Either date may be null and comes back null.
        dest.writeSerializable(codeStart);
        dest.writeSerializable(codeEnd);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * True when the first three characters are "992" or "994", e.g. "99213". A code shorter than
     * three characters throws StringIndexOutOfBoundsException.
     */
    private static boolean isVisitTypeLocal(String code) {

        boolean isVisit = false;
        String code3 = (String) code.subSequence(0,3);
        if(code3.equals("992") || code3.equals("994")){
            isVisit = true;
        }
        return isVisit;
    }
    /**
     * Applies the same "992"/"994" prefix test as isVisitTypeLocal.
     */
    private static boolean isServiceTypeLocal(String code) {

        boolean isVisit = false;
        String code3 = (String) code.subSequence(0,3);
        if(code3.equals("992") || code3.equals("994")){
            isVisit = true;
        }
        return isVisit;
    }
    /**
     * Case-sensitive check that the first character is "G", e.g. "G0101". An empty code throws.
     */
    private static boolean isServiceProcedureTypeLocal(String code) {

        boolean isService = false;
        String code1 = (String) code.subSequence(0,1);
        if(code1.equals("G")){
            isService = true;
        }
        return isService;
    }


    /**
     * The whole code must parse as an int in 70000 to 79999, so "71046" is true. A non-numeric
     * code such as "G0101" throws inside the try, which is caught, so the result is false.
     */
    private static boolean isDiagnosticImagingTypeLocal(String code) {

        boolean isDiagnosticImagingtype = false;

        try {
            int imagingCode = Integer.parseInt(code);
            if(imagingCode >= 70000 && imagingCode < 80000){
                isDiagnosticImagingtype = true;
            }

        }catch(Exception e){

        }

        return isDiagnosticImagingtype;
    }



    /**
     * Returns the first of consumer-friendly, medium and short text that is non-null and not just
     * whitespace. It falls back to the code, which itself may be null.
     */
    public String getBestText() {
        if (getConsumerFriendly() != null && getConsumerFriendly().trim().length() > 0) {
            return getConsumerFriendly();
        } else if (getMediumTerm() != null && getMediumTerm().trim().length() > 0) {
            return getMediumTerm();
        } else if (getShortTerm() != null && getShortTerm().trim().length() > 0) {
            return getShortTerm();
        } else {
            return getCode();
        }
    }



    /**
     * Classification happens only when the label equals "hcpcs" ignoring case and the code is
     * non-empty. The checks run in order: imaging range, "G" prefix, "992"/"994" prefix. "99213"
     * gives service_lbl, because it is numeric but outside 70000 to 79999. A short code such as
     * "12" reaches the prefix test and throws.
     */
    public static int getLabel(String code, String codeTableVersionLabel){


        if(!TextUtils.isEmpty(codeTableVersionLabel) && codeTableVersionLabel.equalsIgnoreCase("hcpcs") && !TextUtils.isEmpty(code)) {
            if (Cpt.isDiagnositcImagingType(code)) {
                return R.string.diagnostic_imaging_lbl;
            } else if (Cpt.isServiceProcedureType(code)) {
                return R.string.procedure_service_lbl;
            } else if (Cpt.isServiceType(code)) {
                return R.string.service_lbl;
            }
        }
        return R.string.procedure_lbl;
    }

    public static boolean isVisitType(String code) {
        return isVisitTypeLocal(code);
    }


    public static boolean isServiceProcedureType(String code) {
        return isServiceProcedureTypeLocal(code);
    }



    public static boolean isDiagnositcImagingType(String code) {
        return isDiagnosticImagingTypeLocal(code);
    }

    public static boolean isServiceType(String code) {
        return isServiceTypeLocal(code);
    }

    /**
     * Same gate and order as getLabel, except the third check labels "992"/"994" codes as visit
     * type.
     */
    public static int getOutpatientVisitServiceLabel(String code, String codeTableVersionLabel) {
        if(!TextUtils.isEmpty(codeTableVersionLabel) && codeTableVersionLabel.equalsIgnoreCase("hcpcs") && !TextUtils.isEmpty(code)) {
            if (Cpt.isDiagnositcImagingType(code)) {
                return R.string.diagnostic_imaging_lbl;
            } else if (Cpt.isServiceProcedureType(code)) {
                return R.string.procedure_service_lbl;
            } else if (Cpt.isVisitType(code)) {
                return R.string.visit_type_lbl;
            }
        }
        return R.string.procedure_lbl;
    }




    /**
     * Android uses this to rebuild Cpt objects, and arrays of them, from a Parcel through the
     * Parcel constructor.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public Cpt createFromParcel(Parcel in) {
            return new Cpt(in);
        }

        @Override
        public Cpt[] newArray(int size) {
            return new Cpt[size];
        }
    };

    /**
     * active is a boxed Boolean and may be null, so unboxing it without a check can throw.
     */
    public Boolean getActive() {
        return active;
    }

    public String getCode() {
        return code;
    }

    public Date getCodeEnd() {
        return codeEnd;
    }

    public String getCodeSet() {
        return codeSet;
    }

    public Date getCodeStart() {
        return codeStart;
    }

    public String getCodeSubType() {
        return codeSubType;
    }

    public String getCodeVersion() {
        return codeVersion;
    }

    public String getConsumerFriendly() {
        return consumerFriendly;
    }

    public String getLongTerm() {
        return longTerm;
    }

    public String getMediumTerm() {
        return mediumTerm;
    }

    public String getShortTerm() {
        return shortTerm;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setCodeEnd(Date codeEnd) {
        this.codeEnd = codeEnd;
    }

    public void setCodeSet(String codeSet) {
        this.codeSet = codeSet;
    }

    public void setCodeStart(Date codeStart) {
        this.codeStart = codeStart;
    }

    public void setCodeSubType(String codeSubType) {
        this.codeSubType = codeSubType;
    }

    public void setCodeVersion(String codeVersion) {
        this.codeVersion = codeVersion;
    }

    public void setConsumerFriendly(String consumerFriendly) {
        this.consumerFriendly = consumerFriendly;
    }

    public void setLongTerm(String longTerm) {
        this.longTerm = longTerm;
    }

    public void setMediumTerm(String mediumTerm) {
        this.mediumTerm = mediumTerm;
    }

    public void setShortTerm(String shortTerm) {
        this.shortTerm = shortTerm;
    }
}
