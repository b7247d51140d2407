/*
 * Inserts `NpiProvider` rows through `Api` and reads them back. `createNpiMap` should return
 * entries only for `Provider` records whose NPI is in the database, and inserting the same NPI
 * again should replace the row. The second test shows that `addNpiProviders` keeps a list per
 * selected profile, and that switching the user id shows that profile's own list.
 */
package com.valdanix.ibb.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.valdanix_services.NpiKey;
import com.valdanix.ibb.database.NpiProvider;
import com.valdanix.ibb.models.Provider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** NPI providers inserted into the greenDAO database and looked up again. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NpiDatabaseTest {

    /**
     * Only the NPI and last name vary, so each lookup can be told apart by last name.
     */
    private static NpiProvider provider(String npi, String last) {
        return new NpiProvider(null, npi, "Internal Medicine", "55101", "Saint Paul", "MN", "6515550100",
                "Ann", null, "MD", null, last, "1 Main St", null, "provider");
    }

    @Test
    public void insertedProvidersAreMappedFromTheDatabase() {
        Application app = RuntimeEnvironment.getApplication();
        Api api = new Api(app);
        // No profile chosen: the providers go to the database only.
        api.insertNpiProvidersIntoDb(Arrays.asList(provider("1234567890", "Smith"), provider("1999999999", "Jones")));
        // A later insert of the same NPI replaces the row.
        api.insertNpiProvidersIntoDb(Arrays.asList(provider("1999999999", "Jones-Smith")));

        // Mixes two inserted NPIs, one NPI that was never inserted and a plain String, so the map
        // should leave out the last two.
        List<Object> records = new ArrayList<>();
        records.add(new Provider("1234567890"));
        records.add(new Provider("1999999999"));
        records.add(new Provider("1000000000"));
        records.add("not an Npi record");
        // A fresh `Api` on the same application still finds the rows, so they live in the database
        // and not in the first instance.
        Map<NpiKey, NpiProvider> map = new Api(app).createNpiMap(records);
        assertEquals(2, map.size());
        assertEquals("Smith", map.get(new NpiKey("1234567890")).getLastName());
        // Shows the row from the later insert replaced the earlier one.
        assertEquals("Jones-Smith", map.get(new NpiKey("1999999999")).getLastName());
        assertFalse(map.containsKey(new NpiKey("1000000000")));
    }

    @Test
    public void profileProvidersAreKeptPerProfile() {
        Application app = RuntimeEnvironment.getApplication();
        Api api = new Api(app);
        // Selects the profile that the next `addNpiProviders` call stores under.
        api.setUserId("Ann");
        api.addNpiProviders(Arrays.asList(provider("1234567890", "Smith")));
        assertEquals(1, api.getNpiProviders().size());
        // `createNpiProviders` turns each `Provider` into the stored `NpiProvider` with the same
        // NPI.
        assertTrue(api.createNpiProviders(Arrays.asList(new Provider("1234567890"))).get(0).getLastName().equals("Smith"));
        api.setUserId("Bob");
        // The second profile has no providers of its own, so its list is empty.
        assertTrue(api.getNpiProviders().isEmpty());
    }
}
