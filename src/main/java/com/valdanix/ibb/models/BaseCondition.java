/*
 * Models one condition (code, name, coding standard, period, presence and side-effect flags, and a
 * list of warnings) on top of CommonModelData, for Gson and Parcel transport. The Parcel
 * constructor and writeToParcel let the superclass handle its own section first, then this class's
 * fields in a fixed order. equals and hashCode use standard, code, name, period bounds and model
 * type. A missing period is replaced by a stored placeholder.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.ConditionWarning;
import com.valdanix.ibb.api.models.eob.BillablePeriod;

import java.util.ArrayList;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class BaseCondition extends CommonModelData implements Parcelable {

public BaseCondition() {
}

public BaseCondition(Api.ModelType type) {
	super(type);
}

public BaseCondition(String source, Api.ModelType type, String code, Api.Standard standard, BillablePeriod billablePeriod){
	super(null, null, source, type);
	this.code=code;
	this.standard=standard;
	this.billablePeriod=billablePeriod;
}

public BaseCondition(String source, Api.ModelType type, String code, String name, Api.Standard standard, BillablePeriod billablePeriod){
	super(null, null, source, type);
	this.code=code;
	this.name=name;
	this.standard=standard;
	this.billablePeriod=billablePeriod;
}

public BaseCondition(Parcel in) {
    // super(in) must come first because writeToParcel writes the superclass section before this
    // class's fields. The remaining reads follow the write order exactly.
    super(in);
	code = in.readString();
	name = in.readString();
	hasSideEffects = in.readString();
    standard = in.readParcelable(Api.Standard.class.getClassLoader());
	billablePeriod = in.readParcelable(BillablePeriod.class.getClassLoader());
	conditionPresent = in.readString();
	// readList fills an existing list, so one is created here. A list that was null when written
	// comes back empty rather than null.
	warnings = new ArrayList<>();
	in.readList(warnings, ConditionWarning.class.getClassLoader());
}

@Override
public void writeToParcel(Parcel dest, int flags) {
	super.writeToParcel(dest, flags);
	dest.writeString(code);
	dest.writeString(name);
	dest.writeString(hasSideEffects);
	dest.writeParcelable(standard, flags);
	dest.writeParcelable(billablePeriod, flags);
	dest.writeString(conditionPresent);
	dest.writeList(warnings);
}

@Expose protected String name;
@Expose protected Api.Standard standard;
@Expose protected String code;
@Expose protected BillablePeriod billablePeriod;
@Expose protected String conditionPresent = HMContext.TRUE;
@Expose protected String hasSideEffects = HMContext.FALSE;
@Expose protected ArrayList<ConditionWarning> warnings;

public BillablePeriod getBillablePeriod() {
	// A null period becomes a stored 1930-01-01 to 1930-01-01 placeholder. Calling equals or
	// hashCode can therefore change what writeToParcel later emits.
	if (billablePeriod == null){
		billablePeriod = new BillablePeriod();
		billablePeriod.start = "1930-01-01";
		billablePeriod.end = "1930-01-01";
	}
	return billablePeriod;
}

@Override
public String getInError(){
	// Null reads as HMContext.FALSE. The setter stores whatever it receives, including null.
	if (inError == null){
		return HMContext.FALSE;
	}
	return inError;
}

@Override
public void setInError(String inError){
	this.inError = inError;
}

public String getHasSideEffects() {
	// Null reads as HMContext.FALSE, which matches the field's initial value.
	return hasSideEffects == null ? HMContext.FALSE : hasSideEffects;
}


@Override
public boolean equals(Object o) {
	// Anything that is not a BaseCondition is unequal; a null period is compared as the getter's
	// placeholder.
	if (this == o) {
		return true;
	}
	if (!(o instanceof BaseCondition)) {
		return false;
	}
	BaseCondition bc = (BaseCondition) o;
	return new EqualsBuilder()
		.append(standard, bc.standard)
		.append(code, bc.code)
		.append(name, bc.name)
		.append(getBillablePeriod().end, bc.getBillablePeriod().end)
		.append(getBillablePeriod().start, bc.getBillablePeriod().start)
		.append(type, bc.type)
		.isEquals();
}

@Override
public int hashCode() {
	// Uses the same six values as equals, so equal conditions always hash alike. Like equals, it
	// may store the placeholder period.
	return new HashCodeBuilder()
		.append(standard)
		.append(name)
		.append(code)
		.append(getBillablePeriod().end)
		.append(getBillablePeriod().start)
		.append(type)
		.toHashCode();
}

public String getCode() {
	return code;
}

public String getConditionPresent() {
	return conditionPresent;
}

public String getName() {
	return name;
}

public Api.Standard getStandard() {
	return standard;
}

public ArrayList<ConditionWarning> getWarnings() {
	return warnings;
}

public void setBillablePeriod(BillablePeriod billablePeriod) {
	this.billablePeriod = billablePeriod;
}

public void setCode(String code) {
	this.code = code;
}

public void setConditionPresent(String conditionPresent) {
	this.conditionPresent = conditionPresent;
}

public void setHasSideEffects(String hasSideEffects) {
	this.hasSideEffects = hasSideEffects;
}

public void setName(String name) {
	this.name = name;
}

public void setStandard(Api.Standard standard) {
	this.standard = standard;
}

public void setWarnings(ArrayList<ConditionWarning> warnings) {
	this.warnings = warnings;
}

/**
 * Objects unparcelled through this creator are MedicareCondition instances, built by that class's
 * Parcel constructor.
 */
public static final Creator CREATOR = new Creator() {
	@Override
	public MedicareCondition createFromParcel(Parcel in) {
		return new MedicareCondition(in);
	}

	@Override
	public MedicareCondition[] newArray(int size) {
		return new MedicareCondition[size];
	}
};

@Override
public int describeContents() {
	return 0;
}

}
