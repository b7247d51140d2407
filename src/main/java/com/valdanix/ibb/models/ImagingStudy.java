/*
 * Represents one imaging study tied to a claim number, on top of CommonModelData: a principal
 * diagnosis, a service period, provider and facility NPIs, the study name, and a CPT code with its
 * description. Two studies are equal when claim number, study, source, CPT code and both ends of
 * the service period match; hashCode uses the same fields. A missing service period is replaced on
 * first read by one whose start and end are both 1930-01-01, so equality and sorting never meet a
 * null period. Parceling writes the CommonModelData part first and then these fields in a fixed
 * order that the Parcel constructor mirrors.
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

public class ImagingStudy extends CommonModelData implements Parcelable, SortableServicedPeriod, Npi {

	public static final Creator CREATOR = new Creator() {
		@Override
		public ImagingStudy createFromParcel(Parcel p) {
			return new ImagingStudy( p );
		}

		@Override
		public ImagingStudy[] newArray(int size) {
			return new ImagingStudy[size];
		}
	};

	@Expose private PrincipalDiagnosis principalDiagnosis;
	@Expose private String claimNumber;

	@Expose private ServicedPeriod servicePeriod;
	@Expose private String providerNpi;
	@Expose private String facilityNpi;

	@Expose private String study;
	@Expose private String cptCode;
	@Expose private String cptDescription;

	public ImagingStudy(){}

	/**
	 * getServicePeriod and getServicedPeriod share the same lazy default and both store it in the
	 * field. The first read therefore changes the object, and any later parcel carries the default
	 * period.
	 */
	public ServicedPeriod getServicePeriod() {
		if( servicePeriod == null )
		{
			servicePeriod = new ServicedPeriod();
			servicePeriod.start = "1930-01-01";
			servicePeriod.end = "1930-01-01";
		}
		return servicePeriod;
	}


	public ImagingStudy( Parcel p )
	{
		// The superclass fields are read first because writeToParcel writes them first. Reordering
		// either side misreads every field after the change.
		super( p );

		principalDiagnosis = p.readParcelable( PrincipalDiagnosis.class.getClassLoader() );
		claimNumber = p.readString();

		servicePeriod = p.readParcelable( ServicedPeriod.class.getClassLoader() );
		providerNpi = p.readString();
		facilityNpi = p.readString();

		study = p.readString();
		cptCode = p.readString();
		cptDescription = p.readString();
	}

	@Override
	public void writeToParcel( Parcel p, int i )
	{
		super.writeToParcel( p, i );

		p.writeParcelable(principalDiagnosis, i);
		p.writeString( claimNumber );

		p.writeParcelable( servicePeriod, i );

		p.writeString( providerNpi );
		p.writeString( facilityNpi );

		p.writeString( study );
		p.writeString( cptCode );
		p.writeString( cptDescription );
	}

	@Override
	public boolean equals( Object o )
	{
		// Calling getServicePeriod here can fill in the default period on both objects as a side
		// effect. For example, two studies with null periods and otherwise equal fields compare
		// equal, since each gets start and end 1930-01-01.
		if (!(o instanceof ImagingStudy)) {
			return false;
		}

		ImagingStudy other = (ImagingStudy) o;
		return new EqualsBuilder()
				.append(claimNumber, other.claimNumber)
				.append(study, other.study)
				.append(source, other.source)
				.append(cptCode, other.cptCode)
				.append(getServicePeriod().end, other.getServicePeriod().end)
				.append(getServicePeriod().start, other.getServicePeriod().start)
				.isEquals();
	}

	@Override
	public int hashCode()
	{
		return new HashCodeBuilder().append(claimNumber).append(study).append(source).append(cptCode).append(getServicePeriod().end).append(getServicePeriod().start).toHashCode();
	}

	@Override
	public ServicedPeriod getServicedPeriod()
	{
		if( servicePeriod == null )
		{
			servicePeriod = new ServicedPeriod();
			servicePeriod.start = "1930-01-01";
			servicePeriod.end = "1930-01-01";
		}
		return servicePeriod;
	}

	/**
	 * Carries over only the private state and the error marker. Every claim and clinical field of
	 * this study stays as it is.
	 */
	public void copyAnnotatedFieldsOnlyFrom( ImagingStudy imagingStudy )
	{
		setPrivateState( imagingStudy.getPrivateState() );
		setInError( imagingStudy.inError );
	}

	public ImagingStudy clone( Gson gson )
	{
		return gson.fromJson(gson.toJson(this), ImagingStudy.class);
	}

	/**
	 * The facility NPI comes before the provider NPI, and null or empty values are skipped. The
	 * result therefore has zero to two entries, and a fresh list is built on each call.
	 */
	@Override public List<String> getNpis()
	{
		List<String> npiList = new ArrayList<>(  );
		if( !TextUtils.isEmpty( facilityNpi ) )
			npiList.add( facilityNpi );

		if( !TextUtils.isEmpty( providerNpi ) )
			npiList.add( providerNpi );

		return npiList;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public String getClaimNumber() {
		return claimNumber;
	}

	public String getCptCode() {
		return cptCode;
	}

	public String getCptDescription() {
		return cptDescription;
	}

	public String getFacilityNpi() {
		return facilityNpi;
	}

	public PrincipalDiagnosis getPrincipalDiagnosis() {
		return principalDiagnosis;
	}

	public String getProviderNpi() {
		return providerNpi;
	}

	public String getStudy() {
		return study;
	}

	public void setClaimNumber(String claimNumber) {
		this.claimNumber = claimNumber;
	}

	/**
	 * Despite its name, this sets the CPT code that getCptCode returns and that equals compares.
	 */
	public void setCode(String cptCode) {
		this.cptCode = cptCode;
	}

	public void setCptDescription(String cptDescription) {
		this.cptDescription = cptDescription;
	}

	public void setFacilityNpi(String facilityNpi) {
		this.facilityNpi = facilityNpi;
	}

	public void setPrincipalDiagnosis(PrincipalDiagnosis principalDiagnosis) {
		this.principalDiagnosis = principalDiagnosis;
	}

	public void setProviderNpi(String providerNpi) {
		this.providerNpi = providerNpi;
	}

	public void setServicePeriod(ServicedPeriod servicePeriod) {
		this.servicePeriod = servicePeriod;
	}

	public void setStudy(String study) {
		this.study = study;
	}
}
