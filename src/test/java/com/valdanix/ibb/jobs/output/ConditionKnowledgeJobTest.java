/*
 * Tests for condition rows on Summary, built from a profile holding an E11.9 claim. conditionRow
 * sets up that profile, opens Summary, expands the Conditions section, lays out its list and
 * returns the first row; each test then taps a different part of that row. Tapping the row's data
 * area opens the fragment tagged conditions_dialog, whose MedlinePlus logo and see-more link are
 * checked. Tapping its warning area opens ConditionsWarningDialog, where marking the warning
 * understood is read back from the stored profile.
 */
package com.valdanix.ibb.jobs.output;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.MedlineWebView;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.start.StartDriver;
import com.valdanix.ibb.summary.Summary;
import com.valdanix.ibb.summary.button.SummaryButton;
import com.valdanix.ibb.summary.conditions.ConditionDetails;
import com.valdanix.ibb.summary.conditions.ConditionsWarningDialog;
import com.valdanix.ibb.summary.layout_manager.ConditionsLayout;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J28 and J24: a condition row on the summary links to its MedlinePlus page, and shows the care-guideline warning the
 * knowledge service gives for its code, which the user marks understood.
 */
@RunWith(RobolectricTestRunner.class)
public class ConditionKnowledgeJobTest {

    /**
     * Set by conditionRow and read afterwards by each test to reach its fragment manager and the
     * activities it starts.
     */
    private Summary summary;

    /**
     * Searches depth-first, checking the view itself before its children, and returns the first
     * view of the type that passes wanted, or null if none does.
     */
    private static <T extends View> T find(View view, Class<T> type, java.util.function.Predicate<T> wanted) {
        if (type.isInstance(view) && wanted.test(type.cast(view))) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, wanted);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Opens the summary of a profile with a type 2 diabetes claim (and the self-entered conditions with the codes),
     * opens its Conditions button and gives the first row.
     */
    private View conditionRow(String userid, String... selfEntered) throws Exception {
        Api api = OutputJobs.profile(userid);
        // Every row built here includes the E11.9 claim; self-entered codes are added after it.
        OutputJobs.addCondition(api, "E11.9");
        for (String code : selfEntered) OutputJobs.addSelfEnteredCondition(api, code);
        summary = Robolectric.buildActivity(Summary.class,
                new Intent(RuntimeEnvironment.getApplication(), Summary.class).putExtra("userid", userid)).setup().get();
        View root = summary.getWindow().getDecorView();
        find(root, SummaryButton.class, b -> b.getRecordType() == SummaryButton.RecordType.Conditions).performClick();
        // The search is limited to the RecyclerView inside ConditionsLayout, so another list
        // elsewhere in the window is not picked.
        RecyclerView rv = find(find(root, ConditionsLayout.class, l -> true), RecyclerView.class, r -> true);
        // Rows can arrive after setup, so this waits until the adapter is attached and holds at
        // least one item.
        OutputJobs.waitUntil(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0);
        // The list must be measured and laid out before findViewHolderForAdapterPosition(0)
        // returns a holder.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv.findViewHolderForAdapterPosition(0).itemView;
    }

    @Test
    public void medlinePlusIconOpensTheConditionsPage() throws Exception {
        conditionRow("meg").findViewById(R.id.data_container).performClick();
        // Fragment transactions commit later, so this waits until the tagged dialog is added
        // before reading it.
        OutputJobs.waitUntil(() -> summary.getSupportFragmentManager().findFragmentByTag("conditions_dialog") != null);
        DialogFragment dialog = (DialogFragment) summary.getSupportFragmentManager().findFragmentByTag("conditions_dialog");
        dialog.getDialog().findViewById(R.id.medline_logo).performClick();

        Intent web = OutputJobs.nextStarted(summary, OutputJobs.startsClass(MedlineWebView.class));
        // For the E11.9 row, the web view must be started with this MedlinePlus address in its
        // PORTAL_RESOURCE_URL extra.
        assertEquals("https://medlineplus.gov/diabetestype2.html", web.getStringExtra(HMContext.PORTAL_RESOURCE_URL));
    }

    /** J24: a condition entered twice (claimed and self-entered, neither with a provider) lists both entries under "see more". */
    @Test
    public void seeMoreListsEachEntryOfTheCondition() throws Exception {
        // Self-entering E11.9 repeats the claim's code, so the single row holds two entries.
        conditionRow("ida", "E11.9").findViewById(R.id.data_container).performClick();
        OutputJobs.waitUntil(() -> summary.getSupportFragmentManager().findFragmentByTag("conditions_dialog") != null);
        DialogFragment dialog = (DialogFragment) summary.getSupportFragmentManager().findFragmentByTag("conditions_dialog");
        dialog.getDialog().findViewById(R.id.see_more_tv).performClick();

        Intent open = OutputJobs.nextStarted(summary, OutputJobs.startsClass(ConditionDetails.class));
        ConditionDetails details = Robolectric.buildActivity(ConditionDetails.class, open).setup().get();
        View screen = details.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        List<String> shown = StartDriver.visibleTexts(details);
        // The condition name must appear exactly twice, once for each entry.
        assertEquals(shown.toString(), 2, Collections.frequency(shown, "Type 2 diabetes mellitus without complications"));
        // The expected entry dates are today and one month back, formatted as yyyy-MM-dd.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList(DateTime.now().toString("yyyy-MM-dd"),
                DateTime.now().minusMonths(1).toString("yyyy-MM-dd"))));
    }

    @Test
    public void careGuidelineWarningIsShownAndUnderstood() throws Exception {
        conditionRow("wes").findViewById(R.id.warning_container).performClick();
        Intent open = OutputJobs.nextStarted(summary, OutputJobs.startsClass(ConditionsWarningDialog.class));
        ConditionsWarningDialog warning = Robolectric.buildActivity(ConditionsWarningDialog.class, open).setup().get();
        TextView text = ((ViewGroup) warning.findViewById(R.id.warnings_container)).getChildAt(0).findViewById(R.id.text);
        // The warning under test is the first child of warnings_container.
        assertEquals("Diabetes: annual HbA1c check recommended", text.getText().toString());

        warning.findViewById(R.id.understood_container).performClick();
        assertTrue(warning.isFinishing());
        // The profile's Api is fetched again, so the checks read what the click stored.
        Api api = OutputJobs.profile("wes");
        ConditionsProcedures e119 = api.getConditionsApi().getConditionsProceduresFor("E11.9");
        // Understood state is checked both through the Api and in the saved understood list.
        assertTrue(api.hasBeenUnderstood(e119));
        assertTrue(api.getSharedPreferencesUtils().getHasBeenUnderstoodConditionsProceduresList().contains(e119));
    }
}
