package com.valdanix.ibb.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.models.VirusAlertData;
import com.valdanix.ibb.summary.virus_alert.VirusAlertViewModel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J34: VirusAlertViewModel.checkAlerts fetches the public-health alerts and hands each to its observer. */
@RunWith(RobolectricTestRunner.class)
public class VirusAlertJobTest {

    @Test
    public void alertsFromTheServiceReachTheObserver() throws Exception {
        Api api = MedicareImportJobTest.profileApi("ann");
        VirusAlertViewModel viewModel = new VirusAlertViewModel();
        List<VirusAlertData> seen = new ArrayList<>();
        viewModel.getVirusAlertViewModel().observeForever(seen::add);

        viewModel.checkAlerts(api);
        long end = System.currentTimeMillis() + 20000;
        while (seen.isEmpty() && viewModel.getErrorNotifier().getValue() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertNull(viewModel.getErrorNotifier().getValue());
        assertEquals(1, seen.size());
        assertEquals("alert-flu-2024", seen.get(0).getId());
        assertEquals("Flu season", seen.get(0).getTitle());
        assertEquals("https://medlineplus.gov/flu.html", seen.get(0).getUrl());
    }
}
