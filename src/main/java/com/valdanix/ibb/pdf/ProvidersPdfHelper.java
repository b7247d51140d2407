/*
 * Draws the Providers section of a PDF report: a titled header, a thin rule, a gray band with four
 * column titles, then one row for each provider that is neither private nor out of use. All
 * positions are read from and advance the Y cursor in PageHelper, which may move to a new page
 * before the header and before each row. Row details come from NpiProvider records that the Api
 * builds from the Provider list, and each record is matched back to its Provider to apply the
 * filter.
 */
package com.valdanix.ibb.pdf;

import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.text.TextPaint;
import android.util.Log;

import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.database.NpiProvider;
import com.valdanix.ibb.medicare.parsers.MedicareParserUtils;
import com.valdanix.ibb.models.Provider;
import com.valdanix.ibb.util.Utils;

import java.util.List;

class ProvidersPdfHelper {
	
	private static final String TAG = "ProvidersPdfHelper";
	private PdfDocumentValdanixPageConstants constants;
	private Api api;
	private PdfUtils pdfUtils;
	private Utils utils;
	private MedicareParserUtils parserUtils;
	private List<NpiProvider> npiList;
	
	public ProvidersPdfHelper(PdfDocumentValdanixPageConstants constants, Api api, PdfUtils pdfUtils, Utils utils, MedicareParserUtils parserUtils) {
		this.api = api;
		this.utils = utils;
		this.parserUtils = parserUtils;
		this.constants = constants;
		this.pdfUtils = pdfUtils;
		npiList = api.getNpiProviders();
	}

	public void drawPortrait(Typeface bodyTypeface, Typeface headerTypeface, PageHelper ph, PdfDocument document, List<Provider> providers, TextPaint paint) {
		// Math.round(6.0) is 6, so each row is followed by 6 units of vertical space.
		int marginBetweenProviders = (int) Math.round(6.0);
		boolean drawProviders = false;
		int pdfProviderCount = 0;

		// Count providers that are private or no longer in use
		for (Provider provider : providers) {
			if (provider.getPrivateState().equals(HMContext.TRUE) || provider.getInUse().equals(HMContext.FALSE)) {
				pdfProviderCount++;
			}
		}
		// The section is drawn only when at least one provider is both public and in use. An empty
		// list gives 0 < 0 and draws nothing, and so do three providers that are all private,
		// since 3 < 3 is false.
		if (pdfProviderCount < providers.size()) {
			drawProviders = true;
		}

		if (drawProviders) {
	
			// Draw the providers content
			int contentHeight = pdfUtils.getFontHeightNoSpacing(paint);

			pdfUtils.checkAndCreateNewPageIfRequired(ph, document);
			
			// Draw header
			int requiredHeight = pdfUtils.drawHeader(ph.getCurrentPage(), paint, constants.leftMargin, ph.getY(), 100, contentHeight, "Providers");
			ph.setY(ph.getY() + requiredHeight);

			// Draw Thin Line
			pdfUtils.drawThinLIne(ph.getCurrentPage(), constants.leftMargin, ph.getY(), 612 - constants.rightMargin, constants.thinLineWidth);
			ph.setY(ph.getY() + constants.thinLineWidth);
			
			// Draw light gray rectangle with the header's height
			pdfUtils.drawLightGrayRectangle(ph.getCurrentPage(), constants.leftMargin, ph.getY(), 612 - constants.rightMargin,
					requiredHeight);
	
			// Header content
			int npiTabWidth = 140;
			// Specialty spans 165 to 305, Address 315 to 515 and Telephone 525 to 595, which
			// leaves a 10-unit gap between columns.
			int specialtyTabStart = 165;
			int addressTabStart = 315;
			int addressTabWidth = 200;
			int phoneTabStart = 525;
			int phoneTabWidth = 70;
			
			paint.setTypeface(headerTypeface);
			// The size is never set back, so the body rows below are also drawn at 8.0. Only the
			// typeface changes after the titles.
			paint.setTextSize(8.0f);

			int headerRowHeight = pdfUtils.drawAndGetRowHeight(ph.getCurrentPage(), paint, constants.leftMargin + 5, ph.getY(), npiTabWidth, contentHeight, "Name");

			pdfUtils.drawAndGetRowHeight(ph.getCurrentPage(), paint, specialtyTabStart, ph.getY(), npiTabWidth, contentHeight, "Specialty");

			pdfUtils.drawAndGetRowHeight(ph.getCurrentPage(), paint, addressTabStart, ph.getY(), addressTabWidth, contentHeight, "Address");

			pdfUtils.drawAndGetRowHeight(ph.getCurrentPage(), paint, phoneTabStart, ph.getY(), phoneTabWidth, contentHeight, "Telephone");

			// Column titles use the header typeface; rows below use the body typeface.
			paint.setTypeface(bodyTypeface);
			ph.setY(ph.getY() + headerRowHeight + 4);
	
			// Draw content
			List<NpiProvider> npiList = api.createNpiProviders(providers);

			try {
				for (NpiProvider provider : npiList) {
					// The NPI record is matched to its Provider by building a Provider from the
					// NPI code and calling List.indexOf, which relies on Provider.equals. Records
					// with no match are skipped.
					int providerIndex = providers.indexOf(new Provider(provider.getNpiCode()));
					if (providerIndex == -1) {
						continue;
					}
					Provider aProvider = providers.get(providerIndex);
					if (!aProvider.getPrivateState().equals(HMContext.TRUE) && !aProvider.getInUse().equals(HMContext.FALSE)) {
						pdfUtils.checkAndCreateNewPageIfRequired(ph, document);
						int nameHeight = 0;
						int specialtyHeight = 0;
						int addressHeight = 0;
						int phoneHeight = 0;
						// When isNumeric is true, all four cells are drawn. Otherwise only the
						// code string goes in the Name column, unless it is "Unknown, Provider".
						// In that case the row height stays 0 and only the 6-unit margin is added.
						if (provider.isNumeric()) {
							// Name, falling back to the business name
							String providerName = utils.formatProviderName(provider.getLegalFirstName(), provider.getLastName(), provider.getLegalCredentials());
							String legalBusinessName = provider.getLegalBusinessName();
							// A formatted personal name wins. The legal business name is used only
							// when that is null, and if both are null the Name cell stays empty.
							if (providerName != null) {
								nameHeight = pdfUtils.drawAndGetRowHeight(ph.getCurrentPage(), paint, constants.leftMargin + 5, ph.getY(), npiTabWidth, contentHeight, providerName);
							} else if (legalBusinessName != null) {
								nameHeight = pdfUtils.drawAndGetRowHeight(ph.getCurrentPage(), paint, constants.leftMargin + 5, ph.getY(), npiTabWidth, contentHeight, legalBusinessName);
							}

							// Specialty
							if (provider.getClassification() != null) {
								specialtyHeight = pdfUtils.drawAndGetRowHeight(ph.getCurrentPage(), paint, specialtyTabStart, ph.getY(), npiTabWidth, contentHeight, provider.getClassification());
							}

							// address
							String providerAddress = utils.formatNpiAddress(provider.getFirstLocationAddress(), provider.getSecondLocationAddress(), provider.getCity(), provider.getState(), provider.getPostalCode());
							if (providerAddress != null) {
								addressHeight = pdfUtils.drawAndGetRowHeight(ph.getCurrentPage(), paint, addressTabStart, ph.getY(), addressTabWidth, contentHeight, providerAddress);
							}

							// phone
							String phoneText = utils.formatTelephoneNumberFor(provider.getPhone());
							if (provider.getPhone() != null) {
								phoneHeight = pdfUtils.drawAndGetRowHeight(ph.getCurrentPage(), paint, phoneTabStart, ph.getY(), phoneTabWidth, contentHeight, phoneText);
							}
						} else if (!provider.getNpiCode().equals("Unknown, Provider")) {
							// Name
							nameHeight = pdfUtils.drawAndGetRowHeight(ph.getCurrentPage(), paint, constants.leftMargin + 5, ph.getY(), npiTabWidth, contentHeight, provider.getNpiCode());
						}

						// Each row advances by its tallest cell so that wrapped text never runs
						// into the next row. For example, with name 10, specialty 20, address 30
						// and phone 10, Y moves by 30 + 6 = 36.
						int maxHeight = Math.max(Math.max(nameHeight, specialtyHeight), Math.max(addressHeight, phoneHeight));
						ph.setY(ph.getY() + maxHeight + marginBetweenProviders);
					}
				}
			} catch (Exception e){
				// Any failure is logged and passed on to the caller.
				Log.d(TAG,"count =0, e="+ e.getMessage());
				throw e;
			}
			
			ph.setY(ph.getY() + constants.SECTION_SEPARATOR);
		}
	}

}
