/*
 * Models one immunization (name, code and code system, coding standard, serviced period, reaction,
 * side-effect flag and NPIs) on top of CommonModelData, for Gson and Parcel transport.
 * writeToParcel emits the superclass section first, then its own fields in the order the Parcel
 * constructor reads them, and CREATOR rebuilds instances through that constructor.
 * getServicedPeriod lazily stores a placeholder period, which equals and hashCode depend on.
 * Identity is source, type, code, standard and period bounds.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.eob.ServicedPeriod;
import com.valdanix.ibb.api.models.valdanix_services.Npi;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class BaseImmunization extends CommonModelData implements Parcelable, SortableServicedPeriod, Npi{

public BaseImmunization() {
}
public BaseImmunization(Parcel in) {
    // The superclass reads its section first, then the fields follow writeToParcel's order: name,
    // period, provider NPI, facility NPI, standard, side-effects flag, code, reaction, last
    // episode.
    super(in);
	name = in.readString();
	servicedPeriod = in.readParcelable(ServicedPeriod.class.getClassLoader());
	providerNpi = in.readString();
	facilityNpi = in.readString();
    standard = in.readParcelable(Api.Standard.class.getClassLoader());
	hasSideEffects = in.readString();
	code = in.readString();
	reaction = in.readString();
	lastEpisode = in.readString();
}

public BaseImmunization(Api.ModelType type) {
	super(type);
}

/**
 * Passes null for the superclass's first two arguments and fills only code, standard and period.
 * Name, NPIs, reaction and last episode stay null.
 */
public BaseImmunization(String source, Api.ModelType type, String code, Api.Standard standard, ServicedPeriod servicedPeriod){
	super(null, null, source, type);
	this.code=code;
	this.standard=standard;
	this.servicedPeriod=servicedPeriod;
}

public static final Creator CREATOR = new Creator() {
	@Override
	public BaseImmunization createFromParcel(Parcel in) {
		return new BaseImmunization(in);
	}

	@Override
	public BaseImmunization[] newArray(int size) {
		return new BaseImmunization[size];
	}
};

public String getCode() {
	return code;
}

@Override
public ServicedPeriod getServicedPeriod() {
	// A null period is replaced by a 1930-01-01 to 1930-01-01 placeholder, which is kept in the
	// field. Any equals or hashCode call therefore leaves the placeholder for writeToParcel to
	// parcel.
	if (servicedPeriod == null){
		servicedPeriod = new ServicedPeriod();
		servicedPeriod.start = "1930-01-01";
		servicedPeriod.end = "1930-01-01";
	}
	return servicedPeriod;
}

@Override
public int describeContents() {
	return 0;
}

public String getFacilityNpi() {
	return facilityNpi;
}

public String getHasSideEffects() {
	// Null reads as HMContext.FALSE, the same as the field's initial value.
	return hasSideEffects == null ? HMContext.FALSE : hasSideEffects;
}

public String getLastEpisode() {
	return lastEpisode;
}

public String getName() {
	return name;
}

public String getProviderNpi() {
	return providerNpi;
}

public String getReaction() {
	return reaction;
}

public Api.Standard getStandard() {
	return standard;
}

@Override
public void setPrivateState(String privateState) {
	this.privateState = privateState;
}

@Override
public void writeToParcel(Parcel dest, int flags) {
	super.writeToParcel(dest, flags);
	dest.writeString(name);
	dest.writeParcelable(servicedPeriod, flags);
	dest.writeString(providerNpi);
	dest.writeString(facilityNpi);
	dest.writeParcelable(standard, flags);
	dest.writeString(hasSideEffects);
	dest.writeString(code);
	dest.writeString(reaction);
	dest.writeString(lastEpisode);
}

@Expose protected String name;
@Expose protected ServicedPeriod servicedPeriod;
@Expose protected Api.Standard standard;
@Expose protected String code;
@Expose protected String codeSystem;
@Expose protected String hasSideEffects = HMContext.FALSE;
@Expose protected String reaction;
@Expose protected String lastEpisode;
@Expose protected String providerNpi;
@Expose protected String facilityNpi;

public void setCode(String code) {
	this.code = code;
}

public void setCodeSystem(String codeSystem) {
	this.codeSystem = codeSystem;
}

public String getCodeSystem() {
	return codeSystem;
}

public void setFacilityNpi(String facilityNpi) {
	this.facilityNpi = facilityNpi;
}

public void setHasSideEffects(String hasSideEffects) {
	this.hasSideEffects = hasSideEffects;
}

public void setLastEpisode(String lastEpisode) {
	this.lastEpisode = lastEpisode;
}

public void setName(String name) {
	this.name = name;
}

public void setProviderNpi(String providerNpi) {
	this.providerNpi = providerNpi;
}

public void setReaction(String reaction) {
	this.reaction = reaction;
}

public void setServicedPeriod(ServicedPeriod servicedPeriod) {
	this.servicedPeriod = servicedPeriod;
}

public void setStandard(Api.Standard standard) {
	this.standard = standard;
}

@Override
public List<String> getNpis(){
	// The facility NPI is added before the provider NPI, and null or empty strings are skipped.
	// With neither set, the result is an empty list, not null.
	List<String> npis = new ArrayList<>();
	if (!TextUtils.isEmpty(facilityNpi))
		npis.add(facilityNpi);
	if (!TextUtils.isEmpty(providerNpi))
		npis.add(providerNpi);
	return npis;
}

@Override
public boolean equals(Object o) {
	// Returns false for null or another type; the period is read through getServicedPeriod, so a
	// missing period compares as the placeholder period. hashCode below uses the same fields.
	if (!(o instanceof BaseImmunization)) return false;
	BaseImmunization pc = (BaseImmunization) o;
	return new EqualsBuilder()
		.append(source, pc.source)
		.append(type, pc.type)
		.append(code, pc.code)
		.append(standard, pc.standard)
		.append(getServicedPeriod().end, pc.getServicedPeriod().end)
		.append(getServicedPeriod().start, pc.getServicedPeriod().start)
		.isEquals();
}

@Override
public int hashCode() {
	// Hashes the same six values equals compares, so objects that compare equal get the same hash.
	return new HashCodeBuilder()
		.append(source)
		.append(type)
		.append(code)
		.append(standard)
		.append(getServicedPeriod().end)
		.append(getServicedPeriod().start)
		.toHashCode();
}
}
