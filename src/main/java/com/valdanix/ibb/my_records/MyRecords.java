/*
 * Screen over a profile's record files. Presenter reads the folder and reports back through
 * MyRecordsContract.View, and MyRecordsAdapter reports row taps and menu options through
 * RowClickListener. Each change made here ends with presenter.readRecords(), whether a picture is
 * named, a naming is cancelled or a file is deleted, and onResume reads again, so the list follows
 * the folder. The View callbacks may come from the presenter's own thread, so they switch to the
 * UI thread before touching views. Viewing picks a route by MyRecordType: TRICARE and VA files are
 * decrypted first, enc files go to RawViewerActivity, and the rest are handed to another app.
 */
package com.valdanix.ibb.my_records;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.valdanix.iBlueButton.BuildConfig;
import com.valdanix.iBlueButton.R;
import com.valdanix.iBlueButton.databinding.MyRecordsBinding;
import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.RawViewerActivity;
import com.valdanix.ibb.api.MyRecordType;
import com.valdanix.ibb.common.BaseCameraActivity;
import com.valdanix.ibb.web_views.TricareVaWebView;
import com.valdanix.ibb.widgets.Decorator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the files of the profile's my_records folder (pictures, the summary PDF, the TRICARE and
 * VA records) and lets the user view, email or delete them, or add a picture of a paper record.
 */
public class MyRecords extends BaseCameraActivity implements MyRecordsContract.View, MyRecordsAdapter.RowClickListener {
    private static final String TAG = MyRecords.class.getSimpleName();

    private MyRecordsBinding binding;
    private Presenter presenter;
    private MyRecordsAdapter adapter;
    /**
     * Comes from the launching intent's "userid" extra and is used for the profile header in
     * onResume; it is null if the extra is absent.
     */
    private String userid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.my_records);

        userid = getIntent().getStringExtra("userid");
        // Must exist before onResume, which calls readRecords on it.
        presenter = new Presenter(api, this);

        // Starts with an empty list; rows arrive through onRecordsRefreshed once the presenter has
        // read the folder.
        adapter = new MyRecordsAdapter(api, this, this, new ArrayList<MyRecord>());
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        binding.recyclerView.addItemDecoration(new Decorator(this, R.drawable.decorator_separator));
        binding.recyclerView.setAdapter(adapter);

        // The instructions area is the button that adds a picture of a record.
        binding.instructionsTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takePicture();
            }
        });

        setupActionBar();
    }

    private void setupActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.my_records_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so the header and list are read again after the
        // camera, a viewer or an email app.
        updateProfileHeader(userid, R.dimen.profile_image_outer_circle_size, R.dimen.profile_image_size);
        presenter.readRecords();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // ------------------------------------------------------------------------------------------
    // Camera
    // ------------------------------------------------------------------------------------------

    @Override
    protected File createTemporaryCameraFile() {
        // The file the camera writes to is chosen by the presenter.
        return presenter.createCameraFile();
    }

    @Override
    protected void setCameraImageChanged() {
        presenter.setCameraImageChanged();
    }

    // ------------------------------------------------------------------------------------------
    // MyRecordsContract.View
    // ------------------------------------------------------------------------------------------

    @Override
    public void onFailure(int resultCode, String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the message is shown; runOnUiThread lets the presenter call this from any
                // thread.
                showAlertDialog(msg);
            }
        });
    }

    /**
     * A new picture was saved under its time stamp; the user names it before it is listed.
     */
    @Override
    public void onPictureAction(final File file) {
        MyRecordsFileNameDialog dialog = MyRecordsFileNameDialog.newInstance();
        utils.removeFragment(getSupportFragmentManager(), "my_records_file_name_dialog");
        dialog.show(getSupportFragmentManager(), "my_records_file_name_dialog");
        // The listener is set after show; its methods run only on a later user action.
        dialog.setListener(new MyRecordsFileNameDialog.Listener() {
            @Override
            public void onSaveRequested(String name) {
                // The typed name is used as given with .jpg added, in the picture's own folder;
                // for example "knee scan" becomes knee scan.jpg beside the time-stamped file.
                File renamed = new File(file.getParentFile(), name + ".jpg");
                if (renamed.exists()) {
                    // The picture keeps its time-stamp name rather than replacing another record.
                    Toast.makeText(MyRecords.this, "A record named " + name + " already exists", Toast.LENGTH_LONG).show();
                } else if (!file.renameTo(renamed)) {
                    // renameTo reports failure by returning false instead of throwing, and the
                    // picture then keeps its time-stamp name.
                    Toast.makeText(MyRecords.this, "The picture could not be renamed", Toast.LENGTH_LONG).show();
                }
                // Read again in every outcome, so the list shows whichever name the picture ended
                // up with.
                presenter.readRecords();
            }

            @Override
            public void onUserCancels() {
                // The picture stays under its time-stamp name.
                presenter.readRecords();
            }
        });
    }

    @Override
    public void onRecordsRefreshed(final List<MyRecord> list) {
        // The presenter calls this on its own thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The whole list is handed over and every row redrawn, because additions, renames
                // and deletions are not told apart.
                adapter.update(list);
                adapter.notifyDataSetChanged();
            }
        });
    }

    // ------------------------------------------------------------------------------------------
    // MyRecordsAdapter.RowClickListener
    // ------------------------------------------------------------------------------------------

    @Override
    public void onRowClicked(File file, MyRecordType type) {
        // Tapping a row does the same as its View option.
        onOptionView(file, type);
    }

    @Override
    public void onOptionEmail(File file, MyRecordType type) {
        // The util builds the email intent for this file, and it is started as it is.
        Intent intent = api.getUtil().createEmailFileIntent(api, file);
        startActivity(intent);
    }

    @Override
    public void onOptionDelete(final File file) {
        // The file is deleted only after the user confirms; cancelling leaves both the file and
        // the list unchanged.
        showMessageOKCancel(getString(R.string.delete_medical_record), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                api.trace(TAG, "deleting " + file.getName());
                // Reading the folder afterwards drops the row once the file is gone.
                file.delete();
                presenter.readRecords();
            }
        });
    }

    @Override
    public void onOptionView(File file, MyRecordType type) {
        // DecryptAsyncTask calls back only when decryption succeeds, so a failure opens no screen;
        // the web view receives the absolute path of the plain copy in the cache folder.
        if (type == MyRecordType.TRICARE || type == MyRecordType.VA) {
            // Both are kept encrypted; the plain copy is rendered by the record web view.
            new DecryptAsyncTask(api, file, new DecryptAsyncTask.Listener() {
                @Override
                public void onDecrypted(String path) {
                    Intent intent = new Intent(MyRecords.this, TricareVaWebView.class);
                    intent.putExtra(HMContext.PORTAL_RESOURCE_URL, path);
                    intent.putExtra(HMContext.PORTAL_RESOURCE_TITLE, "Record Summary");
                    intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    startActivity(intent);
                }
            }).execute();
        } else if (type == MyRecordType.enc) {
            Intent intent = new Intent(this, RawViewerActivity.class);
            // The viewer gets a name string instead of a File; for example notes.enc is passed as
            // my_records/notes.enc.
            intent.putExtra(HMContext.FILE_NAME, "my_records/" + file.getName());
            startActivity(intent);
        } else {
            // Every type that is not pdf, TRICARE, VA or enc is sent as a JPEG picture.
            String mimeType = type == MyRecordType.pdf ? "application/pdf" : "image/jpeg";
            // A FileProvider content URI with a read grant lets the other app open the file
            // without direct access to this app's storage.
            Uri uri = FileProvider.getUriForFile(this, BuildConfig.FILE_PATH_PROVIDER, file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // If no app on the device can open the file, the user is told in a dialog and the
                // screen keeps running.
                showAlertDialog("No app on this device can open " + file.getName());
            }
        }
    }
}
