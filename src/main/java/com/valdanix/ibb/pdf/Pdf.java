/*
 * Builds a summary health-record PDF from data the Api's data managers already hold, and writes it
 * into the user's app files folder. The constructor reads each source's records, user info and
 * patient objects once. It also creates one section helper per record type, and all of them share
 * the same page constants, PdfUtils, Utils and parser utils. create() starts a letter-size page
 * and draws the header image and the grey patient banner. It then passes a single PageHelper,
 * which carries the current page, the y position and the record date range, through each section
 * helper in a fixed order, with a page-break check after every section. Any exception is caught
 * and returned as an ApiError, and a null result means the file was written.
 */
package com.valdanix.ibb.pdf;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;

import com.valdanix.android.hxservices.public_models.common.Patient;
import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.ApiError;
import com.valdanix.ibb.api.models.EarliestLatestRecordDate;
import com.valdanix.ibb.api.models.HxProcedure;
import com.valdanix.ibb.api.models.eob.BillablePeriod;
import com.valdanix.ibb.api.models.fhirdstu2.PatientProfile;
import com.valdanix.ibb.api.models.hp.HpPatient;
import com.valdanix.ibb.api.models.medicare.MedicarePatient;
import com.valdanix.ibb.api.models.medicare.MedicareUserInfo;
import com.valdanix.ibb.api.models.myhealthevet.DataRecords;
import com.valdanix.ibb.medicare.parsers.MedicareParserUtils;
import com.valdanix.ibb.models.ErVisit;
import com.valdanix.ibb.models.ErVisitService;
import com.valdanix.ibb.models.MedicareRecords;
import com.valdanix.ibb.models.OtherDiagnosis;
import com.valdanix.ibb.models.PrincipalDiagnosis;
import com.valdanix.ibb.models.Provider;
import com.valdanix.ibb.models.ServiceDiagnosis;
import com.valdanix.ibb.models.ServiceProvider;
import com.valdanix.ibb.models.TricareUserInfo;
import com.valdanix.ibb.models.VaUserInfo;
import com.valdanix.ibb.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Pdf {

    /**
     * longDate prints the generation date in the locale's long style. shortDate prints dates in
     * the banner without zero padding. isoDatePattern parses the zero-padded year-month-day
     * strings the sources supply before shortDate reprints them.
     */
    private DateTimeFormatter longDate = DateTimeFormat.longDate();
    private DateTimeFormatter shortDate = DateTimeFormat.forPattern("M/d/yyyy");
    private DateTimeFormatter isoDatePattern = DateTimeFormat.forPattern("yyyy-MM-dd");

    private static final String TAG = "Pdf";

    /**
     * Collaborators used only while building the document. assetManager and utils come from the
     * constructor, and pdfUtils provides page-break checks and the grey banner drawing.
     */
    private Api api;
    private Utils utils;
    private AssetManager assetManager;
    private MedicareParserUtils parserUtils;

    /**
     * Medicare records read once in the constructor. The diagnostic-test, imaging, outpatient, ER,
     * hospitalization, home-health and equipment sections all take their lists from this object,
     * not from the manager.
     */
    private MedicareRecords cmsData;
    private MedicareUserInfo medicareUserInfo;
    /**
     * Patient and user-info objects from each source. drawHeaderData reads them to choose the name
     * and birth date shown in the banner, and any of them may be null.
     */
    private MedicarePatient medicarePatient;
    private DataRecords vaData;
    private VaUserInfo vaUserInfo;
    private Patient uhcPatient;
    private TricareUserInfo tricareUserInfo;
    private com.valdanix.ibb.api.models.tricare.DataRecords tricareData;
    private Patient epicPatient;
    private Patient humanaPatient;
    private HpPatient hpPatient;
    private PdfUtils pdfUtils;
    private PdfDocumentValdanixPageConstants constants;
    private List<Provider> providers;
    private MedicationsPdfHelper medicationsPdfHelper;
    private ConditionsPdfHelper conditionsPdfHelper;
    private AllergiesPdfHelper allergiesPdfHelper;
    private ImmunizationsPdfHelper immunizationsPdfHelper;
    private DiagnosticTestsPdfHelper diagnosticTestsPdfHelper;
    private ImagingStudiesPdfHelper imagingStudiesPdfHelper;
    private OutpatientVisitsPdfHelper outpatientVisitsPdfHelper;
    private MedicalEquipmentPdfHelper medicalEquipmentPdfHelper;
    private HomeHealthCarePdfHelper homeHealthCarePdfHelper;
    private HospitalizationPdfHelper hospitalizationPdfHelper;
    private ProvidersPdfHelper providersPdfHelper;
    private ErVisitsPdfHelper erVisitsPdfHelper;
    private ProceduresPdfHelper proceduresPdfHelper;

    /**
     * Reads every snapshot field from the Api's data managers, so each manager and data wrapper
     * must already exist when this runs. pdfUtils receives its own
     * PdfDocumentValdanixPageConstants instance, separate from the one stored in constants and
     * handed to the helpers.
     */
    public Pdf(Api api) {
        this.api = api;
        this.utils = new Utils();
        this.assetManager = api.getAppContext().getAssets();
        this.parserUtils = new MedicareParserUtils();
        this.cmsData = api.getDataManager().getMedicareManager().getDataWrapper().getRecords();
        this.medicareUserInfo = api.getDataManager().getMedicareManager().getDataWrapper().getUserInfo();
        this.medicarePatient = api.getDataManager().getMedicareManager().getDataWrapper().getPatient();
        this.vaData = api.getDataManager().getVaDataManager().getMyHealtheVetDataWrapper().getRecords();
        this.vaUserInfo = api.getDataManager().getVaDataManager().getDataWrapper().getUserInfo();
        this.uhcPatient = api.getDataManager().getUnitedHealthcareDataManager().getDataWrapper().getPatient();
        this.tricareData = api.getDataManager().getTricareDataManager().getDataWrapper().getRecords();
        this.tricareUserInfo = api.getDataManager().getTricareDataManager().getDataWrapper().getUserInfo();
        this.epicPatient = api.getDataManager().getEpicManager().getDataWrapper().getPatient();
        this.humanaPatient = api.getDataManager().getHumanaManager().getDataWrapper().getPatient();
        this.hpPatient = api.getDataManager().getHpDataManager().getDataWrapper().getPatient();
        this.pdfUtils = new PdfUtils(new PdfDocumentValdanixPageConstants(), api);
        this.constants = new PdfDocumentValdanixPageConstants();

        // Provider list captured now and drawn as the last section by create.
        this.providers = api.getProviders();
        // Every helper gets the same five collaborators, so state held in them, such as the
        // constants, is shared by all sections.
        this.medicationsPdfHelper = new MedicationsPdfHelper(constants, api, pdfUtils, utils, parserUtils);
        this.conditionsPdfHelper = new ConditionsPdfHelper(constants, api, pdfUtils, utils, parserUtils);
        this.allergiesPdfHelper = new AllergiesPdfHelper(constants, api, pdfUtils, utils, parserUtils);
        this.immunizationsPdfHelper = new ImmunizationsPdfHelper(constants, api, pdfUtils, utils, parserUtils);
        this.diagnosticTestsPdfHelper = new DiagnosticTestsPdfHelper(constants, api, pdfUtils, utils, parserUtils);
        this.imagingStudiesPdfHelper = new ImagingStudiesPdfHelper(constants, api, pdfUtils, utils, parserUtils);
        this.outpatientVisitsPdfHelper = new OutpatientVisitsPdfHelper(constants, api, pdfUtils, utils, parserUtils);
        this.medicalEquipmentPdfHelper = new MedicalEquipmentPdfHelper(constants, api, pdfUtils, utils, parserUtils);
        this.homeHealthCarePdfHelper = new HomeHealthCarePdfHelper(constants, api, pdfUtils, utils, parserUtils);
        this.hospitalizationPdfHelper = new HospitalizationPdfHelper(constants, api, pdfUtils, utils, parserUtils);
        this.providersPdfHelper = new ProvidersPdfHelper(constants, api, pdfUtils, utils, parserUtils);
        this.erVisitsPdfHelper = new ErVisitsPdfHelper(constants, api, pdfUtils, utils, parserUtils);
        this.proceduresPdfHelper = new ProceduresPdfHelper(constants, api, pdfUtils, utils, parserUtils);
    }

    /**
     * Returns null after the file is written. Any exception in drawing, file access or missing
     * data is turned into an ApiError of type UNKNOWN that carries the exception's message.
     */
    public ApiError create() {
        try {
            ApiError error = null;
            api.hasData();

            // Font assets load here. A missing asset makes Typeface.createFromAsset throw, which
            // lands in the catch below and fails the whole report.
            Typeface openSansRegular = Typeface.createFromAsset(api.getAppContext().getAssets(), "fonts/OpenSans-Regular.ttf");
            Typeface openSansBold = Typeface.createFromAsset(api.getAppContext().getAssets(), "fonts/OpenSans-Bold.ttf");
            Typeface openSansBoldItalics = Typeface.createFromAsset(api.getAppContext().getAssets(), "fonts/OpenSans-Bold.ttf");

            final PdfDocument document = new PdfDocument();

            int y;

            // One TextPaint is shared by the banner and every section. Each user changes its size
            // and typeface, so later drawing depends on what the previous step left set.
            TextPaint textPaint = new TextPaint();
            textPaint.setColor(api.getAppContext().getResources().getColor(R.color.black_text));
            textPaint.setTypeface(openSansRegular);

            // 612 by 792 points is 8.5 by 11 inches at 72 points per inch, and the 1 is the page
            // number. Only this first PageInfo is built here, and later pages come from the
            // page-break checks.
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(612, 792, 1).create();
            y = PdfDocumentValdanixPageConstants.pageTop;
            PdfDocument.Page firstPage = document.startPage(pageInfo);

            // y becomes the bottom edge of the scaled header image, so the banner starts directly
            // beneath it.
            y = drawPdfHeaderLogo(firstPage);

            // PageHelper starts at page 1 with y just below the logo. From here on it, not the
            // local y, tracks the drawing position and the current page.
            PageHelper pageHelper = new PageHelper(1, y, firstPage);
            EarliestLatestRecordDate earliestLatestRecordDate = api.getEarliestAndLatestMedicalRecordDate();

            // The earliest and latest record dates are copied into PageHelper before the banner is
            // drawn, because drawHeaderData prints them as the report's time period.
            if (earliestLatestRecordDate != null) {

                pageHelper.setEarliestDate(earliestLatestRecordDate.getEarliestDate());
                pageHelper.setLatestDate(earliestLatestRecordDate.getLatestDate());
            }

            drawHeaderData(openSansRegular, openSansBold, pageHelper, textPaint);

            // Adds a fixed gap between the banner and the first section.
            pageHelper.setY(pageHelper.getY() + PdfDocumentValdanixPageConstants.SECTION_SEPARATOR);

            // Sections draw at size 8. drawHeaderData also sets 8, so the two agree unless one is
            // changed.
            textPaint.setTextSize(8);

            //Print medications section
            medicationsPdfHelper.drawPortrait(openSansRegular, openSansBold, pageHelper, document, api.getMedications(), api.getDataManager().getDeduplicatedMedications(), textPaint);
            // Runs after every section so the next one starts on a fresh page when the current
            // page is too full. The same call follows each section below.
            pdfUtils.checkAndCreateNewPageIfRequired(pageHelper, document);

            //Print conditions section
            conditionsPdfHelper.drawPortrait(openSansRegular, openSansBold, pageHelper, document, api.getConditions(), api.getDataManager().getDeduplicatedConditions(), textPaint);
            pdfUtils.checkAndCreateNewPageIfRequired(pageHelper, document);

            //Print allergies section
            allergiesPdfHelper.drawPortrait(openSansRegular, openSansBold, pageHelper, document, api.getAllergies(), textPaint);
            pdfUtils.checkAndCreateNewPageIfRequired(pageHelper, document);

            //Print immunizations section
            immunizationsPdfHelper.drawPortrait(openSansRegular, openSansBold, pageHelper, document, api.getImmunizations(), textPaint);
            pdfUtils.checkAndCreateNewPageIfRequired(pageHelper, document);

            //Print Procedures Test
            List<HxProcedure> hxProcedures = api.getDataManager().getEpicManager().getDataWrapper().getRecords().getProcedures();
            // Procedures from five managers are concatenated in a fixed order with no merging of
            // duplicates. A null list from any getProcedures call makes addAll throw, and create
            // then returns an error.
            List<HxProcedure> proceduresToShow = new ArrayList<>();
            proceduresToShow.addAll(api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getProcedures());
            proceduresToShow.addAll(api.getDataManager().getHpDataManager().getDataWrapper().getRecords().getProcedures());
            proceduresToShow.addAll(api.getDataManager().getHumanaManager().getDataWrapper().getRecords().getProcedures());
            proceduresToShow.addAll(api.getDataManager().getCareSourceDataManager().getDataWrapper().getRecords().getProcedures());
            proceduresToShow.addAll(api.getDataManager().getEpicManager().getDataWrapper().getRecords().getProcedures());
            proceduresPdfHelper.drawPortrait(openSansRegular, openSansBold, pageHelper, document, proceduresToShow, textPaint);
            pdfUtils.checkAndCreateNewPageIfRequired(pageHelper, document);

            //Print Diagnostic Tests
            diagnosticTestsPdfHelper.drawPortrait(openSansRegular, openSansBold, pageHelper, document, cmsData.getDiagnosticTestList(), textPaint);
            pdfUtils.checkAndCreateNewPageIfRequired(pageHelper, document);

            //Print Imaging Studies
            imagingStudiesPdfHelper.drawPortrait(openSansRegular, openSansBold, pageHelper, document, cmsData.getImagingStudyList(), textPaint);
            pdfUtils.checkAndCreateNewPageIfRequired(pageHelper, document);

            //Print outpatient Visits
            outpatientVisitsPdfHelper.drawPortrait(openSansRegular, openSansBold, pageHelper, document, cmsData.getOutpatientVisitsList(), textPaint);
            pdfUtils.checkAndCreateNewPageIfRequired(pageHelper, document);

            //Print ER Visits
            erVisitsPdfHelper.drawPortrait(openSansRegular, openSansBold, pageHelper, document, cmsData.getErVisits(), textPaint);
            pdfUtils.checkAndCreateNewPageIfRequired(pageHelper, document);

// Print Hospitalization Visits
            hospitalizationPdfHelper.drawPortrait(openSansRegular, openSansBold, pageHelper, document, cmsData.getHospitalizationList(), textPaint);
            pdfUtils.checkAndCreateNewPageIfRequired(pageHelper, document);

            // Print Home Health Visits
            homeHealthCarePdfHelper.drawPortrait(openSansRegular, openSansBold, pageHelper, document, cmsData.getHomeHealthCareList(), textPaint);
            pdfUtils.checkAndCreateNewPageIfRequired(pageHelper, document);

            // Print Medical Equipment List
            medicalEquipmentPdfHelper.drawPortrait(openSansRegular, openSansBold, pageHelper, document, cmsData.getMedicalEquipmentList(), textPaint);
            pdfUtils.checkAndCreateNewPageIfRequired(pageHelper, document);

            //Print Provider Section
            providersPdfHelper.drawPortrait(openSansRegular, openSansBold, pageHelper, document, providers, textPaint);
            pdfUtils.checkAndCreateNewPageIfRequired(pageHelper, document);

            // Closes whichever page PageHelper holds now, which after page breaks may be a later
            // page than firstPage. PdfDocument requires every page to be finished before writeTo.
            document.finishPage(pageHelper.getCurrentPage());

            String earliestDate = shortDate.print(pageHelper.getEarliestDate());
            String latestDate = shortDate.print(pageHelper.getLatestDate());

            // Target folder is <filesDir>/<userid>/my_records. mkdir creates only the last folder
            // level, so the <userid> folder must already exist for the file below to open.
            File file = new File(api.getFilesDir(), api.getUserid() + "/my_records");

            if (!file.exists()) {
                file.mkdir();
            }

            // The report is always named iBlueButton.pdf inside the user's my_records folder. Each
            // run writes over the same path.
            File pdfFile = new File(api.getAppContext().getFilesDir().getAbsolutePath(), api.getUserid() + "/my_records/iBlueButton.pdf");

            // Opened for writing through the ContentResolver using a file Uri. If the folder is
            // missing, this throws and create returns the error.
            ParcelFileDescriptor pdfParcelFileDescriptor = api.getAppContext().getContentResolver().openFileDescriptor(Uri.fromFile(pdfFile), "w");
            document.writeTo(new FileOutputStream(pdfParcelFileDescriptor.getFileDescriptor()));
            // close releases the document's native resources after writing. It is reached only
            // when writeTo succeeds, because an exception skips it.
            document.close();

            return error;
        } catch (Exception e) {
            // The message may be null when the exception carries none.
            return new ApiError(ApiError.UNKNOWN, e.getMessage());
        }
    }

    /**
     * Scales the header bitmap to the width between the margins and keeps its aspect ratio. It
     * returns the y coordinate of the image's bottom edge.
     */
    private int drawPdfHeaderLogo(PdfDocument.Page firstPage) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inScaled false decodes the bitmap at its stored pixel size instead of scaling it for
        // screen density, so arF reflects the image file itself.
        options.inScaled = false;

        Bitmap bmp = BitmapFactory.decodeResource(api.getAppContext().getResources(), R.drawable.summary_health_report_header_portrait, options);
        // The aspect ratio is width over height. For a 1200 by 300 bitmap arF is 4, and a dwidth
        // of 540 gives aHeight 135.
        float arF = (float) bmp.getWidth() / (float) bmp.getHeight();
        int x = PdfDocumentValdanixPageConstants.leftMargin;
        int dwidth = firstPage.getCanvas().getWidth() - (PdfDocumentValdanixPageConstants.leftMargin + PdfDocumentValdanixPageConstants.rightMargin);
        int aHeight = (int) (dwidth / arF);
        int y = PdfDocumentValdanixPageConstants.pageTop;
        // The right edge is the canvas width minus rightMargin, which equals x plus dwidth. The
        // box is therefore exactly dwidth wide and the image is not distorted.
        int aWidth = firstPage.getCanvas().getWidth() - PdfDocumentValdanixPageConstants.rightMargin;
        Rect box = new Rect(x, y, aWidth, y + aHeight);
        // A null source rect draws the whole bitmap scaled into the box.
        firstPage.getCanvas().drawBitmap(bmp, null, box, null);
        return y + aHeight;
    }

    /**
     * Builds the single-line grey banner with the holder's name, birth date, generation date and
     * record period. The name is the profile's unless a source names the patient. Name and birth
     * date come from the first source in the chain HP, Medicare, Humana, Epic, UHC that has a
     * usable entry. Then VA Lighthouse, MyHealtheVet and Tricare,
     * each when downloaded (date != -1), overwrite those values in that order, so the last of them
     * that has data wins.
     */
    private void drawHeaderData(Typeface regular, Typeface bold, PageHelper pageHelper, TextPaint paint) {
        String lastMonths = api.getAppContext().getString(R.string.six_months);
        String lastyear = api.getAppContext().getString(R.string.twelve_months);
        String allRecords = api.getAppContext().getString(R.string.all_time);
        // Fallbacks: the no-date string stands in for the birth date until some source supplies
        // one.
        String dob = api.getAppContext().getString(R.string.no_date);
        String noName = api.getAppContext().getString(R.string.no_name);
        // the profile's name (its id with spaces for underscores) until a source gives the patient's
        String name = api.getUserid().replace("_", " ");
        String record_holder = api.getAppContext().getString(R.string.record_holder);
        String dob_at = api.getAppContext().getString(R.string.dob);
        String report_generated_at = api.getAppContext().getString(R.string.summary_record_generated_on);
        String time_period = api.getAppContext().getString(R.string.time_period);
        String to = api.getAppContext().getString(R.string.to);
        DateTime now = DateTime.now();
        boolean dateOfBirthAvailable = false;
        paint.setTextSize(8);

        // Prints the range PageHelper received in create.
        String startDate = shortDate.print(pageHelper.getEarliestDate());
        String endDate = shortDate.print(pageHelper.getLatestDate());
        // The HP source is used only when both its birth date and its names are present. Its birth
        // date is reformatted from year-month-day. If parsing fails, the raw source string is kept
        // and only a log line is written.
        if (hpPatient != null && hpPatient.getBirthDate() != null && hpPatient.getNames() != null) {
            dob = hpPatient.getBirthDate();
            try {
                dob = shortDate.print(isoDatePattern.parseDateTime(dob));
            } catch (Exception e) {
                Log.d(TAG, "drawHeaderData: bad date format " + e.getMessage());
            }
            // get(0) throws on an empty names list. The exception leaves this method and makes
            // create return an error.
            if (hpPatient.getNames() != null && hpPatient.getNames().get(0) != null) {
                name = hpPatient.getNames().get(0).getFamily();
                List<String> nameList = hpPatient.getNames().get(0).getGiven();
                // An empty family name falls back to the first given name, or to the no-name
                // string when there is none. Otherwise the result is the first given name, two
                // spaces, then the family name, so a family of Doe with given names Jane and Q
                // becomes "Jane  Doe".
                if (TextUtils.isEmpty(name) || TextUtils.isEmpty(name)) {
                    if (TextUtils.isEmpty(name)) {
                        if (nameList != null && !TextUtils.isEmpty(nameList.get(0))) {
                            name = nameList.get(0);
                        } else {
                            name = noName;
                        }
                    }
                } else {
                    if (nameList != null && nameList.size() > 0)
                        name = nameList.get(0) + "  " + name;
                }
                // The flag is set only when a first name entry exists. A source that supplies a
                // birth date but a null first name still writes dob, and the next source in the
                // chain may overwrite it.
                dateOfBirthAvailable = true;
            }
        }
        if (!dateOfBirthAvailable) {
            // Medicare names may arrive wrapped in brackets and quotes, such as ["Doe"]. The
            // bracket-with-quote pairs are removed before the lone brackets, because removing the
            // brackets first would leave "Doe" with its quotes.
            if (medicarePatient != null && medicarePatient.getBirthDate() != null) {
                dob = medicarePatient.getBirthDate();
                try {
                    dob = shortDate.print(isoDatePattern.parseDateTime(dob));
                } catch (Exception e) {
                    Log.d(TAG, "drawHeaderData: bad date format " + e.getMessage());
                }
                if (medicarePatient.getNames() != null && medicarePatient.getNames().get(0) != null) {
                    name = medicarePatient.getNames().get(0).getFamily();
                    if (name != null)
                        name = name.replace("[\"", "").replace("\"]", "").replace("[", "").replace("]", "");
                    List<String> nameList = medicarePatient.getNames().get(0).getGiven();
                    if (TextUtils.isEmpty(name) || TextUtils.isEmpty(name)) {
                        if (TextUtils.isEmpty(name)) {
                            if (nameList != null && !TextUtils.isEmpty(nameList.get(0))) {
                                name = nameList.get(0);
                            } else {
                                name = noName;
                            }
                        }
                    } else {
                        // The first given name gets the same unwrapping before it is joined to the
                        // family name with two spaces.
                        if (nameList != null && nameList.size() > 0) {
                            String temp = nameList.get(0);
                            temp = temp.replace("[\"", "").replace("\"]", "").replace("[", "").replace("]", "");
                            name = temp + "  " + name;
                            name = name.replace("[\"", "").replace("\"]", "");
                        }
                    }

                    dateOfBirthAvailable = true;
                }
            }

        }
        if (!dateOfBirthAvailable) {
            // The humanaPatient fallback follows the same pattern as HP but does not strip
            // brackets. It is reached only when neither HP nor Medicare supplied a name.
            if (humanaPatient != null && humanaPatient.getBirthDate() != null) {
                if (humanaPatient.getBirthDate() != null) {
                    dob = humanaPatient.getBirthDate();
                    try {
                        dob = shortDate.print(isoDatePattern.parseDateTime(dob));
                    } catch (Exception e) {
                        Log.d(TAG, "drawHeaderData: bad date format " + e.getMessage());
                    }
                }
                if (humanaPatient != null && humanaPatient.getNames() != null && humanaPatient.getNames().get(0) != null) {
                    name = humanaPatient.getNames().get(0).getFamily();
                    List<String> nameList = humanaPatient.getNames().get(0).getGiven();
                    if (TextUtils.isEmpty(name) || TextUtils.isEmpty(name)) {
                        if (!TextUtils.isEmpty(name))
                            name = name + "  " + nameList;
                        else if (nameList != null && !TextUtils.isEmpty(nameList.get(0))) {
                            name = nameList.get(0);
                        } else {
                            name = noName;
                        }
                    } else {
                        if (nameList != null && nameList.size() > 0)
                            name = nameList.get(0) + "  " + name;
                    }
                    dateOfBirthAvailable = true;
                }
            }
        }
        if (!dateOfBirthAvailable) {
            // epicPatient is tried next. Both its family name and its first given name are
            // unwrapped the same way as Medicare's.
            if (epicPatient != null && epicPatient.getBirthDate() != null) {
                if (epicPatient.getBirthDate() != null) {
                    dob = epicPatient.getBirthDate();
                    try {
                        dob = shortDate.print(isoDatePattern.parseDateTime(dob));
                    } catch (Exception e) {
                        Log.d(TAG, "drawHeaderData: bad date format " + e.getMessage());
                    }
                }
                if (epicPatient != null && epicPatient.getNames() != null && epicPatient.getNames().get(0) != null) {
                    name = epicPatient.getNames().get(0).getFamily();
                    // Only the first given name is used. With no given names, nameGiven stays
                    // null and the family name is printed alone.
                    List<String> epicGiven = epicPatient.getNames().get(0).getGiven();
                    String nameGiven = (epicGiven != null && epicGiven.size() > 0) ? epicGiven.get(0) : null;

                    if (TextUtils.isEmpty(name) || TextUtils.isEmpty(name)) {
                        if (!TextUtils.isEmpty(name))
                            name = name.replace("[\"", "").replace("\"]", "").replace("[", "").replace("]", "");
                        else if (nameGiven != null && !TextUtils.isEmpty(nameGiven)) {
                            name = nameGiven.replace("[\"", "").replace("\"]", "").replace("[", "").replace("]", "");
                        } else {
                            name = noName;
                        }
                    } else {
                        // Joins the unwrapped given name and family name with two spaces. When
                        // nameGiven is null the prefix is empty, so only the family name remains.
                        name = (nameGiven != null ? nameGiven.replace("[\"", "").replace("\"]", "").replace("[", "").replace("]", "") + "  " : "") + name.replace("[\"", "").replace("\"]", "").replace("[", "").replace("]", "");
                    }
                    dateOfBirthAvailable = true;
                }
            }
        }
        if (!dateOfBirthAvailable) {
            // uhcPatient is the last fallback in the chain and is handled exactly like the
            // epicPatient block.
            if (uhcPatient != null && uhcPatient.getBirthDate() != null) {
                if (uhcPatient.getBirthDate() != null) {
                    dob = uhcPatient.getBirthDate();
                    try {
                        dob = shortDate.print(isoDatePattern.parseDateTime(dob));
                    } catch (Exception e) {
                        Log.d(TAG, "drawHeaderData: bad date format " + e.getMessage());
                    }
                }
                if (uhcPatient != null && uhcPatient.getNames() != null && uhcPatient.getNames().get(0) != null) {
                    name = uhcPatient.getNames().get(0).getFamily();
                    List<String> uhcGiven = uhcPatient.getNames().get(0).getGiven();
                    String nameGiven = (uhcGiven != null && uhcGiven.size() > 0) ? uhcGiven.get(0) : null;

                    if (TextUtils.isEmpty(name) || TextUtils.isEmpty(name)) {
                        if (!TextUtils.isEmpty(name))
                            name = name.replace("[\"", "").replace("\"]", "").replace("[", "").replace("]", "");
                        else if (nameGiven != null && !TextUtils.isEmpty(nameGiven)) {
                            name = nameGiven.replace("[\"", "").replace("\"]", "").replace("[", "").replace("]", "");
                        } else {
                            name = noName;
                        }
                    } else {
                        name = (nameGiven != null ? nameGiven.replace("[\"", "").replace("\"]", "").replace("[", "").replace("]", "") + "  " : "") + name.replace("[\"", "").replace("\"]", "").replace("[", "").replace("]", "");
                    }
                    dateOfBirthAvailable = true;
                }
            }
        }

        // A stored date of -1 means this source was never downloaded. This block runs whether or
        // not the chain above found a name. Here a failed date parse leaves the previous dob, not
        // the raw string.
        long lastDownloadedDate = api.getSharedPreferencesUtils().getVaLighthouseLastDownloadedDate();
        if (lastDownloadedDate != -1L) {
            PatientProfile p = api.getDataManager().getVaLighthouseDataManager().getDataWrapper().getUserInfo();
            if (p != null) {
                if (p.getBirthDate() != null) {
                    try {
                        dob = shortDate.print(isoDatePattern.parseDateTime(p.getBirthDate()));
                    } catch (Exception e) {
                        Log.d(TAG, "drawHeaderData: bad data format " + e.getMessage());
                    }
                }
                if (p.getName() != null) {
                    StringBuilder nameBuilder = new StringBuilder();
                    int i = 0;
                    // Joins the text of every name entry with ", ". Two entries with texts "Jane
                    // Doe" and "J. Doe" give "Jane Doe, J. Doe".
                    for (com.valdanix.ibb.api.models.fhirdstu2.Name n : p.getName()) {
                        nameBuilder.append(n.getText());
                        if (i < p.getName().size() - 1) nameBuilder.append(", ");
                        i++;
                    }
                    name = nameBuilder.toString();
                }
            }
        }


        long myHealtheVetLastDownloadedDate = api.getSharedPreferencesUtils().getVaLastDownloadedDate();
        // family name shared by the VA and Tricare blocks below
        String familyName = null;
        // MyHealtheVet data replaces the banner values when it has been downloaded. Its birth time
        // is checked only for null before parsing.
        if (myHealtheVetLastDownloadedDate != -1L) {
            if (vaUserInfo != null && vaUserInfo.getPatient() != null) {
                if (vaUserInfo.getPatient().getBirthTime() != null) {
                    try {
                        dob = shortDate.print(isoDatePattern.parseDateTime(vaUserInfo.getPatient().getBirthTime()));
                    } catch (Exception e) {
                        Log.d(TAG, "drawHeaderData: bad data format " + e.getMessage());
                    }
                }
                if (vaUserInfo.getPatient().getName() != null) {
                    if (!TextUtils.isEmpty(vaUserInfo.getPatient().getName().getFamily()))
                        familyName = vaUserInfo.getPatient().getName().getFamily();
                    List<String> given = new ArrayList<>();
                    if (vaUserInfo.getPatient().getName().getGiven() != null)
                        given = vaUserInfo.getPatient().getName().getGiven();
                    StringBuilder nameBuilder = new StringBuilder();
                    // Each given name is followed by one space, then the family name is appended.
                    // Given Jane and Q with family Doe give "Jane Q Doe". Given names without a
                    // family name keep a trailing space, and the no-name string is used only when
                    // both are absent.
                    if (given.size() > 0) {
                        for (String n : given) {
                            nameBuilder.append(n);
                            nameBuilder.append(" ");
                        }
                    }
                    if (!TextUtils.isEmpty(familyName)) {
                        nameBuilder.append(familyName);
                    } else {
                        if (given.size() == 0) nameBuilder.append(noName);
                    }
                    name = nameBuilder.toString();
                }

            }
        }

        long tricareLastDownloadedDate = api.getSharedPreferencesUtils().getTricareLastDownloadedDate();
        // Tricare runs last, so when downloaded it overrides every earlier source. Unlike the VA
        // block, an empty birth-time string is skipped as well as null.
        if (tricareLastDownloadedDate != -1L) {
            if (tricareUserInfo != null && tricareUserInfo.getPatient() != null) {
                if (!TextUtils.isEmpty(tricareUserInfo.getPatient().getBirthTime())) {
                    try {
                        dob = shortDate.print(isoDatePattern.parseDateTime(tricareUserInfo.getPatient().getBirthTime()));
                    } catch (Exception e) {
                        Log.d(TAG, "drawHeaderData: bad date format " + e.getMessage());
                    }
                }
                if (tricareUserInfo.getPatient().getName() != null) {
                    // When Tricare has no family name, familyName still holds the one set by the VA block,
                    // so the Tricare given names are paired with the VA family name.
                    if (!TextUtils.isEmpty(tricareUserInfo.getPatient().getName().getFamily()))
                        familyName = tricareUserInfo.getPatient().getName().getFamily();
                    List<String> given = new ArrayList<>();
                    if (tricareUserInfo.getPatient().getName().getGiven() != null)
                        given = tricareUserInfo.getPatient().getName().getGiven();
                    StringBuilder nameBuilder = new StringBuilder();
                    if (given.size() > 0) {
                        for (String n : given) {
                            nameBuilder.append(n);
                            nameBuilder.append(" ");
                        }
                    }
                    // familyName may still hold the VA family name here, as the comment above
                    // notes, so the name shown can mix two sources.
                    if (!TextUtils.isEmpty(familyName)) {
                        nameBuilder.append(familyName);
                    } else {
                        if (given.size() == 0) nameBuilder.append(noName);
                    }
                    name = nameBuilder.toString();
                }

            }
        }
        /*
        if there is available data or not, show header
         */
        paint.setTypeface(bold);
        // Fields are separated by four spaces, and the time period reads start, the "to" string,
        // then end. The whole banner is one line, so long names lengthen it.
        String headerString = record_holder + " " + name + "    " + dob_at + " " + dob + "    " + report_generated_at + " " + longDate.print(now) + " " + time_period + " " + startDate + " " + to + " " + endDate;
        // The right edge 612 minus rightMargin assumes the 612-point page width used in create, so
        // changing the page size means changing both. The returned height plus 4 points moves y
        // below the banner.
        int headerHeight = pdfUtils.drawGreyHeader(pageHelper.getCurrentPage(), paint, PdfDocumentValdanixPageConstants.leftMargin, pageHelper.getY(), 612 - PdfDocumentValdanixPageConstants.rightMargin, 50, headerString);
        pageHelper.setY(pageHelper.getY() + headerHeight + 4);
        // Restores the regular typeface so the first section does not inherit bold.
        paint.setTypeface(regular);
    }

    /*
    Adds a sample ER visit with many diagnoses and services, for testing.
     */
    private void addTestErvisit() {
        // Appends to the list cmsData.getErVisits() returns, which create passes to the ER
        // section. The same OtherDiagnosis object is added 15 times with one hash, alongside 25
        // numbered services under a single service provider.
        List<ErVisit> erVisits = cmsData.getErVisits();
        ErVisit visit = new ErVisit();
        PrincipalDiagnosis pdiag = new PrincipalDiagnosis();

        pdiag.setCode("I959");
        pdiag.setStandard(Api.Standard.icd10);
        pdiag.setType(Api.ModelType.MEDICARE);
        pdiag.setHash(UUID.randomUUID().toString());
        visit.setAdmittingDiagnosis(null);
        visit.setPrincipalDiagnosis(pdiag);

        BillablePeriod billablePeriod = new BillablePeriod();
        billablePeriod.start = "2015-01-01";
        billablePeriod.end = "2015-01-01";
        visit.setBillablePeriod(billablePeriod);
        visit.setClaimNumber("outpatient-1234567890");
        visit.setFacilityNpi("1295721090");
        visit.setProviderNpi("1225095599");
        ServiceProvider sp = new ServiceProvider();
        sp.setProviderNpi("1225095599");
        ServiceDiagnosis serviceDiagnosis = new ServiceDiagnosis();
        serviceDiagnosis.setPrincipalDiagnosis(pdiag);
        serviceDiagnosis.setOtherDiagnosis(null);
        OtherDiagnosis diag = new OtherDiagnosis();
        diag.setCode("4011");
        diag.setStandard(Api.Standard.icd9);
        diag.setType(Api.ModelType.MEDICARE);
        diag.setHash(UUID.randomUUID().toString());
        List<OtherDiagnosis> otherDiagnosis = new ArrayList<>();
        for (int i = 0; i < 15; i++) {
            otherDiagnosis.add(diag);
        }
        serviceDiagnosis.setOtherDiagnosis(otherDiagnosis);
        sp.setServiceDiagnosis(serviceDiagnosis);
        List<ServiceProvider> serviceProviders = new ArrayList<>();
        serviceProviders.add(sp);
        visit.setServiceProviders(serviceProviders);
        List<ErVisitService> services = new ArrayList<>();

        for (int i = 0; i < 25; i++) {
            ErVisitService service = new ErVisitService("New Service number " + (i + 1));
            services.add(service);
        }
        sp.setErVisitServices(services);
        erVisits.add(visit);
        Log.d(TAG, "addTestErvisit: ");
    }
}
