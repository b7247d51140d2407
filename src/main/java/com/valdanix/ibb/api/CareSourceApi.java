/*
 * Fetches the patient's profile from a CareService endpoint using a bearer token and stores it in
 * the data manager's data wrapper. It also has helpers that read mock JSON from the public
 * Downloads folder. setCareService must run before getPatient, because the request URL is built
 * from the service's base and the field starts as null. On a 401 or 403, getPatient refreshes the
 * token once and writes the new tokens into the caller's auth object. It returns null on success
 * and an ApiError otherwise.
 */
package com.valdanix.ibb.api;

import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;
import com.valdanix.android.hxservices.Get;
import com.valdanix.android.hxservices.HxServices;
import com.valdanix.android.hxservices.public_models.CareService;
import com.valdanix.android.hxservices.public_models.HxException;
import com.valdanix.android.hxservices.public_models.caresource.CareSourceAuth;
import com.valdanix.ibb.api.models.ApiError;
import com.valdanix.ibb.api.models.eob.Link;
import com.valdanix.ibb.api.models.fhirdstu2.PatientProfile;
import com.valdanix.ibb.common.CareSourceListener;
import com.valdanix.ibb.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.List;

import kotlin.Pair;

public class CareSourceApi {
    private static String TAG  = "CareSourceApi";


    private SharedPreferencesUtils sharedPreferencesUtils;
    private final Api api;
    private CareService careService = null;


    public CareSourceApi(final Api api){
        this.api = api;
        sharedPreferencesUtils = api.getSharedPreferencesUtils();
    }




    /**
     * Only posts a progress message through the listener and returns null; no request is made.
     */
    public ApiError getConditions(CareSourceAuth auth, final CareSourceListener careSourceCallback) throws HxException, InterruptedIOException, IOException {
        api.getDataManager();


        careSourceCallback.updateProgress("Processing medical conditions history...");

        return null;
    }


    /**
     * Every exception inside the try is caught and turned into a returned ApiError, including the
     * HxException thrown on a failed refresh; a null return means the profile was stored. If
     * careService is unset, the resulting NullPointerException falls into the generic catch as
     * INCOMPLETE_DATA.
     */
    public ApiError getPatient(CareSourceAuth auth, final CareSourceListener careSourceCallback) throws HxException, IOException, InterruptedIOException {
        api.getDataManager();

        try {
            String bearer = "Bearer " + auth.getAccess_token();
            auth.getPatient();
            Get getPatientGet = new Get(HxServices.INSTANCE.getApi());
            // A base of B yields B/v1/Patient; the same path is rebuilt for the retry.
            String url = careService.getBase() + "/v1/Patient";
            HashMap<String, String> parameters = new HashMap<String, String>();
            HashMap<String, String> headers = new HashMap<String, String>();
            parameters.put("Content-Type", "application/json");
            parameters.put("charset", "UTF-8");
            headers.put("Authorization", bearer);

            Pair<Integer, String> response = getPatientGet.execute(url, parameters, headers);

            PatientProfile patientProfile = null;
            if (response.getFirst() == 200) {
                patientProfile = new Gson().fromJson(response.getSecond(), PatientProfile.class);
                Log.d(TAG, "patientProfile " + patientProfile.getId());
                api.getDataManager().getCareSourceDataManager().getDataWrapper().setUserInfo(patientProfile);
            } else if (response.getFirst() == 401 || response.getFirst() == 403) {
                // Token rejected: refresh it and retry the request once
                Pair<Integer, String> reAuthresponse = HxServices.INSTANCE.getApi().getCareSourceApi().reAuth(auth);
                if (reAuthresponse.getFirst() == 200) {
                    // Only the access token, refresh token and expiry are copied from the refresh
                    // response, so other fields of the caller's auth keep their values.
                    CareSourceAuth tempAuth = new Gson().fromJson(reAuthresponse.getSecond(), CareSourceAuth.class);
                    auth.setAccess_token(tempAuth.getAccess_token());
                    auth.setRefresh_token(tempAuth.getRefresh_token());
                    auth.setExpires_in(tempAuth.getExpires_in());
                    // The caller's auth is changed in place and flagged as updated, so its holder
                    // sees the new tokens.
                    auth.setUpdated(true);
                    bearer = "Bearer " + auth.getAccess_token();
                    getPatientGet = new Get(HxServices.INSTANCE.getApi());
                    url = careService.getBase() +  "/v1/Patient";
                    headers = new HashMap<String, String>();
                    parameters = new HashMap<String, String>();
                    parameters.put("Content-Type", "application/json");
                    parameters.put("charset", "UTF-8");
                    headers.put("Authorization", bearer);
                    // There is exactly one retry; any status but 200 here ends in INCOMPLETE_DATA
                    // rather than another refresh.
                    response = getPatientGet.execute(url, parameters, headers);

                    if (response.getFirst() == 200) {
                        patientProfile = new Gson().fromJson(response.getSecond(), PatientProfile.class);
                        api.getDataManager().getCareSourceDataManager().getDataWrapper().setUserInfo(patientProfile);
                    } else {
                        return new ApiError(ApiError.INCOMPLETE_DATA, "Server did not get all your records properly, please try again ");
                    }

                } else {
                    // A failed refresh discards the stored caresource_auth_info for this user
                    // before throwing; the HxException is caught just below and returned as
                    // USER_MUST_REAUTHENTICATE.
                    api.getSharedPreferencesUtilsKeys().removeAuth(api.getUserid(), "caresource_auth_info");
                    throw new HxException(-4, "reauth required");
                }

            } else {
                // Any first status other than 200, 401 or 403, such as 500, is reported as needing
                // reauthentication without a retry.
                return new ApiError(ApiError.USER_MUST_REAUTHENTICATE, "reauth required");
            }
        }catch (HxException ex){
            return new ApiError(ApiError.USER_MUST_REAUTHENTICATE, "reauth required");
        }
        catch (Exception e){
            return new ApiError(ApiError.INCOMPLETE_DATA, "Server did not get all your records properly, please try again " + e.getMessage());
        }


        // Reached only after a 200 on the first or the retried request, with the profile already
        // stored.
        return null;
    }

    /**
     * Returns the url of the first link whose relation is next in any letter case, e.g. NEXT, or
     * null when none matches.
     */
    private String getNextUrlFromLink(List<Link> links) {
        for (Link link : links) {
            if (link.relation.equalsIgnoreCase("next")) {
                return link.url;
            }
        }
        return null;
    }

    /**
     * Returns the absolute path of a Downloads file whose lowercased name starts with
     * va_labs_mock_ and ends with .json, so VA_Labs_Mock_1.JSON matches. It returns null if the
     * directory is missing or nothing matches; listFiles gives no order, so with several matches
     * the chosen one is not fixed.
     */
    private String getMockFile() {
        String root = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getPath();

        File myDir = new File(root);
        if (myDir.isDirectory()) {
            File downloadsDir = new File(root);
            File[] files = downloadsDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.toLowerCase().endsWith(".json") && name.toLowerCase().indexOf("va_labs_mock_") == 0;
                }
            });
            if (files != null &&  files.length > 0) {
                if(files.length > 0) {
                    return files[0].getAbsolutePath();
                }
            }
        }
        return null;
    }


    /**
     * Copies the file in 1024-byte chunks until read returns -1, so a 2500-byte file takes reads
     * of 1024, 1024 and 452. It decodes with the platform default charset, returns null on any
     * exception, and closes both streams in finally.
     */
    private String readMockJson(File filename) {
        InputStream input = null;
        ByteArrayOutputStream output = null;
        try {
            input = new FileInputStream(filename);
            output = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = input.read(buffer);
            while (len != -1) {
                output.write(buffer, 0, len);
                len = input.read(buffer);
            }
            return new String(output.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (IOException iOException) {
                iOException.printStackTrace();
            }
        }
    }


    /**
     * Reads the mock file as UTF-8. When no mock file exists, null is returned. available() is
     * used as the file size and a single read fills the buffer.
     */
    public String loadFromExternalStorage()
    {
        new Utils();
        String externalStoragePath = getMockFile();
        if (externalStoragePath == null) {
            return null;
        }

        try
        {
            InputStream is = new FileInputStream(new File(externalStoragePath));
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            return new String(buffer,"UTF-8");
        }
        catch(IOException e)
        {
            // An I/O failure returns null, the same value as when no mock file exists, so callers
            // cannot tell the two apart.
            e.printStackTrace();
            return null;
        }
    }

    public void setCareService(CareService careService) {
        this.careService = careService;
    }

}
