/*
 * Starts the app the way a launcher would and returns the screen where it settles, then reads that
 * screen's visible text. launch() builds the manifest's launch activity, idles the main looper and
 * takes the next intent that activity started, repeating for up to ten hops. The last built
 * activity is returned, or null if the package has no launch intent. visibleTexts() walks the
 * window's view tree depth-first and keeps the non-empty text of visible text views in tree order.
 */
package com.valdanix.ibb.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the host's part under Robolectric: fires the manifest's launcher intent, follows the
 * activities that the app starts, and gives the screen it reaches.
 */
public final class StartDriver {
    private StartDriver() {
    }

    public static Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        // The ten-hop cap stops a loop of screens that keep starting each other; the loop ends
        // early once no further intent was started.
        for (int hops = 0; intent != null && hops < 10; hops++) {
            Class<? extends Activity> screen =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(screen, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity removes the intent it returns, so each started activity is
            // followed only once.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    /** The texts of the visible text views, top to bottom. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Returning on INVISIBLE or GONE also skips the whole subtree, since children are only
        // visited below this check.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
