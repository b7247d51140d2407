/*
 * Robolectric tests that open the app's real activities for one profile and check what the screens
 * do. profile() passes ActivitiesStartTest.USER to app.api before each test and creates that
 * user's my_records folder, and each activity gets the same id as its "userid" extra. Work that a
 * screen finishes later is reached by idling the main looper, either once or in waitFor's polling
 * loop. The dialog tests take their fragments from the factories in DialogsShowTest.dialogs(), so
 * each dialog starts with the arguments that test gives it.
 */
package com.valdanix.ibb.screens

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.valdanix.iBlueButton.R
import com.valdanix.ibb.ResourcesActivity
import com.valdanix.ibb.TheApplication
import com.valdanix.ibb.my_records.MyRecords
import com.valdanix.ibb.my_records.MyRecordsFileNameDialog
import com.valdanix.ibb.summary.Summary
import com.valdanix.ibb.web.MyHealtheVet
import com.valdanix.ibb.summary.layout_manager.DiagnosticTestsLayout
import com.valdanix.ibb.summary.layout_manager.ImmunizationsLayout
import com.valdanix.ibb.summary.medical_history.dialogs.HospitalizationsDialog
import com.valdanix.ibb.util.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The screen rules that can break: naming a picture in My Records, the persisted date filters
 * of the new summary sections, the page that gets the VA credentials, closing an edited dialog.
 */
@RunWith(RobolectricTestRunner::class)
class ScreenRulesTest {
    /**
     * The cast needs Robolectric to run the app with TheApplication; otherwise every test fails
     * while the class is being constructed.
     */
    private val app = (RuntimeEnvironment.getApplication() as TheApplication)
    private val user = ActivitiesStartTest.USER
    private lateinit var recordsDir: File

    @Before
    fun profile() {
        app.api.setUserId(user)
        // MyRecords lists the files of this folder as rows, so the folder must exist before any
        // test opens the screen.
        recordsDir = File(app.filesDir, "$user/my_records").apply { mkdirs() }
    }

    /** Runs the main looper until the condition holds; background tasks post their results to it. */
    private fun waitFor(what: String, condition: () -> Boolean) {
        // This is a 10-second wall-clock deadline; the 20 ms sleep gives background threads time
        // to post their results between passes.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            // Queued main-thread tasks run only when the looper is idled, so without this call the
            // condition could never become true.
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    private fun openMyRecords(): MyRecords =
        Robolectric.buildActivity(MyRecords::class.java, Intent(app, MyRecords::class.java).putExtra("userid", user))
            .setup().get()

    /**
     * The !! makes this throw if the recycler has no adapter yet, so call it only after the screen
     * is set up.
     */
    private fun rows(activity: MyRecords) = activity.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount

    /**
     * The cast throws if no dialog with this tag is attached, which is why the callers idle the
     * looper after onPictureAction.
     */
    private fun nameDialog(activity: MyRecords) =
        activity.supportFragmentManager.findFragmentByTag("my_records_file_name_dialog") as MyRecordsFileNameDialog

    @Test
    fun aNewPictureIsListedUnderTheNameTheUserTypes() {
        // The summary PDF gives the list its first row, so the named picture shows up as the
        // second row.
        File(recordsDir, "iBlueButton.pdf").writeText("%PDF-1.4")
        val activity = openMyRecords()
        waitFor("the summary PDF row") { rows(activity) == 1 }

        val shot = File(recordsDir, "1600000000000.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        activity.onPictureAction(shot)
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = nameDialog(activity).requireView()
        // The expected file name comes from trimming the outer spaces and turning the inner ones
        // into underscores, keeping the extension: " knee x ray " with .jpg gives knee_x_ray.jpg.
        dialog.findViewById<EditText>(R.id.name_tv).setText(" knee x ray ")
        dialog.findViewById<View>(R.id.save).performClick()

        waitFor("the renamed picture row") { rows(activity) == 2 }
        assertTrue(File(recordsDir, "knee_x_ray.jpg").exists())
        assertFalse(shot.exists())
    }

    @Test
    fun aPictureNameShorterThanThreeLettersIsRefused() {
        val activity = openMyRecords()
        val shot = File(recordsDir, "1600000000001.jpg").apply { writeBytes(byteArrayOf(1)) }
        activity.onPictureAction(shot)
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = nameDialog(activity).requireView()
        // Two letters is one short of the minimum, so the error text shows and the picture keeps
        // its timestamp name.
        dialog.findViewById<EditText>(R.id.name_tv).setText("ab")
        dialog.findViewById<View>(R.id.save).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(View.VISIBLE, dialog.findViewById<TextView>(R.id.name_error_tv).visibility)
        assertTrue(shot.exists())
        assertFalse(File(recordsDir, "ab.jpg").exists())
    }

    @Test
    fun theDateFilterOfTheNewSummarySectionsIsKeptPerProfile() {
        val summary = Robolectric.buildActivity(Summary::class.java, Intent(app, Summary::class.java).putExtra("userid", user)).setup().get()

        // The filters act on the adapter that updateItems builds, as when the section is first opened.
        ImmunizationsLayout(summary).apply { createDefaultFilter(); updateItems(); filterByDate() }
        // The order of calls matters: updateItems must build the adapter before a filter call acts
        // on it.
        DiagnosticTestsLayout(summary).apply { createDefaultFilter(); updateItems(); filterAll() }

        // New layout objects read the filters back, so the values can only come from what the
        // earlier calls stored, not from fields of the first objects.
        assertEquals(Constants.Filter.DateFiltered, ImmunizationsLayout(summary).createDefaultFilter())
        assertEquals(Constants.Filter.All, DiagnosticTestsLayout(summary).createDefaultFilter())
        assertNotNull(summary.findViewById<View>(R.id.button_container))
    }

    @Test
    fun myHealtheVetHandsTheCredentialsOnlyToThePortal() {
        val screen = Robolectric.buildActivity(MyHealtheVet::class.java, Intent(app, MyHealtheVet::class.java)
            .putExtra("userid", user).putExtra("key_va_username", "vet").putExtra("key_va_password", "secret")).setup().get()
        // This reads a private field by reflection and fails with NoSuchFieldException if that
        // field is renamed.
        val webView = MyHealtheVet::class.java.getDeclaredField("webView").apply { isAccessible = true }.get(screen) as WebView
        // The JavaScript bridge is looked up by the name it was registered under,
        // "android_handler".
        val bridge = shadowOf(webView).getJavascriptInterface("android_handler") as MyHealtheVet.JSInterface

        // Under Robolectric, loadUrl only records the URL and fetches nothing, so the bridge
        // decides by that URL alone.
        webView.loadUrl("https://elsewhere.example/")
        bridge.onLoadComplete("MyHealtheVet_v2.js")
        shadowOf(Looper.getMainLooper()).idle()
        // Null means no script at all was run on the page from the other host.
        assertNull(shadowOf(webView).lastEvaluatedJavascript)

        webView.loadUrl("https://www.myhealth.va.gov/mhv-portal-web/")
        bridge.onLoadComplete("MyHealtheVet_v2.js")
        shadowOf(Looper.getMainLooper()).idle()
        // The script passes the username and password extras form-encoded, with the username
        // first.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.startsWith(" scrape(\"un=vet&pw=secret"))
    }

    /** A record dialog still open when its screen closes goes with the screen, as it does when the device turns. */
    @Test
    fun aRecordDialogOpenWhenItsScreenClosesGoesWithIt() {
        // A new ResourcesActivity is built on each pass, so no dialog is left over from the one
        // before.
        for (name in listOf("TheAllergyDialog", "TheConditionsDialog", "TheMedicationsDialog", "ProvidersDialog", "ImagingStudiesDialog", "ErVisitsDialog", "OutpatienVisitsDialog", "ImmunizationReactionDialog", "TheImmunizationDialog")) {
            val controller = Robolectric.buildActivity(ResourcesActivity::class.java).setup()
            @Suppress("UNCHECKED_CAST")
            val fragment = (DialogsShowTest.dialogs().first { it[0] == name }[1] as () -> DialogFragment)()
            fragment.show(controller.get().supportFragmentManager, name)
            // The dialog must be attached before the finish call, or the teardown would not
            // include it.
            controller.get().supportFragmentManager.executePendingTransactions()
            controller.get().finish()
            controller.pause().stop().destroy()
            shadowOf(Looper.getMainLooper()).idle()
            // The dialog name is the assertion message, so a failure names the dialog that kept
            // its screen alive.
            assertTrue(name, controller.get().isDestroyed)
        }
    }

    /** A hospitalization dialog closed after a box was toggled leaves its manager, as it does when nothing was toggled. */
    @Test
    fun aHospitalizationDialogClosedAfterAToggleIsRemoved() {
        val host = Robolectric.buildActivity(ResourcesActivity::class.java).setup().get()
        // the dialog with the arguments that DialogsShowTest gives it
        @Suppress("UNCHECKED_CAST")
        val fragment = ((DialogsShowTest.dialogs().first { it[0] == "HospitalizationsDialog" }[1] as () -> DialogFragment)() as HospitalizationsDialog)
            .apply { setListener { } }
        fragment.show(host.supportFragmentManager, "hospitalization")
        host.supportFragmentManager.executePendingTransactions()
        // Toggling this box changes the entry, which is what makes this close different from
        // closing an untouched dialog.
        fragment.dialog!!.findViewById<View>(R.id.entry_private).performClick()
        fragment.dialog!!.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        // Null means the fragment manager no longer holds the dialog under its tag.
        assertNull(host.supportFragmentManager.findFragmentByTag("hospitalization"))
    }
}
