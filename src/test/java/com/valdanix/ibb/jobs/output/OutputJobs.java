package com.valdanix.ibb.jobs.output;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.valdanix.android.hxservices.HxServices;
import com.valdanix.android.hxservices.public_models.valdanix.ValdanixClientInfo;
import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.TheApplication;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.eob.BillablePeriod;
import com.valdanix.ibb.models.BaseCondition;
import com.valdanix.ibb.models.Condition;
import com.valdanix.ibb.models.MedicareCondition;
import com.valdanix.ibb.models.SelfEnteredCondition;
import com.valdanix.ibb.util.Utils;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.joda.time.DateTime;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

/** What the output and knowledge job tests share: a profile with one Medicare condition, and waiting on background work. */
final class OutputJobs {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private OutputJobs() {
    }

    /** The app's Api set to a new profile, with the stand-in serving and the device owner's Valdanix client set. */
    static Api profile(String userid) throws Exception {
        // Started before the Api is used, so every request in the test has a server to reach.
        StandIn.start();
        HxServices.INSTANCE.setValdanixClientInfo(new ValdanixClientInfo(com.valdanix.android.hxservices.Api.BuildSystem.prod, "standin-app", "standin-app-secret"));
        // FileProvider keeps the roots of the first app it served in a static cache; each test's app has its own files folder
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Api api = ((TheApplication) RuntimeEnvironment.getApplication()).getApi();
        // The user id must be set before checkForFileDirs, which makes that profile's folders,
        // such as the my_records folder the tests write into.
        api.setUserId(userid);
        new Utils().checkForFileDirs(api.getFilesDir(), userid);
        return api;
    }

    /** Adds a Medicare condition with the code and looks its code up at the knowledge service, as an import does. */
    static MedicareCondition addCondition(Api api, String code) {
        MedicareCondition condition = new MedicareCondition();
        condition.setType(Api.ModelType.MEDICARE);
        condition.setSource("MEDICARE");
        // The hash comes from the code, so the same code added twice gives equal hashes.
        condition.setHash("hash-" + code);
        // One month back: the PDF banner's time period starts on this day.
        return store(api, condition, code, DateTime.now().minusMonths(1),
                api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getConditions());
    }

    /** Adds a condition with the code as the Conditions "+" dialog stores it: self-entered today, without a provider. */
    static SelfEnteredCondition addSelfEnteredCondition(Api api, String code) {
        SelfEnteredCondition condition = new SelfEnteredCondition();
        condition.setType(Api.ModelType.SELF_ENTERED);
        condition.setSource("SelfEntered");
        condition.setSelfEntered(true);
        condition.setHash(UUID.randomUUID().toString());
        // Today: the PDF banner's time period ends on this day.
        return store(api, condition, code, DateTime.now(),
                api.getDataManager().getSelfEnteredManager().getSelfEnteredDataWrapper().getRecords().getConditions());
    }

    /** Gives the condition the ICD-10 code, present, shared and valid, on the one day; adds it to the list and looks its code up. */
    private static <C extends BaseCondition & Condition> C store(Api api, C condition, String code, DateTime day, List<? super C> list) {
        condition.setCode(code);
        condition.setStandard(Api.Standard.icd10);
        condition.setConditionPresent(HMContext.TRUE);
        condition.setPrivateState(HMContext.FALSE);
        condition.setInError(HMContext.FALSE);
        BillablePeriod period = new BillablePeriod();
        // Start and end are the same single day, written as yyyy-MM-dd.
        period.start = day.toString("yyyy-MM-dd");
        period.end = period.start;
        condition.setBillablePeriod(period);
        // The condition goes into the in-memory list first; updateConditions is given only this
        // one condition.
        list.add(condition);
        assertNoError(api.getConditionsApi().updateConditions(null, Collections.singletonList(condition)));
        // Run after every add, so each helper call leaves the store deduplicated.
        assertNoError(api.getConditionsApi().deduplicateConditions());
        return condition;
    }

    static void assertNoError(com.valdanix.ibb.api.models.ApiError error) {
        if (error != null) throw new AssertionError("ApiError " + error.getCode() + ": " + error.getMessage());
    }

    /** Idles the main looper until the condition holds (background threads post to it), at most 30 s. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // A wall-clock deadline, since the paused main looper does not advance real time;
        // background threads only post to it, and those posts run only when it is idled.
        long end = System.currentTimeMillis() + 30000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            // Checked before each 50 ms sleep, so a timeout fires at most about one sleep and one
            // idle after 30 s.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The first activity start from the activity that matches, skipping others (an alert the summary opens on resume). */
    static Intent nextStarted(Activity activity, Predicate<Intent> wanted) throws InterruptedException {
        // A one-element array, because the lambda cannot assign a local variable.
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            Intent intent;
            // Each call removes the intent from the shadow's queue; unmatched starts are dropped
            // and later calls will not see them.
            while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
                if (wanted.test(intent)) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    static Predicate<Intent> startsClass(Class<?> cls) {
        // An implicit intent has no component and never matches.
        return intent -> intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName());
    }
}
