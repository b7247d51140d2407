/*
 * Reads the record list off the main thread and prepares files for camera pictures, then reports
 * to a MyRecordsContract.View. createCameraFile stores the file it returns, and
 * setCameraImageChanged later passes that same file to the view, so the two must be called in that
 * order.
 */
package com.valdanix.ibb.my_records;

import com.valdanix.ibb.api.Api;

import java.io.File;
import java.util.List;

import org.joda.time.DateTime;

public class Presenter {
    private static final String TAG = "Presenter";
    private MyRecordsContract.View view;
    private File file;
    private Api api;

    public Presenter(Api api, MyRecordsContract.View view) {
        this.api = api;
        this.view = view;
    }

    public void readRecords() {
        try {
            // onRecordsRefreshed runs on this background thread, so the view must move the work to
            // the UI thread itself. The catch covers only creating and starting the thread.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    List<MyRecord> list = api.readRecordFolder();
                    view.onRecordsRefreshed(list);
                }
            });
            t.start();
        } catch (Exception ex) {
            view.onFailure(-2, ex.getMessage());
        }
    }

    public File createCameraFile() {
        File dir = new File(api.getFilesDir(), api.getUserid() + "/my_records");
        if (!dir.exists()) {
            // mkdir creates only the last folder, so the user-id folder must already exist.
            dir.mkdir();
        }

        file = new File(api.getFilesDir(), api.getUserid() + "/my_records/" + DateTime.now().getMillis() + ".jpg");
        return file;
    }

    public void setCameraImageChanged() {
        view.onPictureAction(file);
    }
}
