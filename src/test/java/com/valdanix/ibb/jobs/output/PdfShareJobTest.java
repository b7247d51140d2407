package com.valdanix.ibb.jobs.output;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.valdanix.iBlueButton.BuildConfig;
import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.summary.Summary;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * J37: Summary's share button writes the summary PDF into My Records and offers it to a sharing app through the
 * FileProvider. The PDF engine is native, so a stand-in writes the pages the app draws.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PdfEngineShadow.class)
public class PdfShareJobTest {

    @Test
    public void shareWritesThePdfAndOffersIt() throws Exception {
        Api api = OutputJobs.profile("pia");
        OutputJobs.addCondition(api, "E11.9");
        Summary summary = Robolectric.buildActivity(Summary.class,
                new Intent(RuntimeEnvironment.getApplication(), Summary.class).putExtra("userid", "pia")).setup().get();

        summary.findViewById(R.id.share_container).performClick();
        Intent chooser = OutputJobs.nextStarted(summary, i -> Intent.ACTION_CHOOSER.equals(i.getAction()));

        File pdf = new File(api.getFilesDir(), "pia/my_records/iBlueButton.pdf");
        assertTrue(pdf.length() > 0);
        String written = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.US_ASCII);
        assertTrue(written, written.startsWith("%PDF") && written.contains("/Count 1>>"));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals(BuildConfig.FILE_PATH_PROVIDER, uri.getAuthority());
        assertTrue(uri.getPath().endsWith("iBlueButton.pdf"));
    }
}
