package com.valdanix.ibb.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.valdanix.iBlueButton.BuildConfig;
import com.valdanix.ibb.api.Api;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Formatting of provider names, phone numbers and addresses, plus file, fragment and intent
 * helpers shared by the screens.
 */
public class Utils {

    public Utils() {
    }

    /**
     * Null, empty and whitespace-only all count as missing.
     */
    private static boolean present(String s) {
        return s != null && !s.trim().isEmpty();
    }

    /**
     * "First Last, CRED"; missing parts are left out, so all missing gives "".
     */
    public String formatProviderName(String first, String last, String credentials) {
        // For example ("A", "B", "MD") gives "A B, MD", and (null, null, "MD") gives "MD" with no
        // leading comma.
        StringBuilder sb = new StringBuilder();
        if (present(first)) sb.append(first.trim());
        if (present(last)) {
            if (sb.length() > 0) sb.append(" ");
            sb.append(last.trim());
        }
        if (present(credentials)) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(credentials.trim());
        }
        return sb.toString();
    }

    /**
     * Ten digits (or eleven starting with 1) become "(555) 123-4567"; anything else is returned
     * trimmed as given, null as "".
     */
    public String formatTelephoneNumberFor(String number) {
        if (number == null) return "";
        // Every non-digit is dropped: "+1 (555) 123-4567" becomes 15551234567, then the leading 1
        // is cut to leave ten digits.
        String digits = number.replaceAll("[^0-9]", "");
        if (digits.length() == 11 && digits.startsWith("1")) digits = digits.substring(1);
        // Other lengths, such as a number with an extension, come back trimmed and unformatted.
        if (digits.length() != 10) return number.trim();
        return "(" + digits.substring(0, 3) + ") " + digits.substring(3, 6) + "-" + digits.substring(6);
    }

    /**
     * "Line 1, Line 2, City, ST 12345"; missing parts are left out. Nine-digit zips get a dash.
     */
    public String formatNpiAddress(String address1, String address2, String city, String state, String zip) {
        List<String> parts = new ArrayList<>();
        if (present(address1)) parts.add(address1.trim());
        if (present(address2)) parts.add(address2.trim());
        if (present(city)) parts.add(city.trim());
        StringBuilder last = new StringBuilder();
        if (present(state)) last.append(state.trim());
        if (present(zip)) {
            String z = zip.trim();
            // Only exactly nine digits get the dash: "123456789" becomes "12345-6789". Five-digit
            // and already dashed zips stay as given.
            if (z.matches("[0-9]{9}")) z = z.substring(0, 5) + "-" + z.substring(5);
            if (last.length() > 0) last.append(" ");
            last.append(z);
        }
        if (last.length() > 0) parts.add(last.toString());
        // With every part missing this is an empty string.
        return String.join(", ", parts);
    }

    /**
     * Dismisses (or removes) the fragment shown under the tag, if any.
     */
    public void removeFragment(FragmentManager fragmentManager, String tag) {
        if (fragmentManager == null) return;
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment == null) return;
        if (fragment instanceof androidx.fragment.app.DialogFragment) {
            ((androidx.fragment.app.DialogFragment) fragment).dismissAllowingStateLoss();
        } else {
            fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    public void launchBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK or it
        // throws. With no app able to open the url, ActivityNotFoundException is thrown.
        if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Makes the profile's home and my_records folders when they are missing.
     */
    public void checkForFileDirs(File filesDir, String profileId) {
        File home = new File(filesDir, profileId);
        // mkdirs also creates any missing parent folders.
        if (!home.exists()) home.mkdirs();
        File records = new File(home, "my_records");
        if (!records.exists()) records.mkdirs();
    }

    public boolean profileExists(Context context, String profileId) {
        return profileId != null && new File(context.getFilesDir(), profileId).exists();
    }

    /**
     * Deletes the profile's folder with everything in it.
     */
    public void deleteUserIdFiles(Context context, String userid) {
        // A null or empty id returns before any deletion, so the files folder itself is never the
        // target.
        if (userid == null || userid.isEmpty()) return;
        delete(new File(context.getFilesDir(), userid));
    }

    private void delete(File file) {
        // Children go first because File.delete fails on a non-empty folder. listFiles is null for
        // a plain file, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        file.delete();
    }

    /**
     * An ACTION_SEND intent carrying the file through the app's FileProvider.
     */
    public Intent createEmailFileIntent(Api api, File file) {
        // FileProvider throws IllegalArgumentException for a file outside the provider's
        // configured paths.
        Uri uri = FileProvider.getUriForFile(api.getAppContext(), BuildConfig.FILE_PATH_PROVIDER, file);
        // Locale.US keeps the extension test independent of the device language.
        String name = file.getName().toLowerCase(Locale.US);
        String type;
        if (name.endsWith(".pdf")) type = "application/pdf";
        else if (name.endsWith(".jpg") || name.endsWith(".jpeg")) type = "image/jpeg";
        else if (name.endsWith(".png")) type = "image/png";
        else type = "application/octet-stream";
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Without this grant the receiving app cannot read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return Intent.createChooser(intent, "Send " + file.getName());
    }

    /**
     * Path of an EOB bundle file placed on external storage, read by the provider clients'
     * loadFromExternalStorage.
     */
    public String getEob() {
        return new File(Environment.getExternalStorageDirectory(), "eob.json").getAbsolutePath();
    }
}
