/*
 * Starts each listed activity under Robolectric and checks that it reaches a resumed, visible
 * window. The parameterized runner calls activities() once and creates one test instance per row,
 * passing a class name relative to com.valdanix.ibb and an extras factory. Before each row,
 * profile() sets the app's user id, creates that user's records folder and gives each provider API
 * in the SDK its care service. opens() then resolves the class by reflection, builds the intent
 * from the factory, runs the lifecycle, idles the main looper and tears the activity down. Some
 * factories write to shared preferences or register media while the intent is filled, so that data
 * exists before onCreate runs.
 */
package com.valdanix.ibb.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.google.gson.Gson
import com.valdanix.android.hxservices.HxServices
import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.common.DateObservation
import com.valdanix.ibb.HMContext
import com.valdanix.ibb.TheApplication
import com.valdanix.ibb.billing.SkuDetails
import com.valdanix.ibb.api.models.valdanix_services.NdcDrug
import com.valdanix.ibb.models.ConditionsProcedures
import com.valdanix.ibb.models.DeduplicatedMedication
import com.valdanix.ibb.models.ErVisit
import com.valdanix.ibb.models.HomeHealthCare
import com.valdanix.ibb.models.Hospitalization
import com.valdanix.ibb.models.OutpatientVisit
import com.valdanix.ibb.models.VirusAlertData
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

/**
 * Opens every activity the manifest declares, with the extras its callers pass, through the whole
 * create-start-resume cycle. A missing layout, id, string, class or binding fails the start.
 */
@RunWith(ParameterizedRobolectricTestRunner::class)
class ActivitiesStartTest(private val name: String, private val extras: (Context) -> Intent.() -> Unit) {

    companion object {
        const val USER = "Tester"

        /**
         * Builds a care service for one record type with placeholder FHIR endpoints and an id of
         * cs- plus the type. For example, careService("EPIC") is named Test EPIC with id cs-EPIC.
         */
        private fun careService(emrType: String) = CareService(
            "Test $emrType", emrType, null, null, "https://fhir.example/", "https://fhir.example/authorize",
            "https://fhir.example/token", null, true, null, "cs-$emrType")

        /** A claim with its provider and facility NPIs, as the claims parsers fill them. */
        private const val NPIS = """{"providerNpi":"1234567890","facilityNpi":"1234567891","privateState":"false","inError":"false","billablePeriod":{"start":"2020-01-02","end":"2020-01-03"}}"""

        /**
         * Reaches the app's Api through the context that opens() passes, which is the Robolectric
         * application; any other context type would throw ClassCastException here.
         */
        private fun api(context: Context) = (context as TheApplication).api

        /**
         * Reified so that Gson gets the concrete class; fields that the JSON omits stay at their
         * defaults, and JSON names that the class lacks are ignored.
         */
        private inline fun <reified T> fromJson(json: String): T = Gson().fromJson(json, T::class.java)

        /**
         * Each extras value is a function of the context that returns a receiver lambda for
         * Intent.apply. This one adds nothing to the intent.
         */
        private val none: (Context) -> Intent.() -> Unit = { { } }
        private val user: (Context) -> Intent.() -> Unit = { { putExtra("userid", USER) } }
        /**
         * Hands the screen the same kind of care service that profile() set on the matching SDK
         * API, so the screen and the SDK agree on the record type.
         */
        private fun records(emrType: String): (Context) -> Intent.() -> Unit = { { putExtra("care_service", careService(emrType)) } }

        /**
         * {0} names each run after its class string, so a failure report shows which activity
         * failed to open.
         */
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        fun activities(): List<Array<Any>> = listOf<Pair<String, (Context) -> Intent.() -> Unit>>(
            "launcher.LauncherActivity" to none,
            "splash.Splash" to none,
            "splash.OnboardingSplash" to none,
            "AboutActivity" to none,
            "FAQActivity" to none,
            "TricareFAQActivity" to none,
            "help.Help" to none,
            "DocInfoActivity" to none,
            "MedlineWebView" to { { putExtra(HMContext.PORTAL_RESOURCE_URL, "https://medlineplus.gov/"); putExtra(HMContext.PORTAL_RESOURCE_TITLE, "MedlinePlus") } },
            "PortalResourcesActivity" to { { putExtra(HMContext.PORTAL, 1) } },
            "RawViewerActivity" to { { putExtra(HMContext.FILE_NAME, "my_records/raw.enc") } },
            "ResourceWebActivity" to none,
            "ResourcesActivity" to none,
            "billing.SkuDialog" to { {
                // Both plans are passed as extras under key_data and key_data2, so the dialog has
                // two offers to show.
                putExtra("key_data", SkuDetails("Monthly", "One month", "0.99", "USD"))
                putExtra("key_data2", SkuDetails("Yearly", "One year", "9.99", "USD"))
            } },
            "care_services.CareServices" to none,
            "hp.unprocessed_claims.UnprocessedActivity" to none,
            "immunizations.Immunizations" to none,
            "lh7_import.Lh7Import" to none,
            "lh7_import.Lh7ImportMock" to { { putExtra("key_data", "tol_mock.xml") } },
            "my_records.MyRecords" to user,
            "onboarding.OnboardingInformation" to none,
            "onboarding_my_healthe_vet.OnboardingMyHealtheVet" to user,
            "onboarding_tricare.OnboardingTricare" to user,
            "onboarding_tricare.TricareResetId" to user,
            // media that Robolectric's MediaPlayer can play, so the screen opens into playback
            "player.ExoPlayer" to { ctx -> { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, Uri.parse("https://media.example/videos/intro-android-v1.mp4")), ShadowMediaPlayer.MediaInfo(1000, 0)) } },
            "profile.OnboardingProfile" to none,
            "profile.Profile" to none,
            "profile.UpdateProfile" to user,
            "profiles.Profiles" to none,
            "refresh.MedicareAuthLauncher" to none,
            "refresh.MyHealtheVetResetId" to user,
            "refresh.UpdateRecords" to user,
            "refresh.VaAuthLauncher" to none,
            "refresh.authorize.EpicRecords" to records("EPIC"),
            "refresh.authorize.HumanaRecords" to records("HUMANA"),
            "refresh.authorize.MedicareRecords" to records("MEDICARE"),
            "refresh.authorize.VaRecords" to records("VA_LIGHTHOUSE"),
            "refresh.authorize.caresource.CareSourceRecords" to records("CARE_SOURCE"),
            "refresh.authorize.healthpartners.HealthPartnersRecords" to records("HEALTH_PARTNERS"),
            "refresh.authorize.hp.HpRecords" to records("HEALTH_PARTNERS"),
            "refresh.authorize.united_health_care.UnitedHealthCareRecords" to records("UNITEDHEALTHCARE"),
            "summary.Summary" to user,
            "summary.conditions.ConditionDetails" to none,
            "summary.conditions.ConditionsWarningDialog" to { {
                putExtra("key_list_position", 0)
                // key_list_position 0 points at the only item, and the empty warnings array still
                // has to parse into the model.
                putExtra("key_data", fromJson<ConditionsProcedures>("""{"code":"J45","standard":"icd10","display_name":"Asthma","warnings":[]}"""))
            } },
            "summary.lab_results.AnalyteDetails" to { ctx -> {
                // The screen receives only the name of a preferences key in key_data_type, so the
                // JSON must be stored under that same key before the activity is created. Here the
                // stored graph data is an empty list.
                api(ctx).sharedPreferencesUtils.storeJson("key_data_vital_signs_graph", "[]")
                putExtra("key_data", "Systolic"); putExtra("key_data3", "8480-6"); putExtra("key_data4", true)
                putExtra("key_data_type", "key_data_vital_signs_graph")
            } },
            "summary.lab_results.LabResults" to none,
            "summary.lab_results.PanelDetails" to { ctx -> {
                // The same pattern as above: key_data_type names the stored entry, here a single
                // panel with a date and no observations.
                api(ctx).sharedPreferencesUtils.storeJson("key_data_lab_details", """{"date":"2020-01-02","observations":[]}""")
                putExtra("key_data_type", "key_data_lab_details"); putExtra("key_data2", "hematology_panel"); putExtra("key_data3", "Hematology")
            } },
            "summary.lab_results.PanelResults" to { ctx -> {
                // Same again, but stored as an array holding one panel, since this screen reads a
                // list of results.
                api(ctx).sharedPreferencesUtils.storeJson("key_data_panel_results", """[{"date":"2020-01-02","observations":[]}]""")
                putExtra("key_data", "hematology_panel"); putExtra("key_data_type", "key_data_panel_results"); putExtra("key_data3", "Hematology")
            } },
            "summary.lab_results.vital_signs.VitalSigns" to none,
            "summary.lab_results.vital_signs.VitalSignsPanelDetails" to { { putExtra("key_data", fromJson<DateObservation>("""{"date":"2020-01-02","observations":[]}""")) } },
            "summary.medical_history.MedicalHistory" to none,
            "summary.medical_history.er_visits.ErVisitServiceDetails" to { { putExtra("key_data", fromJson<ErVisit>(NPIS)) } },
            "summary.medical_history.home_health_care.HomeHealthCareServiceDetails" to { { putExtra("key_data", fromJson<HomeHealthCare>(NPIS)) } },
            "summary.medical_history.hospitalizations.HospitalizationsDetails" to { { putExtra("key_hospitalization", fromJson<Hospitalization>(NPIS)) } },
            "summary.medical_history.outpatient_visits.OutpatientVisitDetails" to { { putExtra("key_data", fromJson<OutpatientVisit>(NPIS)) } },
            "summary.medications.DrugInteractionsDialog" to { {
                // The drug carries only a code and a name; the medication is matched by its hash
                // alone.
                putExtra("key_data", fromJson<NdcDrug>("""{"code":"0001","proprietary_name":"Aspirin"}""")); putExtra("key_list_position", 0)
                putExtra("key_data2", fromJson<DeduplicatedMedication>("""{"hash":"h2"}"""))
            } },
            "summary.medications.DrugWarningsDialog" to { {
                putExtra("key_data", fromJson<NdcDrug>("""{"code":"0001","proprietary_name":"Aspirin"}""")); putExtra("key_list_position", 0)
                // The age flag is passed as true, so the dialog gets a value for the older-patient
                // case.
                putExtra("isOlderThan65", true)
            } },
            "summary.medications.MedicationDetails" to none,
            "summary.virus_alert.VirusAlertActivity" to { { putExtra("virus_alert_data", fromJson<VirusAlertData>("""{"text":"t","url":"https://alert.example/","title":"Alert","subTitle":"s","linkText":"more","id":"v1"}""")) } },
            "summary.virus_alert.VirusAlertDialog" to { { putExtra("virus_alert_data", fromJson<VirusAlertData>("""{"text":"t","url":"https://alert.example/","title":"Alert","subTitle":"s","linkText":"more","id":"v1"}""")) } },
            "trace.TraceActivity" to none,
            "web.MyHealtheVet" to user,
            "web_views.TricareVaWebView" to none,
        ).map { arrayOf(it.first, it.second) }
    }

    /**
     * Runs before every parameter row, so each activity starts with a user set, a records folder
     * present and care services installed in the SDK.
     */
    @Before
    fun profile() {
        val app = (RuntimeEnvironment.getApplication() as TheApplication)
        app.api.setUserId(USER)
        // Creates filesDir/Tester/my_records, which RawViewerActivity's my_records/raw.enc path
        // and the records screens sit under. mkdirs returns false if the folder already exists,
        // and that result is ignored.
        File(app.filesDir, "$USER/my_records").mkdirs()
        // The provider screens are started after UpdateRecords hands the care service to the SDK.
        HxServices.api.epicApi.setCareService(careService("EPIC"))
        HxServices.api.vaApi.careService = careService("VA_LIGHTHOUSE")
        HxServices.api.humanaApi.setCareService(careService("HUMANA"))
        // hpApi and healthPartnersApi both get the HEALTH_PARTNERS service, matching the two rows
        // that pass records("HEALTH_PARTNERS").
        HxServices.api.hpApi.setCareService(careService("HEALTH_PARTNERS"))
        HxServices.api.careSourceApi.setCareService(careService("CARE_SOURCE"))
        HxServices.api.healthPartnersApi.setCareService(careService("HEALTH_PARTNERS"))
        HxServices.api.unitedHealthcareApi.setCareService(careService("UNITEDHEALTHCARE"))
        HxServices.api.medicareApi.setCareService(careService("MEDICARE"))
    }

    @Test
    fun opens() {
        val context = RuntimeEnvironment.getApplication()
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName("com.valdanix.ibb.$name") as Class<out Activity>
        // extras(context) returns the receiver lambda and apply runs it on the new intent; any
        // preference writes or media registration inside it happen here, before the activity
        // exists.
        val intent = Intent(context, cls).apply(extras(context))
        // setup() runs create, start, postCreate, resume and visible in order, so a missing
        // layout, view or binding throws during this call.
        val controller = Robolectric.buildActivity(cls, intent).setup()
        // Runs work that the screen posted to the main thread during startup, so a failure there
        // surfaces inside this test.
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(controller.get().window.decorView)
        // Stepping down through pause, stop and destroy also exercises the teardown callbacks of
        // each screen.
        controller.pause().stop().destroy()
    }
}
