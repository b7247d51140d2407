/*
 * Holds one medication claim, which can be sent through an Android Parcel, copied by a JSON round
 * trip through Gson and sorted. The Parcel constructor reads the base part through super(in), then
 * the fields in the order writeToParcel writes them. equals, hashCode and compareTo all rest only
 * on hash, so sorting agrees with equality. copyAnnotatedFieldsOnlyFrom and
 * dedupUpdateAnnotatedFields both take in-use, private state, side-effect and error state from
 * another Medication. Only the first also takes the serviced date and type; neither touches hash,
 * so identity is kept.
 */
package com.valdanix.ibb.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.valdanix.ibb.api.models.eob.BillablePeriod;
import com.valdanix.ibb.api.models.valdanix_services.Npi;

import java.util.List;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class HealthPartnersMedication extends BaseMedication implements Medication, Parcelable, Npi, SortableServicedDate, Comparable<HealthPartnersMedication> {

	@Expose
	private String rxNormCode;
	@Expose
	private BillablePeriod billablePeriod;
	/**
	 * Starts at zero, but the setter and a parcel read both accept null.
	 */
	@Expose
	private Double quantity = 0d;
	@Expose
	private Double daysSupply = 0d;
	@Expose
	private Boolean isPrincipal = false;
	@Expose
	private Boolean isAdmitting = false;
	@Expose
	private String facilityType;
	@Expose
	private String hash;
	@Expose
	private String codeSystem;

	public HealthPartnersMedication() {

	}

	/**
	 * Reads must follow writeToParcel's order: rxNormCode, the two flag bytes, billablePeriod,
	 * quantity, daysSupply, then the three strings.
	 */
	public HealthPartnersMedication(Parcel in) {
		super(in);
		rxNormCode = in.readString();
		// Only a byte of 1 gives true, so both flags come back non-null.
		isPrincipal = in.readByte() == 1;
		isAdmitting = in.readByte() == 1;
		// readParcelable returns null when null was written, so a missing billable period stays
		// null.
		billablePeriod = (BillablePeriod) in.readParcelable(BillablePeriod.class.getClassLoader());
		// readValue keeps a null quantity or daysSupply as null rather than turning it into zero.
		quantity = (Double) in.readValue(Double.class.getClassLoader());
		daysSupply = (Double) in.readValue(Double.class.getClassLoader());
		facilityType = in.readString();
		hash = in.readString();
		codeSystem = in.readString();
	}

	/**
	 * Returns null for every instance of this type, as does getProviderName.
	 */
	@Override
	public String getEffectiveDate() {
		return null;
	}

	/**
	 * Adds nothing to the base implementation.
	 */
	@Override
	public List<String> getNpis() {
		return super.getNpis();
	}

	public String getCodeSystem() {
		return codeSystem;
	}

	public void setCodeSystem(String codeSystem) {
		this.codeSystem = codeSystem;
	}

	@Override
	public void copyAnnotatedFieldsOnlyFrom(Medication medication) {
		setInUse(medication.getInUse());
		setPrivateState(medication.getPrivateState());
		setHasSideEffects(medication.getHasSideEffects());
		setInError(medication.getInError());
		setServicedDate(medication.getServicedDate());
		setType(medication.getType());
		setSideEffects(medication.getSideEffects());
	}

	/**
	 * Unlike copyAnnotatedFieldsOnlyFrom, this leaves the serviced date and type untouched.
	 */
	@Override
	public void dedupUpdateAnnotatedFields(Medication medication) {
		setInUse(medication.getInUse());
		setPrivateState(medication.getPrivateState());
		setHasSideEffects(medication.getHasSideEffects());
		setInError(medication.getInError());
		setSideEffects(medication.getSideEffects());
	}

	/**
	 * Which fields survive is decided by the given Gson instance's settings.
	 */
	@Override
	public HealthPartnersMedication clone(Gson gson) {
		String json = gson.toJson(this);
		HealthPartnersMedication clone = gson.fromJson(json, HealthPartnersMedication.class);
		return clone;
	}

	@Override
	public String getProviderName() {
		return null;
	}

	public String getRxNormCode() {
		return rxNormCode;
	}

	public void setRxNormCode(String rxNormCode) {
		this.rxNormCode = rxNormCode;
	}

	/**
	 * These getters report a null flag as false. writeToParcel uses them, so a null flag is written
	 * as false.
	 */
	public Boolean getPrincipal() {
		return isPrincipal == null ? false : isPrincipal;
	}

	public void setPrincipal(Boolean principal) {
		isPrincipal = principal;
	}

	public Boolean getAdmitting() {
		return isAdmitting == null ? false : isAdmitting;
	}

	public void setAdmitting(Boolean admitting) {
		isAdmitting = admitting;
	}

	public Double getQuantity() {
		return quantity;
	}

	public void setQuantity(Double quantity) {
		this.quantity = quantity;
	}

	public Double getDaysSupply() {
		return daysSupply;
	}

	public void setDaysSupply(Double daysSupply) {
		this.daysSupply = daysSupply;
	}

	public String getFacilityType() {
		return facilityType;
	}

	public void setFacilityType(String facilityType) {
		this.facilityType = facilityType;
	}

	public BillablePeriod getBillablePeriod() {
		return billablePeriod;
	}

	public void setBillablePeriod(BillablePeriod billablePeriod) {
		this.billablePeriod = billablePeriod;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	/**
	 * CompareToBuilder puts a null hash before any non-null one, and two null hashes compare as 0,
	 * which matches equals treating them as equal.
	 */
	@Override
	public int compareTo(HealthPartnersMedication medication) {
		return new CompareToBuilder()
				.append(hash, medication.hash)
				.toComparison();
	}

	/**
	 * equals and hashCode both rest on hash alone, so two medications that compare equal meet as
	 * one entry in hash-based collections.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof HealthPartnersMedication) {
			HealthPartnersMedication medication = (HealthPartnersMedication) obj;
			return new EqualsBuilder().append(hash, medication.hash).isEquals();
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(hash).toHashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeString(rxNormCode);
		out.writeByte((byte) (getPrincipal() ? 1 : 0));
		out.writeByte((byte) (getAdmitting() ? 1 : 0));
		out.writeParcelable(billablePeriod, flags);
		// writeValue keeps a null quantity or daysSupply distinct from zero on the other side.
		out.writeValue(quantity);
		out.writeValue(daysSupply);
		out.writeString(facilityType);
		out.writeString(hash);
		out.writeString(codeSystem);
	}

	/**
	 * Android finds this field by name to rebuild instances from a Parcel.
	 */
	public static final Creator<HealthPartnersMedication> CREATOR = new Creator<HealthPartnersMedication>() {
		@Override
		public HealthPartnersMedication createFromParcel(Parcel in) {
			return new HealthPartnersMedication(in);
		}

		@Override
		public HealthPartnersMedication[] newArray(int size) {
			return new HealthPartnersMedication[size];
		}
	};
}
