/*
 * Records one traced event and follows it from the trace screen to an encrypted mail. A profile
 * gets tracing turned on and one event is traced through the Api. The trace screen is then built
 * and laid out so that its first row can be read. The mail menu item opens a confirmation dialog,
 * and its positive button starts an ACTION_VIEW mailto intent whose body is decrypted with a key
 * built from today's date.
 */
package com.valdanix.ibb.jobs.output;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.AESEncrypter;
import com.valdanix.ibb.DataStore;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.trace.TraceActivity;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** J38: with tracing on, the trace screen lists the app's events and mails them, encrypted with the day's key, to support. */
@RunWith(RobolectricTestRunner.class)
public class TraceJobTest {

    @Test
    public void tracesAreListedAndMailedEncrypted() throws Exception {
        Api api = OutputJobs.profile("tom");
        api.getSharedPreferencesUtilsKeys().setTracingActive("tom");
        api.trace("MyRecords", "deleting scan.jpg");

        TraceActivity trace = Robolectric.buildActivity(TraceActivity.class).setup().get();
        RecyclerView rv = trace.findViewById(R.id.recycler_view);
        // The list fills after the screen is set up, so the test idles until the adapter holds
        // just the one traced event.
        OutputJobs.waitUntil(() -> rv.getAdapter().getItemCount() == 1);
        // Robolectric does not lay out views by itself, so without this measure and layout the
        // RecyclerView creates no view holders and position 0 would have none.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        View row = rv.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("deleting scan.jpg", ((TextView) row.findViewById(R.id.message2_tv)).getText().toString());

        trace.onOptionsItemSelected(new RoboMenuItem(R.id.ic_email));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent mail = OutputJobs.nextStarted(trace, i -> Intent.ACTION_VIEW.equals(i.getAction()));

        String uri = mail.getData().toString();
        assertTrue(uri, uri.startsWith("mailto:support@mail.example?"));
        // The body is everything after the first &body=, so it has to be the last query parameter;
        // Uri.decode undoes the percent-encoding before decryption.
        String body = Uri.decode(uri.substring(uri.indexOf("&body=") + "&body=".length()));
        DateTime t = DateTime.now();
        // Month and day are not zero-padded: 2024-03-05 gives the prefix 202435 and 2024-12-15
        // gives 20241215. The padding is appended and the string is cut to exactly 32 characters.
        String key = ("" + t.getYear() + t.getMonthOfYear() + t.getDayOfMonth() + "00000000000000000000000000000000000").substring(0, 32);
        String json = DataStore.decodeBase64AndDecrypt(new AESEncrypter(key.getBytes()), body);
        assertTrue(json, json.contains("deleting scan.jpg"));
    }
}
