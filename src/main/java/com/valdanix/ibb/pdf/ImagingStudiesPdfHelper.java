/*
 * Draws the imaging studies section of a portrait PDF report in the same layout the home health
 * helper uses: a title, a rule, a shaded band and four column headers, then one row per visible
 * study with study name, serviced-period end date, source system and provider. A study is hidden
 * when it is marked private or when its serviced-period end, from checkDate, is before now minus
 * the global sort value in months. Rows follow sortByServicedPeriod's order, each starts with a
 * page check, and each advances the shared Y by its tallest cell plus 6. Provider details come
 * from the NPI list fetched once in the constructor.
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
import com.valdanix.ibb.models.ImagingStudy;
import com.valdanix.ibb.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

class ImagingStudiesPdfHelper {
	private static final String TAG = ImagingStudiesPdfHelper.class.getSimpleName();
	private PdfDocumentValdanixPageConstants constants;
	private Api api;
	private Utils utils;
	private MedicareParserUtils parserUtils;
	private PdfUtils pdfUtils;
	/**
	 * Loaded once in the constructor and searched for every row's provider.
	 */
	private List<NpiProvider> npiList;

	public ImagingStudiesPdfHelper(PdfDocumentValdanixPageConstants constants, Api api, PdfUtils pdfUtils, Utils utils, MedicareParserUtils parserUtils) {
		this.api = api;
		this.utils = utils;
		this.parserUtils = parserUtils;
		this.constants = constants;
		this.pdfUtils = pdfUtils;
		npiList = api.getNpiProviders();
	}

	public void drawPortrait(Typeface bodyFont, Typeface headerFont, PageHelper pageHelper, PdfDocument document, ArrayList<ImagingStudy> imagingStudyList, TextPaint paint) {
		final int leftMargin = PdfDocumentValdanixPageConstants.leftMargin;
		final int thinLineWidth = PdfDocumentValdanixPageConstants.thinLineWidth;
		final int rightMargin = PdfDocumentValdanixPageConstants.rightMargin;
		final int SECTION_SEPARATOR = PdfDocumentValdanixPageConstants.SECTION_SEPARATOR;
		int ROW_SPACING = (int) Math.round(6.0);
		// Months of history to show; with 12, a study whose end falls before a year ago is left
		// out.
		int sort = api.getGlobaSortValue();
		//count the hidden entries (private or older than the sort window)

		if (imagingStudyList == null || imagingStudyList.size() == 0) {
			// Nothing at all is drawn for a null or empty list.
			return;
		} else {
			int count = 0;
			for (ImagingStudy imagingStudy : imagingStudyList) {
				if (imagingStudy.getPrivateState().equals(HMContext.TRUE) || checkDate(imagingStudy).isBefore(DateTime.now().minusMonths(sort))) {
					count = count + 1;
				}
			}
			// True only when at least one study is neither private nor too old; otherwise the
			// title and headers are skipped too.
			if (count < imagingStudyList.size()) {
				// Taken from the paint before the size-8 change below, and passed as the height
				// for every cell.
				int maxHeight = pdfUtils.getFontHeightNoSpacing(paint);
				pdfUtils.checkAndCreateNewPageIfRequired(pageHelper, document);
				//title
				int heightOfTitle = pdfUtils.drawHeader(pageHelper.getCurrentPage(),paint,leftMargin,pageHelper.getY(),100,maxHeight,"Imaging Studies");
				pageHelper.setY(pageHelper.getY() + heightOfTitle);
				//line
				pdfUtils.drawThinLIne(pageHelper.getCurrentPage(),leftMargin, pageHelper.getY(), (612-rightMargin),thinLineWidth);
				//grey rectangle
				pageHelper.setY(pageHelper.getY() + thinLineWidth);
				// Shaded band as tall as the title, placed just below the rule, under the column
				// headers.
				pdfUtils.drawLightGrayRectangle(pageHelper.getCurrentPage(),leftMargin, pageHelper.getY(), (612-rightMargin), heightOfTitle);
				//column headers
				paint.setTypeface(headerFont);
				paint.setTextSize(8);
				int serviceHeaderHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(),paint,leftMargin + 5, pageHelper.getY(),100,maxHeight,"Study Type");
				pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(),paint,295,pageHelper.getY(),70,maxHeight,"Date");
				pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(),paint,370, pageHelper.getY(),75,maxHeight,"Source");
				pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(),paint,450,pageHelper.getY(),145,maxHeight,"Provider");
				paint.setTypeface(bodyFont);
				// Y moves by the Study Type header's height plus 4; the other three header heights
				// are not used.
				pageHelper.setY(pageHelper.getY() + serviceHeaderHeight + 4);

				//imaging study entries
				int count2 = 0;
				try {
					// Rows are printed in the order this sort leaves the list.
					parserUtils.sortByServicedPeriod(imagingStudyList);
					for (ImagingStudy imagingStudy : imagingStudyList) {
						// The inverse of the hidden test used in the count, so rows match the
						// studies counted as visible.
						if (!imagingStudy.getPrivateState().equals(HMContext.TRUE) && !checkDate(imagingStudy).isBefore(DateTime.now().minusMonths(sort))) {
							// Checked before each row, so all of a row's cells go on the same
							// page.
							pdfUtils.checkAndCreateNewPageIfRequired(pageHelper, document);
							int server1Height;
							// An empty study name draws nothing and adds no height.
							if(!TextUtils.isEmpty(imagingStudy.getStudy())) {
								server1Height = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(),paint,leftMargin + 5, pageHelper.getY(), 270, maxHeight, imagingStudy.getStudy());
							} else {
								server1Height = 0;
							}

							int dateHeight;
							if(imagingStudy.getServicedPeriod() != null) {
								// An end equal to "1930-01-01", the checkDate fallback, is printed
								// as "No date given".
								if (imagingStudy.getServicedPeriod().end == null || imagingStudy.getServicedPeriod().end.equals("1930-01-01")) {
									dateHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), paint, 295, pageHelper.getY(), 70, maxHeight, "No date given");
								} else{
									String date = pdfUtils.getShortDateFrom(imagingStudy.getServicedPeriod().end);
									dateHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), paint, 295, pageHelper.getY(), 70, maxHeight, date);
								}
							} else {
								dateHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(),paint,295,pageHelper.getY(),70,maxHeight,"No date given");
							}

							int sourceHeight;
							// An empty source, or one not found in the map, leaves the cell blank
							// with height 0.
							if(!TextUtils.isEmpty(imagingStudy.getSource())) {
								// A source id missing from the map gives a null service; the
								// source cell is then left empty.
								CareService careService = api.getSourceIdCareServicesMap().get(imagingStudy.getSource());
								if (careService != null) {
									String emrType = careService.getEmrType();
									sourceHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(),paint,370,pageHelper.getY(),75,maxHeight,emrType);
								} else {
									sourceHeight = 0;
								}
							} else {
								sourceHeight = 0;
							}

							String firstName;
							String lastName;
							String credentials;
							String businessName = null;
							// A probe holding only the study's NPI; a match found through
							// NpiProvider.equals is swapped for the full stored record.
							NpiProvider provider = new NpiProvider(null, imagingStudy.getProviderNpi(), null, null, null, null, null, null, null, null, null, null, null, null, null);
							if(npiList.contains(provider)) {
								int position = npiList.indexOf(provider);
								provider = npiList.get(position);
							} else {
								provider = null;
							}
							int providerHeight;
							if(provider != null) {
								// The legal business name wins; otherwise a name is formatted from
								// first name, last name and credentials, and it is drawn even if
								// that result is empty.
								if(!TextUtils.isEmpty(provider.getLegalBusinessName())) {
									businessName = provider.getLegalBusinessName();
								} else {
									firstName = provider.getLegalFirstName();
									lastName = provider.getLastName();
									credentials = provider.getLegalCredentials();
									businessName = utils.formatProviderName(firstName, lastName, credentials);
								}
								providerHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(),paint,450,pageHelper.getY(),145,maxHeight,businessName);

							} else {
									providerHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(),paint,450,pageHelper.getY(),145,maxHeight,"No provider found");
							}

							int h2;
							// The row's height is its tallest cell; heights 0, 12, 24 and 12 move
							// Y by 24 + 6 = 30.
							h2 = Math.max(Math.max(sourceHeight,providerHeight), Math.max(server1Height, dateHeight));
							pageHelper.setY(pageHelper.getY() + h2 + ROW_SPACING);
						}
					}
				} catch (Exception e) {
					// Logs and rethrows, so a failure still reaches the caller.
					Log.d(TAG, "count =" + count2 + ", e=" + e.getMessage());
					throw e;
				}
				// Spacing after the section, applied only when the section was drawn.
				pageHelper.setY(pageHelper.getY() + SECTION_SEPARATOR);
			}
		}
	}

	/**
	 * Returns the serviced-period end for filtering; a missing period or any parse exception
	 * yields 1930-01-01, so such studies are hidden unless the sort window reaches back that far.
	 */
	private DateTime checkDate(ImagingStudy imagingStudy) {
		DateTime date;
		if (imagingStudy.getServicedPeriod() != null) {
			try {
				date = parserUtils.createDateTime(imagingStudy.getServicedPeriod().end);
			} catch (Exception e) {
				Log.d(TAG, "checkDate: bad time format " + e.getMessage());
				date = DateTime.parse("1930-01-01");
			}
		} else {
			date = DateTime.parse("1930-01-01");
		}
		return date;
	}
}
