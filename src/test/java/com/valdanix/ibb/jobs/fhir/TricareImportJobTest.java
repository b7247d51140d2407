/*
 * Robolectric tests of the TRICARE record import and its edge cases, each run against the profile
 * that setUp opens for "tom". The main test starts at the provider's instructions dialog and goes
 * to the browser intent. It then comes back through a resume, a confirm dialog and a chooser
 * result, and checks the encrypted records file, the parsed condition and the provider row's date.
 * The other tests call TricareXmlParser, the Lh7 import screens, MyHealtheVetAsyncTask and
 * AllergiesAsyncTasks directly. Most tests first register a TRICARE care service under the
 * "TRICARE" source id, and background work is waited on with CmsJobs.await on a condition.
 */
package com.valdanix.ibb.jobs.fhir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.valdanix.android.hxservices.public_models.CareService;
import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.DataStore;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.ApiError;
import com.valdanix.ibb.api.myhealthevet.MyHealtheVetAsyncTask;
import com.valdanix.ibb.jobs.cms.CmsJobs;
import com.valdanix.ibb.lh7_import.Lh7Import;
import com.valdanix.ibb.lh7_import.Lh7ImportMock;
import com.valdanix.ibb.models.Condition;
import com.valdanix.ibb.models.TricareAllergy;
import com.valdanix.ibb.refresh.UpdateRecords;
import com.valdanix.ibb.summary.async_tasks.AllergiesAsyncTasks;
import com.valdanix.ibb.summary.button.SummaryButton;
import com.valdanix.ibb.util.Utils;
import com.valdanix.ibb.xmlparser.TricareXmlParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J16 TRICARE: from the providers list through the instructions and TRICARE Online, back in the app the
 * record the user downloaded is picked, parsed and stored for the profile.
 */
@RunWith(RobolectricTestRunner.class)
public class TricareImportJobTest {
    /**
     * Reassigned in setUp before every test to what CmsJobs.profile returns for "tom"; every test
     * reads and writes records through it.
     */
    private Api api;

    @Before
    public void setUp() throws Exception {
        api = CmsJobs.profile("tom");
    }

    @Test
    public void aDownloadedTricareRecordIsPickedParsedAndStored() throws Exception {
        CareService tricare = CmsJobs.careService("TRICARE");
        // opening the profile filled the source-id map from the care-service list
        api.getSourceIdCareServicesMap().put("TRICARE", tricare);
        // The controller is kept, not just the activity, so the same screen can later be paused
        // and resumed to act out the return from the browser.
        ActivityController<UpdateRecords> controller = FhirJobs.tapProvider(api, tricare);
        UpdateRecords providers = controller.get();

        // The tag must match the one the dialog is shown under; otherwise the lookup gives null
        // and the next line throws.
        DialogFragment instructions = (DialogFragment) providers.getSupportFragmentManager().findFragmentByTag("add_tricare_dialog");
        instructions.getDialog().findViewById(R.id.continue_container).performClick();
        // Runs the click's posted work on the main looper, so the browser intent has been started
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = CmsJobs.nextStarted(providers);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.tricareonline.com/", browser.getData().toString());

        // the user downloads the record in the browser and comes back
        File download = new File(providers.getCacheDir(), "tricare_download.xml");
        // Stands for the browser download: the fixture goes into the activity's cache dir, and
        // REPLACE_EXISTING lets a leftover copy be overwritten.
        Files.copy(new File("src/test/resources/tricare/ccd.xml").toPath(), download.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Pausing then resuming acts out the return from the browser; the test expects this to
        // show the alert dialog whose positive button is clicked next.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult picker = shadowOf(providers).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        // Hands the chooser request an OK result holding the downloaded file's URI, as the system
        // picker would.
        shadowOf(providers).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(download)));

        // The import runs off the main thread; an entry for the TRICARE id in the last-updated map
        // is taken as the sign that it has finished.
        CmsJobs.await(() -> api.getSharedPreferencesUtils().getLastUpdatedList().containsKey(tricare.getId()));
        // the import ran on My Providers: its row shows the day of the import
        RecyclerView list = providers.findViewById(R.id.recycler_view);
        // A RecyclerView has no view holders until it is measured and laid out, so without these
        // two calls position 0 would give null; 1080x1920 is just a fixed exact size.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Compares with today's date in the long format, so import and assertion must fall on the
        // same day.
        assertEquals(DateTimeFormat.longDate().print(DateTime.now()),
                ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.last_updated_date)).getText().toString());
        assertTrue(new File(api.getFilesDir(), "tom/my_records/tricare_records.enc").exists());
        List<Condition> conditions = api.getDataManager().getTricareDataManager().getUnencryptedData(api.getAesEncrypter())
                .getRecords().getConditions();
        assertEquals(1, conditions.size());
        // The code must match the single condition the ccd.xml fixture holds.
        assertEquals("44054006", conditions.get(0).getCode());
        CmsJobs.assertListed(CmsJobs.reopenFromProfiles(), SummaryButton.RecordType.Conditions, "Diabetes mellitus type 2");
    }

    /** A record import cancelled while its task waits to run stores none of the record's conditions. */
    @Test
    public void aCancelledLh7ImportStoresNothing() throws Exception {
        api.getSourceIdCareServicesMap().put("TRICARE", CmsJobs.careService("TRICARE"));
        File xml = new File(api.getFilesDir(), "ccd.xml");
        Files.copy(new File("src/test/resources/tricare/ccd.xml").toPath(), xml.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // setup() takes the screen through its lifecycle; the copied file's path is passed under
        // "key_data".
        importAndCancelBeforeItRuns(Robolectric.buildActivity(Lh7Import.class, new Intent().putExtra("key_data", xml.getPath())).setup().get());
        assertEquals(0, api.getDataManager().getTricareDataManager().getUnencryptedData(api.getAesEncrypter())
                .getRecords().getConditions().size());
    }

    /** The same for the mock import of a VA record: the cancelled parse stores no VA records. */
    @Test
    public void aCancelledVaMockImportStoresNothing() throws Exception {
        File xml = new File(api.getFilesDir(), "va_mock.xml");
        Files.copy(new File("src/test/resources/tricare/ccd.xml").toPath(), xml.toPath(), StandardCopyOption.REPLACE_EXISTING);
        importAndCancelBeforeItRuns(Robolectric.buildActivity(Lh7ImportMock.class, new Intent().putExtra("key_data", xml.getPath())).setup().get());
        assertFalse(new File(api.getFilesDir(), "tom/my_records/va_records.enc2").exists());
    }

    /** Taps Import and then Cancel while the import task waits behind another one on the serial executor; waits for its end. */
    private static void importAndCancelBeforeItRuns(Activity screen) throws InterruptedException {
        // A task blocked on this latch holds AsyncTask.SERIAL_EXECUTOR, so the import task queued
        // behind it cannot start until countDown, which gives a window to cancel it.
        CountDownLatch busy = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try { busy.await(); } catch (InterruptedException e) { throw new RuntimeException(e); }
        });
        screen.findViewById(R.id.import_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the dialog click on the main looper, so Cancel is requested before the blocking
        // task is released.
        shadowOf(Looper.getMainLooper()).idle();
        busy.countDown();
        // The "cancelled" toast is taken as the end of the import; only after it do the callers
        // check what was stored.
        CmsJobs.await(() -> "cancelled".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A TRICARE allergy dated by its effectiveTime value alone, with no low, is stored, and so is the allergy after it. */
    @Test
    public void allergiesWithoutALowDateAreStored() throws Exception {
        api.getSourceIdCareServicesMap().put("TRICARE", CmsJobs.careService("TRICARE"));
        new TricareXmlParser(api).parse(new File("src/test/resources/tricare/allergies.xml"), () -> false);
        List<TricareAllergy> allergies = api.getDataManager().getTricareDataManager().getUnencryptedData(api.getAesEncrypter())
                .getRecords().getAllergies();
        // Two entries show that the allergy dated only by its effectiveTime value was kept and
        // that parsing went on to the next one.
        assertEquals(2, allergies.size());
        assertEquals("Penicillin", allergies.get(0).getSustanceOrDrug());
    }

    /** The profile's records folder is gone: the TRICARE parse cannot store the records and throws. */
    @Test(expected = RuntimeException.class)
    public void tricareRecordsThatCannotBeStoredFailTheParse() throws Exception {
        api.getSourceIdCareServicesMap().put("TRICARE", CmsJobs.careService("TRICARE"));
        // Removes tom's files, so the parse has no folder to store into; the test passes only if a
        // RuntimeException comes out.
        new Utils().deleteUserIdFiles(RuntimeEnvironment.getApplication(), "tom");
        new TricareXmlParser(api).parse(new File("src/test/resources/tricare/allergies.xml"), () -> false);
    }

    /** An empty VA record download cannot be parsed: the parse task reports a failure, not success. */
    @Test
    public void anEmptyVaDownloadReportsAFailure() throws Exception {
        // Encrypts zero bytes as the VA download, so the task reads an empty record.
        DataStore.encrypt(api.getAesEncrypter(), new byte[0], new File(api.getFilesDir(), "tom/my_records/va_original.enc"));
        // One-element arrays let the anonymous listener write results, because it can only capture
        // effectively final locals.
        ApiError[] failure = new ApiError[1];
        boolean[] succeeded = new boolean[1];
        new MyHealtheVetAsyncTask(api.getAesEncrypter(), new MyHealtheVetAsyncTask.Listener() {
            @Override public void onSuccess() { succeeded[0] = true; }
            @Override public void onFailure(ApiError apiError) { failure[0] = apiError; }
        }, api, false).execute();
        // Returns once either callback has fired; the assertion then requires that the failure
        // path was the one taken.
        CmsJobs.await(() -> succeeded[0] || failure[0] != null);
        assertNotNull(failure[0]);
    }

    /** Deleting a stored TRICARE allergy finishes and reports back instead of failing on the background thread. */
    @Test
    public void aTricareAllergyDeleteReportsBack() throws Exception {
        api.getSourceIdCareServicesMap().put("TRICARE", CmsJobs.careService("TRICARE"));
        new TricareXmlParser(api).parse(new File("src/test/resources/tricare/allergies.xml"), () -> false);
        TricareAllergy allergy = api.getDataManager().getTricareDataManager().getUnencryptedData(api.getAesEncrypter())
                .getRecords().getAllergies().get(0);
        boolean[] reported = new boolean[1];
        // The allergy is passed with a clone of itself made through the api's Gson; both callbacks
        // set the same flag, so the test checks only that some report arrives.
        new AllergiesAsyncTasks().deleteAllergy(api, allergy, allergy.clone(api.getGson()), new AllergiesAsyncTasks.LocalListener() {
            @Override public void onSuccess() { reported[0] = true; }
            @Override public void onFailure() { reported[0] = true; }
        });
        // The test passes once either callback has run.
        CmsJobs.await(() -> reported[0]);
    }
}
