/*
 * Checks that the help item on Summary and the About and FAQ rows on Profiles each start their
 * screen and load the URL set in BuildConfig. The page helper takes the next started intent,
 * builds the matching activity, and returns its web view's last loaded URL and its title text.
 */
package com.valdanix.ibb.jobs.output;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.valdanix.iBlueButton.BuildConfig;
import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.AboutActivity;
import com.valdanix.ibb.FAQActivity;
import com.valdanix.ibb.help.Help;
import com.valdanix.ibb.profiles.Profiles;
import com.valdanix.ibb.summary.Summary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** J39: Summary's help item and the profiles screen's About and FAQ rows open the app's pages in a web view. */
@RunWith(RobolectricTestRunner.class)
public class HelpJobTest {

    /**
     * Returns a pair: index 0 is the URL last loaded into R.id.web, and index 1 is the text of
     * R.id.title.
     */
    private static <T extends Activity> String[] page(Activity from, Class<T> screen) throws Exception {
        Intent intent = OutputJobs.nextStarted(from, OutputJobs.startsClass(screen));
        T page = Robolectric.buildActivity(screen, intent).setup().get();
        WebView web = page.findViewById(R.id.web);
        return new String[]{shadowOf(web).getLastLoadedUrl(), ((TextView) page.findViewById(R.id.title)).getText().toString()};
    }

    @Test
    public void helpAboutAndFaqShowTheirPages() throws Exception {
        // The profile must exist before Summary is opened with its userid.
        OutputJobs.profile("hal");
        Summary summary = Robolectric.buildActivity(Summary.class,
                new Intent(RuntimeEnvironment.getApplication(), Summary.class).putExtra("userid", "hal")).setup().get();
        // The menu handler is called directly with a RoboMenuItem carrying the help id, without
        // inflating the menu.
        summary.onOptionsItemSelected(new RoboMenuItem(R.id.help));
        String[] help = page(summary, Help.class);
        assertEquals(BuildConfig.help_with_account_setup, help[0]);
        assertEquals(summary.getString(R.string.help_title), help[1]);

        Profiles profiles = Robolectric.buildActivity(Profiles.class).setup().get();
        profiles.findViewById(R.id.about_container).performClick();
        // For About and FAQ, only the loaded URL is checked; the titles are not.
        assertEquals(BuildConfig.ABOUT_URL, page(profiles, AboutActivity.class)[0]);
        profiles.findViewById(R.id.faq_container).performClick();
        assertEquals(BuildConfig.FAQ_URL, page(profiles, FAQActivity.class)[0]);
    }
}
