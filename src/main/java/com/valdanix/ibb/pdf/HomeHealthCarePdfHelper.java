/*
 * Draws the home health and hospice section of a portrait PDF report: a title, a rule, a shaded
 * band and four column headers, then one row per visible entry with visit type, end date, source
 * system and provider. An entry is visible only when it is not marked private and its
 * billable-period end, as resolved by checkDate, is not before now minus the global sort value in
 * months. Before each row the page helper is asked for a new page if required, and after it the
 * shared Y position moves down by the tallest cell plus spacing. Provider names come from the NPI
 * list loaded once at construction.
 */
package com.valdanix.ibb.pdf;

import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;

import com.valdanix.android.hxservices.public_models.CareService;
import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.database.NpiProvider;
import com.valdanix.ibb.medicare.parsers.MedicareParserUtils;
import com.valdanix.ibb.models.HomeHealthCare;
import com.valdanix.ibb.util.Utils;

import java.util.List;

import org.joda.time.DateTime;

class HomeHealthCarePdfHelper {
	private static final String TAG = HomeHealthCarePdfHelper.class.getSimpleName();
	private PdfDocumentValdanixPageConstants constants;
	private Api api;
	private Utils utils;
	private MedicareParserUtils parserUtils;
	private PdfUtils pdfUtils;
	/**
	 * Filled once in the constructor, and every row's provider lookup searches it.
	 */
	private List<NpiProvider> npiList;

	public HomeHealthCarePdfHelper(PdfDocumentValdanixPageConstants constants, Api api, PdfUtils pdfUtils, Utils utils, MedicareParserUtils parserUtils) {
		this.api = api;
		this.utils = utils;
		this.parserUtils = parserUtils;
		this.constants = constants;
		this.pdfUtils = pdfUtils;
		// Fetched here only once, so every drawPortrait call on this helper searches the same list
		// reference.
		npiList = api.getNpiProviders();
	}

	public void drawPortrait(Typeface bodyFont, Typeface headerFont, PageHelper pageHelper, PdfDocument document, List<HomeHealthCare> homeHealthCareList, TextPaint paint) {
		final int leftMargin = PdfDocumentValdanixPageConstants.leftMargin;
		final int thinLineWidth = PdfDocumentValdanixPageConstants.thinLineWidth;
		final int rightMargin = PdfDocumentValdanixPageConstants.rightMargin;
		final int SECTION_SEPARATOR = PdfDocumentValdanixPageConstants.SECTION_SEPARATOR;
		int ROW_SPACING = (int) Math.round(6.0);
		// Months back from now that an entry's end date may fall and still be printed; with 6, an
		// entry ending seven months ago is hidden.
		int sort = api.getGlobaSortValue();
		//count the hidden entries (private or older than the sort window)
		if (homeHealthCareList == null || homeHealthCareList.size() == 0) {
			// A null or empty list draws nothing, not even the title.
			return;
		} else {
			int count = 0;
			for (HomeHealthCare homeHealthCare : homeHealthCareList) {
				if (homeHealthCare.getPrivateState().equals(HMContext.TRUE) || checkDate(homeHealthCare).isBefore(DateTime.now().minusMonths(sort))) {
					count = count + 1;
				}
			}
			// The section is drawn only if at least one entry is not hidden; with 3 entries all
			// hidden, count is 3, not less than 3, so nothing is drawn.
			if (count < homeHealthCareList.size()) {
				// Measured before the text size is set to 8 below, so it reflects the paint as
				// passed in, and it is given as the height to every cell in the section.
				int maxHeight = pdfUtils.getFontHeightNoSpacing(paint);
				pdfUtils.checkAndCreateNewPageIfRequired(pageHelper, document);
				//title
				int heightOfTitle = pdfUtils.drawHeader(pageHelper.getCurrentPage(),paint,leftMargin,pageHelper.getY(),100,maxHeight,"Home Health & Hospice");
				pageHelper.setY(pageHelper.getY() + heightOfTitle);
				//line
				pdfUtils.drawThinLIne(pageHelper.getCurrentPage(),leftMargin, pageHelper.getY(), (612-rightMargin),thinLineWidth);
				//grey rectangle
				pageHelper.setY(pageHelper.getY() + thinLineWidth);
				// The band reuses the title's height and starts just under the rule, so the column
				// headers are drawn over it.
				pdfUtils.drawLightGrayRectangle(pageHelper.getCurrentPage(),leftMargin, pageHelper.getY(), (612-rightMargin), heightOfTitle);
				//column headers
				paint.setTypeface(headerFont);
				paint.setTextSize(8);
				// Only the Visit Type header's height is used to move Y below the header row.
				int serviceHeaderHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(),paint,leftMargin + 5, pageHelper.getY(),100,maxHeight,"Visit Type");
				pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(),paint,295,pageHelper.getY(),70,maxHeight,"Date");
				pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(),paint,370, pageHelper.getY(),75,maxHeight,"Source");
				pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(),paint,450,pageHelper.getY(),145,maxHeight,"Provider");
				// Every data row uses the body font at size 8, and the caller's paint keeps this
				// state afterwards.
				paint.setTypeface(bodyFont);
				pageHelper.setY(pageHelper.getY() + serviceHeaderHeight + 4);

				//hhc entries
				int count2 = 0;
				try {
					// Rows are printed in the order this sort leaves the list.
					parserUtils.sortByBillablePeriod(homeHealthCareList);
					for (HomeHealthCare homeHealthCare : homeHealthCareList) {
						// The same visibility test as the count above, negated, so hidden entries
						// get no row.
						if (!homeHealthCare.getPrivateState().equals(HMContext.TRUE) && !checkDate(homeHealthCare).isBefore(DateTime.now().minusMonths(sort))) {
							// Called before any of the row's cells, so the whole row is drawn on
							// the page the helper then holds.
							pdfUtils.checkAndCreateNewPageIfRequired(pageHelper, document);
							int server2Height;
							// Only the first service is printed. An empty list leaves this cell
							// blank.
							if (homeHealthCare.getHomeHealthCareServices() != null && !homeHealthCare.getHomeHealthCareServices().isEmpty() && homeHealthCare.getHomeHealthCareServices().get(0) != null) {
								// Drawn 270 wide, wider than the 100 given to its header.
								server2Height = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), paint, leftMargin + 5, pageHelper.getY(), 270, maxHeight, homeHealthCare.getHomeHealthCareServices().get(0).getService());
							} else {
								server2Height = 0;
							}

							int dateHeight;
							if (homeHealthCare.getBillablePeriod() != null) {
								// "1930-01-01" is also the value checkDate falls back to, and here
								// it is shown as having no date.
								if (homeHealthCare.getBillablePeriod().end == null || homeHealthCare.getBillablePeriod().end.equals("1930-01-01")) {
									dateHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), paint, 295, pageHelper.getY(), 70, maxHeight, "No date given");
								} else {
									String date = pdfUtils.getShortDateFrom(homeHealthCare.getBillablePeriod().end);
									dateHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), paint, 295, pageHelper.getY(), 70, maxHeight, date);
								}
							} else {
								dateHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), paint, 295, pageHelper.getY(), 70, maxHeight, "No date given");
							}

							int sourceHeight = 0;
							if (!TextUtils.isEmpty(homeHealthCare.getSource())) {
								// A source with no entry in the map leaves careService null; the
								// source cell is then left blank.
								CareService careService = api.getSourceIdCareServicesMap().get(homeHealthCare.getSource());
								if (careService != null) {
									String emrType = careService.getEmrType();
									sourceHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), paint, 370, pageHelper.getY(), 75, maxHeight, emrType);
								}
							}

							String firstName;
							String lastName;
							String credentials;
							String businessName = null;
							// A probe carrying only the entry's NPI; contains and indexOf compare
							// it with list items through NpiProvider.equals, and a match replaces
							// it with the stored record.
							NpiProvider provider = new NpiProvider(null, homeHealthCare.getProviderNpi(), null, null, null, null, null, null, null, null, null, null, null, null, null);
							if (npiList.contains(provider)) {
								int position = npiList.indexOf(provider);
								provider = npiList.get(position);
							} else {
								provider = null;
							}
							int providerHeight;
							if (provider != null) {
								firstName = provider.getLegalFirstName();
								lastName = provider.getLastName();
								credentials = provider.getLegalCredentials();
								// The formatted name is preferred, then the classification, then a
								// fixed placeholder.
								businessName = utils.formatProviderName(firstName, lastName, credentials);
								if(!TextUtils.isEmpty(businessName)) {
									providerHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), paint, 450, pageHelper.getY(), 145, maxHeight, businessName);
								} else if(!TextUtils.isEmpty(provider.getClassification())) {
									providerHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), paint, 450, pageHelper.getY(), 145, maxHeight, provider.getClassification());
								} else {
									providerHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), paint, 450, pageHelper.getY(), 145, maxHeight, "No provider found");
								}
							} else {
								providerHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), paint, 450, pageHelper.getY(), 145, maxHeight, "No provider found");
							}

							int h2;
							// Row height is the tallest of the four cells; heights 10, 20, 10 and
							// 0 move Y down by 20 + 6 = 26.
							h2 = Math.max(Math.max(sourceHeight, providerHeight), Math.max(server2Height, dateHeight));
							pageHelper.setY(pageHelper.getY() + h2 + ROW_SPACING);
							count2++;
						}
					}
				} catch (Exception e) {
					// Logs how many rows were drawn before the failure and rethrows, so the caller
					// still gets the exception.
					Log.d(TAG, "count =" + count2 + ", e=" + e.getMessage());
					throw e;
				}
				// A gap added after the section, only when the section was drawn.
				pageHelper.setY(pageHelper.getY() + SECTION_SEPARATOR);
			}
		}
	}

	/**
	 * Resolves the billable-period end for the visibility test; a missing period or any exception
	 * while parsing gives 1930-01-01, which is hidden unless the sort window reaches back that
	 * far.
	 */
	private DateTime checkDate(HomeHealthCare homeHealthCare) {
		DateTime date;
		if(homeHealthCare.getBillablePeriod() != null) {
			try {
				date = parserUtils.createDateTime(homeHealthCare.getBillablePeriod().end);
			} catch (Exception e) {
				Log.d(TAG, "checkDate: bad time format " + e.getMessage());
				date = DateTime.parse("1930-01-01");
			}
		}else {
			date = DateTime.parse("1930-01-01");
		}
		return date;
	}
}
