package com.valdanix.ibb.jobs.output;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;

import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.models.VirusAlertData;
import com.valdanix.ibb.summary.Summary;
import com.valdanix.ibb.summary.virus_alert.VirusAlertActivity;
import com.valdanix.ibb.summary.virus_alert.VirusAlertViewModel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J34: the summary of a profile with records shows the public-health alert; once seen and understood it is not shown again that day. */
@RunWith(RobolectricTestRunner.class)
public class VirusAlertSummaryJobTest {

    @Test
    public void summaryShowsTheAlertAndStoresItsUnderstanding() throws Exception {
        Api api = OutputJobs.profile("val");
        OutputJobs.addCondition(api, "E11.9");
        ActivityController<Summary> controller = Robolectric.buildActivity(Summary.class,
                new Intent(RuntimeEnvironment.getApplication(), Summary.class).putExtra("userid", "val")).setup();
        Summary summary = controller.get();

        // Opening the summary starts the alert without any tap.
        Intent open = OutputJobs.nextStarted(summary, OutputJobs.startsClass(VirusAlertActivity.class));
        VirusAlertActivity alert = Robolectric.buildActivity(VirusAlertActivity.class, open).setup().get();
        assertEquals("Flu season", ((TextView) alert.findViewById(R.id.title_tv)).getText().toString());
        assertEquals("About the vaccine", ((TextView) alert.findViewById(R.id.url2_btn)).getText().toString());
        assertEquals(1, api.getSharedPreferencesUtils().getNumTimesVirusAlertShown("alert-flu-2024"));
        alert.findViewById(R.id.understood_btn).performClick();
        assertTrue(alert.isFinishing());

        // back on the summary the same day: the alert comes in again but is not opened
        assertNotOpenedAgain(api, controller, 1);
    }

    /** Shown again after new records, backed out of without "I understand": not shown once more that day. */
    @Test
    public void alertBackedOutOfIsNotShownAgainThatDay() throws Exception {
        Api api = OutputJobs.profile("vic");
        OutputJobs.addCondition(api, "E11.9");
        ActivityController<Summary> controller = Robolectric.buildActivity(Summary.class,
                new Intent(RuntimeEnvironment.getApplication(), Summary.class).putExtra("userid", "vic")).setup();
        Summary summary = controller.get();
        Robolectric.buildActivity(VirusAlertActivity.class,
                OutputJobs.nextStarted(summary, OutputJobs.startsClass(VirusAlertActivity.class))).setup().get().finish();
        // new records (an import, a self-entered item) make the alert due again
        api.getSharedPreferencesUtils().removeVirusNotificationDate();
        // Pausing and resuming reruns the summary's alert check.
        controller.pause().resume();
        Robolectric.buildActivity(VirusAlertActivity.class,
                OutputJobs.nextStarted(summary, OutputJobs.startsClass(VirusAlertActivity.class))).setup().get().finish();
        // Both showings are counted, the backed-out one included.
        assertEquals(2, api.getSharedPreferencesUtils().getNumTimesVirusAlertShown("alert-flu-2024"));

        // back on the summary later that day: the alert comes in again but is not opened
        assertNotOpenedAgain(api, controller, 2);
    }

    private static void assertNotOpenedAgain(Api api, ActivityController<Summary> controller, int timesShown) throws Exception {
        Summary summary = controller.get();
        List<VirusAlertData> delivered = new ArrayList<>();
        // Observed before the resume so both deliveries are caught: the value already held, sent
        // on attaching, and the one the resume brings.
        ViewModelProviders.of(summary).get(VirusAlertViewModel.class).getVirusAlert().observeForever(delivered::add);
        controller.pause().resume();
        // Waiting for the second delivery means the resume's check has run before the started
        // activities are read.
        OutputJobs.waitUntil(() -> delivered.size() == 2);
        Intent started;
        // Drains the whole queue, so an alert start anywhere in it fails.
        while ((started = shadowOf(summary).getNextStartedActivity()) != null) {
            assertTrue(started.toString(), !OutputJobs.startsClass(VirusAlertActivity.class).test(started));
        }
        // The count is unchanged, so the alert was not counted as shown again.
        assertEquals(timesShown, api.getSharedPreferencesUtils().getNumTimesVirusAlertShown("alert-flu-2024"));
    }
}
