/*
 * Downloads a patient's health plan records over HTTP with a bearer token and stores them in the
 * app's data manager, and also checks for and reads record files on the device. The main method
 * fetches in a fixed order: first the Patient resource, then the ExplanationOfBenefit pages, then
 * the Immunization pages. Each paging loop follows the "next" link of the previous Bundle and
 * collects every page into one shared list. Progress text goes to the caller's listener as it
 * runs. A 401 or 403 drops the stored Medicare auth, and any other failed page ends the run with
 * an incomplete-data error.
 */
package com.valdanix.ibb.api;

import android.util.Log;

import com.google.gson.Gson;
import com.valdanix.android.hxservices.Get;
import com.valdanix.android.hxservices.HxServices;
import com.valdanix.android.hxservices.public_models.CareService;
import com.valdanix.android.hxservices.public_models.Transaction;
import com.valdanix.android.hxservices.public_models.hp.HpAuth;
import com.valdanix.ibb.api.models.ApiError;
import com.valdanix.ibb.api.models.hp.HpPatient;
import com.valdanix.ibb.api.models.hp.eob.Bundle;
import com.valdanix.ibb.api.models.hp.eob.Link;
import com.valdanix.ibb.common.MedicareActivityHelper;
import com.valdanix.ibb.models.UserProfile;
import com.valdanix.ibb.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.Pair;

/**
 * Wraps an Api instance, which supplies the data manager, the stored-auth helpers, the user
 * profiles and the files directory used below.
 */
public class HpApi {
    private final Api api;
    /**
     * Taken from the Api in the constructor, so it holds the same preferences helper the Api does.
     */
    private SharedPreferencesUtils sharedPreferencesUtils;
    private static String TAG = "HpApi";
    private boolean dev = false;

    public HpApi(Api api) {
        this.api = api;
        sharedPreferencesUtils = api.getSharedPreferencesUtils();
        dev = false;
    }

    /**
     * Returns null on success and an ApiError on failure. The collected bundles are handed to the
     * data manager only after both paging loops succeed, so an early return stores no bundles. The
     * patient, if it was fetched, is stored straight away.
     */
    public ApiError getHpRecords(CareService careService, HpAuth hpAuth, MedicareActivityHelper.MedicareListener medicareListener) throws InterruptedIOException, IOException, InterruptedException {

        //create an object of get API class
        Get getProfileApi = new Get(HxServices.INSTANCE.getApi());
        String[] patientUrl = {careService.getBase() + "Patient/" + hpAuth.getPatient()};
        Pair<Integer, String> patientResponse = getProfileApi.execute(patientUrl[0],
                new HashMap<>(), new HashMap<String, String>() {{
                    put("Content-Type", "application/json");
                    put("charset", "UTF-8");
                    put("Authorization", "Bearer " + hpAuth.getAccess_token());
                }});

        // This progress message is sent after the patient request has already returned.
        medicareListener.updateProgress("Getting Patient Data");
        // A non-200 patient response is not treated as an error; the method skips storing the
        // patient and goes on to the records.
        if (patientResponse.getFirst() == 200) {
            Gson gson2 = new Gson();
            HpPatient patient = gson2.fromJson(patientResponse.getSecond(), HpPatient.class);
            api.getDataManager().getHpDataManager().getDataWrapper().setPatient(patient);
        }

        // Holds both ExplanationOfBenefit and Immunization bundles, in the order they were
        // fetched.
        List<Bundle> bundleList = new ArrayList<>();

        medicareListener.updateProgress("Parsing Patient Record");

        boolean finished = false;
        // Serves both as the page size sent as "_count" and as the divisor for the page-count
        // estimate shown in progress messages.
        int count = 50;

        Get eobService = new Get(HxServices.INSTANCE.getApi());
        String[] url = {careService.getBase() + "ExplanationOfBenefit"};

        HashMap<String, String> eobParams = new HashMap<>();
        // The page size of 50 is also used for the progress total.
        eobParams.put("_count", count + "");
        eobParams.put("patient", hpAuth.getPatient());

        Pair<Integer, String> eobResponse = eobService.execute(url[0],
                eobParams, new HashMap<String, String>() {{
                    put("Content-Type", "application/json");
                    put("charset", "UTF-8");
                    put("Authorization", "Bearer " + hpAuth.getAccess_token());
                }});
        if (eobResponse.getFirst() == 200) {
            Gson gson1 = new Gson();
            Bundle currentBundle = gson1.fromJson(eobResponse.getSecond(), Bundle.class);
            bundleList.add(currentBundle);
            // The server's total record count, used only to build the "of N" part of the progress
            // text.
            int totalRecords = currentBundle.total;
            String nextUrl = null;
            // A link list holding just a "self" entry means this is the only page, so paging
            // stops. With more than one link, the "next" entry is looked for. Otherwise nextUrl
            // stays null and the loop below ends on its first pass.
            if (currentBundle.link != null
                    && currentBundle.link.size() == 1
                    && currentBundle.link.get(0).relation.equals("self")) {
                nextUrl = null;
                finished = true;
            } else if (currentBundle.link != null && currentBundle.link.size() > 1) {
                nextUrl = getNextUrlFromLink(currentBundle.link);
            }
            // Integer division plus one, e.g. 120 records gives 120/50 + 1 = 3.
            int total = totalRecords / count + 1;
            // Starts at 2 because page 1 came from the request above.
            int itemNumber = 2;

            // Runs at least once; if there is no next link, the first pass only sets finished.
            do {
                if (nextUrl != null) {
                    medicareListener.updateProgress("Downloading medical history "+ itemNumber + " of " + total);
                    // The next link's URL is requested as given, so the first page's query values
                    // are dropped before it is used.
                    eobParams.remove("_count");
                    eobParams.remove("patient");
                    eobResponse = eobService.execute(nextUrl,
                            eobParams, new HashMap<String, String>() {{
                                put("Content-Type", "application/json");
                                put("charset", "UTF-8");
                                put("Authorization", "Bearer " + hpAuth.getAccess_token());
                            }});

                    if (eobResponse.getFirst() == 200) {
                        currentBundle = gson1.fromJson(eobResponse.getSecond(), Bundle.class);
                        bundleList.add(currentBundle);
                        if (currentBundle.link != null && currentBundle.link.size() == 1 && currentBundle.link.get(0).relation.equals("self")) {
                            nextUrl = null;
                            finished = true;
                        } else if (currentBundle.link != null && currentBundle.link.size() > 1) {
                            nextUrl = getNextUrlFromLink(currentBundle.link);
                        } else {
                            nextUrl = null;
                        }
                    } else {
                        // A 401 or 403 clears the saved auth for this user under
                        // "key_medicare_auth" and returns that status. Any other status returns
                        // INCOMPLETE_DATA, and the pages gathered so far are discarded.
                        int errorCode = eobResponse.getFirst();
                        if (errorCode != 401 && errorCode != 403) {
                            return new ApiError(ApiError.INCOMPLETE_DATA, "Server did not get all your records properly, please try again");
                        }
                        api.getSharedPreferencesUtilsKeys().removeAuth(api.getUserid(), "key_medicare_auth");
                        return new ApiError(errorCode, "Unauthorized");
                    }

                    itemNumber++;
                } else {
                    finished = true;
                }
            } while (!finished);
        } else {
            int errorCode = eobResponse.getFirst();
            if (errorCode != 401 && errorCode != 403) {
                return new ApiError(ApiError.INCOMPLETE_DATA, "Server did not get all your records properly, please try again");
            }
            api.getSharedPreferencesUtilsKeys().removeAuth(api.getUserid(), "key_medicare_auth");
            return new ApiError(errorCode, "Unauthorized");
        }

        //Immunization
        finished = false;

        //create an object of get API class
        Get immunizationService = new Get(HxServices.INSTANCE.getApi());
        url[0] = careService.getBase() + "Immunization";
        // Built once and reused for every Immunization page request, so all of them carry the same
        // access token.
        HashMap<String, String> immunizationHeader = new HashMap<String, String>() {{
            put("Content-Type", "application/json");
            put("charset", "UTF-8");
            put("Authorization", "Bearer " + hpAuth.getAccess_token());
        }};
        HashMap<String, String> immunizationParams = new HashMap<>();
        immunizationParams.put("patient", hpAuth.getPatient());
        immunizationParams.put("_count", count + "");

        Pair<Integer, String> immunizationResponse = immunizationService.execute(url[0],
                immunizationParams, immunizationHeader);
        if (immunizationResponse.getFirst() == 200) {
            Gson gson1 = new Gson();
            Bundle currentBundle = gson1.fromJson(immunizationResponse.getSecond(), Bundle.class);
            bundleList.add(currentBundle);
            int totalRecords = currentBundle.total;
            String nextUrl = null;
            if (currentBundle.link != null
                    && currentBundle.link.size() == 1
                    && currentBundle.link.get(0).relation.equals("self")
            ) {
                nextUrl = null;
                finished = true;
            } else if (currentBundle.link != null && currentBundle.link.size() > 1) {
                nextUrl = getNextUrlFromLink(currentBundle.link);
            }
            // Same estimate as for the EOB pages, e.g. 30 records gives 30/50 + 1 = 1.
            int total = totalRecords / count + 1;
            int itemNumber = 2;



            do {
                if (nextUrl != null) {
                    medicareListener.updateProgress("Downloading medical history " + itemNumber + " of " + total);
                    immunizationParams.remove("_count");
                    immunizationParams.remove("patient");
                    immunizationParams.remove("startIndex");
                    immunizationService.execute(nextUrl,
                            immunizationParams, immunizationHeader);

                    immunizationResponse = immunizationService.execute(nextUrl,
                            immunizationParams, immunizationHeader);
                    if (immunizationResponse.getFirst() == 200) {
                        currentBundle = gson1.fromJson(immunizationResponse.getSecond(), Bundle.class);
                        bundleList.add(currentBundle);
                        if (currentBundle.link != null && currentBundle.link.size() == 1 && currentBundle.link.get(0).relation.equals("self")) {
                            nextUrl = null;
                            finished = true;
                        } else if (currentBundle.link != null && currentBundle.link.size() > 1) {
                            nextUrl = getNextUrlFromLink(currentBundle.link);
                        } else {
                            nextUrl = null;
                        }
                    } else {
                        int errorCode = immunizationResponse.getFirst();
                        if (errorCode != 401 && errorCode != 403) {
                            return new ApiError(ApiError.INCOMPLETE_DATA, "Server did not get all your records properly, please try again");
                        }
                        api.getSharedPreferencesUtilsKeys().removeAuth(api.getUserid(), "key_medicare_auth");
                        return new ApiError(errorCode, "Unauthorized");
                    }
                    itemNumber++;
                } else {
                    finished = true;
                }
            } while (!finished);
        } else {
            // A failed first Immunization page is handled like a failed EOB page, even though the
            // EOB data was already fetched.
            int errorCode = immunizationResponse.getFirst();
            if (errorCode != 401 && errorCode != 403) {
                return new ApiError(ApiError.INCOMPLETE_DATA, "Server did not get all your records properly, please try again");
            }
            api.getSharedPreferencesUtilsKeys().removeAuth(api.getUserid(), "key_medicare_auth");
            return new ApiError(errorCode, "Unauthorized");
        }

        // Reached only when every EOB and Immunization page returned 200.
        medicareListener.updateProgress("Processing information...");
        api.getDataManager().getHpDataManager().getDataWrapper().setBundleList(bundleList);

        return null;
    }

    /**
     * Looks in the files directory for a folder named after each profile id, then for the records
     * file inside it. Returns true at the first match. Any exception, for example from reading the
     * profiles, is logged and the result is false.
     */
    public boolean hasMedicareRecords() {
        try {
            for (UserProfile profile : api.getProfiles().getUserProfiles()) {
                File file = new File(api.getFilesDir(), profile.getProfileId());
                if (file.exists()) {
                    if (new File(file, "/my_records/health_partners_records.enc").exists()) {
                        return true;
                    } else if (new File(file, "/my_records/health_partners_records.enc").exists()) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "e=" + e.getMessage());
        }
        return false;
    }

    /**
     * Returns the URL of the first link whose relation equals "next", ignoring case, or null if
     * there is none.
     */
    private String getNextUrlFromLink(List<Link> links) {
        String nextUrl = null;
        for (Link link : links) {
            if (link.relation.equalsIgnoreCase("next")) {
                nextUrl = link.url;
                break;
            }
        }
        return nextUrl;
    }

    //load file
    public String loadFromExternalStorage() {
        try {
            Utils u = new Utils();
            String path = u.getEob();

            File f = new File(path);

            InputStream is = new FileInputStream(f);
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();

            String json = new String(buffer, "UTF-8");
            return json;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Works like loadFromExternalStorage but on a File the caller passes in.
     */
    private String loadFromInternalStorage(File f) {
        try {
            InputStream is = new FileInputStream(f);
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();

            String json = new String(buffer, "UTF-8");
            return json;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Copies the file in 1024-byte chunks until read returns -1. ByteArrayOutputStream.toString()
     * decodes with the platform's default charset, not explicitly UTF-8. Both streams are closed
     * in finally whether the read worked or not.
     */
    private String loadFromInternalStorage2(File f) {
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                inputStream = new FileInputStream(f);
                outputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int length = inputStream.read(buffer);
                while (length != -1) {
                    outputStream.write(buffer, 0, length);
                    length = inputStream.read(buffer);
                }
                return outputStream.toString();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
    }

    /**
     * Callback contract with completion, error and progress hooks: a finished Transaction, an
     * error code with its message, or a status string.
     */
    public interface SupportListener {
        void onComplete(Transaction transaction);

        void onError(Integer errorCode, String errorMsg);

        void updateProgress(String status);
    }


}
