/*
 * Builds each listed dialog fragment with the arguments its screen would pass, shows it over a
 * resumed host activity, and checks that it is showing. Each row pairs a display name with a
 * factory that is called only inside shows(), so every run gets a fresh fragment. Before each run,
 * profile() sets the user and records folder, maps the source name Medicare to a care service, and
 * preloads the codes J45 and 90658 as lookups that were not found. Record models are built from
 * JSON that always carries the COMMON fields, so their source names the entry in that map.
 */
package com.valdanix.ibb.screens

import android.os.Bundle
import android.os.Looper
import android.os.Parcelable
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import org.robolectric.RuntimeEnvironment
import com.google.gson.Gson
import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.ibb.ResourcesActivity
import com.valdanix.ibb.TheApplication
import com.valdanix.ibb.api.models.HxProcedure
import com.valdanix.ibb.common.ImmunizationReactionDialog
import com.valdanix.ibb.database.NpiProvider
import com.valdanix.ibb.models.DeduplicatedCondition
import com.valdanix.ibb.models.DeduplicatedMedication
import com.valdanix.ibb.models.DiagnosticTest
import com.valdanix.ibb.models.ErVisit
import com.valdanix.ibb.models.HomeHealthCare
import com.valdanix.ibb.models.Hospitalization
import com.valdanix.ibb.models.ImagingStudy
import com.valdanix.ibb.models.MedicalEquipment
import com.valdanix.ibb.models.MedicareAllergy
import com.valdanix.ibb.models.MedicareCondition
import com.valdanix.ibb.models.MedicareImmunization
import com.valdanix.ibb.models.MedicareMedication
import com.valdanix.ibb.models.OutpatientVisit
import com.valdanix.ibb.models.Provider
import com.valdanix.ibb.my_records.MyRecordsFileNameDialog
import com.valdanix.ibb.summary.dialogs.AllergySelfEnteredDialog
import com.valdanix.ibb.summary.dialogs.ConditionsSelfEnteredDialog
import com.valdanix.ibb.summary.dialogs.DiagnosticTestsDialog
import com.valdanix.ibb.summary.dialogs.ImagingStudiesDialog
import com.valdanix.ibb.summary.dialogs.MedicationSelfEnteredDialog
import com.valdanix.ibb.summary.dialogs.MedicationSelfEnteredSideEffectsDialog
import com.valdanix.ibb.summary.dialogs.ProceduresDialog
import com.valdanix.ibb.summary.dialogs.ProvidersDialog
import com.valdanix.ibb.summary.dialogs.TheAllergyDialog
import com.valdanix.ibb.models.ConditionsProcedures
import com.valdanix.ibb.summary.dialogs.TheConditionsDialog
import com.valdanix.ibb.summary.dialogs.TheImmunizationDialog
import com.valdanix.ibb.summary.dialogs.TheMedicationsDialog
import com.valdanix.ibb.summary.lab_results.vital_signs.dialogs.BloodPressureSelfEnteredDialog
import com.valdanix.ibb.summary.medical_history.dialogs.ErVisitsDialog
import com.valdanix.ibb.summary.medical_history.dialogs.HomeHealthCareDialog
import com.valdanix.ibb.summary.medical_history.dialogs.HospitalizationsDialog
import com.valdanix.ibb.summary.medical_history.dialogs.MedicalEquipmentDialog
import com.valdanix.ibb.summary.medical_history.dialogs.OutpatienVisitsDialog
import com.valdanix.ibb.tricare.TricareInstructionsDialog
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Shows every dialog fragment of the screens with the arguments its caller passes (a Medicare
 * record of the kind the row holds) and fails on a missing layout, id, string or class.
 */
@RunWith(ParameterizedRobolectricTestRunner::class)
class DialogsShowTest(private val name: String, private val dialog: () -> DialogFragment) {

    companion object {
        /**
         * A JSON fragment without braces that model() puts in front of each row's own fields. The
         * source value Medicare is the key that profile() puts into sourceIdCareServicesMap.
         */
        private const val COMMON = """"privateState":"false","inError":"false","source":"Medicare","type":"MEDICARE""""
        private const val PERIOD = """{"start":"2020-01-02","end":"2020-01-03"}"""

        /**
         * Wraps the shared fields and the row's fragment into one object. For example,
         * model<ErVisit>("billablePeriod" with PERIOD) parses {privateState, inError, source,
         * type, billablePeriod}. The fragment must be non-empty, or a comma would be left
         * dangling.
         */
        private inline fun <reified T> model(json: String): T = Gson().fromJson("{$COMMON,$json}", T::class.java)

        /**
         * Puts the record under key_data and an optional second object under key_data2, with
         * key_row 0. Calling it with no arguments would throw on data[0].
         */
        private fun args(vararg data: Parcelable?) = Bundle().apply {
            putParcelable("key_data", data[0])
            if (data.size > 1) putParcelable("key_data2", data[1])
            putInt("key_row", 0)
        }

        /**
         * Both ErrorDialog variants read a title and a message string rather than a record.
         */
        private fun errorArgs() = Bundle().apply { putString("title", "Error"); putString("message", "The download failed") }

        /**
         * Sets the bundle on the fragment and returns the same typed fragment, so it chains after
         * newInstance(). Any arguments that newInstance() had set are replaced.
         */
        private fun <T : DialogFragment> T.with(bundle: Bundle): T = apply { arguments = bundle }

        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        fun dialogs(): List<Array<Any>> = listOf<Pair<String, () -> DialogFragment>>(
            "ImmunizationReactionDialog" to { ImmunizationReactionDialog.newInstance() },
            "MedicareAdvantageDialog(medicare)" to { com.valdanix.ibb.medicare.MedicareAdvantageDialog.newInstance() },
            "MedicareAdvantageDialog(hp)" to { com.valdanix.ibb.hp.MedicareAdvantageDialog.newInstance() },
            "ErrorDialog(medicare)" to { com.valdanix.ibb.medicare.ErrorDialog().with(errorArgs()) },
            "ErrorDialog(hp)" to { com.valdanix.ibb.hp.ErrorDialog().with(errorArgs()) },
            "MyRecordsFileNameDialog" to { MyRecordsFileNameDialog.newInstance() },
            "TricareInstructionsDialog" to { TricareInstructionsDialog.newInstance() },
            "AllergySelfEnteredDialog" to { AllergySelfEnteredDialog.newInstance() },
            "ConditionsSelfEnteredDialog" to { ConditionsSelfEnteredDialog.newInstance() },
            "MedicationSelfEnteredDialog" to { MedicationSelfEnteredDialog.newInstance() },
            "MedicationSelfEnteredSideEffectsDialog" to {
                // The side-effects dialog gets only a string under key_data, not a record bundle.
                MedicationSelfEnteredSideEffectsDialog.newInstance().with(Bundle().apply { putString("key_data", "dizzy") })
            },
            "BloodPressureSelfEnteredDialog" to { BloodPressureSelfEnteredDialog().newInstance() },
            "DiagnosticTestsDialog" to { DiagnosticTestsDialog.newInstance().with(args(model<DiagnosticTest>(""""test":"X-ray","servicedPeriod":$PERIOD"""))) },
            "ImagingStudiesDialog" to { ImagingStudiesDialog.newInstance().with(args(model<ImagingStudy>(""""study":"CT head","servicePeriod":$PERIOD"""))) },
            "ProceduresDialog" to {
                // HxProcedure is built with its constructor, not from JSON, so it carries none of
                // the COMMON fields.
                ProceduresDialog().newInstance().with(args(HxProcedure(name = "Appendectomy", code = "44950", codingSystem = "CPT", source = "Epic")))
            },
            "ProvidersDialog" to { ProvidersDialog.newInstance().with(args(model<Provider>(""""npiCode":"1234567890""""), Gson().fromJson("""{"NPI":"1234567890"}""", NpiProvider::class.java))) },
            "TheAllergyDialog" to { TheAllergyDialog.newInstance().with(args(model<MedicareAllergy>(""""substanceOrDrug":"Peanut","billablePeriod":$PERIOD"""))) },
            "TheConditionsDialog" to {
                // The condition code J45 is one that profile() preloaded as not found, and the
                // second argument is the deduplicated entry with no duplicates.
                TheConditionsDialog.newInstance().with(args(model<MedicareCondition>(""""name":"Asthma","code":"J45","billablePeriod":$PERIOD"""), model<DeduplicatedCondition>(""""hash":"h1","duplicates":[]""")))
            },
            "TheImmunizationDialog" to { TheImmunizationDialog.newInstance().with(args(model<MedicareImmunization>(""""name":"Flu","code":"90658","servicedPeriod":$PERIOD"""))) },
            "TheMedicationsDialog" to {
                // The medication record and its deduplicated entry share no fields beyond the hash
                // that the second one holds.
                TheMedicationsDialog.newInstance().with(args(model<MedicareMedication>(""""name":"Aspirin","billablePeriod":$PERIOD"""), model<DeduplicatedMedication>(""""hash":"h2"""")))
            },
            "ErVisitsDialog" to { ErVisitsDialog.newInstance().with(args(model<ErVisit>(""""billablePeriod":$PERIOD"""))) },
            "HomeHealthCareDialog" to { HomeHealthCareDialog.newInstance().with(args(model<HomeHealthCare>(""""billablePeriod":$PERIOD"""))) },
            "HospitalizationsDialog" to { HospitalizationsDialog.newInstance().with(args(model<Hospitalization>(""""billablePeriod":$PERIOD"""))) },
            "MedicalEquipmentDialog" to { MedicalEquipmentDialog.newInstance().with(args(model<MedicalEquipment>(""""servicedPeriod":$PERIOD"""))) },
            "OutpatienVisitsDialog" to { OutpatienVisitsDialog.newInstance().with(args(model<OutpatientVisit>(""""billablePeriod":$PERIOD"""))) },
        ).map { arrayOf(it.first, it.second) }
    }

    @Before
    fun profile() {
        val app = (RuntimeEnvironment.getApplication() as TheApplication)
        app.api.setUserId(ActivitiesStartTest.USER)
        // The same user and folder as ActivitiesStartTest, taken from its USER constant so both
        // suites open the same profile.
        File(app.filesDir, "${ActivitiesStartTest.USER}/my_records").mkdirs()
        // Summary fills this map before any row can be opened; rows name their source through it.
        app.api.sourceIdCareServicesMap = mutableMapOf("Medicare" to CareService("Medicare", "MEDICARE", null, null,
            "https://fhir.example/", "https://fhir.example/authorize", "https://fhir.example/token", null, true, null, "Medicare"))
        // An import looks every code up; the knowledge service knows neither of these.
        app.api.dataManager.setConditionsProcedures(listOf("J45" to "icd10", "90658" to "cpt").map { (code, standard) ->
            ConditionsProcedures("1", "2020-01-02", code, standard, "Medicare").apply { found = false }
        })
    }

    @Test
    fun shows() {
        // ResourcesActivity serves as an AppCompatActivity host, and it is set up to resumed so
        // that the fragment manager accepts the show.
        val host: AppCompatActivity = Robolectric.buildActivity(ResourcesActivity::class.java).setup().get()
        val fragment = dialog()
        // show() only queues a fragment transaction tagged with the row name; nothing is created
        // until it runs.
        fragment.show(host.supportFragmentManager, name)
        // Runs the queued transaction now, so the fragment's dialog is created and shown before
        // the assertion.
        host.supportFragmentManager.executePendingTransactions()
        // Runs any main-thread work the dialog posted. If no dialog was created, the dialog!!
        // below throws instead of failing the assertion.
        shadowOf(Looper.getMainLooper()).idle()
        // The self-entry dialogs build their view in onCreateDialog, the others in onCreateView.
        assertTrue(name, fragment.dialog!!.isShowing)
    }
}
