/*
 * Drives the providers screen (UpdateRecords) and its care-service picker (CareServices) under
 * Robolectric, with a fresh profile "ann" opened before each test. The first test seeds two stored
 * providers and one last-updated time in shared preferences, checks each row's date text, deletes
 * one through the confirmation dialog, and then checks both storage and the list after the
 * activity restarts. The second test adds a provider by searching in the picker, hands the
 * picker's result back by hand, and checks that the screen starts that provider's import screen.
 */
package com.valdanix.ibb.jobs.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdanix.android.hxservices.public_models.CareService;
import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.care_services.CareServices;
import com.valdanix.ibb.refresh.UpdateRecords;
import com.valdanix.ibb.refresh.authorize.MedicareRecords;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

/** J7 (my providers list) and J8 (add a provider from the backend's care-service list). */
@RunWith(RobolectricTestRunner.class)
public class ProvidersJobTest {
    /**
     * Set anew in setUp for each test; its shared preferences are both seeded and read back by the
     * tests.
     */
    private Api api;

    @Before
    public void setUp() throws Exception {
        api = CmsJobs.profile("ann");
    }

    /**
     * Parses the stored JSON list of care services and keeps only each entry's emrType, in stored
     * order; after Humana is deleted this gives ["MEDICARE"].
     */
    private List<String> storedProviders() {
        List<CareService> list = new Gson().fromJson(api.getSharedPreferencesUtils().getMyCareServicesList(),
                new TypeToken<List<CareService>>() { }.getType());
        List<String> types = new ArrayList<>();
        for (CareService cs : list) types.add(cs.getEmrType());
        return types;
    }

    /**
     * Measures and lays out the list at 1080x1920 first, because view holders exist only for
     * laid-out rows; without this, findViewHolderForAdapterPosition returns null and itemView
     * throws.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void providersListShowsLastUpdatedAndDeletesAnEntry() throws Exception {
        CareService medicare = CmsJobs.careService("MEDICARE");
        CareService humana = CmsJobs.careService("HUMANA");
        api.getSharedPreferencesUtils().saveMyCareServicesList(new Gson().toJson(Arrays.asList(medicare, humana)));
        // Only Medicare gets a last-updated time, so Humana's row must show the never-updated
        // text.
        long updated = 1650000000000L;
        api.getSharedPreferencesUtils().addLastUpdatedDate(medicare.getId(), updated);

        // The controller is kept so the same activity can be paused and resumed later in the test.
        ActivityController<UpdateRecords> controller = Robolectric.buildActivity(UpdateRecords.class).setup();
        UpdateRecords screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.recycler_view);

        assertEquals(2, list.getAdapter().getItemCount());
        // sorted by display name: Humana, then Medicare
        assertEquals(screen.getString(R.string.never_updated),
                ((android.widget.TextView) row(list, 0).findViewById(R.id.last_updated_date)).getText().toString());
        // Expects the same milliseconds printed with Joda's long date format, so the expected text
        // follows the test JVM's default locale.
        assertEquals(DateTimeFormat.longDate().print(updated),
                ((android.widget.TextView) row(list, 1).findViewById(R.id.last_updated_date)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.empty_container).getVisibility());

        // Row 0 is Humana; its delete icon opens a confirmation dialog, and the positive button
        // confirms the delete.
        row(list, 0).findViewById(R.id.delete_iv).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The row is removed asynchronously, so the test waits for the adapter count to drop
        // instead of asserting at once.
        CmsJobs.await(() -> list.getAdapter().getItemCount() == 1);

        assertEquals(Arrays.asList("MEDICARE"), storedProviders());
        // the user leaves My Providers and comes back: the deleted provider stays away
        controller.pause().stop().restart().start().resume();
        // The restarted activity is the same instance, so the same list is checked again after the
        // lifecycle replay.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(DateTimeFormat.longDate().print(updated),
                ((android.widget.TextView) row(list, 0).findViewById(R.id.last_updated_date)).getText().toString());
    }

    @Test
    public void addingAProviderFromTheSearchStartsItsImport() throws Exception {
        UpdateRecords screen = Robolectric.buildActivity(UpdateRecords.class).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_container).getVisibility());

        // Calls the menu handler directly with a fake item, so no toolbar menu has to be inflated;
        // the screen reacts by starting CareServices for a result.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.add_care_service));
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(CareServices.class.getName(), pick.intent.getComponent().getClassName());

        CareServices services = Robolectric.buildActivity(CareServices.class, pick.intent).setup().get();
        RecyclerView found = services.findViewById(R.id.recycler_view);
        // The picker loads the backend list in the background; the test waits until all eight
        // entries are listed.
        CmsJobs.await(() -> found.getAdapter() != null && found.getAdapter().getItemCount() == 8);

        Toolbar toolbar = services.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();
        // Passing false only filters the list as the user types, without submitting; "medi" should
        // leave Medicare as the single row.
        search.setQuery("medi", false);
        CmsJobs.await(() -> found.getAdapter().getItemCount() == 1);
        row(found, 0).findViewById(R.id.root).performClick();

        assertTrue(services.isFinishing());
        assertEquals(Arrays.asList("MEDICARE"), storedProviders());
        // Robolectric does not deliver activity results by itself, so the picker's result code and
        // intent are passed to the screen by hand.
        shadowOf(screen).receiveResult(pick.intent, shadowOf(services).getResultCode(), shadowOf(services).getResultIntent());

        RecyclerView mine = screen.findViewById(R.id.recycler_view);
        assertEquals(1, mine.getAdapter().getItemCount());
        // Handling that result starts the import screen for the picked provider, with the care
        // service in the "care_service" extra.
        Intent importing = CmsJobs.nextStarted(screen);
        assertEquals(MedicareRecords.class.getName(), importing.getComponent().getClassName());
        assertEquals("MEDICARE", ((CareService) importing.getParcelableExtra("care_service")).getEmrType());
        assertEquals(Activity.RESULT_OK, shadowOf(services).getResultCode());
    }
}
