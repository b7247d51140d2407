/*
 * Base activity that attaches the application's Api in onCreate and gives subclasses shared
 * dialogs, permission checks and profile picture loading. Profile pictures are read with Glide
 * from a per-user folder under the app's files directory, and user ids are shown with underscores
 * turned back into spaces. A single ProgressDialog held in progress is shared by every
 * showProgress overload: the first call builds it, later calls reuse it, and cancelProgress clears
 * the field so the next call builds a fresh one. The Api's user id is saved with instance state
 * and restored on recreation.
 */
package com.valdanix.ibb.common;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.valdanix.android.hxservices.public_models.common.ProgressListener;
import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.TheApplication;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.ApiError;
import com.valdanix.ibb.util.Utils;

import java.io.File;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Application-wide Api taken from TheApplication in onCreate; onSaveInstanceState reads it
     * without a null check, so it must stay set for the activity's lifetime.
     */
    public Api api;

    private static final String TAG = BaseActivity.class.getSimpleName();

    /**
     * Shared by all showProgress overloads: whichever overload creates it decides its Cancel
     * button and listener until cancelProgress sets it back to null.
     */
    protected ProgressDialog progress;

    /**
     * Within this class it is only dismissed and cleared, by cancelProgressD.
     */
    protected AlertDialog progressDialog;

    /**
     * Built by the first showMessage call and reused afterwards; later calls change only its
     * message and title text.
     */
    protected AlertDialog alert;
    /**
     * Custom title view of alert, kept so later showMessage calls can change its text without
     * rebuilding the dialog.
     */
    TextView title;

    protected Utils utils;
    /**
     * Id that DialogDisplay passes to showDialog when it runs.
     */
    protected int dialogId;
    /**
     * Null until setup() runs.
     */
    protected DialogDisplay dialogDisplay;

    protected long mLastInteraction;

    private static int TIMEOUT = 330000;

    private static int INTERRUPT = 30000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the manifest's application class to be TheApplication; any other class
        // throws ClassCastException here.
        api = ((TheApplication) getApplication()).getApi();

        utils = new Utils();
    }

    /**
     * Compares the key with each ProgressListener key getter in turn and returns the label of the
     * first match; a key that matches none gives an empty label.
     */
    protected String decodeEmr(int key) {
        String data;

        if(key == ProgressListener.Companion.getKeyHumana()) {
            data = "Humana";
        } else if(key == ProgressListener.Companion.getKeyEpic()) {
            data = "Epic";
        } else if(key == ProgressListener.Companion.getKeyVa()) {
            data = "VA";
        } else if(key == ProgressListener.Companion.getKeyTricare()) {
            data = "Tricare";
        } else if(key == ProgressListener.Companion.getKeyHealthPartners()) {
            data = "Health Partners";
        } else if(key == ProgressListener.Companion.getKeyMedicare()) {
            data = "Medicare";
        } else if(key == ProgressListener.Companion.getKeyUnitedHealthcare()) {
            data = "United Healthcare";
        } else if(key == ProgressListener.Companion.getKeyCareSource()) {
            data = "CareSource";
        } else {
            data = "";
        }

        return data;
    }

    /**
     * Builds and shows a new dialog on every call, titled with the network error string; Ok only
     * cancels it, so repeated calls stack dialogs.
     */
    public void showOKDialog(String message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setTitle(R.string.network_error)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create()
                .show();

    }

    /**
     * Same as showOKDialog but with a fixed "Alert" title instead of the network error string.
     */
    protected void showAlertDialog(String message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setTitle("Alert")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create()
                .show();

    }



    /**
     * Ok cancels the dialog and then finishes this activity, so the user returns to the previous
     * screen.
     */
    protected void showOKDialogWithFinish(String message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setTitle(R.string.network_error)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        finish();
                    }
                })
                .create()
                .show();

    }

    @Override
    protected void onDestroy() {

        // A dialog still showing when the activity's window is destroyed leaks that window, so it
        // is dismissed first; the field itself is not cleared here.
        if (progress != null && progress.isShowing()) {
            Log.d(TAG, "onDestroy: dismiss dialog");
            progress.dismiss();
        }

        super.onDestroy();
    }

    /**
     * Shows the picture at <filesDir>/<userId>/<PROFILE>.jpg and the user id with underscores as
     * spaces; a null id does nothing, and either view may be absent from the layout.
     */
    protected void onResumeSetNamePicture(String userId) {
        if (userId == null) return;


        File picture = new File(getFilesDir(), userId + "/" + HMContext.PROFILE + ".jpg");
        ImageView pictureIV = (ImageView) findViewById(R.id.picture_iv);


        if (pictureIV != null) {
            // With disk and memory caching both off, a picture rewritten at the same path is read
            // again on each load instead of reusing a cached bitmap.
            RequestOptions options = new RequestOptions();
            options.diskCacheStrategy(DiskCacheStrategy.NONE);
            options.priority(Priority.HIGH);
            options.skipMemoryCache(true);

            // Shown in the circle while the file is being loaded.
            options.placeholder(R.drawable.profile_icon);


            // The default options carry the cache, priority and placeholder settings, and the
            // circle crop is applied on top for this request.
            Glide.with(this)
                    .setDefaultRequestOptions(options)
                    .load(picture)
                    .apply(RequestOptions.circleCropTransform())
                    .into(pictureIV);
        }


        // The id is stored in folder form, so "a_b" is displayed as "a b".
        TextView name = (TextView) findViewById(R.id.name_tv);
        if (name != null) {
            name.setText(unsanitizeUserid(userId));
        }

    }

    /**
     * Returns only whether CAMERA is granted right now; when it is not, it also asks for camera
     * and storage with request code 0, and the user's answer arrives later in
     * onRequestPermissionsResult, not in this return value.
     */
    protected boolean hasCameraPermissions() {
        boolean permission = ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED;

        if (!permission) {

            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            }, 0);
        }

        return permission;
    }

    /**
     * Three outcomes: already granted calls externalStorageOk at once; a needed rationale calls
     * the listener so it can explain; otherwise the system prompt is shown with requestCode and
     * the listener is not called, the result going to onRequestPermissionsResult.
     */
    public void requestExternalStorageSecurity(int requestCode, ExternalStorageSecurityListener listener) {

        //already have external storage permisson ok to continue
        if (ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {

            listener.externalStorageOk();
        } else {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.READ_EXTERNAL_STORAGE")) {

//Show an explanation to the user *asynchronously* -- don't block
//this thread waiting for the user's response! After the user
//sees the explanation, try again to request the permission.
                listener.externalStrorageExplainaitionRequired();

            } else {

                //No explanation needed; request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);

            }
        }
    }

    /**
     * Creates the runnable that shows dialogId; dialogDisplay stays null until this runs.
     */
    protected void setup() {
        dialogDisplay = new DialogDisplay();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Stores the Api's user id under "userid" so onRestoreInstanceState can put it back when the
     * activity is recreated; a null id is simply not stored.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (api.getUserid() != null) {
            outState.putString("userid", api.getUserid());
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Only a non-null saved id replaces the Api's current one, so a missing key leaves the Api
        // unchanged.
        String userid = savedInstanceState.getString("userid");
        if (userid != null) {
            api.setUserId(userid);
        }

    }

    /**
     * These hooks do nothing in this class; subclasses may override them.
     */
    protected void showActivity() {
    }

    protected void setBigProfile() {
    }

    protected void setSmallProfile() {
    }

    /**
     * Reads the display name and picture path from the launching Intent's extras, keyed by string
     * resources; name_tv must be in the layout because it is used without a null check.
     */
    @Deprecated
    public void setNamePicture() {

        TextView name = (TextView) findViewById(R.id.name_tv);
        name.setText(getIntent().getStringExtra(getString(R.string.name)));

        // The picture is loaded only when the Intent names a file, and that path is taken as
        // relative to the files directory.
        if (getIntent().getStringExtra(getString(R.string.picture_file)) != null) {

            File picture = new File(getFilesDir(), getIntent().getStringExtra(getString(R.string.picture_file)));
            ImageView pictureIV = (ImageView) findViewById(R.id.picture_iv);

            if (pictureIV != null) {
                RequestOptions options = new RequestOptions();
                options.diskCacheStrategy(DiskCacheStrategy.NONE);
                options.priority(Priority.HIGH);
                options.skipMemoryCache(true);

                options.placeholder(R.drawable.profile_icon);


                Glide.with(this)
                        .setDefaultRequestOptions(options)
                        .load(picture)
                        .apply(RequestOptions.circleCropTransform())
                        .into(pictureIV);
            }
        }
    }

    /*
     * Returns true if a file with the given name (ignoring case) exists in the directory.
     */
    public boolean profileExists(File profiles, String name) {

        // listFiles returns null when the path is not a readable directory, which falls through to
        // false.
        File[] uidrs = profiles.listFiles();

        if (uidrs != null) {
            for (File uid : uidrs) {


                // Both sides are lower-cased, so "Ab" matches a file named "aB"; name must not be
                // null.
                if (uid.getName().toLowerCase().equals(name.toLowerCase())) {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Turns spaces into underscores for use as a folder name, e.g. "a b c" becomes "a_b_c"; null
     * or empty input is returned as is.
     */
    public String sanitizeUserid(String userid) {
        if (TextUtils.isEmpty(userid)) {
            return userid;
        }

        return userid.replace(" ", "_");
    }

    /**
     * Reverses sanitizeUserid, but not one-to-one: an id that already contained an underscore,
     * such as "a_b", comes back as "a b".
     */
    public String unsanitizeUserid(String userid) {
        if (TextUtils.isEmpty(userid)) {
            return userid;
        }
        return userid.replace("_", " ");
    }


    /**
     * name_tv is required (no null check); name is expected in folder form, displayed with spaces,
     * and also used to find the picture folder.
     */
    public void updateProfileHeader(String name, int profileRingResource, int pictureSizeResource) {

        TextView nameTV = (TextView) findViewById(R.id.name_tv);
        nameTV.setText(unsanitizeUserid(name));


        updateProfilePicture(name, profileRingResource, pictureSizeResource);

    }

    public void updateProfilePicture(String username, int profileRingResource, int pictureSizeResource) {

        // File joins the parent and a child that starts with "/", so this resolves to
        // <filesDir>/<username>/<PROFILE>.jpg.
        File picture = new File(getFilesDir(), "/" + username + "/" + HMContext.PROFILE + ".jpg");
        ImageView pictureIV = (ImageView) findViewById(R.id.picture_iv);

        // Loading is skipped when the file does not exist, so the view keeps whatever image it
        // already had.
        if (pictureIV != null && picture.exists()) {
            RequestOptions options = new RequestOptions();
            options.diskCacheStrategy(DiskCacheStrategy.NONE);
            options.priority(Priority.HIGH);
            options.skipMemoryCache(true);

            options.placeholder(R.drawable.profile_icon);


            Glide.with(this)
                    .setDefaultRequestOptions(options)
                    .load(picture)
                    .apply(RequestOptions.circleCropTransform())
                    .into(pictureIV);
        }


        //resize the profile ring and the picture
        ImageView outer = (ImageView) findViewById(R.id.outer_profile_circle);
        ImageView inner = (ImageView) findViewById(R.id.picture_iv);

        // getDimension returns pixels as a float and the cast truncates, e.g. 48.75 becomes 48;
        // outer_profile_circle and picture_iv must both exist, since neither is null-checked here.
        outer.getLayoutParams().width = (int) getResources().getDimension(profileRingResource);
        outer.getLayoutParams().height = (int) getResources().getDimension(profileRingResource);

        inner.getLayoutParams().width = (int) getResources().getDimension(pictureSizeResource);
        inner.getLayoutParams().height = (int) getResources().getDimension(pictureSizeResource);

    }

    /**
     * Loads the given file into picture_iv with the same Glide settings as the other loaders; the
     * size arguments do not affect what this method does.
     */
    public void updateProfilePicWith(File picture, int profileRingResource, int pictureSizeResource) {

        ImageView pictureIV = (ImageView) findViewById(R.id.picture_iv);

        if (pictureIV != null) {
            RequestOptions options = new RequestOptions();
            options.diskCacheStrategy(DiskCacheStrategy.NONE);
            options.priority(Priority.HIGH);
            options.skipMemoryCache(true);

            options.placeholder(R.drawable.profile_icon);


            Glide.with(this)
                    .setDefaultRequestOptions(options)
                    .load(picture)
                    .apply(RequestOptions.circleCropTransform())
                    .into(pictureIV);
        }

    }

    /**
     * Unlike updateProfileHeader, the name is shown exactly as passed, with underscores kept, and
     * name_tv must exist.
     */
    @Deprecated
    public void setNamePicture(String username) {

        TextView name = (TextView) findViewById(R.id.name_tv);
        name.setText(username);

        File picture = new File(getFilesDir(), "/" + username + "/" + HMContext.PROFILE + ".jpg");
        ImageView pictureIV = (ImageView) findViewById(R.id.picture_iv);

        if (pictureIV != null) {
            RequestOptions options = new RequestOptions();
            options.diskCacheStrategy(DiskCacheStrategy.NONE);
            options.priority(Priority.HIGH);
            options.skipMemoryCache(true);

            options.placeholder(R.drawable.profile_icon);


            Glide.with(this)
                    .setDefaultRequestOptions(options)
                    .load(picture)
                    .apply(RequestOptions.circleCropTransform())
                    .into(pictureIV);
        }

    }


    /**
     * Fills the profile_et edit field and loads into the view with id picture rather than
     * picture_iv.
     */
    @Deprecated
    public void setUpdateProfilePicture(String username) {

        EditText name = (EditText) findViewById(R.id.profile_et);
        name.setText(username);

        File picture = new File(getFilesDir(), "/" + username + "/" + HMContext.PROFILE + ".jpg");
        ImageView pictureIV = (ImageView) findViewById(R.id.picture);


        if (pictureIV != null) {
            RequestOptions options = new RequestOptions();
            options.diskCacheStrategy(DiskCacheStrategy.NONE);
            options.priority(Priority.HIGH);
            options.skipMemoryCache(true);

            options.placeholder(R.drawable.profile_icon);


            Glide.with(this)
                    .setDefaultRequestOptions(options)
                    .load(picture)
                    .apply(RequestOptions.circleCropTransform())
                    .into(pictureIV);
        }

    }

    /**
     * Copies this activity's name and picture-file extras onto i so the started activity's
     * setNamePicture() can read them; the name is copied even when null, the picture path only
     * when present.
     */
    @Deprecated
    public void setNamePicture(Intent i) {


        i.putExtra(getString(R.string.name), getIntent().getStringExtra(getString(R.string.name)));

        if (getIntent().getStringExtra(getString(R.string.picture_file)) != null) {
            i.putExtra(getString(R.string.picture_file), getIntent().getStringExtra(getString(R.string.picture_file)));

        }
    }

    /**
     * Posts to the UI thread so it may be called from any thread; synchronized covers only the
     * posting, and the runnable itself runs later on the UI thread.
     */
    synchronized public void showMessage(final String title_msg, final String message) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // On the first call the dialog is built; settings such as the OK button and
                // cancelability come only from this first build.
                if (alert == null) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
                    title = new TextView(BaseActivity.this);
                    // You Can Customise your Title here
                    title.setText(title_msg);
                    title.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                    title.setPadding(10, 10, 10, 10);
                    title.setGravity(Gravity.CENTER);
                    title.setTextColor(android.graphics.Color.BLACK);
                    title.setTextSize(20);
                    builder.setCustomTitle(title);
                    builder.setMessage(message)
                            .setCancelable(true)
                            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.dismiss();
                                }
                            });
                    alert = builder.create();

                } else {
                    // Later calls keep the existing dialog and only swap in the new message.
                    alert.setMessage(message);
                }

                // A null title leaves the previous title text in place.
                if (title_msg != null) {
                    title.setText(title_msg);
                }
                alert.show();
            }
        });
    }

    /**
     * OK runs the caller's listener; Cancel only cancels the dialog.
     */
    protected void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create()
                .show();
    }

    /**
     * Offers only OK, which runs the caller's listener.
     */
    protected void showBeforeDecMessage(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .create()
                .show();
    }

    /**
     * Builds a centered title view styled like showMessage's but with white text, for callers to
     * pass to setCustomTitle; it is not attached to anything here.
     */
    protected TextView dialogTitle(String titleText) {
        TextView title = new TextView(BaseActivity.this);
        // You Can Customise your Title here
        title.setText(titleText);
        title.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(android.graphics.Color.WHITE);
        title.setTextSize(20);

        return title;
    }

    /**
     * If this overload creates the dialog it has no button and is not cancelable, so only
     * cancelProgress can close it.
     */
    public void showProgress(String message) {
        if (progress == null) {
            progress = new ProgressDialog(this);
            progress.setMax(100);
            progress.setCancelable(false);
            progress.setIndeterminate(false);
        }
        // Showing a dialog on a finishing activity can throw a BadTokenException, so show is
        // skipped then.
        if (!isFinishing() && progress != null) {
            progress.setMessage(message);
            progress.show();
        }
    }

    public void showProgress() {
        if (progress == null) {
            progress = new ProgressDialog(this);
            progress.setMax(100);
            progress.setCancelable(false);
            progress.setIndeterminate(false);
            progress.setButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Dismissing leaves the field set, so the next showProgress call shows this
                    // same instance again with a new message.
                    progress.dismiss();
                }
            });
        }
        if (!isFinishing() && progress != null) {
            progress.setMessage("Please wait...");
            progress.show();
        }
    }

    public interface CancelListener {
        void onProgressCancelled();
    }

    /**
     * The listener is captured only when this call creates the dialog; if progress already exists,
     * the earlier overload's button and listener stay in effect.
     */
    protected void showProgress(final CancelListener listener) {
        if (progress == null) {
            progress = new ProgressDialog(this);
            progress.setMax(100);
            progress.setCancelable(false);
            // Unlike the other overloads, this one also blocks closing by touching outside the
            // dialog.
            progress.setCanceledOnTouchOutside(false);
            progress.setIndeterminate(false);
            progress.setButton("Cancel", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onProgressCancelled();
                }
            });
        }

        if (!isFinishing() && progress != null) {
            progress.setMessage("Please wait...");
            progress.show();
        }
    }

    /**
     * Same as showProgress(CancelListener) with a caller message, but outside touches are not
     * blocked here.
     */
    protected void showProgress(String message, final CancelListener listener) {
        if (progress == null) {
            progress = new ProgressDialog(this);
            progress.setMax(100);
            progress.setCancelable(false);
            progress.setIndeterminate(false);
            progress.setButton("Cancel", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onProgressCancelled();
                }
            });
        }
        if (!isFinishing() && progress != null) {
            progress.setMessage(message);
            progress.show();
        }
    }

    /**
     * The field is cleared even when nothing was dismissed, so the next showProgress always builds
     * a new dialog.
     */
    public void cancelProgress() {

        if (!isFinishing() && progress != null && progress.isShowing()) {
            progress.dismiss();

        }
        progress = null;
    }

    /**
     * Same pattern as cancelProgress, applied to progressDialog.
     */
    public void cancelProgressD() {
        if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    protected void cancelProgress(ApiError error) {
        // isFinishing is read on the calling thread before posting; cancelProgress checks it again
        // when it runs on the UI thread. The error argument does not change the behaviour.
        final boolean finished = isFinishing();
        runOnUiThread(new Runnable() {

            public void run() {
                if (!finished) {
                    cancelProgress();
                }
            }
        });

    }

    /**
     * Closes progress through cancelProgress on the UI thread; progressDialog is left untouched.
     */
    protected void cancelProgressDialog() {
        final boolean finished = isFinishing();
        runOnUiThread(new Runnable() {

            public void run() {
                if (!finished) {
                    cancelProgress();
                }
            }
        });
    }

    /**
     * Asynchronous call to update the message of the progress
     * {@link ProgressDialog} on the UI thread.
     *
     * @param message the new progress message
     */
    public void updateProgress(String message) {
        final boolean finished = isFinishing();
        final String msg = message;
        runOnUiThread(new Runnable() {

            public void run() {
                // The message changes only while the dialog is showing, so an update sent before
                // showProgress or after cancelProgress has no effect.
                if (!finished && progress != null && progress.isShowing()) {
                    progress.setMessage(msg);
                }
            }
        });
    }

    /**
     * Asynchronous call to update the message of the progress
     * {@link ProgressDialog} on the UI thread.
     *
     * @param message the new progress message
     */
    public void xupdateProgress(String message) {
        // Behaves exactly like updateProgress.
        final boolean finished = isFinishing();
        final String msg = message;
        runOnUiThread(new Runnable() {

            public void run() {
                if (!finished && progress != null && progress.isShowing()) {
                    progress.setMessage(msg);
                }
            }
        });
    }

    /**
     * Runnable that shows dialog dialogId through Activity.showDialog only while this window has
     * focus; without focus it does nothing and does not reschedule itself.
     */
    private class DialogDisplay implements Runnable {

        public void run() {
            boolean focused = hasWindowFocus();

            if (focused) {
                showDialog(dialogId);

            }
        }
    }


}
