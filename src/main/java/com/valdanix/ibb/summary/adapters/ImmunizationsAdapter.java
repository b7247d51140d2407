/*
 * Feeds a RecyclerView with immunization rows from several record sources, and each source has its
 * own row layout and view holder. update stores the list, reads the global sort value and builds
 * an NPI-to-provider map from a copy of that list. onCreateViewHolder and onBindViewHolder then
 * dispatch on the ModelType ordinal that getItemViewType returns for each item. Each bind method
 * sets the private and alert markers, a click callback, the name, the date, provider and facility
 * details (mostly looked up in the shared NPI map) and an alternating row color. Filtering goes to
 * a CustomImmunizationFilter that is built on first request.
 */
package com.valdanix.ibb.summary.adapters;

import static com.valdanix.ibb.HMContext.FALSE;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.Api.ModelType;
import com.valdanix.ibb.api.models.eob.ServicedPeriod;
import com.valdanix.ibb.api.models.epic.EpicImmunization;
import com.valdanix.ibb.api.models.humana.HumanaImmunization;
import com.valdanix.ibb.api.models.valdanix_services.NpiKey;
import com.valdanix.ibb.api.models.va_lighthouse.VaLighthouseImmunization;
import com.valdanix.ibb.database.NpiProvider;
import com.valdanix.ibb.hp.HpImmunization;
import com.valdanix.ibb.medicare.parsers.MedicareParserUtils;
import com.valdanix.ibb.models.BaseImmunization;
import com.valdanix.ibb.models.CareSourceImmunization;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.Immunization;
import com.valdanix.ibb.models.MedicareImmunization;
import com.valdanix.ibb.models.SelfEnteredImmunization;
import com.valdanix.ibb.models.TricareImmunization;
import com.valdanix.ibb.models.UnitedHealthcareImmunization;
import com.valdanix.ibb.models.VaImmunization;
import com.valdanix.ibb.summary.button.SummaryButton;
import com.valdanix.ibb.summary.filters.CustomImmunizationFilter;
import com.valdanix.ibb.summary.listeners.ImmunizationsLayoutListener;
import com.valdanix.ibb.util.Constants;
import com.valdanix.ibb.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The view-type integer used throughout is the ordinal of Api.ModelType. getItemViewType produces
 * it and onCreateViewHolder and onBindViewHolder compare against it at run time, so the three stay
 * paired as long as each lists the same enum constants.
 */
public class ImmunizationsAdapter extends HxBaseAdapter implements Filterable {
	/**
	 * Log tag built from the simple class name and used by every row click listener.
	 */
	private static final String TAG = ImmunizationsAdapter.class.getSimpleName();
	/**
	 * Supplies the global sort value, the Gson instance, the NPI map builder and the conditions
	 * lookup that setImmunizationName uses for names.
	 */
	private Api api;
	private Resources resources;
	private LayoutInflater inflater;
	/**
	 * The list the adapter shows. update stores the caller's list itself rather than a copy, so
	 * removeItem and any outside change to that list act on the same object. Positions in
	 * getItemViewType and onBindViewHolder index into it.
	 */
	private List<Immunization> items;
	private SummaryButton.SummaryButtonListener summaryButtonListener;
	/**
	 * Receives each row click along with the clicked model and the position that row had when it
	 * was last bound.
	 */
	private ImmunizationsLayoutListener layoutListener;
	/**
	 * Built on the first getFilter call and returned unchanged by every later call.
	 */
	private CustomImmunizationFilter customFilter;
	private Constants.Filter localFilter;
	private Utils utils;
	/**
	 * Read from api in the constructor and again in each update. It is handed to the filter only
	 * when the filter is first built.
	 */
	private int globalSortValue;
	private Context context;
	private MedicareParserUtils parserUtils;
	private Gson gson;
	/**
	 * Maps NPI keys to provider records and is read by displayProviderNpi and displayFacilityNpi.
	 * It stays null until update has run, so no row whose NPI passes the checks in those methods
	 * may be bound before the first update.
	 */
	private Map<NpiKey, NpiProvider> npiProvidersMap;

	/**
	 * Swaps in new data and rebuilds the NPI map before notifying, because the bind methods read
	 * npiProvidersMap during the redraw that notifyDataSetChanged starts. Notifying first would
	 * let rows bind against the previous map.
	 */
	public void update(List<Immunization> newItems) {
		items = newItems;
		// Re-read here so the filter built later and any sorting see the value api reports at the
		// time of this update.
		globalSortValue = api.getGlobaSortValue();
		// createNpiMap gets a fresh ArrayList, so any structural change it makes to its argument
		// does not reach items.
		ArrayList<Immunization> immunizations = new ArrayList<>(newItems);
		npiProvidersMap = api.createNpiMap(immunizations);
		notifyDataSetChanged();
	}

	@Override
	public Filter getFilter() {
		// The first call captures the current items reference and globalSortValue. Later calls
		// return the same instance without passing it a newer list or sort value from update.
		if (customFilter == null) {
			customFilter = new CustomImmunizationFilter(items, this, globalSortValue);
		}
		return customFilter;
	}

	/**
	 * Caches the inflater, the resources and helper objects from the given context and api. items
	 * and npiProvidersMap stay null here, so getItemCount reports 0 until update is called.
	 */
	public ImmunizationsAdapter(Api api, Context context, SummaryButton.SummaryButtonListener summaryButtonListener,
								ImmunizationsLayoutListener layoutListener) {
		this.api = api;
		this.layoutListener = layoutListener;
		this.summaryButtonListener = summaryButtonListener;
		inflater = LayoutInflater.from(context);
		utils = new Utils();
		resources = context.getResources();
		// Initial sort value. update overwrites it whenever new data arrives.
		globalSortValue = api.getGlobaSortValue();
		parserUtils = new MedicareParserUtils();
		this.context = context;
		gson = api.getGson();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Turns the ordinal from getItemViewType back into a layout and a holder class. A viewType
		// matching none of the ten listed ordinals falls through to the null return at the end.
		if (viewType == ModelType.MEDICARE.ordinal()) {
			// Inflating against parent with attachToRoot false takes the layout params from parent
			// and leaves attaching the view to RecyclerView.
			View view = inflater.inflate(R.layout.summary_button_medicare_immunizations_row, parent, false);
			return new MedicareViewHolder(view);
		} else if (viewType == ModelType.SELF_ENTERED.ordinal()) {
			// Reuses the Medicare row layout. SelfEnteredViewHolder looks up the same ids, so both
			// holders fit it.
			View view = inflater.inflate(R.layout.summary_button_medicare_immunizations_row, parent, false);
			return new SelfEnteredViewHolder(view);
		} else if (viewType == ModelType.VA.ordinal()) {
			View view = inflater.inflate(R.layout.summary_button_va_immunizations_row, parent, false);
			return new VaViewHolder(view);
		} else if (viewType == ModelType.HEALTH_PARTNERS.ordinal()) {
			View view = inflater.inflate(R.layout.summary_button_health_partners_immunizations_row, parent, false);
			return new HpViewHolder(view);
		} else if (viewType == ModelType.VA_LIGHTHOUSE.ordinal()) {
			View view = inflater.inflate(R.layout.summary_button_va_lighthouse_immunizations_row, parent, false);
			return new VaLighthouseViewHolder(view);
		} else if (viewType == ModelType.CARE_SOURCE.ordinal()) {
			View view = inflater.inflate(R.layout.summary_button_care_source_immunizations_row, parent, false);
			return new CareSourceViewHolder(view);
		} else if (viewType == ModelType.EPIC.ordinal()) {
			View view = inflater.inflate(R.layout.summary_button_epic_immunizations_row, parent, false);
			return new EpicViewHolder(view);
		} else if (viewType == ModelType.HUMANA.ordinal()) {
			View view = inflater.inflate(R.layout.summary_button_humana_immunizations_row, parent, false);
			return new HumanaViewHolder(view);
		} else if (viewType == ModelType.UNITED_HEALTHCARE.ordinal()) {
			View view = inflater.inflate(R.layout.summary_button_united_healthcare_immunizations_row, parent, false);
			return new UnitedHealthcareViewHolder(view);
		} else if (viewType == ModelType.TRICARE.ordinal()) {
			View view = inflater.inflate(R.layout.summary_button_tricare_immunizations_row, parent, false);
			return new TricareViewHolder(view);
		}
		return null;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Each branch downcasts both the holder and the model, which relies on getItemViewType
		// having taken the holder type from this same item's getType. For example, an item at
		// position 4 whose type is EPIC gets an EpicViewHolder from onCreateViewHolder and is cast
		// to EpicImmunization below. An item whose getType disagrees with its class would fail the
		// cast.
		Immunization obj = items.get(position);
		if (holder.getItemViewType() == ModelType.MEDICARE.ordinal()) {
			MedicareViewHolder medicareViewHolder = (MedicareViewHolder) holder;
			MedicareImmunization medicareImmunization = (MedicareImmunization) obj;
			bindMedicare(medicareViewHolder, position, medicareImmunization);
		} else if (holder.getItemViewType() == ModelType.SELF_ENTERED.ordinal()) {
			SelfEnteredViewHolder selfEnteredViewHolder = (SelfEnteredViewHolder) holder;
			SelfEnteredImmunization selfEnteredImmunization = (SelfEnteredImmunization) obj;
			bindSelfEntered(selfEnteredViewHolder, position, selfEnteredImmunization);
		} else if (holder.getItemViewType() == ModelType.VA.ordinal()) {
			VaViewHolder vaViewHolder = (VaViewHolder) holder;
			VaImmunization vaImmunization = (VaImmunization) obj;
			bindVa(vaViewHolder, position, vaImmunization);
		} else if (holder.getItemViewType() == ModelType.HEALTH_PARTNERS.ordinal()) {
			HpViewHolder hpViewHolder = (HpViewHolder) holder;
			HpImmunization immunization = (HpImmunization) obj;
			// The holder's static type here is HpViewHolder, so this call picks the
			// bindHealthPartners overload that takes HpViewHolder.
			bindHealthPartners(hpViewHolder, position, immunization);
		} else if (holder.getItemViewType() == ModelType.CARE_SOURCE.ordinal()) {
			CareSourceViewHolder careSourceViewHolder = (CareSourceViewHolder) holder;
			CareSourceImmunization careSourceImmunization = (CareSourceImmunization) obj;
			bindCareSource(careSourceViewHolder, position, careSourceImmunization);
		} else if (holder.getItemViewType() == ModelType.VA_LIGHTHOUSE.ordinal()) {
			VaLighthouseViewHolder vaLighthouseViewHolder = (VaLighthouseViewHolder) holder;
			VaLighthouseImmunization vaLighthouseImmunization = (VaLighthouseImmunization) obj;
			bindVaLighthouse(vaLighthouseViewHolder, position, vaLighthouseImmunization);
		} else if (holder.getItemViewType() == ModelType.EPIC.ordinal()) {
			EpicViewHolder epicViewHolder = (EpicViewHolder) holder;
			EpicImmunization epicImmunization = (EpicImmunization) obj;
			bindEpic(epicViewHolder, position, epicImmunization);
		} else if (holder.getItemViewType() == ModelType.HUMANA.ordinal()) {
			HumanaViewHolder humanaViewHolder = (HumanaViewHolder) holder;
			HumanaImmunization humanaImmunization = (HumanaImmunization) obj;
			bindHumana(humanaViewHolder, position, humanaImmunization);
		} else if (holder.getItemViewType() == ModelType.UNITED_HEALTHCARE.ordinal()) {
			UnitedHealthcareViewHolder unitedHealthcareViewHolder = (UnitedHealthcareViewHolder) holder;
			UnitedHealthcareImmunization unitedHealthcareImmunization = (UnitedHealthcareImmunization) obj;
			bindUnitedHealthcare(unitedHealthcareViewHolder, position, unitedHealthcareImmunization);
		} else if (holder.getItemViewType() == ModelType.TRICARE.ordinal()) {
			TricareViewHolder tricareViewHolder = (TricareViewHolder) holder;
			TricareImmunization tricareImmunization = (TricareImmunization) obj;
			bindTricare(tricareViewHolder, position, tricareImmunization);
		}
	}

	/**
	 * Gets a display name from the model's code through the conditions API. A missing or not-found
	 * lookup shows the raw code. A found entry prefers the CVX short description, then the display
	 * text, then the short display text, and that last one is set even if empty. Example: a found
	 * entry with an empty CVX description and display text "Influenza" shows "Influenza".
	 */
	private void setImmunizationName(BaseImmunization model, TextView nameTv) {

		ConditionsProcedures codeDetails = api.getConditionsApi().getConditionsProceduresFor(model.getCode());

		// A null result and getFound() false are handled the same way, so a miss still overwrites
		// the name a recycled row showed before.
		if (codeDetails == null || !codeDetails.getFound()) {
			nameTv.setText(model.getCode());
		} else {
			if (!TextUtils.isEmpty(codeDetails.getCvxShortDescription())) {
				nameTv.setText(codeDetails.getCvxShortDescription());
			} else if (!TextUtils.isEmpty(codeDetails.getDisplayText())) {
				nameTv.setText(codeDetails.getDisplayText());
			} else {
				nameTv.setText(codeDetails.getDisplayShortText());
			}
		}
	}

	/**
	 * Binds a VA Lighthouse row in this order: markers, click listener, provider, facility, name,
	 * date, background. Provider comes before facility because displayFacilityNpi needs to know
	 * whether a provider name was shown. The name comes from the code lookup in
	 * setImmunizationName, not from the model's own name.
	 */
	private void bindVaLighthouse(VaLighthouseViewHolder viewHolder, final int position, final VaLighthouseImmunization immunization) {
		boolean isPrivateEntry;
		boolean inErrorEntry;
		boolean flaggedEntry;

		String entryPrivateValue = immunization.getPrivateState();
		String inErrorValue = immunization.getInError();
		String flagged = immunization.getHasSideEffects();

		// A flag counts as set when its value is non-null and differs from HMContext.FALSE,
		// ignoring case. A null value therefore reads as not set. The in-error and side-effects
		// values below follow the same rule, and toString on a String returns the same text.
		isPrivateEntry = null != entryPrivateValue && !FALSE.equalsIgnoreCase(entryPrivateValue.toString());

		inErrorEntry = null != inErrorValue && !FALSE.equalsIgnoreCase(inErrorValue.toString());

		flaggedEntry = null != flagged && !FALSE.equalsIgnoreCase(flagged.toString());

		// Both branches set visibility explicitly because holders are recycled. INVISIBLE keeps
		// the view's space in the layout, so rows with and without the marker keep the same shape.
		if (isPrivateEntry) {
			viewHolder.privateStateIv.setVisibility(View.VISIBLE);
		} else {
			viewHolder.privateStateIv.setVisibility(View.INVISIBLE);
		}
		// An in-error value and a side-effects value both show the same alert view. The
		// non-short-circuit | gives the same result as || here, because both operands are already
		// computed booleans.
		if (inErrorEntry | flaggedEntry) {
			viewHolder.alert.setVisibility(View.VISIBLE);
		} else {
			viewHolder.alert.setVisibility(View.INVISIBLE);
		}
		// A new listener is attached on every bind so it captures this row's model and position.
		// The position reported on click is the one from this holder's latest bind.
		viewHolder.row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "onClick: Row has been clicked");
				layoutListener.onRowClicked(immunization, position);
			}
		});
		ServicedPeriod servicedPeriod = immunization.getServicedPeriod();
		final String npi = immunization.getProviderNpi();
		final String facilityNpi = immunization.getFacilityNpi();

		// The returned flag is true only when a provider name was actually put on screen. It
		// decides whether the facility line may fall back to the provider's business name.
		boolean providerDisplayed = displayProviderNpi(npi, viewHolder.providerTv, viewHolder.providerContainer, viewHolder.telephoneTv, viewHolder.telephoneNumberContainer);
		displayFacilityNpi(facilityNpi, npi, providerDisplayed, viewHolder.facilityTv, viewHolder.facilityContainer);
		setImmunizationName(immunization, viewHolder.nameTv);
		// A null period, or a start equal to the fixed date literal compared here, shows N/A. A
		// non-null period must carry a non-null start, because start is dereferenced before the
		// comparison.
		if (servicedPeriod == null || servicedPeriod.start.equalsIgnoreCase("1930-01-01")) {
			viewHolder.dateTv.setText("N/A");
		} else {
			viewHolder.dateTv.setText(servicedPeriod.start);
		}
		// Colors alternate by position. Position 0 gives 0 % 2 == 0 and takes the odd-row color,
		// since it is the first row shown; position 1 takes the even-row color, position 2 the
		// odd-row color again.
		if (position % 2 == 0) {
			viewHolder.row.setBackgroundColor(resources.getColor(R.color.summary_button_list_odd_row_color_immunizations));
		} else {
			viewHolder.row.setBackgroundColor(resources.getColor(R.color.summary_button_list_even_row_color_immunizations));
		}
	}

	/**
	 * Epic rows follow the VA Lighthouse sequence, but the name text comes straight from the
	 * model's getName instead of a code lookup. A null name therefore leaves the text view empty,
	 * because TextView shows null as empty text.
	 */
	private void bindEpic(EpicViewHolder viewHolder, final int position, final EpicImmunization immunization) {
		boolean isPrivateEntry;
		boolean inErrorEntry;
		boolean flaggedEntry;

		String entryPrivateValue = immunization.getPrivateState();
		String inErrorValue = immunization.getInError();
		String flagged = immunization.getHasSideEffects();

		// Example: a null private-state value makes isPrivateEntry false, so privateStateIv is set
		// INVISIBLE below.
		isPrivateEntry = null != entryPrivateValue && !FALSE.equalsIgnoreCase(entryPrivateValue.toString());

		inErrorEntry = null != inErrorValue && !FALSE.equalsIgnoreCase(inErrorValue.toString());

		flaggedEntry = null != flagged && !FALSE.equalsIgnoreCase(flagged.toString());

		if (isPrivateEntry) {
			viewHolder.privateStateIv.setVisibility(View.VISIBLE);
		} else {
			viewHolder.privateStateIv.setVisibility(View.INVISIBLE);
		}
		if (inErrorEntry | flaggedEntry) {
			viewHolder.alert.setVisibility(View.VISIBLE);
		} else {
			viewHolder.alert.setVisibility(View.INVISIBLE);
		}
		viewHolder.row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "onClick: Row has been clicked");
				layoutListener.onRowClicked(immunization, position);
			}
		});
		ServicedPeriod servicedPeriod = immunization.getServicedPeriod();
		final String npi = immunization.getProviderNpi();
		final String facilityNpi = immunization.getFacilityNpi();

		// The provider result gates the facility fallback: when a provider name is shown and no
		// facility NPI exists, the facility line stays hidden.
		boolean providerDisplayed = displayProviderNpi(npi, viewHolder.providerTv, viewHolder.providerContainer, viewHolder.telephoneTv, viewHolder.telephoneNumberContainer);
		displayFacilityNpi(facilityNpi, npi, providerDisplayed, viewHolder.facilityTv, viewHolder.facilityContainer);
		// No conditions lookup is made for Epic rows; the model's own name is used as is.
		viewHolder.nameTv.setText(immunization.getName());

		// The same date rule as the other NPI-based binders: null period or the fixed start
		// literal gives N/A.
		if (servicedPeriod == null || servicedPeriod.start.equalsIgnoreCase("1930-01-01")) {
			viewHolder.dateTv.setText("N/A");
		} else {
			viewHolder.dateTv.setText(servicedPeriod.start);
		}
		if (position % 2 == 0) {
			viewHolder.row.setBackgroundColor(resources.getColor(R.color.summary_button_list_odd_row_color_immunizations));
		} else {
			viewHolder.row.setBackgroundColor(resources.getColor(R.color.summary_button_list_even_row_color_immunizations));
		}
	}


	/**
	 * Humana rows repeat the Epic pattern: explicit visibility for both markers, NPI-based
	 * provider and facility lines, the model-supplied name, then date and row color.
	 */
	private void bindHumana(HumanaViewHolder viewHolder, final int position, final HumanaImmunization immunization) {
		boolean isPrivateEntry;
		boolean inErrorEntry;
		boolean flaggedEntry;

		String entryPrivateValue = immunization.getPrivateState();
		String inErrorValue = immunization.getInError();
		String flagged = immunization.getHasSideEffects();

		isPrivateEntry = null != entryPrivateValue && !FALSE.equalsIgnoreCase(entryPrivateValue.toString());

		inErrorEntry = null != inErrorValue && !FALSE.equalsIgnoreCase(inErrorValue.toString());

		flaggedEntry = null != flagged && !FALSE.equalsIgnoreCase(flagged.toString());

		if (isPrivateEntry) {
			viewHolder.privateStateIv.setVisibility(View.VISIBLE);
		} else {
			viewHolder.privateStateIv.setVisibility(View.INVISIBLE);
		}
		if (inErrorEntry | flaggedEntry) {
			// The alert shows when either the in-error or the side-effects value is set. Only when
			// both are null or equal FALSE does it go INVISIBLE.
			viewHolder.alert.setVisibility(View.VISIBLE);
		} else {
			viewHolder.alert.setVisibility(View.INVISIBLE);
		}
		viewHolder.row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "onClick: Row has been clicked");
				layoutListener.onRowClicked(immunization, position);
			}
		});
		ServicedPeriod servicedPeriod = immunization.getServicedPeriod();
		final String npi = immunization.getProviderNpi();
		final String facilityNpi = immunization.getFacilityNpi();

		// displayProviderNpi hides the phone and provider containers before any lookup, so a
		// recycled Humana holder never keeps the last row's provider or number.
		boolean providerDisplayed = displayProviderNpi(npi, viewHolder.providerTv, viewHolder.providerContainer, viewHolder.telephoneTv, viewHolder.telephoneNumberContainer);
		displayFacilityNpi(facilityNpi, npi, providerDisplayed, viewHolder.facilityTv, viewHolder.facilityContainer);
		// Name taken from the model as is; Humana rows skip setImmunizationName.
		viewHolder.nameTv.setText(immunization.getName());

		if (servicedPeriod == null || servicedPeriod.start.equalsIgnoreCase("1930-01-01")) {
			viewHolder.dateTv.setText("N/A");
		} else {
			viewHolder.dateTv.setText(servicedPeriod.start);
		}
		if (position % 2 == 0) {
			viewHolder.row.setBackgroundColor(resources.getColor(R.color.summary_button_list_odd_row_color_immunizations));
		} else {
			viewHolder.row.setBackgroundColor(resources.getColor(R.color.summary_button_list_even_row_color_immunizations));
		}
	}

	/**
	 * United Healthcare rows use the same steps as Humana and Epic: NPI map for provider and
	 * facility, model name for the title.
	 */
	private void bindUnitedHealthcare(UnitedHealthcareViewHolder viewHolder, final int position, final UnitedHealthcareImmunization immunization) {
		boolean isPrivateEntry;
		boolean inErrorEntry;
		boolean flaggedEntry;

		String entryPrivateValue = immunization.getPrivateState();
		String inErrorValue = immunization.getInError();
		String flagged = immunization.getHasSideEffects();

		isPrivateEntry = null != entryPrivateValue && !FALSE.equalsIgnoreCase(entryPrivateValue.toString());

		inErrorEntry = null != inErrorValue && !FALSE.equalsIgnoreCase(inErrorValue.toString());

		flaggedEntry = null != flagged && !FALSE.equalsIgnoreCase(flagged.toString());

		if (isPrivateEntry) {
			viewHolder.privateStateIv.setVisibility(View.VISIBLE);
		} else {
			viewHolder.privateStateIv.setVisibility(View.INVISIBLE);
		}
		if (inErrorEntry | flaggedEntry) {
			viewHolder.alert.setVisibility(View.VISIBLE);
		} else {
			viewHolder.alert.setVisibility(View.INVISIBLE);
		}
		viewHolder.row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "onClick: Row has been clicked");
				layoutListener.onRowClicked(immunization, position);
			}
		});
		ServicedPeriod servicedPeriod = immunization.getServicedPeriod();
		final String npi = immunization.getProviderNpi();
		final String facilityNpi = immunization.getFacilityNpi();

		// The phone container is shown again only when the provider record has a non-empty phone.
		// A record found with a name but no phone shows the name line alone.
		boolean providerDisplayed = displayProviderNpi(npi, viewHolder.providerTv, viewHolder.providerContainer,
				viewHolder.telephoneTv, viewHolder.telephoneNumberContainer);
		// Gets the provider NPI as well as the facility NPI, because when no facility NPI is
		// present it may show the provider record's business name instead.
		displayFacilityNpi(facilityNpi, npi, providerDisplayed, viewHolder.facilityTv, viewHolder.facilityContainer);
		viewHolder.nameTv.setText(immunization.getName());

		if (servicedPeriod == null || servicedPeriod.start.equalsIgnoreCase("1930-01-01")) {
			viewHolder.dateTv.setText("N/A");
		} else {
			viewHolder.dateTv.setText(servicedPeriod.start);
		}
		if (position % 2 == 0) {
			viewHolder.row.setBackgroundColor(resources.getColor(R.color.summary_button_list_odd_row_color_immunizations));
		} else {
			viewHolder.row.setBackgroundColor(resources.getColor(R.color.summary_button_list_even_row_color_immunizations));
		}
	}

	/**
	 * Care Source rows differ in the facility line. It comes from the model's organization text
	 * rather than a facility NPI, so the boolean that displayProviderNpi returns is not needed and
	 * is dropped.
	 */
	private void bindCareSource(CareSourceViewHolder viewHolder, final int position, final CareSourceImmunization immunization) {
		boolean isPrivateEntry;
		boolean inErrorEntry;
		boolean flaggedEntry;

		String entryPrivateValue = immunization.getPrivateState();
		String inErrorValue = immunization.getInError();
		String flagged = immunization.getHasSideEffects();

		isPrivateEntry = null != entryPrivateValue && !FALSE.equalsIgnoreCase(entryPrivateValue.toString());

		inErrorEntry = null != inErrorValue && !FALSE.equalsIgnoreCase(inErrorValue.toString());

		flaggedEntry = null != flagged && !FALSE.equalsIgnoreCase(flagged.toString());

		if (isPrivateEntry) {
			viewHolder.privateStateIv.setVisibility(View.VISIBLE);
		} else {
			viewHolder.privateStateIv.setVisibility(View.INVISIBLE);
		}
		if (inErrorEntry | flaggedEntry) {
			viewHolder.alert.setVisibility(View.VISIBLE);
		} else {
			viewHolder.alert.setVisibility(View.INVISIBLE);
		}
		viewHolder.row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "onClick: Row has been clicked");
				layoutListener.onRowClicked(immunization, position);
			}
		});
		ServicedPeriod servicedPeriod = immunization.getServicedPeriod();
		final String npi = immunization.getProviderNpi();

		displayProviderNpi(npi, viewHolder.providerTv, viewHolder.providerContainer, viewHolder.telephoneTv,
				viewHolder.telephoneNumberContainer);
		// Visibility is set in both branches so a recycled holder does not keep the previous row's
		// organization. No NPI map lookup is involved for the facility here.
		if (null != immunization.getOrganization()) {
			viewHolder.facilityContainer.setVisibility(View.VISIBLE);
			viewHolder.facilityTv.setText(immunization.getOrganization().text());
		} else {
			viewHolder.facilityContainer.setVisibility(View.GONE);
		}
		// Model name used directly, as for Epic, Humana and United Healthcare rows.
		viewHolder.nameTv.setText(immunization.getName());

		if (servicedPeriod == null || servicedPeriod.start.equalsIgnoreCase("1930-01-01")) {
			viewHolder.dateTv.setText("N/A");
		} else {
			viewHolder.dateTv.setText(servicedPeriod.start);
		}
		if (position % 2 == 0) {
			viewHolder.row.setBackgroundColor(resources.getColor(R.color.summary_button_list_odd_row_color_immunizations));
		} else {
			viewHolder.row.setBackgroundColor(resources.getColor(R.color.summary_button_list_even_row_color_immunizations));
		}
	}

	/**
	 * VA rows look up provider and facility through the NPI map and get the name through
	 * setImmunizationName, the same as VA Lighthouse rows but with the VA layout's holder.
	 */
	private void bindVa(VaViewHolder viewHolder, final int position, final VaImmunization immunization) {
		boolean isPrivateEntry;
		boolean inErrorEntry;
		boolean flaggedEntry;

		String entryPrivateValue = immunization.getPrivateState();
		String inErrorValue = immunization.getInError();
		String flagged = immunization.getHasSideEffects();

		isPrivateEntry = null != entryPrivateValue && !FALSE.equalsIgnoreCase(entryPrivateValue.toString());

		inErrorEntry = null != inErrorValue && !FALSE.equalsIgnoreCase(inErrorValue.toString());

		flaggedEntry = null != flagged && !FALSE.equalsIgnoreCase(flagged.toString());

		if (isPrivateEntry) {
			viewHolder.privateStateIv.setVisibility(View.VISIBLE);
		} else {
			viewHolder.privateStateIv.setVisibility(View.INVISIBLE);
		}
		if (inErrorEntry | flaggedEntry) {
			viewHolder.alert.setVisibility(View.VISIBLE);
		} else {
			viewHolder.alert.setVisibility(View.INVISIBLE);
		}
		viewHolder.row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "onClick: Row has been clicked");
				layoutListener.onRowClicked(immunization, position);
			}
		});
		ServicedPeriod servicedPeriod = immunization.getServicedPeriod();
		final String npi = immunization.getProviderNpi();
		final String facilityNpi = immunization.getFacilityNpi();
		// Must run before displayFacilityNpi, whose fallback branch reads the returned flag.
		boolean providerDisplayed = displayProviderNpi(npi, viewHolder.providerTv, viewHolder.providerContainer, viewHolder.telephoneTv,
				viewHolder.telephoneNumberContainer);

		displayFacilityNpi(facilityNpi, npi, providerDisplayed, viewHolder.facilityTv, viewHolder.facilityContainer);

		// Name comes from the conditions lookup on the model's code, falling back to the raw code
		// when no entry is found.
		setImmunizationName(immunization, viewHolder.nameTv);

		if (servicedPeriod == null || servicedPeriod.start.equalsIgnoreCase("1930-01-01")) {
			viewHolder.dateTv.setText("N/A");
		} else {
			viewHolder.dateTv.setText(servicedPeriod.start);
		}
		if (position % 2 == 0) {
			viewHolder.row.setBackgroundColor(resources.getColor(R.color.summary_button_list_odd_row_color_immunizations));
		} else {
			viewHolder.row.setBackgroundColor(resources.getColor(R.color.summary_button_list_even_row_color_immunizations));
		}
	}

	/**
	 * Target of the Health Partners branch in onBindViewHolder. The steps match the VA binder,
	 * applied to an HpViewHolder.
	 */
	private void bindHealthPartners(HpViewHolder viewHolder, final int position, final HpImmunization immunization) {
		boolean isPrivateEntry;
		boolean inErrorEntry;
		boolean flaggedEntry;

		String entryPrivateValue = immunization.getPrivateState();
		String inErrorValue = immunization.getInError();
		String flagged = immunization.getHasSideEffects();

		isPrivateEntry = null != entryPrivateValue && !FALSE.equalsIgnoreCase(entryPrivateValue.toString());

		inErrorEntry = null != inErrorValue && !FALSE.equalsIgnoreCase(inErrorValue.toString());

		flaggedEntry = null != flagged && !FALSE.equalsIgnoreCase(flagged.toString());

		if (isPrivateEntry) {
			viewHolder.privateStateIv.setVisibility(View.VISIBLE);
		} else {
			viewHolder.privateStateIv.setVisibility(View.INVISIBLE);
		}
		if (inErrorEntry | flaggedEntry) {
			viewHolder.alert.setVisibility(View.VISIBLE);
		} else {
			viewHolder.alert.setVisibility(View.INVISIBLE);
		}
		viewHolder.row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "onClick: Row has been clicked");
				layoutListener.onRowClicked(immunization, position);
			}
		});
		ServicedPeriod servicedPeriod = immunization.getServicedPeriod();
		final String npi = immunization.getProviderNpi();
		final String facilityNpi = immunization.getFacilityNpi();
		// Example: provider NPI found with a formatted name, facility NPI null, gives
		// providerDisplayed true, so displayFacilityNpi keeps the facility line hidden.
		boolean providerDisplayed = displayProviderNpi(npi, viewHolder.providerTv, viewHolder.providerContainer, viewHolder.telephoneTv,
				viewHolder.telephoneNumberContainer);

		displayFacilityNpi(facilityNpi, npi, providerDisplayed, viewHolder.facilityTv, viewHolder.facilityContainer);

		setImmunizationName(immunization, viewHolder.nameTv);

		if (servicedPeriod == null || servicedPeriod.start.equalsIgnoreCase("1930-01-01")) {
			viewHolder.dateTv.setText("N/A");
		} else {
			viewHolder.dateTv.setText(servicedPeriod.start);
		}
		if (position % 2 == 0) {
			viewHolder.row.setBackgroundColor(resources.getColor(R.color.summary_button_list_odd_row_color_immunizations));
		} else {
			viewHolder.row.setBackgroundColor(resources.getColor(R.color.summary_button_list_even_row_color_immunizations));
		}
	}

	/**
	 * Overload that takes a VaViewHolder for a Health Partners model. Its body matches the
	 * HpViewHolder version step for step; only the holder type differs.
	 */
	private void bindHealthPartners(VaViewHolder healthPartnersViewHolder, final int position, final HpImmunization immunization) {
		boolean isPrivateEntry;
		boolean inErrorEntry;
		boolean flaggedEntry;

		String entryPrivateValue = immunization.getPrivateState();
		String inErrorValue = immunization.getInError();
		String flagged = immunization.getHasSideEffects();

		isPrivateEntry = null != entryPrivateValue && !FALSE.equalsIgnoreCase(entryPrivateValue.toString());

		inErrorEntry = null != inErrorValue && !FALSE.equalsIgnoreCase(inErrorValue.toString());

		flaggedEntry = null != flagged && !FALSE.equalsIgnoreCase(flagged.toString());

		if (isPrivateEntry) {
			healthPartnersViewHolder.privateStateIv.setVisibility(View.VISIBLE);
		} else {
			healthPartnersViewHolder.privateStateIv.setVisibility(View.INVISIBLE);
		}
		if (inErrorEntry | flaggedEntry) {
			healthPartnersViewHolder.alert.setVisibility(View.VISIBLE);
		} else {
			healthPartnersViewHolder.alert.setVisibility(View.INVISIBLE);
		}
		healthPartnersViewHolder.row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "onClick: Row has been clicked");
				layoutListener.onRowClicked(immunization, position);
			}
		});
		ServicedPeriod servicedPeriod = immunization.getServicedPeriod();
		final String npi = immunization.getProviderNpi();
		final String facilityNpi = immunization.getFacilityNpi();
		boolean providerDisplayed = displayProviderNpi(npi, healthPartnersViewHolder.providerTv, healthPartnersViewHolder.providerContainer,
				healthPartnersViewHolder.telephoneTv, healthPartnersViewHolder.telephoneNumberContainer);

		// Same provider-then-facility order as the other overload, for the same reason: the
		// facility fallback depends on the provider result.
		displayFacilityNpi(facilityNpi, npi, providerDisplayed, healthPartnersViewHolder.facilityTv, healthPartnersViewHolder.facilityContainer);

		setImmunizationName(immunization, healthPartnersViewHolder.nameTv);

		if (servicedPeriod == null || servicedPeriod.start.equalsIgnoreCase("1930-01-01")) {
			healthPartnersViewHolder.dateTv.setText("N/A");
		} else {
			healthPartnersViewHolder.dateTv.setText(servicedPeriod.start);
		}
		if (position % 2 == 0) {
			healthPartnersViewHolder.row.setBackgroundColor(resources.getColor(R.color.summary_button_list_odd_row_color_immunizations));
		} else {
			healthPartnersViewHolder.row.setBackgroundColor(resources.getColor(R.color.summary_button_list_even_row_color_immunizations));
		}
	}

	/**
	 * Tricare rows set the date before the provider and facility lines, unlike the other NPI-based
	 * binders. The order has no effect, since the date and the NPI lookups touch separate views.
	 * The name comes from setImmunizationName.
	 */
	private void bindTricare(TricareViewHolder tricareViewHolder, final int position, final TricareImmunization immunization) {
		boolean isPrivateEntry;
		boolean inErrorEntry;
		boolean flaggedEntry;

		String entryPrivateValue = immunization.getPrivateState();
		String inErrorValue = immunization.getInError();
		String flagged = immunization.getHasSideEffects();

		isPrivateEntry = null != entryPrivateValue && !FALSE.equalsIgnoreCase(entryPrivateValue.toString());

		inErrorEntry = null != inErrorValue && !FALSE.equalsIgnoreCase(inErrorValue.toString());

		flaggedEntry = null != flagged && !FALSE.equalsIgnoreCase(flagged.toString());

		if (isPrivateEntry) {
			tricareViewHolder.privateStateIv.setVisibility(View.VISIBLE);
		} else {
			tricareViewHolder.privateStateIv.setVisibility(View.INVISIBLE);
		}
		if (inErrorEntry | flaggedEntry) {
			tricareViewHolder.alert.setVisibility(View.VISIBLE);
		} else {
			tricareViewHolder.alert.setVisibility(View.INVISIBLE);
		}
		tricareViewHolder.row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "onClick: Row has been clicked");
				layoutListener.onRowClicked(immunization, position);
			}
		});
		ServicedPeriod servicedPeriod = immunization.getServicedPeriod();
		final String immunizationName = immunization.getName();

		// The null check on the period comes first, so start is read only from a non-null period,
		// which must itself have a non-null start.
		if (servicedPeriod == null || servicedPeriod.start.equalsIgnoreCase("1930-01-01")) {
			tricareViewHolder.dateTv.setText("N/A");
		} else {
			tricareViewHolder.dateTv.setText(servicedPeriod.start);
		}
		final String npi = immunization.getProviderNpi();
		final String facilityNpi = immunization.getFacilityNpi();
		// Provider and facility come from the shared NPI map, in the same order as the other
		// binders.
		boolean providerDisplayed = displayProviderNpi(npi, tricareViewHolder.providerTv, tricareViewHolder.providerContainer,
				tricareViewHolder.telephoneTv, tricareViewHolder.telephoneNumberContainer);
		displayFacilityNpi(facilityNpi, npi, providerDisplayed, tricareViewHolder.facilityTv, tricareViewHolder.facilityContainer);
		setImmunizationName(immunization, tricareViewHolder.nameTv);
		if (position % 2 == 0) {
			tricareViewHolder.row.setBackgroundColor(resources.getColor(R.color.summary_button_list_odd_row_color_immunizations));
		} else {
			tricareViewHolder.row.setBackgroundColor(resources.getColor(R.color.summary_button_list_even_row_color_immunizations));
		}
	}


	/**
	 * Medicare rows take the name from fields on the model itself, in priority order. Rows whose
	 * source is self-entered make no NPI lookup and hide the provider, facility and phone
	 * containers.
	 */
	private void bindMedicare(final MedicareViewHolder medicareViewHolder, final int position, final MedicareImmunization medicareImmunization) {
		boolean isPrivateEntry;
		boolean inErrorEntry;
		boolean flaggedEntry;

		String entryPrivateValue = medicareImmunization.getPrivateState();
		String inErrorValue = medicareImmunization.getInError();
		String flagged = medicareImmunization.getHasSideEffects();

		isPrivateEntry = null != entryPrivateValue && !FALSE.equalsIgnoreCase(entryPrivateValue.toString());

		inErrorEntry = null != inErrorValue && !FALSE.equalsIgnoreCase(inErrorValue.toString());

		flaggedEntry = null != flagged && !FALSE.equalsIgnoreCase(flagged.toString());

		if (isPrivateEntry) {
			medicareViewHolder.privateStateIv.setVisibility(View.VISIBLE);
		} else {
			medicareViewHolder.privateStateIv.setVisibility(View.INVISIBLE);
		}
		if (inErrorEntry | flaggedEntry) {
			medicareViewHolder.alert.setVisibility(View.VISIBLE);
		} else {
			medicareViewHolder.alert.setVisibility(View.INVISIBLE);
		}
		medicareViewHolder.row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "onClick: Row has been clicked");
				layoutListener.onRowClicked(medicareImmunization, position);
			}
		});
		ServicedPeriod servicedPeriod = medicareImmunization.getServicedPeriod();
		final String immunizationName = medicareImmunization.getName();
		final String aCodeLongDescription = medicareImmunization.getaCodeLongDescription();
		final String aCodeVaccineName = medicareImmunization.getaCodeVaccineName();
		final String cvxShortDescription = medicareImmunization.getCvxShortDescription();
		// Fallback chain: CVX short description, then vaccine name, then long description, then
		// getName, and finally the fixed text "No name found". Example: an empty CVX description
		// with vaccine name "MMR" shows "MMR" even when a long description also exists.
		if (!TextUtils.isEmpty(cvxShortDescription)) {
			medicareViewHolder.nameTv.setText(cvxShortDescription);
		} else if (!TextUtils.isEmpty(aCodeVaccineName)) {
			medicareViewHolder.nameTv.setText(aCodeVaccineName);
		} else if (!TextUtils.isEmpty(aCodeLongDescription)) {
			medicareViewHolder.nameTv.setText(aCodeLongDescription);
		} else if (!TextUtils.isEmpty(immunizationName)) {
			medicareViewHolder.nameTv.setText(immunizationName);
		} else {
			medicareViewHolder.nameTv.setText("No name found");
		}
		// A non-null period must have a non-null start here as well, since equalsIgnoreCase is
		// called on it.
		if (servicedPeriod == null || servicedPeriod.start.equalsIgnoreCase("1930-01-01")) {
			medicareViewHolder.dateTv.setText("N/A");
		} else {
			medicareViewHolder.dateTv.setText(servicedPeriod.start);
		}

		// getSource must be non-null, because equalsIgnoreCase is called on it. The comparison
		// ignores case, so any casing of the literal takes this branch.
		if (medicareImmunization.getSource().equalsIgnoreCase("SelfEntered")) {
			// facilityTv gets the self string, but its container is hidden on the next line, so
			// that text is not visible in this branch.
			medicareViewHolder.facilityTv.setText(R.string.self);
			medicareViewHolder.facilityContainer.setVisibility(View.GONE);
			medicareViewHolder.providerContainer.setVisibility(View.GONE);
			medicareViewHolder.telephoneNumberContainer.setVisibility(View.GONE);
		} else {
			// Only non-self-entered Medicare items reach the NPI map, so this branch needs update
			// to have run first.
			final String npi = medicareImmunization.getProviderNpi();
			final String facilityNpi = medicareImmunization.getFacilityNpi();
			boolean providerDisplayed = displayProviderNpi(npi, medicareViewHolder.providerTv, medicareViewHolder.providerContainer,
					medicareViewHolder.telephoneTv, medicareViewHolder.telephoneNumberContainer);

			displayFacilityNpi(facilityNpi, npi, providerDisplayed, medicareViewHolder.facilityTv, medicareViewHolder.facilityContainer);
		}
		if (position % 2 == 0) {
			medicareViewHolder.row.setBackgroundColor(resources.getColor(R.color.summary_button_list_odd_row_color_immunizations));
		} else {
			medicareViewHolder.row.setBackgroundColor(resources.getColor(R.color.summary_button_list_even_row_color_immunizations));
		}
	}

	/**
	 * Self-entered rows carry no NPI data, so the provider, facility and phone containers are
	 * hidden on every bind. The date check looks only for a null period and skips the fixed-date
	 * comparison the other binders make.
	 */
	private void bindSelfEntered(SelfEnteredViewHolder viewHolder, final int position, final SelfEnteredImmunization immunization) {
		boolean isPrivateEntry;
		boolean inErrorEntry;
		boolean flaggedEntry;

		String entryPrivateValue = immunization.getPrivateState();
		String inErrorValue = immunization.getInError();
		String flagged = immunization.getHasSideEffects();

		isPrivateEntry = null != entryPrivateValue && !FALSE.equalsIgnoreCase(entryPrivateValue.toString());

		inErrorEntry = null != inErrorValue && !FALSE.equalsIgnoreCase(inErrorValue.toString());

		flaggedEntry = null != flagged && !FALSE.equalsIgnoreCase(flagged.toString());

		if (isPrivateEntry) {
			viewHolder.privateStateIv.setVisibility(View.VISIBLE);
		} else {
			viewHolder.privateStateIv.setVisibility(View.INVISIBLE);
		}
		if (inErrorEntry | flaggedEntry) {
			viewHolder.alert.setVisibility(View.VISIBLE);
		} else {
			viewHolder.alert.setVisibility(View.INVISIBLE);
		}
		viewHolder.row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "onClick: Row has been clicked");
				layoutListener.onRowClicked(immunization, position);
			}
		});
		ServicedPeriod servicedPeriod = immunization.getServicedPeriod();

		// A non-null period is shown as its start even if that start is null, which TextView shows
		// as empty text.
		if (servicedPeriod == null) {
			viewHolder.dateTv.setText("N/A");
		} else {
			viewHolder.dateTv.setText(servicedPeriod.start);
		}

		viewHolder.facilityTv.setText(R.string.self);
		viewHolder.facilityContainer.setVisibility(View.GONE);
		viewHolder.providerContainer.setVisibility(View.GONE);
		viewHolder.telephoneNumberContainer.setVisibility(View.GONE);

		// Model name used as is, without the fallback chain that Medicare rows use.
		viewHolder.nameTv.setText(immunization.getName());
		if (position % 2 == 0) {
			viewHolder.row.setBackgroundColor(resources.getColor(R.color.summary_button_list_odd_row_color_immunizations));
		} else {
			viewHolder.row.setBackgroundColor(resources.getColor(R.color.summary_button_list_even_row_color_immunizations));
		}
	}

	@Override
	public int getItemViewType(int position) {
		// getItemCount reports 0 in this same case, so RecyclerView asks for no positions then;
		// the guard keeps a direct call from indexing an empty list.
		if (items == null || items.size() == 0) {
			return 0;
		}

		// getType is called again for each branch tested, so a TRICARE item is compared against
		// all ten types before it matches.
		if (items.get(position).getType() == ModelType.MEDICARE) {
			return ModelType.MEDICARE.ordinal();
		} else if (items.get(position).getType() == ModelType.SELF_ENTERED) {
			return ModelType.SELF_ENTERED.ordinal();
		} else if (items.get(position).getType() == ModelType.VA) {
			return ModelType.VA.ordinal();
		} else if (items.get(position).getType() == ModelType.VA_LIGHTHOUSE) {
			return ModelType.VA_LIGHTHOUSE.ordinal();
		} else if (items.get(position).getType() == ModelType.CARE_SOURCE) {
			return ModelType.CARE_SOURCE.ordinal();
		} else if (items.get(position).getType() == ModelType.HEALTH_PARTNERS) {
			return ModelType.HEALTH_PARTNERS.ordinal();
		} else if (items.get(position).getType() == ModelType.EPIC) {
			return ModelType.EPIC.ordinal();
		} else if (items.get(position).getType() == ModelType.HUMANA) {
			return ModelType.HUMANA.ordinal();
		} else if (items.get(position).getType() == ModelType.UNITED_HEALTHCARE) {
			return ModelType.UNITED_HEALTHCARE.ordinal();
		} else if (items.get(position).getType() == ModelType.TRICARE) {
			return ModelType.TRICARE.ordinal();
		}
		throw new RuntimeException("This type is not implemented");

	}

	@Override
	public int getItemCount() {
		return ((items == null || items.size() == 0) ? 0 : items.size());
	}

	/**
	 * Common base for every row holder. It looks up the data and annotation containers, which stay
	 * null when the inflated layout lacks those ids, since findViewById returns null for an id it
	 * cannot find.
	 */
	class BaseViewHolder extends RecyclerView.ViewHolder {
		protected View dataContainer;
		protected View annotationContainer;

		public BaseViewHolder(View itemView) {
			super(itemView);
			dataContainer = itemView.findViewById(R.id.data_container);
			annotationContainer = itemView.findViewById(R.id.annotation_container);
		}
	}

	/**
	 * Caches the row's views once per inflated view so binding does not repeat findViewById. The
	 * casts require each id to be a TextView or ViewGroup in the layout, or construction fails
	 * with ClassCastException. SelfEnteredViewHolder reads the same ids from the same layout.
	 */
	class MedicareViewHolder extends BaseViewHolder {

		protected TextView telephoneTv, telephoneLblTv;
		protected TextView nameTv;
		protected TextView dateTv;
		/**
		 * Kept as a plain View because the binders only change its visibility.
		 */
		protected View privateStateIv;
		protected View alert;
		protected View row;
		protected TextView facilityTv, facilityLblTv;
		protected TextView providerTv, providerLblTv;
		/**
		 * The three containers are what the binders show and hide; the text views inside them
		 * carry the values.
		 */
		protected ViewGroup telephoneNumberContainer;
		protected ViewGroup facilityContainer;
		protected ViewGroup providerContainer;


		public MedicareViewHolder(View itemView) {
			super(itemView);

			telephoneTv = (TextView) itemView.findViewById(R.id.telephone_number_tv);
			telephoneLblTv = (TextView) itemView.findViewById(R.id.telephone_number_lbl_tv);
			nameTv = (TextView) itemView.findViewById(R.id.name_tv);
			dateTv = (TextView) itemView.findViewById(R.id.date_tv);
			privateStateIv = itemView.findViewById(R.id.entry_private);
			alert = itemView.findViewById(R.id.alert);
			row = itemView.findViewById(R.id.row);
			facilityTv = (TextView) itemView.findViewById(R.id.facility_tv);
			facilityLblTv = (TextView) itemView.findViewById(R.id.facility_lbl_tv);
			providerTv = (TextView) itemView.findViewById(R.id.provider_tv);
			providerLblTv = (TextView) itemView.findViewById(R.id.provider_lbl_tv);
			telephoneNumberContainer = (ViewGroup) itemView.findViewById(R.id.telephone_number_container);
			facilityContainer = (ViewGroup) itemView.findViewById(R.id.facility_container);
			providerContainer = (ViewGroup) itemView.findViewById(R.id.provider_container);
		}
	}

	/**
	 * Holder for the VA row layout. Its fields and lookups are the same as the VA Lighthouse,
	 * Health Partners, Epic, Humana, United Healthcare and Care Source holders; only the layout
	 * each one is inflated from differs.
	 */
	class VaViewHolder extends BaseViewHolder {


		protected TextView nameTv;
		protected TextView dateTv;
		protected View privateStateIv;
		protected View alert;
		protected View row;
		protected TextView facilityTv, facilityLblTv, facilityExt;
		protected TextView providerTv, providerLblTv;
		protected TextView telephoneTv, telephoneLblTv;
		protected ViewGroup telephoneNumberContainer;
		protected ViewGroup facilityContainer;
		protected ViewGroup providerContainer;

		public VaViewHolder(View itemView) {
			super(itemView);

			nameTv = (TextView) itemView.findViewById(R.id.name_tv);
			dateTv = (TextView) itemView.findViewById(R.id.date_tv);
			privateStateIv = itemView.findViewById(R.id.entry_private);
			alert = itemView.findViewById(R.id.alert);
			row = itemView.findViewById(R.id.row);
			facilityTv = (TextView) itemView.findViewById(R.id.facility_tv);
			facilityLblTv = (TextView) itemView.findViewById(R.id.facility_lbl_tv);
			providerTv = (TextView) itemView.findViewById(R.id.provider_tv);
			providerLblTv = (TextView) itemView.findViewById(R.id.provider_lbl_tv);
			telephoneTv = (TextView) itemView.findViewById(R.id.telephone_number_tv);
			telephoneLblTv = (TextView) itemView.findViewById(R.id.telephone_number_lbl_tv);
			telephoneNumberContainer = (ViewGroup) itemView.findViewById(R.id.telephone_number_container);
			facilityContainer = (ViewGroup) itemView.findViewById(R.id.facility_container);
			providerContainer = (ViewGroup) itemView.findViewById(R.id.provider_container);
		}
	}

	/**
	 * Inflated from the VA Lighthouse layout. Binding needs every container id below to be
	 * present, because displayProviderNpi and displayFacilityNpi call setVisibility on the
	 * containers with no null check.
	 */
	class VaLighthouseViewHolder extends BaseViewHolder {


		protected TextView nameTv;
		protected TextView dateTv;
		protected View privateStateIv;
		protected View alert;
		protected View row;
		protected TextView facilityTv, facilityLblTv, facilityExt;
		protected TextView providerTv, providerLblTv;
		protected TextView telephoneTv, telephoneLblTv;
		protected ViewGroup telephoneNumberContainer;
		protected ViewGroup facilityContainer;
		protected ViewGroup providerContainer;

		public VaLighthouseViewHolder(View itemView) {
			super(itemView);

			nameTv = (TextView) itemView.findViewById(R.id.name_tv);
			dateTv = (TextView) itemView.findViewById(R.id.date_tv);
			privateStateIv = itemView.findViewById(R.id.entry_private);
			alert = itemView.findViewById(R.id.alert);
			row = itemView.findViewById(R.id.row);
			facilityTv = (TextView) itemView.findViewById(R.id.facility_tv);
			facilityLblTv = (TextView) itemView.findViewById(R.id.facility_lbl_tv);
			providerTv = (TextView) itemView.findViewById(R.id.provider_tv);
			providerLblTv = (TextView) itemView.findViewById(R.id.provider_lbl_tv);
			telephoneTv = (TextView) itemView.findViewById(R.id.telephone_number_tv);
			telephoneLblTv = (TextView) itemView.findViewById(R.id.telephone_number_lbl_tv);
			telephoneNumberContainer = (ViewGroup) itemView.findViewById(R.id.telephone_number_container);
			facilityContainer = (ViewGroup) itemView.findViewById(R.id.facility_container);
			providerContainer = (ViewGroup) itemView.findViewById(R.id.provider_container);
		}
	}

	/**
	 * Bound by the HpViewHolder overload of bindHealthPartners and inflated from the Health
	 * Partners row layout.
	 */
	class HpViewHolder extends BaseViewHolder {


		protected TextView nameTv;
		protected TextView dateTv;
		protected View privateStateIv;
		protected View alert;
		protected View row;
		protected TextView facilityTv, facilityLblTv, facilityExt;
		protected TextView providerTv, providerLblTv;
		protected TextView telephoneTv, telephoneLblTv;
		protected ViewGroup telephoneNumberContainer;
		protected ViewGroup facilityContainer;
		protected ViewGroup providerContainer;

		public HpViewHolder(View itemView) {
			super(itemView);

			nameTv = (TextView) itemView.findViewById(R.id.name_tv);
			dateTv = (TextView) itemView.findViewById(R.id.date_tv);
			privateStateIv = itemView.findViewById(R.id.entry_private);
			alert = itemView.findViewById(R.id.alert);
			row = itemView.findViewById(R.id.row);
			facilityTv = (TextView) itemView.findViewById(R.id.facility_tv);
			facilityLblTv = (TextView) itemView.findViewById(R.id.facility_lbl_tv);
			providerTv = (TextView) itemView.findViewById(R.id.provider_tv);
			providerLblTv = (TextView) itemView.findViewById(R.id.provider_lbl_tv);
			telephoneTv = (TextView) itemView.findViewById(R.id.telephone_number_tv);
			telephoneLblTv = (TextView) itemView.findViewById(R.id.telephone_number_lbl_tv);
			telephoneNumberContainer = (ViewGroup) itemView.findViewById(R.id.telephone_number_container);
			facilityContainer = (ViewGroup) itemView.findViewById(R.id.facility_container);
			providerContainer = (ViewGroup) itemView.findViewById(R.id.provider_container);
		}
	}

	/**
	 * Holder for the Epic layout. bindEpic writes the model's own name into nameTv.
	 */
	class EpicViewHolder extends BaseViewHolder {


		protected TextView nameTv;
		protected TextView dateTv;
		protected View privateStateIv;
		protected View alert;
		protected View row;
		protected TextView facilityTv, facilityLblTv, facilityExt;
		protected TextView providerTv, providerLblTv;
		protected TextView telephoneTv, telephoneLblTv;
		protected ViewGroup telephoneNumberContainer;
		protected ViewGroup facilityContainer;
		protected ViewGroup providerContainer;

		public EpicViewHolder(View itemView) {
			super(itemView);

			nameTv = (TextView) itemView.findViewById(R.id.name_tv);
			dateTv = (TextView) itemView.findViewById(R.id.date_tv);
			privateStateIv = itemView.findViewById(R.id.entry_private);
			alert = itemView.findViewById(R.id.alert);
			row = itemView.findViewById(R.id.row);
			facilityTv = (TextView) itemView.findViewById(R.id.facility_tv);
			facilityLblTv = (TextView) itemView.findViewById(R.id.facility_lbl_tv);
			providerTv = (TextView) itemView.findViewById(R.id.provider_tv);
			providerLblTv = (TextView) itemView.findViewById(R.id.provider_lbl_tv);
			telephoneTv = (TextView) itemView.findViewById(R.id.telephone_number_tv);
			telephoneLblTv = (TextView) itemView.findViewById(R.id.telephone_number_lbl_tv);
			telephoneNumberContainer = (ViewGroup) itemView.findViewById(R.id.telephone_number_container);
			facilityContainer = (ViewGroup) itemView.findViewById(R.id.facility_container);
			providerContainer = (ViewGroup) itemView.findViewById(R.id.provider_container);
		}
	}

	/**
	 * Holder for the Humana layout, bound by bindHumana with the same view ids as the other
	 * NPI-based rows.
	 */
	class HumanaViewHolder extends BaseViewHolder {


		protected TextView nameTv;
		protected TextView dateTv;
		protected View privateStateIv;
		protected View alert;
		protected View row;
		protected TextView facilityTv, facilityLblTv, facilityExt;
		protected TextView providerTv, providerLblTv;
		protected TextView telephoneTv, telephoneLblTv;
		protected ViewGroup telephoneNumberContainer;
		protected ViewGroup facilityContainer;
		protected ViewGroup providerContainer;

		public HumanaViewHolder(View itemView) {
			super(itemView);

			nameTv = (TextView) itemView.findViewById(R.id.name_tv);
			dateTv = (TextView) itemView.findViewById(R.id.date_tv);
			privateStateIv = itemView.findViewById(R.id.entry_private);
			alert = itemView.findViewById(R.id.alert);
			row = itemView.findViewById(R.id.row);
			facilityTv = (TextView) itemView.findViewById(R.id.facility_tv);
			facilityLblTv = (TextView) itemView.findViewById(R.id.facility_lbl_tv);
			providerTv = (TextView) itemView.findViewById(R.id.provider_tv);
			providerLblTv = (TextView) itemView.findViewById(R.id.provider_lbl_tv);
			telephoneTv = (TextView) itemView.findViewById(R.id.telephone_number_tv);
			telephoneLblTv = (TextView) itemView.findViewById(R.id.telephone_number_lbl_tv);
			telephoneNumberContainer = (ViewGroup) itemView.findViewById(R.id.telephone_number_container);
			facilityContainer = (ViewGroup) itemView.findViewById(R.id.facility_container);
			providerContainer = (ViewGroup) itemView.findViewById(R.id.provider_container);
		}
	}

	/**
	 * Holder for the United Healthcare layout; bindUnitedHealthcare fills it the same way
	 * bindHumana fills its holder.
	 */
	class UnitedHealthcareViewHolder extends BaseViewHolder {


		protected TextView nameTv;
		protected TextView dateTv;
		protected View privateStateIv;
		protected View alert;
		protected View row;
		protected TextView facilityTv, facilityLblTv, facilityExt;
		protected TextView providerTv, providerLblTv;
		protected TextView telephoneTv, telephoneLblTv;
		protected ViewGroup telephoneNumberContainer;
		protected ViewGroup facilityContainer;
		protected ViewGroup providerContainer;

		public UnitedHealthcareViewHolder(View itemView) {
			super(itemView);

			nameTv = (TextView) itemView.findViewById(R.id.name_tv);
			dateTv = (TextView) itemView.findViewById(R.id.date_tv);
			privateStateIv = itemView.findViewById(R.id.entry_private);
			alert = itemView.findViewById(R.id.alert);
			row = itemView.findViewById(R.id.row);
			facilityTv = (TextView) itemView.findViewById(R.id.facility_tv);
			facilityLblTv = (TextView) itemView.findViewById(R.id.facility_lbl_tv);
			providerTv = (TextView) itemView.findViewById(R.id.provider_tv);
			providerLblTv = (TextView) itemView.findViewById(R.id.provider_lbl_tv);
			telephoneTv = (TextView) itemView.findViewById(R.id.telephone_number_tv);
			telephoneLblTv = (TextView) itemView.findViewById(R.id.telephone_number_lbl_tv);
			telephoneNumberContainer = (ViewGroup) itemView.findViewById(R.id.telephone_number_container);
			facilityContainer = (ViewGroup) itemView.findViewById(R.id.facility_container);
			providerContainer = (ViewGroup) itemView.findViewById(R.id.provider_container);
		}
	}

	/**
	 * Adds a lookup of type_tv next to the usual fields. The other lookups use the same ids as the
	 * other holders, in a different order.
	 */
	class TricareViewHolder extends BaseViewHolder {


		protected TextView nameTv;
		protected TextView typeTv;
		protected TextView dateTv;
		protected TextView telephoneTv, telephoneLblTv;
		protected ViewGroup telephoneNumberContainer;
		protected View privateStateIv;
		protected View alert;
		protected View row;
		protected TextView facilityTv;
		protected ViewGroup facilityContainer;
		protected ViewGroup providerContainer;
		protected TextView facilityLblTv;
		protected TextView providerTv;
		protected TextView providerLblTv;

		public TricareViewHolder(View itemView) {
			super(itemView);

			nameTv = (TextView) itemView.findViewById(R.id.name_tv);
			typeTv = (TextView) itemView.findViewById(R.id.type_tv);
			dateTv = (TextView) itemView.findViewById(R.id.date_tv);
			telephoneTv = (TextView) itemView.findViewById(R.id.telephone_number_tv);
			telephoneLblTv = (TextView) itemView.findViewById(R.id.telephone_number_lbl_tv);
			telephoneNumberContainer = (ViewGroup) itemView.findViewById(R.id.telephone_number_container);
			privateStateIv = itemView.findViewById(R.id.entry_private);
			alert = itemView.findViewById(R.id.alert);
			row = itemView.findViewById(R.id.row);
			facilityTv = (TextView) itemView.findViewById(R.id.facility_tv);
			facilityContainer = (ViewGroup) itemView.findViewById(R.id.facility_container);
			providerContainer = (ViewGroup) itemView.findViewById(R.id.provider_container);
			facilityLblTv = (TextView) itemView.findViewById(R.id.facility_lbl_tv);
			providerTv = (TextView) itemView.findViewById(R.id.provider_tv);
			providerLblTv = (TextView) itemView.findViewById(R.id.provider_lbl_tv);
		}
	}

	/**
	 * Reads the same ids as MedicareViewHolder because both inflate the Medicare row layout.
	 * bindSelfEntered hides the provider, facility and phone containers it finds.
	 */
	class SelfEnteredViewHolder extends BaseViewHolder {
		protected TextView telephoneTv, telephoneLblTv;
		protected TextView nameTv;
		protected TextView dateTv;
		protected View privateStateIv;
		protected View alert;
		protected View row;
		protected TextView facilityTv;
		protected TextView facilityLblTv;
		protected TextView providerTv;
		protected TextView providerLblTv;
		protected ViewGroup telephoneNumberContainer;
		protected ViewGroup facilityContainer;
		protected ViewGroup providerContainer;


		public SelfEnteredViewHolder(View itemView) {
			super(itemView);

			telephoneTv = (TextView) itemView.findViewById(R.id.telephone_number_tv);
			telephoneLblTv = (TextView) itemView.findViewById(R.id.telephone_number_lbl_tv);
			nameTv = (TextView) itemView.findViewById(R.id.name_tv);
			dateTv = (TextView) itemView.findViewById(R.id.date_tv);
			privateStateIv = itemView.findViewById(R.id.entry_private);
			alert = itemView.findViewById(R.id.alert);
			row = itemView.findViewById(R.id.row);
			facilityTv = (TextView) itemView.findViewById(R.id.facility_tv);
			facilityLblTv = (TextView) itemView.findViewById(R.id.facility_lbl_tv);
			providerTv = (TextView) itemView.findViewById(R.id.provider_tv);
			providerLblTv = (TextView) itemView.findViewById(R.id.provider_lbl_tv);
			telephoneNumberContainer = (ViewGroup) itemView.findViewById(R.id.telephone_number_container);
			facilityContainer = (ViewGroup) itemView.findViewById(R.id.facility_container);
			providerContainer = (ViewGroup) itemView.findViewById(R.id.provider_container);
		}
	}

	/**
	 * In this holder facilityTv receives the organization text from bindCareSource rather than a
	 * business name from the NPI map.
	 */
	class CareSourceViewHolder extends BaseViewHolder {


		protected TextView nameTv;
		protected TextView dateTv;
		protected View privateStateIv;
		protected View alert;
		protected View row;
		protected TextView facilityTv, facilityLblTv, facilityExt;
		protected TextView providerTv, providerLblTv;
		protected TextView telephoneTv, telephoneLblTv;
		protected ViewGroup telephoneNumberContainer;
		protected ViewGroup facilityContainer;
		protected ViewGroup providerContainer;

		public CareSourceViewHolder(View itemView) {
			super(itemView);

			nameTv = (TextView) itemView.findViewById(R.id.name_tv);
			dateTv = (TextView) itemView.findViewById(R.id.date_tv);
			privateStateIv = itemView.findViewById(R.id.entry_private);
			alert = itemView.findViewById(R.id.alert);
			row = itemView.findViewById(R.id.row);
			facilityTv = (TextView) itemView.findViewById(R.id.facility_tv);
			facilityLblTv = (TextView) itemView.findViewById(R.id.facility_lbl_tv);
			providerTv = (TextView) itemView.findViewById(R.id.provider_tv);
			providerLblTv = (TextView) itemView.findViewById(R.id.provider_lbl_tv);
			telephoneTv = (TextView) itemView.findViewById(R.id.telephone_number_tv);
			telephoneLblTv = (TextView) itemView.findViewById(R.id.telephone_number_lbl_tv);
			telephoneNumberContainer = (ViewGroup) itemView.findViewById(R.id.telephone_number_container);
			facilityContainer = (ViewGroup) itemView.findViewById(R.id.facility_container);
			providerContainer = (ViewGroup) itemView.findViewById(R.id.provider_container);
		}
	}

	/**
	 * Removes from the list object passed to update, so the caller's list shrinks too. The index
	 * must be within bounds or List.remove throws. This method makes no notify call, so the
	 * displayed rows change only through a notify call made after it.
	 */
	public void removeItem(int position) {
		items.remove(position);
	}

	/**
	 * Shows the provider name and phone for an NPI found in npiProvidersMap and reports whether
	 * the name was shown. Both containers are hidden first so a recycled row starts empty. An NPI
	 * that is null, empty, or contains "unkno" once lowercased shows nothing and returns false.
	 * Name and phone are independent: a record with a phone but no formattable name shows only the
	 * phone and still returns false.
	 */
	private boolean displayProviderNpi(final String npi, final TextView providerTv, final ViewGroup providerContainer, final TextView telephoneTv,
									   final ViewGroup telephoneNumberContainer) {
		boolean providerDisplayed = false;
		telephoneNumberContainer.setVisibility(View.GONE);
		providerContainer.setVisibility(View.GONE);
		// Example: "UNKNOWN" lowercases to "unknown", which contains "unkno", so this empty branch
		// is taken and both containers stay hidden. The null test comes first so toLowerCase is
		// never called on null.
		if ((npi == null) || (npi.toLowerCase().indexOf("unkno") >= 0)) {
		} else if (!TextUtils.isEmpty(npi)) {
			final NpiKey npiKey = new NpiKey(npi);
			// containsKey followed by get; a key stored with a null value passes this test but is
			// stopped by the null check below.
			if (npiProvidersMap.containsKey(npiKey)) {
				NpiProvider provider = npiProvidersMap.get(npiKey);
				if (null != provider) {
					// formatProviderName combines the legal first name, last name and credentials.
					// An empty result keeps the provider container hidden and the return value
					// false.
					final String formattedProviderName = utils.formatProviderName(provider.getLegalFirstName(),
							provider.getLastName(), provider.getLegalCredentials());
					if (!TextUtils.isEmpty(formattedProviderName)) {
						providerTv.setText(formattedProviderName);
						providerContainer.setVisibility(View.VISIBLE);
						providerDisplayed = true;
					}
					if (!TextUtils.isEmpty(provider.getPhone())) {
						// The phone is formatted before display, and the container is shown only
						// in this branch, so a record without a phone leaves it hidden.
						final String formattedPhone = utils.formatTelephoneNumberFor(provider.getPhone());
						telephoneTv.setText(formattedPhone);
						telephoneNumberContainer.setVisibility(View.VISIBLE);
					}
				}
			}
		}
		return providerDisplayed;
	}

	/**
	 * Shows a facility business name. It prefers the facility NPI's record and falls back to the
	 * provider NPI's record only when no facility NPI is given and no provider name was shown. The
	 * container starts hidden and becomes visible only after a successful lookup. Example:
	 * facility NPI null, provider NPI found with an empty formatted name but a business name, so
	 * providerDisplayed is false and that business name appears as the facility.
	 */
	private void displayFacilityNpi(final String facilityNpi, final String npi, boolean providerDisplayed,
									final TextView facilityTv, final ViewGroup facilityContainer) {
		facilityContainer.setVisibility(View.GONE);
		// Goes on only if at least one of the two NPIs is non-null and lacks "unkno" once
		// lowercased. Example: provider "Unknown" and facility null fail both tests, so the
		// container stays hidden.
		if ((npi != null && npi.toLowerCase().indexOf("unkno") < 0) || (facilityNpi != null && facilityNpi.toLowerCase().indexOf("unkno") < 0)) {

			// A non-empty facility NPI takes priority even when a provider name is already shown.
			if (!TextUtils.isEmpty(facilityNpi)) {
				final NpiKey npiKey = new NpiKey(facilityNpi);
				// A facility NPI that is absent from the map leaves the container hidden.
				if (npiProvidersMap.containsKey(npiKey)) {
					NpiProvider provider = npiProvidersMap.get(npiKey);
					if (null != provider) {
						facilityContainer.setVisibility(View.VISIBLE);
						// Sets getLegalBusinessName without an emptiness check, unlike the
						// fallback branch below, which hides the container when that name is
						// empty.
						facilityTv.setText(provider.getLegalBusinessName());
					} else {
						facilityContainer.setVisibility(View.GONE);
					}
				}
			} else {

				// No facility NPI: fall back to the provider's business name when no provider name was shown
				if (!providerDisplayed) {
					// Reached when no facility NPI is given and the provider line is empty, so the
					// provider's own record may still supply a business name for the facility
					// line.
					final NpiKey npiKey = new NpiKey(npi);
					if (npiProvidersMap.containsKey(npiKey)) {
						NpiProvider provider = npiProvidersMap.get(npiKey);
						if (null != provider) {
							if (!TextUtils.isEmpty(provider.getLegalBusinessName())) {
								facilityContainer.setVisibility(View.VISIBLE);
								facilityTv.setText(provider.getLegalBusinessName());
							} else {
								facilityContainer.setVisibility(View.GONE);
							}
						}
					}
				} else {
					// The provider name is already on screen, so the facility line stays hidden
					// rather than showing the same provider's business name.
					facilityContainer.setVisibility(View.GONE);
				}
			}
		} else {
			// Both NPIs are missing or unknown, so no lookup is made and the container stays
			// hidden.
			facilityContainer.setVisibility(View.GONE);
		}
	}
}
