package com.valdanix.ibb.jobs.output;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.valdanix.iBlueButton.BuildConfig;
import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.eob.BillablePeriod;
import com.valdanix.ibb.api.models.eob.ServicedPeriod;
import com.valdanix.ibb.jobs.cms.CmsJobs;
import com.valdanix.ibb.models.CareSourceImmunization;
import com.valdanix.ibb.models.HomeHealthCare;
import com.valdanix.ibb.models.HumanaCondition;
import com.valdanix.ibb.models.MedicareAllergy;
import com.valdanix.ibb.summary.Summary;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * J37: Summary's share button writes the summary PDF into My Records and offers it to a sharing app through the
 * FileProvider. The PDF engine is native, so a stand-in keeps the texts the app draws on its pages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PdfEngineShadow.class)
public class PdfShareJobTest {

    @Test
    public void shareWritesThePdfAndOffersIt() throws Exception {
        Api api = OutputJobs.profile("Pia_Lund");
        OutputJobs.addCondition(api, "E11.9");
        OutputJobs.addSelfEnteredCondition(api, "J45.909");
        Intent chooser = sharePiasSummary();

        // the banner names the profile and spans its records, from the claim a month ago to today's entry
        DateTimeFormatter shortDate = DateTimeFormat.forPattern("M/d/yyyy");
        String banner = PdfEngineShadow.drawnTexts.get(0);
        assertTrue(banner, banner.startsWith("Record holder Pia Lund "));
        assertTrue(banner, banner.endsWith("Time period " + shortDate.print(DateTime.now().minusMonths(1)) + " to "
                + shortDate.print(DateTime.now())));
        // every condition has its row, the self-entered one (no provider) too
        assertTrue(PdfEngineShadow.drawnTexts.toString(), PdfEngineShadow.drawnTexts.containsAll(Arrays.asList(
                "Type 2 diabetes mellitus without complications", "Unspecified asthma, uncomplicated", "Self-entered")));
        assertTrue(new File(api.getFilesDir(), "Pia_Lund/my_records/iBlueButton.pdf").length() > 0);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals(BuildConfig.FILE_PATH_PROVIDER, uri.getAuthority());
        assertTrue(uri.getPath().endsWith("iBlueButton.pdf"));
    }

    @Test
    public void conditionWithoutEndDateIsPrinted() throws Exception {
        Api api = OutputJobs.profile("Pia_Lund");
        // a Medicare condition whose claim gives no end date
        OutputJobs.addCondition(api, "E11.9").getBillablePeriod().end = null;
        sharePiasSummary();

        // the whole row: name, no date, source and provider
        assertTrue(PdfEngineShadow.drawnTexts.toString(), PdfEngineShadow.drawnTexts.containsAll(Arrays.asList(
                "Type 2 diabetes mellitus without complications", "No date", "No provider found")));
    }

    @Test
    public void allergyWithoutEndDateIsPrinted() throws Exception {
        Api api = OutputJobs.profile("Pia_Lund");
        // a Medicare allergy whose claim gives no end date, beside a dated one
        addAllergy(api, "Z91.010");
        addAllergy(api, "Z91.011").getBillablePeriod().end = "2024-05-01";
        sharePiasSummary();

        assertTrue(PdfEngineShadow.drawnTexts.toString(),
                PdfEngineShadow.drawnTexts.containsAll(Arrays.asList("No date", "No reaction reported")));
    }

    @Test
    public void immunizationWithoutOrganizationOrEndDateIsPrinted() throws Exception {
        Api api = OutputJobs.profile("Pia_Lund");
        // a CareSource immunization as its import leaves one without an entering organization, with no end date
        api.getSourceIdCareServicesMap().put("cs-caresource", CmsJobs.careService("CARE_SOURCE"));
        CareSourceImmunization shot = new CareSourceImmunization();
        shot.setSource("cs-caresource");
        shot.setName("Influenza, seasonal, injectable");
        shot.setServicedPeriod(new ServicedPeriod());
        api.getDataManager().getCareSourceDataManager().getDataWrapper().getRecords().getImmunizations().add(shot);
        sharePiasSummary();

        assertTrue(PdfEngineShadow.drawnTexts.toString(), PdfEngineShadow.drawnTexts.containsAll(Arrays.asList(
                "Influenza, seasonal, injectable", "No date given", "No provider found")));
    }

    @Test
    public void homeHealthVisitWithoutEndDateIsPrinted() throws Exception {
        Api api = OutputJobs.profile("Pia_Lund");
        OutputJobs.addCondition(api, "E11.9");
        // a Medicare home health claim with no service lines and no end date
        HomeHealthCare visit = new HomeHealthCare();
        visit.setSource("MEDICARE");
        visit.setHomeHealthCareServices(new ArrayList<>());
        visit.setBillablePeriod(new BillablePeriod());
        api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getHomeHealthCareList().add(visit);
        sharePiasSummary();

        assertTrue(PdfEngineShadow.drawnTexts.toString(), PdfEngineShadow.drawnTexts.containsAll(Arrays.asList(
                "Home Health & Hospice", "No date given")));
    }

    @Test
    public void privateHumanaConditionIsNotPrinted() throws Exception {
        Api api = OutputJobs.profile("Pia_Lund");
        OutputJobs.addCondition(api, "E11.9");
        // a Humana condition the user marked private, dated today
        HumanaCondition hidden = new HumanaCondition();
        hidden.setType(Api.ModelType.HUMANA);
        hidden.setSource("HUMANA");
        hidden.setHash("hash-humana-G43.909");
        hidden.setName("Migraine, unspecified");
        hidden.setCode("G43.909");
        hidden.setStandard(Api.Standard.icd10);
        hidden.setConditionPresent(HMContext.TRUE);
        hidden.setPrivateState(HMContext.TRUE);
        hidden.setInError(HMContext.FALSE);
        BillablePeriod period = new BillablePeriod();
        period.start = DateTime.now().toString("yyyy-MM-dd");
        period.end = period.start;
        hidden.setBillablePeriod(period);
        api.getDataManager().getHumanaManager().getDataWrapper().getRecords().getConditions().add(hidden);
        OutputJobs.assertNoError(api.getConditionsApi().deduplicateConditions());
        sharePiasSummary();

        assertTrue(PdfEngineShadow.drawnTexts.toString(),
                PdfEngineShadow.drawnTexts.contains("Type 2 diabetes mellitus without complications"));
        assertFalse(PdfEngineShadow.drawnTexts.toString(), PdfEngineShadow.drawnTexts.contains("Migraine, unspecified"));
    }

    /** Opens Pia Lund's summary, taps Share and waits for the chooser that offers the PDF. */
    private static Intent sharePiasSummary() throws Exception {
        Summary summary = Robolectric.buildActivity(Summary.class,
                new Intent(RuntimeEnvironment.getApplication(), Summary.class).putExtra("userid", "Pia_Lund")).setup().get();
        summary.findViewById(R.id.share_container).performClick();
        return OutputJobs.nextStarted(summary, i -> Intent.ACTION_CHOOSER.equals(i.getAction()));
    }

    /** Adds a present Medicare allergy with the given ICD-10 code and a billable period without dates. */
    private static MedicareAllergy addAllergy(Api api, String code) {
        MedicareAllergy allergy = new MedicareAllergy();
        allergy.setSource("MEDICARE");
        allergy.setCode(code);
        allergy.setConditionPresent(HMContext.TRUE);
        allergy.setBillablePeriod(new BillablePeriod());
        api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getAllergies().add(allergy);
        return allergy;
    }
}
