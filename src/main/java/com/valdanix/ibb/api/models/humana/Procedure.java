/*
 * Gson-mapped procedure record with package-private fields and getters but no setters, so values
 * come from parsing or from code in this package. Field initializers give isPprivate and inError
 * false and type "procedure". These defaults hold whenever the parsed JSON has no key for them.
 */
package com.valdanix.ibb.api.models.humana;

import com.google.gson.annotations.Expose;
import com.valdanix.android.hxservices.public_models.fhirr2.Code;
import com.valdanix.ibb.api.models.eob.BillablePeriod;

public class Procedure {
    @Expose String id;
    @Expose Code code;
    @Expose String source;
    @Expose String name;
    @Expose Boolean isPprivate = false;
    @Expose Boolean inError = false;
    @Expose BillablePeriod performedPeriod;
    @Expose String status;
    @Expose String type = "procedure";

    public Boolean getInError() {
        return inError;
    }

    public Boolean getPprivate() {
        return isPprivate;
    }

    public BillablePeriod getPerformedPeriod() {
        return performedPeriod;
    }

    public Code getCode() {return code;}

    public String getId() {
        return id;
    }

    public String getSource() {
        return source;
    }

    public String getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}
