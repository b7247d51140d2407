/*
 * Carries one allergy entry (code, coding standard, substance, reaction, period, NPIs and flag
 * strings) on top of CommonModelData, for Gson through @Expose and for Parcel transport.
 * getBillablePeriod lazily stores a placeholder period, so equals and hashCode never see a null
 * period. Both identify an allergy by code, source, substance and period bounds. getNpis collects
 * whichever facility and provider NPIs are set. clone copies the object by round-tripping it
 * through the supplied Gson.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.eob.BillablePeriod;
import com.valdanix.ibb.api.models.valdanix_services.Npi;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class BaseAllergy extends CommonModelData implements Parcelable, SortableBillablePeriod, Npi {

public BaseAllergy(){
}
public BaseAllergy(String source, Api.ModelType type, String code, Api.Standard standard, BillablePeriod billablePeriod){
	super(null, null, source, type);
	this.code=code;
	this.standard=standard;
	this.billablePeriod=billablePeriod;
}

public BaseAllergy(String source, Api.ModelType type, String code, Api.Standard standard, String substanceOrDrug, BillablePeriod billablePeriod){
	super(null, null, source, type);
	this.code=code;
	this.standard=standard;
	this.substanceOrDrug=substanceOrDrug;
	this.billablePeriod = billablePeriod;
}

/**
 * Reads the fields in exactly the order writeToParcel writes them, with no superclass section
 * first. Any reordering must be mirrored there.
 */
public BaseAllergy(Parcel in) {
	code = in.readString();
	privateState = in.readString();
	source = in.readString();
	conditionPresent = in.readString();
	providerNpi = in.readString();
	facilityNpi = in.readString();
	billablePeriod = in.readParcelable(BillablePeriod.class.getClassLoader());
	inError = in.readString();
	standard = in.readParcelable(Api.Standard.class.getClassLoader());
	servicedDate = in.readString();
	substanceOrDrug = in.readString();
	reaction = in.readString();
	lastEpisode = in.readString();
}

@Override
public BillablePeriod getBillablePeriod() {
	// A missing period is replaced by a 1930-01-01 to 1930-01-01 placeholder, and the placeholder
	// is stored in the field. After the first call the field is no longer null, so a later
	// writeToParcel parcels the placeholder rather than null.
	if (billablePeriod == null){
		billablePeriod = new BillablePeriod();
		billablePeriod.start = "1930-01-01";
		billablePeriod.end = "1930-01-01";
	}
	return billablePeriod;
}

public String getConditionPresent() {
	// Null reads as HMContext.FALSE, although the field starts as HMContext.TRUE. Only a null
	// stored by the setter, Gson or the Parcel gives FALSE.
	return conditionPresent == null ? HMContext.FALSE : conditionPresent;
}

@Override
public String getSource() {
	return source;
}

@Override
public void writeToParcel(Parcel dest, int flags) {
	dest.writeString(code);
	dest.writeString(privateState);
	dest.writeString(source);
	dest.writeString(conditionPresent);
	dest.writeString(providerNpi);
	dest.writeString(facilityNpi);
	// The period and standard are nested Parcelables. The Parcel constructor reads them back with
	// their own class loaders.
	dest.writeParcelable(billablePeriod, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
	dest.writeString(inError);
	dest.writeParcelable(standard, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
	dest.writeString(servicedDate);
	dest.writeString(substanceOrDrug);
	dest.writeString(reaction);
	dest.writeString(lastEpisode);

}

@Override
public int describeContents() {
	return 0;
}


@Expose protected String code;
@Expose protected Api.Standard standard;
@Expose protected String conditionPresent = HMContext.TRUE;
@Expose protected String servicedDate;
@Expose protected String substanceOrDrug;
@Expose protected String reaction;
@Expose protected String lastEpisode;
@Expose private String providerNpi;
@Expose private String facilityNpi;
@Expose protected BillablePeriod billablePeriod;

public String getCode() {
	return code;
}

public String getFacilityNpi() {
	return facilityNpi;
}

public String getLastEpisode() {
	return lastEpisode;
}

public String getProviderNpi() {
	return providerNpi;
}

public String getReaction() {
	return reaction;
}

public String getServicedDate() {
	return servicedDate;
}

public Api.Standard getStandard() {
	return standard;
}

public String getSustanceOrDrug() {
	return substanceOrDrug;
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

public void setFacilityNpi(String facilityNpi) {
	this.facilityNpi = facilityNpi;
}

public void setLastEpisode(String lastEpisode) {
	this.lastEpisode = lastEpisode;
}

public void setProviderNpi(String providerNpi) {
	this.providerNpi = providerNpi;
}

public void setReaction(String reaction) {
	this.reaction = reaction;
}

public void setServicedDate(String servicedDate) {
	this.servicedDate = servicedDate;
}

public void setStandard(Api.Standard standard) {
	this.standard = standard;
}

@Override
public void setSource(String source) {
	this.source = source;
}

public void setSubstanceOrDrug(String substanceOrDrug) {
	this.substanceOrDrug = substanceOrDrug;
}
@Override
public boolean equals(Object o) {
	if(!(o instanceof BaseAllergy)) return false;
	BaseAllergy ba = (BaseAllergy) o;
	// Compares code, source, substance and period bounds only; the period is read through
	// getBillablePeriod, so a missing period compares as the placeholder period.
	return new EqualsBuilder()
		.append(code, ba.code)
		.append(source, ba.source)
		.append(substanceOrDrug, ba.substanceOrDrug)
		.append(getBillablePeriod().start, ba.getBillablePeriod().start)
		.append(getBillablePeriod().end, ba.getBillablePeriod().end)
		.isEquals();
}

@Override
public int hashCode() {
	// Uses the same fields as equals, so equal objects give equal hashes; the period is read
	// through getBillablePeriod here as well.
	return new HashCodeBuilder()
		.append(code)
		.append(substanceOrDrug)
		.append(source)
		.append(getBillablePeriod().start)
		.append(getBillablePeriod().end)
		.toHashCode();
}

public BaseAllergy clone(Gson gson) {
	// Serializes to JSON and parses it back into new objects. Which fields survive depends on how
	// the supplied Gson is configured, for example whether it honours @Expose. The result is
	// always a plain BaseAllergy, even when this is called on a subclass.
	return gson.fromJson(gson.toJson(this), BaseAllergy.class);
}

@Override
public List<String> getNpis() {
	List<String> npis = new ArrayList<>();
	if (!TextUtils.isEmpty(facilityNpi))
		npis.add(facilityNpi);
	if (!TextUtils.isEmpty(providerNpi))
		npis.add(providerNpi);
	return npis;
}
}
