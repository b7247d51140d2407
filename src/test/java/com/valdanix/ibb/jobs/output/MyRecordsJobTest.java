/*
 * Drives the My Records and raw viewer screens under Robolectric. The row helper lays out a
 * RecyclerView so its view holders exist, and names reads back the file name shown on every row.
 * One test lists a profile's files, opens one and deletes another. A second decrypts a record in
 * the raw viewer and shares a plain copy through the FileProvider. The third plays the camera app
 * to capture a picture, then names it.
 */
package com.valdanix.ibb.jobs.output;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.valdanix.iBlueButton.BuildConfig;
import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.DataStore;
import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.RawViewerActivity;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.my_records.MyRecords;
import com.valdanix.ibb.summary.Summary;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** J36: My Records lists the profile's files, views and deletes them; the raw viewer decrypts a record and sends a plain copy. */
@RunWith(RobolectricTestRunner.class)
public class MyRecordsJobTest {

    /**
     * Measuring and laying out at 1080×1920 binds the view holders, since
     * findViewHolderForAdapterPosition returns null for rows that were never laid out. Doing this
     * on every call picks up adapter changes such as a deletion. A position that does not fit in
     * 1920 px would still give null.
     */
    private static RecyclerView.ViewHolder row(RecyclerView rv, int position) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv.findViewHolderForAdapterPosition(position);
    }

    /**
     * Names come back in adapter order, so callers can assert on the screen's sort order.
     */
    private static List<String> names(RecyclerView rv) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            names.add(((TextView) row(rv, i).itemView.findViewById(R.id.file_name_tv)).getText().toString());
        }
        return names;
    }

    @Test
    public void myRecordsListsViewsAndDeletesFiles() throws Exception {
        Api api = OutputJobs.profile("mia");
        File folder = new File(api.getFilesDir(), "mia/my_records");
        File scan = new File(folder, "scan.jpg");
        // Only the file's existence and extension matter here; its four bytes are not inspected.
        Files.write(scan.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        File pdf = new File(folder, "visit.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII));
        pdf.setLastModified(scan.lastModified() + 5000);
        // a provider's record store kept in the same folder is no file for the user
        DataStore.encrypt(api.getAesEncrypter(), "{}".getBytes(StandardCharsets.UTF_8), new File(folder, "epic_records.enc"));

        // Summary is opened for mia, and tapping the My Records container must start MyRecords;
        // nextStarted skips any other activity Summary starts first.
        Summary summary = Robolectric.buildActivity(Summary.class,
                new Intent(RuntimeEnvironment.getApplication(), Summary.class).putExtra("userid", "mia")).setup().get();
        summary.findViewById(R.id.my_records_container).performClick();
        Intent open = OutputJobs.nextStarted(summary, OutputJobs.startsClass(MyRecords.class));
        // MyRecords is built from the intent Summary produced, so it gets the same extras the app
        // passes.
        MyRecords myRecords = Robolectric.buildActivity(MyRecords.class, open).setup().get();
        RecyclerView rv = myRecords.findViewById(R.id.recycler_view);
        // The list fills after setup, so the test idles until rows appear.
        OutputJobs.waitUntil(() -> rv.getAdapter().getItemCount() > 0);
        assertEquals(List.of("visit.pdf", "scan.jpg"), names(rv));

        // tap the picture: it is handed to a viewer app through the FileProvider
        row(rv, 1).itemView.findViewById(R.id.row).performClick();
        Intent view = shadowOf(myRecords).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/jpeg", view.getType());
        Uri uri = view.getData();
        // An authority equal to FILE_PATH_PROVIDER shows the file went out as a provider URI, not
        // as a file path.
        assertEquals(BuildConfig.FILE_PATH_PROVIDER, uri.getAuthority());
        assertTrue(uri.getPath().endsWith("scan.jpg"));

        // the PDF's menu: delete, confirm
        row(rv, 0).itemView.findViewById(R.id.menu_option).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the delete item, as a tap on that entry
        // would do.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.delete));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The file is only deleted once the positive button of the confirmation is pressed.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        OutputJobs.waitUntil(() -> rv.getAdapter().getItemCount() == 1);

        assertFalse(pdf.exists());
        assertEquals(List.of("scan.jpg"), names(rv));
    }

    @Test
    public void rawViewerShowsTheDecryptedRecordAndSendsAPlainCopy() throws Exception {
        Api api = OutputJobs.profile("raj");
        String text = "<record>\nAllergy: penicillin\n</record>";
        // Stores the text encrypted as raj/my_records/notes.enc.
        DataStore.saveFileContents(api.getAesEncrypter(), "raj/my_records", api.getAppContext(), "notes", ".enc", text);

        // FILE_NAME is relative to the profile folder and has no user id, so the viewer must
        // resolve it for the api's current user.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RawViewerActivity.class)
                .putExtra(HMContext.FILE_NAME, "my_records/notes.enc");
        RawViewerActivity viewer = Robolectric.buildActivity(RawViewerActivity.class, intent).setup().get();
        TextView shown = viewer.findViewById(R.id.text);
        OutputJobs.waitUntil(() -> shown.getText().length() > 0);
        assertEquals(text + "\n", shown.getText().toString());

        viewer.findViewById(R.id.send).performClick();
        // Send starts a chooser for result, and the real ACTION_SEND intent is wrapped in its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(viewer).getNextStartedActivityForResult().intent;
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // handed through the FileProvider, as a content URI the receiving app may read, naming the plain copy
        File copy = new File(viewer.getExternalCacheDir(), "my_records/notes.enc");
        assertEquals(FileProvider.getUriForFile(viewer, BuildConfig.FILE_PATH_PROVIDER, copy), stream);
        assertEquals("content", stream.getScheme());
        // Without the read grant, the receiving app could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(text, new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aPictureOfAPaperRecordIsTakenAndNamed() throws Exception {
        Api api = OutputJobs.profile("pam");
        // Both permissions are granted before the screen is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        MyRecords myRecords = Robolectric.buildActivity(MyRecords.class,
                new Intent(RuntimeEnvironment.getApplication(), MyRecords.class).putExtra("userid", "pam")).setup().get();

        myRecords.findViewById(R.id.instructions_tv).performClick();
        // "Camera" rather than "Gallery"
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs the work the click posted before the test reads the started activity.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult camera = shadowOf(myRecords).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // the camera app writes the picture into the file the app handed it
        File[] shots = new File(api.getFilesDir(), "pam/my_records").listFiles();
        // Exactly one file must exist, the one the app created for the camera to fill. The test
        // writes bytes into it as the camera would.
        assertEquals(1, shots.length);
        Files.write(shots[0].toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        // The result carries no data intent; the picture is already in the file handed out.
        shadowOf(myRecords).receiveResult(camera.intent, Activity.RESULT_OK, null);
        OutputJobs.waitUntil(() -> myRecords.getSupportFragmentManager().findFragmentByTag("my_records_file_name_dialog") != null);

        View nameDialog = myRecords.getSupportFragmentManager().findFragmentByTag("my_records_file_name_dialog").getView();
        ((EditText) nameDialog.findViewById(R.id.name_tv)).setText("knee xray");
        nameDialog.findViewById(R.id.save).performClick();
        RecyclerView rv = myRecords.findViewById(R.id.recycler_view);
        OutputJobs.waitUntil(() -> rv.getAdapter().getItemCount() == 1 && new File(api.getFilesDir(), "pam/my_records/knee_xray.jpg").exists());
        assertEquals(List.of("knee_xray.jpg"), names(rv));
        // The capture file no longer exists under its first name, so saving moved it rather than
        // copying it.
        assertFalse(shots[0].exists());
    }
}
