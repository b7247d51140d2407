/*
 * Describes one condition or procedure entry: the code and standard, display names, a found flag,
 * warnings, CVX code and descriptions, plus an id, date and source. Gson maps the snake_case JSON
 * keys onto fields through SerializedName. Equality and hashing depend only on the code, so
 * entries with the same code collapse into one in sets and maps whatever their other fields hold.
 * It moves through Parcels with all fifteen fields in a fixed order shared by the Parcel
 * constructor and writeToParcel.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.valdanix.ibb.api.models.ConditionWarning;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ConditionsProcedures implements Parcelable {
    @Expose
    private String id;

    @Expose
    private String date;

    @Expose
    private String code;

    @Expose
    private String source;

    @Expose
    @SerializedName("standard")
    private String standard;

    @Expose
    @SerializedName("a_code")
    private String aCode;

    @Expose
    @SerializedName("display_name")
    private String displayText;

    @Expose
    @SerializedName("display_type")
    private String displayType;

    @Expose
    @SerializedName("found")
    private Boolean found;

    @Expose
    @SerializedName("api_type")
    private String apiType;

    /**
     * May be null when the object is built by a constructor or from JSON without this key; only
     * unparceling guarantees a list.
     */
    @Expose
    @SerializedName("warnings")
    private List<ConditionWarning> warnings;

    @Expose
    @SerializedName("display_short_name")
    private String displayShortText;


    @Expose
    @SerializedName("cvx_code")
    private String cvxCode;

    @Expose
    @SerializedName("cvx_short_description")
    private String cvxShortDescription;

    @Expose
    @SerializedName("cvx_long_description")
    private String cvxLongDescription;

    public ConditionsProcedures() {

    }

    /**
     * A code alone is enough to build a value that equals any entry with the same code, since
     * equals looks at nothing else.
     */
    public ConditionsProcedures(String code) {
        this.code = code;
    }

    /**
     * Sets the record fields only; the display text, found flag, warnings and CVX fields stay
     * null.
     */
    public ConditionsProcedures(String id, String date, String code, String standard, String source) {
        this.id = id;
        this.date = date;
        this.code = code;
        this.standard = standard;
        this.source = source;
    }

    public String getDate() {
        if (date != null && date.length() >= 10) {
        }
        return date;
    }

    public ConditionsProcedures(Parcel in) {
        // Reads fields in the order writeToParcel writes them, which is not the declaration order:
        // the code and display fields come first, and id, date, source, aCode and cvxCode come at
        // the end.
        code = in.readString();
        displayText = in.readString();
        standard = in.readString();
        displayType = in.readString();
        // readValue gives back null when found was null, so the flag keeps three states: true,
        // false or unknown.
        found = (Boolean) in.readValue(Boolean.class.getClassLoader());
        apiType = in.readString();
        // A fresh list is filled in place, so warnings is never null after unparceling.
        warnings = new ArrayList<ConditionWarning>();
        in.readList(warnings, ConditionWarning.class.getClassLoader());
        displayShortText = in.readString();
        cvxShortDescription = in.readString();
        cvxLongDescription = in.readString();
        id = in.readString();
        date = in.readString();
        source = in.readString();
        aCode = in.readString();
        cvxCode = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(displayText);
        dest.writeString(standard);
        dest.writeString(displayType);
        dest.writeValue(found);
        dest.writeString(apiType);
        // writeList stores each warning through writeValue, so ConditionWarning must be a type
        // Parcel can write, such as a Parcelable.
        dest.writeList(warnings);
        dest.writeString(displayShortText);
        dest.writeString(cvxShortDescription);
        dest.writeString(cvxLongDescription);
        dest.writeString(id);
        dest.writeString(date);
        dest.writeString(source);
        dest.writeString(aCode);
        dest.writeString(cvxCode);
    }

    @Override
    public boolean equals(Object obj) {
        // Only code is compared, and two entries with null codes are equal; hashCode below also
        // uses only code.
        if (obj instanceof ConditionsProcedures) {
            ConditionsProcedures otherCondition = (ConditionsProcedures) obj;
            return new EqualsBuilder()
                    .append(code, otherCondition.code)
                    .isEquals();
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(code)
                .toHashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * getACode and getaCode read the same field, and setACode and setaCode both write it.
     */
    public String getACode() {
        return aCode;
    }

    public String getApiType() {
        return apiType;
    }

    public String getCode() {
        return code;
    }

    public String getCvxCode() {
        return cvxCode;
    }

    public String getCvxLongDescription() {
        return cvxLongDescription;
    }

    public String getCvxShortDescription() {
        return cvxShortDescription;
    }

    public String getDisplayShortText() {
        return displayShortText;
    }

    public String getDisplayText() {
        return displayText;
    }

    public String getDisplayType() {
        return displayType;
    }

    public Boolean getFound() {
        return found;
    }

    public String getId() {
        return id;
    }

    public String getSource() {
        return source;
    }

    public String getStandard() {
        return standard;
    }

    public List<ConditionWarning> getWarnings() {
        return warnings;
    }

    public String getaCode() {
        return this.aCode;
    }

    public void setACode(String aCode) {
        this.aCode = aCode;
    }

    public void setApiType(String apiType) {
        this.apiType = apiType;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setCvxCode(String cvxCode) {
        this.cvxCode = cvxCode;
    }

    public void setCvxLongDescription(String cvxLongDescription) {
        this.cvxLongDescription = cvxLongDescription;
    }

    public void setCvxShortDescription(String cvxShortDescription) {
        this.cvxShortDescription = cvxShortDescription;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDisplayShortText(String displayShortText) {
        this.displayShortText = displayShortText;
    }

    public void setDisplayText(String displayText) {
        this.displayText = displayText;
    }

    public void setDisplayType(String displayType) {
        this.displayType = displayType;
    }

    public void setFound(Boolean found) {
        this.found = found;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setStandard(String standard) {
        this.standard = standard;
    }

    public void setWarnings(List<ConditionWarning> warnings) {
        this.warnings = warnings;
    }

    public void setaCode(String aCode) {
        this.aCode = aCode;
    }

    public static final Creator<ConditionsProcedures> CREATOR
            = new Creator<ConditionsProcedures>() {
        public ConditionsProcedures createFromParcel(Parcel in) {
            return new ConditionsProcedures(in);
        }

        public ConditionsProcedures[] newArray(int size) {
            return new ConditionsProcedures[size];
        }
    };
}
