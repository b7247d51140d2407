/*
 * Robolectric tests that open a profile's Summary from Profiles and drive its record sections.
 * They add conditions, medications, vaccines and allergies through dialogs and pickers, check what
 * is written to the profile's encrypted self-entered file and what the screen shows, delete
 * entries, and set blood-pressure targets. The helpers chain together: openSummary and
 * fromProfiles reach Summary, add and pickFirst fill an add dialog, row, shown and listed find
 * texts on a laid-out screen, and stored reads the saved file back. Results arrive after the
 * triggering call returns, so the steps wait with waitUntil, latches queued on
 * AsyncTask.SERIAL_EXECUTOR and main-looper idling before they assert. Views are not laid out on
 * their own here, so lists and windows are measured and laid out at 1080x1920 before their rows or
 * texts are read.
 */
package com.valdanix.ibb.jobs.profiles;

import static com.valdanix.ibb.jobs.profiles.ProfileJobs.nextStarted;
import static com.valdanix.ibb.jobs.profiles.ProfileJobs.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.valdanix.iBlueButton.R;
import com.google.gson.Gson;
import com.valdanix.android.hxservices.public_models.common.DateObservation;
import com.valdanix.ibb.DataStore;
import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.self_entered.SelfEnteredDataWrapper;
import com.valdanix.ibb.api.self_entered.SelfEnteredDataManager;
import com.valdanix.ibb.immunizations.Immunizations;
import com.valdanix.ibb.models.Allergy;
import com.valdanix.ibb.models.Condition;
import com.valdanix.ibb.models.Medication;
import com.valdanix.ibb.my_records.MyRecords;
import com.valdanix.ibb.profiles.Profiles;
import com.valdanix.ibb.start.StartDriver;
import com.valdanix.ibb.summary.Summary;
import com.valdanix.ibb.summary.button.SummaryButton;
import com.valdanix.ibb.summary.conditions.ConditionDetails;
import com.valdanix.ibb.summary.lab_results.vital_signs.VitalSignsPanelDetails;
import com.valdanix.ibb.summary.medical_history.MedicalHistory;
import com.valdanix.ibb.summary.lab_results.vital_signs.dialogs.BloodPressureSelfEnteredDialog;
import com.valdanix.ibb.summary.medications.DrugInteractionsDialog;
import com.valdanix.ibb.summary.medications.DrugWarningsDialog;
import com.valdanix.ibb.summary.medications.MedicationDetails;
import com.valdanix.ibb.web_views.TricareVaWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J4, J21, J30, J25, J33: a profile opened from Profiles shows its Summary; self-entered records and blood-pressure targets added there are stored and shown. */
@RunWith(RobolectricTestRunner.class)
public class SummaryJobTest {

    /** Profiles → tap the profile's picture → DecryptionViewModel decrypts it → Summary. */
    private static Summary openSummary(String name) throws Exception {
        // Stores a finished onboarding with this one profile, then follows the Profiles path to
        // its Summary.
        ProfileJobs.onboardedWithProfile(name);
        return fromProfiles();
    }

    private static Summary fromProfiles() throws Exception {
        // Waits for exactly one row, so this is only used while a single profile exists. Tests
        // call it again to reopen a profile, which loads its stored records afresh.
        Profiles profiles = Robolectric.buildActivity(Profiles.class, new Intent()).setup().get();
        waitUntil(() -> ((ViewGroup) profiles.findViewById(R.id.list_panel)).getChildCount() == 1);
        ((ViewGroup) profiles.findViewById(R.id.list_panel)).getChildAt(0).findViewById(R.id.picture_iv).performClick();
        Intent toSummary = nextStarted(profiles);
        assertEquals(Summary.class.getName(), toSummary.getComponent().getClassName());
        return Robolectric.buildActivity(Summary.class, toSummary).setup().get();
    }

    private static SummaryButton button(Summary summary, SummaryButton.RecordType type) {
        ViewGroup container = summary.findViewById(R.id.button_container);
        // Looks only at the direct children of button_container. If none matches, it throws an
        // AssertionError naming the type, so a missing section fails with its name.
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof SummaryButton && ((SummaryButton) child).getRecordType() == type) return (SummaryButton) child;
        }
        throw new AssertionError("no " + type + " button");
    }

    /** Opens a section and taps its plus button; gives the dialog that it shows. */
    private static DialogFragment add(Summary summary, SummaryButton.RecordType type) throws Exception {
        SummaryButton button = button(summary, type);
        // A click opens a closed section. It is skipped when the section is already open, so it
        // never closes one.
        if (!button.isOpen()) button.performClick();
        assertTrue(button.isOpen());
        button.findViewById(R.id.add).performClick();
        // Waits until any DialogFragment is attached, then returns the first one found. pickFirst
        // waits for its dialog to go, so an earlier dialog is not returned by the next call.
        waitUntil(() -> summary.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof DialogFragment));
        return (DialogFragment) summary.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof DialogFragment).findFirst().get();
    }

    /** Searches the add dialog for the words and taps the first result. */
    private static void pickFirst(DialogFragment dialog, String words) throws Exception {
        EditText name = dialog.getDialog().findViewById(R.id.name);
        name.setText(words);
        // The search starts from the keyboard's search action, not from typing, so the text alone
        // would show no results.
        name.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView results = dialog.getDialog().findViewById(R.id.recycler_view);
        waitUntil(() -> results.getAdapter().getItemCount() > 0);
        // Rows get view holders only after layout; without measuring and laying out,
        // findViewHolderForAdapterPosition(0) would return null.
        results.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        results.layout(0, 0, 1080, 1920);
        results.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Picking a result closes the dialog. The test waits until it is gone so that the next add
        // or assertion does not see this dialog.
        waitUntil(() -> !dialog.isAdded());
    }

    /** The list row (R.id.row) that shows the text. */
    private static View row(View view, String text) {
        // Depth-first search for a TextView whose text equals the given text exactly; from there
        // it climbs the parents up to the view with id R.id.row. It returns null when no text
        // matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            while (view.getId() != R.id.row) view = (View) view.getParent();
            return view;
        }
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = row(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the view and gives the visible texts of the activity of the class that it starts. */
    private static List<String> opened(Summary summary, View tap, Class<? extends Activity> cls) {
        // Drains the activities already started, so the intent read after the tap is the one this
        // tap started.
        while (shadowOf(summary).getNextStartedActivity() != null) { }
        tap.performClick();
        Intent intent = shadowOf(summary).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return StartDriver.visibleTexts(Robolectric.buildActivity(cls, intent).setup().get());
    }

    /** The texts on screen once the summary has been laid out (as the next frame would). */
    private static List<String> shown(Summary summary) {
        // Measures the window's decor view exactly at 1080x1920 and lays it out as the next frame
        // would, so visibleTexts sees views that changed since the last layout.
        View decor = summary.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        return StartDriver.visibleTexts(summary);
    }

    /** Whether the summary comes to show a text holding the given words (the section's filter publishes on the main looper). */
    private static boolean listed(Summary summary, String words) throws InterruptedException {
        try {
            // The match ignores case and takes any substring, so "Diabetes" finds "Type 2 diabetes
            // mellitus without complications".
            waitUntil(() -> shown(summary).stream().anyMatch(t -> t.toLowerCase().contains(words.toLowerCase())));
            return true;
        } catch (AssertionError timedOut) {
            System.out.println("shown: " + shown(summary));
            return false;
        }
    }

    private static SelfEnteredDataWrapper stored(Api api) throws Exception {
        // The encrypted file must exist under <userid>/my_records/self_entered_records.enc2. A
        // separate manager then reads it for the current user id and decrypts it with the Api's
        // AES encrypter.
        assertTrue(new File(api.getFilesDir(), api.getUserid() + "/my_records/self_entered_records.enc2").exists());
        SelfEnteredDataManager reader = new SelfEnteredDataManager(api.getGson(), api.getFilesDir(), api.getSharedPreferencesUtils());
        reader.setUserId(api.getUserid());
        return reader.getUnencryptedData(api.getAesEncrypter());
    }

    /** J4 + J21: the opened profile's summary shows its name in the header and one button per record section. */
    @Test
    public void openedProfileShowsItsSummary() throws Exception {
        Summary summary = openSummary("Jane Doe");
        List<String> texts = StartDriver.visibleTexts(summary);
        // For a profile that was just made, the header reads the name followed by "summary record
        // Never edited".
        assertEquals("Jane Doe summary record Never edited", ((android.widget.TextView) summary.findViewById(R.id.name_tv)).getText().toString());
        for (int title : new int[] {R.string.summary_button_medications_title, R.string.summary_button_conditions_title,
                R.string.summary_button_allergies_title, R.string.summary_button_immunizations_title,
                R.string.summary_button_procedures_title, R.string.summary_button_providers_title}) {
            assertTrue(texts.toString(), texts.contains(summary.getString(title)));
        }
    }

    /** J21: the medical history screen opened from the summary shows the profile's picture in its header. */
    @Test
    public void medicalHistoryShowsTheProfilePicture() throws Exception {
        openSummary("Jane");
        Api api = ProfileJobs.api();
        // The picture is written into the profile folder, named with HMContext.PROFILE plus
        // ".jpg". MedicalHistory is built without an intent, so it must find the picture through
        // the current user id.
        Files.write(new File(api.getFilesDir(), "Jane/" + HMContext.PROFILE + ".jpg").toPath(), new byte[] {1, 2, 3});
        MedicalHistory history = Robolectric.buildActivity(MedicalHistory.class).setup().get();
        // Idling the main looper lets work that was posted there finish before the drawable is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(((ImageView) history.findViewById(R.id.picture_iv)).getDrawable());
    }

    /** J30: Conditions "+" → search at the app services → pick a result → stored self-entered and listed. */
    @Test
    public void selfEnteredConditionIsStoredAndListed() throws Exception {
        Summary summary = openSummary("Jane");
        Api api = ProfileJobs.api();
        pickFirst(add(summary, SummaryButton.RecordType.Conditions), "diabetes");

        // Exactly one condition is stored, with the picked code and the SELF_ENTERED type.
        List<Condition> conditions = stored(api).getRecords().getConditions();
        assertEquals(1, conditions.size());
        assertEquals("E11.9", conditions.get(0).getCode());
        assertEquals(Api.ModelType.SELF_ENTERED, conditions.get(0).getType());
        assertTrue(listed(summary, "Diabetes"));
    }

    /** J30: a condition entered twice shows "see more", whose details list takes the deleted second entry off at once. */
    @Test
    public void aConditionEnteredTwiceLosesTheDeletedRowAtOnce() throws Exception {
        Summary summary = openSummary("Jane");
        pickFirst(add(summary, SummaryButton.RecordType.Conditions), "diabetes");
        // The same condition is picked twice, so the summary has two entries of it, which makes
        // its dialog offer "see more".
        pickFirst(add(summary, SummaryButton.RecordType.Conditions), "diabetes");
        assertTrue(listed(summary, "Diabetes"));

        seeMore(summary, "Type 2 diabetes mellitus without complications", "conditions_dialog").performClick();
        // The started intent is read straight after the see-more click, with no class check, and
        // built as ConditionDetails.
        deleteSecondEntry(Robolectric.buildActivity(ConditionDetails.class, shadowOf(summary).getNextStartedActivity()).setup().get());
    }

    /** J30: a self-entered condition that is marked private in its dialog and then deleted stays deleted. */
    @Test
    public void aConditionDeletedAfterAnEditStaysDeleted() throws Exception {
        Summary summary = openSummary("Jane");
        Api api = ProfileJobs.api();
        pickFirst(add(summary, SummaryButton.RecordType.Conditions), "diabetes");
        assertTrue(listed(summary, "Diabetes"));

        // The tap goes to the row's data_container, which opens the condition's dialog with the
        // conditions_dialog tag.
        deleteAfterMarkingPrivate(summary, row(summary.getWindow().getDecorView(), "Type 2 diabetes mellitus without complications").findViewById(R.id.data_container), "conditions_dialog");

        assertEquals(0, stored(api).getRecords().getConditions().size());
    }

    /**
     * J30 + J23: Medications "+" → drug search → an RxNorm drug and an NDC drug picked → stored self-entered and listed;
     * the one's warning and the interaction between the two open with their texts.
     */
    @Test
    public void selfEnteredMedicationsAreStoredListedWithTheirWarningAndInteraction() throws Exception {
        Summary summary = openSummary("Jane");
        Api api = ProfileJobs.api();
        pickFirst(add(summary, SummaryButton.RecordType.Medications), "metformin");
        pickFirst(add(summary, SummaryButton.RecordType.Medications), "lisinopril");

        List<Medication> medications = stored(api).getRecords().getMedications();
        // Codes are stored in the order the drugs were picked: metformin first, then lisinopril.
        assertEquals(List.of("hx-metformin-500", "hx-lisinopril-10"), medications.stream().map(Medication::getCode).collect(Collectors.toList()));
        assertTrue(listed(summary, "Glucophage"));
        assertTrue(listed(summary, "Lisinopril"));

        View glucophage = row(summary.getWindow().getDecorView(), "Glucophage");
        // The warning view of the Glucophage row opens DrugWarningsDialog; its texts must include
        // the meal warning and leave out any text with "medication" or "blood sugar".
        List<String> warnings = opened(summary, glucophage.findViewById(R.id.warning_container), DrugWarningsDialog.class);
        assertTrue(warnings.toString(), warnings.contains("Take with meals to reduce stomach upset"));
        assertTrue(warnings.toString(), warnings.stream().noneMatch(t -> t.contains("medication") || t.contains("blood sugar")));
        // The interaction view of the same row opens DrugInteractionsDialog, whose texts must
        // include the whole sentence about Glucophage with Lisinopril.
        List<String> interactions = opened(summary, glucophage.findViewById(R.id.interaction_container), DrugInteractionsDialog.class);
        assertTrue(interactions.toString(), interactions.contains("Glucophage taken with Lisinopril can lower blood sugar more than either alone;"
                + " check your blood sugar more often when starting or changing a dose."));
    }

    /** J30: a self-entered medication that is marked private in its dialog and then deleted stays deleted. */
    @Test
    public void aMedicationDeletedAfterAnEditStaysDeleted() throws Exception {
        Summary summary = openSummary("Jane");
        Api api = ProfileJobs.api();
        pickFirst(add(summary, SummaryButton.RecordType.Medications), "atorvastatin");
        assertTrue(listed(summary, "Atorvastatin"));

        deleteAfterMarkingPrivate(summary, row(summary.getWindow().getDecorView(), "Atorvastatin").findViewById(R.id.data_container), "medications_dialog");

        assertEquals(0, stored(api).getRecords().getMedications().size());
    }

    /** J30: a drug entered twice is kept once; its dialog's "see more" opens the details of both entries, where deleting the second takes its row off the list at once. */
    @Test
    public void aDrugEnteredTwiceShowsSeeMore() throws Exception {
        Summary summary = openSummary("Jane");
        pickFirst(add(summary, SummaryButton.RecordType.Medications), "atorvastatin");
        // The same drug is picked twice; the summary keeps one row for it, and its dialog shows
        // "See more" for the two entries.
        pickFirst(add(summary, SummaryButton.RecordType.Medications), "atorvastatin");
        assertTrue(listed(summary, "Atorvastatin"));

        TextView seeMore = seeMore(summary, "Atorvastatin", "medications_dialog");
        assertEquals(View.VISIBLE, seeMore.getVisibility());
        assertEquals("See more", seeMore.getText().toString());
        seeMore.performClick();
        Intent toDetails = shadowOf(summary).getNextStartedActivity();
        assertEquals(MedicationDetails.class.getName(), toDetails.getComponent().getClassName());

        deleteSecondEntry(Robolectric.buildActivity(MedicationDetails.class, toDetails).setup().get());
    }

    /** Opens the dialog of the listed row with the given text and gives its "see more"; the activities started so far are passed over. */
    private static TextView seeMore(Summary summary, String rowText, String tag) throws InterruptedException {
        // Taps the row's data_container, then waits for the dialog with the given tag. Activities
        // started before that are drained, so the see-more click's intent is the next one read.
        row(summary.getWindow().getDecorView(), rowText).findViewById(R.id.data_container).performClick();
        waitUntil(() -> summary.getSupportFragmentManager().findFragmentByTag(tag) != null);
        while (shadowOf(summary).getNextStartedActivity() != null) { }
        return ((DialogFragment) summary.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().findViewById(R.id.see_more_tv);
    }

    /** Deletes the second entry on a details screen; the list is laid out again before its save is done: no row is left past the list's end. */
    private static void deleteSecondEntry(Activity details) throws InterruptedException {
        RecyclerView list = details.findViewById(R.id.recycler_view);
        // Laying the list out creates the view holder at position 1 before its delete icon is
        // clicked.
        layOut(list);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.delete_iv).performClick();
        // The list is laid out again right after the delete and before awaitSaves. The asserts
        // therefore see the adapter as the delete left it: one item and no holder at position 1.
        layOut(list);
        assertEquals(1, list.getAdapter().getItemCount());
        assertNull(list.findViewHolderForAdapterPosition(1));
        awaitSaves();
    }

    private static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    /** Waits until the saves queued on the serial executor have run and reported back on the main looper. */
    private static void awaitSaves() throws InterruptedException {
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so a countDown queued now runs
        // only after every save queued before it. Idling the main looper then runs the callbacks
        // those saves posted there.
        CountDownLatch saves = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(saves::countDown);
        waitUntil(() -> saves.getCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** J30: turning the device while a medication's dialog is open rebuilds the summary without a crash. */
    @Test
    public void turningTheDeviceWithAMedicationDialogOpen() throws Exception {
        Summary summary = openSummary("Jane");
        pickFirst(add(summary, SummaryButton.RecordType.Medications), "atorvastatin");
        assertTrue(listed(summary, "Atorvastatin"));

        row(summary.getWindow().getDecorView(), "Atorvastatin").findViewById(R.id.data_container).performClick();
        waitUntil(() -> summary.getSupportFragmentManager().findFragmentByTag("medications_dialog") != null);
        // Recreating with the medication dialog open rebuilds the activity. The test passes if no
        // exception is thrown and the old instance ends up destroyed.
        summary.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(summary.isDestroyed());
    }

    /** J30: Immunizations "+" → the CVX list shows each vaccine's name → two picked with their dates → stored and listed. */
    @Test
    public void twoPickedVaccinesAreStoredAndListed() throws Exception {
        Summary summary = openSummary("Jane");
        Api api = ProfileJobs.api();
        // Each pass reopens the section's "+" list, so the two vaccines are picked in two separate
        // Immunizations screens.
        for (String vaccine : List.of("Influenza", "Tdap")) {
            SummaryButton button = button(summary, SummaryButton.RecordType.Immunizations);
            if (!button.isOpen()) button.performClick();
            button.findViewById(R.id.add).performClick();
            Intent intent = nextStarted(summary);
            assertEquals(Immunizations.class.getName(), intent.getComponent().getClassName());
            Immunizations pick = Robolectric.buildActivity(Immunizations.class, intent).setup().get();
            RecyclerView rv = pick.findViewById(R.id.recycler_view);
            waitUntil(() -> rv.getAdapter().getItemCount() > 0);
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 1080, 1920);
            assertTrue(StartDriver.visibleTexts(pick).toString(), StartDriver.visibleTexts(pick).contains(vaccine));
            row(rv, vaccine).performClick();
            ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitUntil(pick::isFinishing);
        }

        // Codes are stored in pick order: Influenza first, then Tdap.
        assertEquals(List.of("140", "115"), stored(api).getRecords().getImmunizations().stream().map(i -> i.getCode()).collect(Collectors.toList()));
        // A fresh Summary from Profiles loads the stored vaccines; its section is opened so their
        // rows are visible.
        Summary reopened = fromProfiles();
        button(reopened, SummaryButton.RecordType.Immunizations).performClick();
        assertTrue(listed(reopened, "Influenza"));
        assertTrue(listed(reopened, "Tdap"));
    }

    /** J30: a picked vaccine that is marked private in its dialog and then deleted stays deleted. */
    @Test
    public void aVaccineDeletedAfterAnEditStaysDeleted() throws Exception {
        Summary summary = openSummary("Jane");
        Api api = ProfileJobs.api();
        Immunizations pick = pickVaccine(summary, "Influenza");
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(pick::isFinishing);

        Summary reopened = fromProfiles();
        button(reopened, SummaryButton.RecordType.Immunizations).performClick();
        assertTrue(listed(reopened, "Influenza"));
        // The picker lists "Influenza", but the summary row shows the vaccine's full name, so that
        // full text is used to find the row.
        deleteAfterMarkingPrivate(reopened, row(reopened.getWindow().getDecorView(), "Influenza, seasonal, injectable, preservative free"), "immunizations_dialog");

        assertEquals(0, stored(api).getRecords().getImmunizations().size());
    }

    /** Taps the row, marks its record private in the dialog with this tag, deletes it and waits until a save that the dismissal starts would have run. */
    private static void deleteAfterMarkingPrivate(Summary summary, View tap, String tag) throws Exception {
        // Taps the row, waits for the dialog with the tag, marks the entry private, then deletes
        // it.
        tap.performClick();
        waitUntil(() -> summary.getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment dialog = (DialogFragment) summary.getSupportFragmentManager().findFragmentByTag(tag);
        dialog.getDialog().findViewById(R.id.entry_private).performClick();
        dialog.getDialog().findViewById(R.id.delete_button).performClick();
        waitUntil(() -> !dialog.isAdded());
        // a save started by the dismissal runs on the same serial executor as the delete
        CountDownLatch saves = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(saves::countDown);
        waitUntil(() -> saves.getCount() == 0);
    }

    /** Opens the Immunizations "+" list and picks the vaccine, which opens its date picker. */
    private static Immunizations pickVaccine(Summary summary, String vaccine) throws Exception {
        // Opens the section when it is closed, starts the "+" list, lays out its rows and clicks
        // the vaccine's row. The date picker that opens is left for the caller to confirm.
        SummaryButton button = button(summary, SummaryButton.RecordType.Immunizations);
        if (!button.isOpen()) button.performClick();
        button.findViewById(R.id.add).performClick();
        Immunizations pick = Robolectric.buildActivity(Immunizations.class, nextStarted(summary)).setup().get();
        RecyclerView rv = pick.findViewById(R.id.recycler_view);
        waitUntil(() -> rv.getAdapter().getItemCount() > 0);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        row(rv, vaccine).performClick();
        return pick;
    }

    /** J30: a vaccine dated the 31st of an earlier month keeps that date when picked on a day of a 30-day month. */
    @Test
    public void aVaccineDatedTheThirtyFirstKeepsItsDate() throws Exception {
        Summary summary = openSummary("Jane");
        Api api = ProfileJobs.api();
        // Fixes the Joda clock at noon on 30 April, a day in a 30-day month. The finally block
        // restores the system clock so other tests run on real time.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2026, 4, 30, 12, 0).getMillis());
        try {
            Immunizations pick = pickVaccine(summary, "Influenza");
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // DatePicker months count from zero: (2024, 0, 31) is 31 January 2024, which has to be
            // stored as "2024-01-31".
            picker.getDatePicker().updateDate(2024, 0, 31);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitUntil(pick::isFinishing);
        } finally {
            DateTimeUtils.setCurrentMillisSystem();
        }
        assertEquals("2024-01-31", stored(api).getRecords().getImmunizations().get(0).getServicedPeriod().start);
    }

    /** J36: a TRICARE record that an import left is listed in My Records once the profile is opened again, and views as the record. */
    @Test
    public void aTricareRecordIsListedAndViewedInMyRecords() throws Exception {
        Api api = ProfileJobs.onboardedWithProfile("Tom");
        // The CCD file is encrypted into Tom/my_records/tricare_original.enc before the profile is
        // opened. My Records is then expected to list it as "tricare_records.enc".
        File record = new File("src/test/resources/tricare/ccd.xml");
        DataStore.encrypt(api.getAesEncrypter(), record, new File(api.getFilesDir(), "Tom/my_records/tricare_original.enc"));
        Summary summary = fromProfiles();

        summary.findViewById(R.id.my_records_container).performClick();
        Intent open;
        // Reads started intents until one targets MyRecords, skipping intents that have no
        // component.
        while ((open = nextStarted(summary)).getComponent() == null || !open.getComponent().getClassName().equals(MyRecords.class.getName())) { }
        MyRecords myRecords = Robolectric.buildActivity(MyRecords.class, open).setup().get();
        RecyclerView rv = myRecords.findViewById(R.id.recycler_view);
        waitUntil(() -> rv.getAdapter().getItemCount() > 0);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        assertTrue(StartDriver.visibleTexts(myRecords).toString(), StartDriver.visibleTexts(myRecords).contains("tricare_records.enc"));

        row(rv, "tricare_records.enc").performClick();
        Intent view = nextStarted(myRecords);
        assertEquals(TricareVaWebView.class.getName(), view.getComponent().getClassName());
        // The file path in the PORTAL_RESOURCE_URL extra has to hold, as UTF-8 text, exactly the
        // content of the source CCD file.
        assertEquals(new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8),
                new String(Files.readAllBytes(new File(view.getStringExtra(HMContext.PORTAL_RESOURCE_URL)).toPath()), StandardCharsets.UTF_8));
    }

    /** J30 + J25: Allergies "+" → name, type, reaction, date of last episode → stored self-entered and listed. */
    @Test
    public void selfEnteredAllergyIsStoredAndListed() throws Exception {
        Summary summary = openSummary("Jane");
        Api api = ProfileJobs.api();
        DialogFragment dialog = add(summary, SummaryButton.RecordType.Allergies);
        ((EditText) dialog.getDialog().findViewById(R.id.name)).setText("Peanuts");
        ((RadioButton) dialog.getDialog().findViewById(R.id.type_food)).setChecked(true);
        ((EditText) dialog.getDialog().findViewById(R.id.reaction)).setText("Hives");
        dialog.getDialog().findViewById(R.id.last_episode).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from zero, so (2023, 4, 17) is 17 May 2023, which has to be stored as
        // "2023-05-17".
        picker.updateDate(2023, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the date callback. Save is expected to be enabled only once
        // name, type, reaction and date are all set.
        shadowOf(Looper.getMainLooper()).idle();
        View save = dialog.getDialog().findViewById(R.id.save);
        assertTrue(save.isEnabled());
        save.performClick();
        waitUntil(() -> !dialog.isAdded());

        List<Allergy> allergies = stored(api).getRecords().getAllergies();
        assertEquals(1, allergies.size());
        assertEquals("Peanuts", allergies.get(0).getSustanceOrDrug());
        // Choosing the food type stores "Food" as the allergy's code.
        assertEquals("Food", allergies.get(0).getCode());
        assertEquals("2023-05-17", allergies.get(0).getBillablePeriod().start);
        assertTrue(listed(summary, "Peanuts"));
    }

    /** J30: a self-entered allergy that is marked private in its dialog and then deleted stays deleted. */
    @Test
    public void anAllergyDeletedAfterAnEditStaysDeleted() throws Exception {
        Summary summary = openSummary("Jane");
        Api api = ProfileJobs.api();
        DialogFragment add = add(summary, SummaryButton.RecordType.Allergies);
        ((EditText) add.getDialog().findViewById(R.id.name)).setText("Peanuts");
        ((RadioButton) add.getDialog().findViewById(R.id.type_food)).setChecked(true);
        ((EditText) add.getDialog().findViewById(R.id.reaction)).setText("Hives");
        add.getDialog().findViewById(R.id.last_episode).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        add.getDialog().findViewById(R.id.save).performClick();
        waitUntil(() -> !add.isAdded());
        assertTrue(listed(summary, "Peanuts"));

        deleteAfterMarkingPrivate(summary, row(summary.getWindow().getDecorView(), "Peanuts"), "allergies_dialog");

        assertEquals(0, stored(api).getRecords().getAllergies().size());
    }

    /** J33: the blood-pressure targets dialog saves systolic/diastolic targets; opening the profile again loads them. */
    @Test
    public void bloodPressureTargetsAreKeptForTheProfile() throws Exception {
        Summary summary = openSummary("Jane");
        Api api = ProfileJobs.api();
        String[] saved = new String[2];
        // The dialog is shown straight on Summary's fragment manager with a test listener, not
        // through Summary's own buttons.
        BloodPressureSelfEnteredDialog dialog = new BloodPressureSelfEnteredDialog().newInstance();
        dialog.setListener(new BloodPressureSelfEnteredDialog.Listener() {
            @Override public void onCancel() {}
            // The listener receives diastolic first, then systolic, so saved[0] holds the
            // diastolic value "85".
            @Override public void onSaveRequested(String diastolic, String systolic) { saved[0] = diastolic; saved[1] = systolic; }
            @Override public void onDelete() {}
        });
        dialog.show(summary.getSupportFragmentManager(), "bp_self_dialog");
        waitUntil(() -> dialog.getView() != null);
        ((EditText) dialog.getView().findViewById(R.id.systolic_et)).setText("130");
        ((EditText) dialog.getView().findViewById(R.id.diastolic_et)).setText("85");
        dialog.getView().findViewById(R.id.save_iv).performClick();
        waitUntil(() -> saved[0] != null);
        assertEquals("85", saved[0]);

        // Resetting the Api and clearing the stored target means that the values read after
        // fromProfiles can only come from loading the profile again.
        api.resetAll();
        api.getDataManager().setBloodPressure(null);
        fromProfiles();
        assertEquals("130", api.getDataManager().getBloodPressure().getSystolic());
        assertEquals("85", api.getDataManager().getBloodPressure().getDiastolic());
    }

    /** J33: a systolic target typed as a whole reading, "120/80", is refused with a message and nothing is saved. */
    @Test
    public void aBloodPressureTargetThatIsNoNumberIsRefused() throws Exception {
        Summary summary = openSummary("Jane");
        boolean[] saved = {false};
        BloodPressureSelfEnteredDialog dialog = new BloodPressureSelfEnteredDialog().newInstance();
        dialog.setListener(new BloodPressureSelfEnteredDialog.Listener() {
            @Override public void onCancel() {}
            @Override public void onSaveRequested(String diastolic, String systolic) { saved[0] = true; }
            @Override public void onDelete() {}
        });
        dialog.show(summary.getSupportFragmentManager(), "bp_self_dialog");
        waitUntil(() -> dialog.getView() != null);
        ((EditText) dialog.getView().findViewById(R.id.systolic_et)).setText("120/80");
        ((EditText) dialog.getView().findViewById(R.id.diastolic_et)).setText("80");
        dialog.getView().findViewById(R.id.save_iv).performClick();
        // The systolic text "120/80" is not accepted: after the looper runs, the toast asks for
        // both values, the dialog stays attached and the listener is never called.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Please enter values for both Systolic and Diastolic", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isAdded());
        assertTrue(!saved[0]);
    }

    /** Vital signs: a heart rate whose reference range has only an upper bound is listed with its reading. */
    @Test
    public void aVitalSignWithOnlyAnUpperBoundIsListed() throws Exception {
        // Builds one heart-rate panel from JSON. Its range has a low bound with only a type and a
        // high bound of 100 /min; the reading is 72 /min.
        DateObservation panel = new Gson().fromJson("{\"date\":\"2024-03-05\",\"observations\":[{\"id\":\"o1\",\"type\":\"observation\","
                + "\"subType\":\"vital_signs\",\"loincId\":\"8867-4\",\"hxLoincId\":\"8867-4\",\"text\":\"Heart rate\",\"shortText\":\"Heart rate\","
                + "\"sourceId\":\"s1\",\"status\":\"final\",\"date\":\"2024-03-05T09:30:00Z\",\"truncatedDate\":\"2024-03-05\","
                + "\"deduplicationKey\":\"http://loinc.org|8867-4\",\"resourceType\":\"Observation\","
                + "\"referenceRanges\":[{\"low\":{\"type\":0},\"high\":{\"iValue\":100,\"unit\":\"/min\",\"type\":1}}],"
                + "\"values\":[{\"unit\":\"/min\",\"iValue\":72,\"loinc\":\"8867-4\"}]}]}", DateObservation.class);
        // The panel reaches VitalSignsPanelDetails through the "key_data" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VitalSignsPanelDetails.class).putExtra("key_data", panel);
        VitalSignsPanelDetails details = Robolectric.buildActivity(VitalSignsPanelDetails.class, intent).setup().get();
        // The window is laid out at 1080x1920 so that visibleTexts finds the name, value and unit.
        View decor = details.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);

        List<String> texts = StartDriver.visibleTexts(details);
        assertTrue(texts.toString(), texts.contains("Heart rate") && texts.contains("72") && texts.contains("/min"));
    }
}
