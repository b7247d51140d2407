/*
 * Decrypts the stored VA record file into a plain va.xml in the user's my_records folder on a
 * background thread, parses it with VaXmlParser, then deletes the plain copy. Any exception thrown
 * along the way is caught and turned into an ApiError held in dataWrapper. On the UI thread,
 * onPostExecute reports that error through onFailure if it was set, otherwise it calls onSuccess.
 */
package com.valdanix.ibb.api.myhealthevet;

import android.os.AsyncTask;
import android.util.Log;

import com.valdanix.ibb.AESEncrypter;
import com.valdanix.ibb.DataStore;
import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.BaseListener;
import com.valdanix.ibb.api.models.ApiError;
import com.valdanix.ibb.api.models.myhealthevet.VaDataWrapper;
import com.valdanix.ibb.xmlparser.VaXmlParser;

import java.io.File;

/**
 * Reads the stored VA record file on a worker thread, writes it decrypted to va.xml and hands it
 * to VaXmlParser; the listener hears onSuccess, or onFailure when that throws.
 */
public class MyHealtheVetAsyncTask extends AsyncTask<String, Void, Void> {


    private static final String TAG = MyHealtheVetAsyncTask.class.getSimpleName();
    private Api api;
    private Listener listener;
    private AESEncrypter encrypter;
    private String userid;
    private boolean cancelled;
    private VaDataWrapper dataWrapper;

    /**
     * onFailure, used in onPostExecute, comes from BaseListener, since onSuccess is the only
     * method declared here.
     */
    public interface Listener extends BaseListener {


        public void onSuccess();
    }


    /**
     * Constructor
     *
     * @param api
     * @param listener
     */
    public MyHealtheVetAsyncTask(AESEncrypter encrypter, Listener listener, Api api, boolean cancelled) {
        Log.d(TAG, "MyHealtheVetAsyncTask");
        this.api = api;
        this.encrypter = encrypter;
        this.listener = listener;
        this.cancelled = cancelled;

    }


    @Override
    protected Void doInBackground(String... params) {
        Log.d(TAG, "doInBackground MyHealtheVetAsyncTask");

        try {
            Log.d(TAG, "doInBackground 1");


            // The source file is filesDir/<userid>/my_records/<VA_ST>_original.enc, in the same
            // user folder as the va.xml target below.
            File encryptedFile = new File(api.getFilesDir(), api.getUserid() + "/my_records/" + HMContext.VA_ST + "_original.enc");
            File unencryptedFile = new File(api.getFilesDir(), api.getUserid() + "/my_records/va.xml");

            // Any va.xml left from an earlier run is removed, so the decrypt step writes into a
            // newly created empty file.
            if (unencryptedFile.exists()) {
                unencryptedFile.delete();
            }
            unencryptedFile.createNewFile();

            DataStore.decrypt(encrypter, encryptedFile, unencryptedFile);
            VaXmlParser xmlParser = new VaXmlParser(api);
            // The lambda reads the cancelled field each time the parser calls it, rather than a
            // copy taken at this point.
            xmlParser.parse(unencryptedFile, () -> cancelled);
            // Reached only when decrypt and parse both finish without throwing.
            unencryptedFile.delete();


        } catch (Exception e) {

            // The ApiError wrapper is kept, so onPostExecute reports the failure.
            Log.d(TAG, "doInBackground exception" + e.getMessage());
            dataWrapper = new VaDataWrapper();
            dataWrapper.apiError = new ApiError(ApiError.UNKNOWN, e.getMessage());
        }

        return null;
    }


    @Override
    protected void onPostExecute(Void result) {
        Log.i(TAG, "MyHealtheVetAsyncTask onPostExecute");

        // dataWrapper is assigned only in the catch block of doInBackground, so null here means
        // the work succeeded.
        if (dataWrapper != null)
            listener.onFailure(dataWrapper.apiError);
        else
            listener.onSuccess();

    }
}
