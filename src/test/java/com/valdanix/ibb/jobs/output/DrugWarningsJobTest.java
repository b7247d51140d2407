/*
 * Tests for drug warnings on a single metformin drug, looked up by RxNorm code through the
 * profile's drug Api. The first test opens DrugWarningsDialog with the drug as a Parcelable extra,
 * checks a warning's text, and confirms that tapping understood closes the dialog and is
 * remembered for the drug. The second replaces the drug's warnings with one AGE_65 warning and
 * shows that hasDrugWarning's flag decides whether it counts.
 */
package com.valdanix.ibb.jobs.output;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcelable;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.MedicationWarning;
import com.valdanix.ibb.api.models.valdanix_services.BaseDrug;
import com.valdanix.ibb.api.models.valdanix_services.Drug;
import com.valdanix.ibb.models.DrugLookup;
import com.valdanix.ibb.summary.medications.DrugWarningsDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J23: a drug's warnings from the drug knowledge service are shown and marked understood. */
@RunWith(RobolectricTestRunner.class)
public class DrugWarningsJobTest {

    /**
     * Looks up one RxNorm drug, and fails unless the wrapper returns exactly one Drug.
     */
    private static Drug metformin(Api api) {
        DrugLookup lookup = new DrugLookup("860975", "hash-met", Api.Standard.rxnorm, "drug", "metFORMIN 500 MG", true, "2024-01-05");
        List<Drug> drugs = api.getDrugApi().getDrugsWrapperFor(Collections.singletonList(lookup)).drugs;
        assertEquals(1, drugs.size());
        return drugs.get(0);
    }

    @Test
    public void drugWarningIsShownAndUnderstood() throws Exception {
        Api api = OutputJobs.profile("dan");
        Drug drug = metformin(api);
        // Passing false to hasDrugWarning matches the isOlderThan65 false extra given to the
        // dialog below.
        assertTrue(api.getDrugApi().hasDrugWarning(drug, false));
        assertFalse(api.hasWarningBeenUnderstood(drug));

        // The cast selects the Parcelable overload of putExtra, so the drug travels as a
        // Parcelable.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrugWarningsDialog.class)
                .putExtra("key_data", (Parcelable) drug).putExtra("isOlderThan65", false).putExtra("key_list_position", 0);
        DrugWarningsDialog dialog = Robolectric.buildActivity(DrugWarningsDialog.class, intent).setup().get();
        ViewGroup warnings = dialog.findViewById(R.id.warnings_container);
        // The expected text is in the second child of warnings_container, not the first.
        TextView text = warnings.getChildAt(1).findViewById(R.id.text);
        assertEquals("Take with meals to reduce stomach upset", text.getText().toString());

        dialog.findViewById(R.id.understood_container).performClick();
        // Tapping understood must close the dialog.
        assertTrue(dialog.isFinishing());
        // read back from the stored list, as the medication rows do
        assertTrue(api.hasWarningBeenUnderstood(drug));
    }

    /** The dialog leaves out a warning for people 65 and older when the patient is younger, so the row offers no warning for it. */
    @Test
    public void olderAdultWarningCountsOnlyFrom65() throws Exception {
        Api api = OutputJobs.profile("ola");
        Drug drug = metformin(api);
        // The warning is parsed with the app's own Gson, so the AGE_65 type maps the same way a
        // stored warning would.
        MedicationWarning age65 = api.getGson().fromJson("{\"code\":\"W065\",\"type\":\"AGE_65\",\"display\":\"Use with care after 65\"}", MedicationWarning.class);
        ((BaseDrug) drug).setWarnings(new ArrayList<>(Collections.singletonList(age65)));

        // With only the AGE_65 warning present, it counts when the flag is true and not when it is
        // false.
        assertFalse(api.getDrugApi().hasDrugWarning(drug, false));
        assertTrue(api.getDrugApi().hasDrugWarning(drug, true));
    }
}
