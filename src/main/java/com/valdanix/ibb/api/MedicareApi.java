/*
 * Downloads a Medicare beneficiary's claim records from the Medicare web API, and checks for or
 * deletes the record files stored on the device. getMedicareRecords authenticates with a bearer
 * token, looks up the patient, then pages through explanation-of-benefit bundles and hands the
 * results to the Medicare data wrapper reached through Api. getMedicareSupportRecords pages the
 * same way, but first refreshes the token when userinfo is refused. It then scrubs each page with
 * deidentify and uploads it as a numbered chunk of one support transaction. Both return null on
 * success and otherwise an ApiError describing the first failure.
 */
package com.valdanix.ibb.api;

import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.valdanix.android.hxservices.Get;
import com.valdanix.android.hxservices.HxServices;
import com.valdanix.android.hxservices.PostForm;
import com.valdanix.android.hxservices.public_models.Transaction;
import com.valdanix.android.hxservices.public_models.medicare.MedicareAuth;
import com.valdanix.ibb.api.models.ApiError;
import com.valdanix.ibb.api.models.eob.Bundle;
import com.valdanix.ibb.api.models.eob.CareTeam;
import com.valdanix.ibb.api.models.eob.Entry;
import com.valdanix.ibb.api.models.eob.Item;
import com.valdanix.ibb.api.models.eob.Link;
import com.valdanix.ibb.api.models.eob.MedicareProcedure;
import com.valdanix.ibb.api.models.eob.Resource;
import com.valdanix.ibb.api.models.medicare.MedicarePatient;
import com.valdanix.ibb.api.models.medicare.MedicareUserInfo;
import com.valdanix.ibb.common.MedicareActivityHelper;
import com.valdanix.ibb.models.UserProfile;
import com.valdanix.ibb.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.random.Random;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class MedicareApi {

    private static String TAG = "MedicareApi";

    private boolean dev = false;
    private final Api api;
    private SharedPreferencesUtils sharedPreferencesUtils;

    public MedicareApi(Api api) {
        this.api = api;
        sharedPreferencesUtils = api.getSharedPreferencesUtils();
        dev = false;
    }

    /**
     * Makes its requests in a fixed order: userinfo, Patient, the first ExplanationOfBenefit page,
     * then each next page. It reports progress through listener. The bundle list goes into the
     * data wrapper only after every page has arrived, so a failure partway leaves the wrapper's
     * previous bundle list in place. User info and patient are stored earlier, as soon as they are
     * known.
     */
    public ApiError getMedicareRecords(MedicareAuth auth, MedicareActivityHelper.MedicareListener listener) throws InterruptedIOException, IOException, InterruptedException {
        String result;
        String BEARER = "Bearer " + auth.getAccess_token();
        MedicareUserInfo userInfo;

        // Each stage builds a new Get from the shared HxServices client, except the next-page
        // loop, which reuses the Get created for the first page.
        Get get = new Get(HxServices.INSTANCE.getApi());

        HashMap<String, String> payload = new HashMap<>();
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("charset", "UTF-8");
        headers.put("Authorization", BEARER);

        // The payload starts empty here. The same map later carries the first page's query
        // parameters.
        Pair<Integer, String> resp = get.execute("https://api.bluebutton.cms.gov/v1/connect/userinfo",payload, headers);

        // Only 401 and 403 count as auth failures, and they remove this user's stored Medicare
        // auth so that the next attempt must sign in again. Any other status, 200 or not, falls
        // through and its body is parsed as user info.
        if (resp.getFirst() != 200 && (resp.getFirst() == 401 || resp.getFirst() == 403)) {
            api.getSharedPreferencesUtilsKeys().removeAuth(api.getUserid(), "key_medicare_auth");
            return new ApiError(resp.getFirst(), "Unauthorized");
        } else {
            result = resp.getSecond();

            Gson gson = new Gson();
            // A body that parses to null, or to user info without a patient id, yields
            // PATIENT_NOT_FOUND. Otherwise the user info is stored at once, because the patient id
            // is read back from the wrapper below.
            userInfo = gson.fromJson(result, MedicareUserInfo.class);
            if (userInfo != null) {
                if (userInfo.getPatient() != null) {
                    api.getDataManager()
                            .getMedicareManager()
                            .getDataWrapper()
                            .setUserInfo(userInfo);
                } else {
                    return new ApiError(ApiError.PATIENT_NOT_FOUND, "User account not found or password incorrect");
                }
            } else {
                return new ApiError(ApiError.PATIENT_NOT_FOUND, "User account not found or password incorrect");
            }
        }

        String patientId = api.getDataManager().getMedicareManager().getDataWrapper().getUserInfo().getPatient();

        get = new Get(HxServices.INSTANCE.getApi());
        resp = get.execute("https://api.bluebutton.cms.gov/v1/fhir/Patient/"+patientId, payload, headers);
        // Any non-200 status here, including 401, is reported as PATIENT_NOT_FOUND, and the stored
        // auth is left alone.
        if (resp.getFirst() != 200)
            return new ApiError(ApiError.PATIENT_NOT_FOUND, "User account not found or password incorrect");

        result = resp.getSecond();
        Gson gson = new Gson();
        MedicarePatient userPatient = gson.fromJson(result, MedicarePatient.class);

        listener.updateProgress("Getting Patient Data");
        api.getDataManager().getMedicareManager().getDataWrapper().setPatient(userPatient);

        List<Bundle> bundleList = new ArrayList<>();

        String nextUrl = null;
        // page is the number of the page about to be fetched and is used only in progress text.
        int page = 1;
        boolean done = false;

        listener.updateProgress("Parsing Patient Record");

        get = new Get(HxServices.INSTANCE.getApi());
        // The first request asks for 50 entries starting at index 0. Later pages follow the
        // server's next link instead.
        payload.put("_count", "50");
        payload.put("patient_id", userInfo.getPatient());
        payload.put("startIndex", "0");

        resp = get.execute("https://api.bluebutton.cms.gov/v1/fhir/ExplanationOfBenefit/", payload, headers);
        if (resp.getFirst() != 200) {
            if (resp.getFirst() == 401 || resp.getFirst() == 403) {
                api.getSharedPreferencesUtilsKeys().removeAuth(api.getUserid(), "key_medicare_auth");
                return new ApiError(resp.getFirst(), "Unauthorized");
            }
            return new ApiError(ApiError.INCOMPLETE_DATA, "Server did not get all your records properly, please try again");
        }
        result = resp.getSecond();
        gson = new Gson();
        Bundle bundle = gson.fromJson(result, Bundle.class);
        bundleList.add(bundle);
        int total = bundle.total;
        // Paging rule: a page whose only link is "self" is the last page. With two or more links,
        // the "next" link, if there is one, becomes nextUrl. With no links, or one link that is
        // not "self", nextUrl stays null and the loop below stops on its first pass.
        if (bundle.link != null && bundle.link.size()==1 && bundle.link.get(0).relation.equals("self"))
            done=true;
        else if (bundle.link != null && bundle.link.size()>1)
            nextUrl = getNextUrlFromLink(bundle.link);

        page++;
        // Used only for progress text. Example: total 120 gives 120/50 + 1 = 3, so the first pass
        // of the loop shows "2 of 3".
        int pages = total/50 + 1;

        // Each pass fetches one next-page URL. If a fetched page has no "next" link, nextUrl
        // becomes null and the following pass ends the loop.
        do {
            if (nextUrl == null)
                done = true;
            else {
                listener.updateProgress("Downloading medical history "+page+" of "+pages);

                // the next-page URL already carries the query parameters
                payload.remove("_count");
                payload.remove("patient_id");
                payload.remove("startIndex");
                resp = get.execute(nextUrl, payload, headers);
                // Errors inside the loop are handled the same way as on the first page: 401 or 403
                // clears the stored auth, and anything else returns INCOMPLETE_DATA, discarding
                // the pages already collected.
                if (resp.getFirst() != 200) {
                    if (resp.getFirst() == 401 || resp.getFirst() == 403) {
                        api.getSharedPreferencesUtilsKeys().removeAuth(api.getUserid(), "key_medicare_auth");
                        return new ApiError(resp.getFirst(), "Unauthorized");
                    }
                    return new ApiError(ApiError.INCOMPLETE_DATA, "Server did not get all your records properly, please try again");
                }
                result = resp.getSecond();
                gson = new Gson();
                bundle = gson.fromJson(result, Bundle.class);
                bundleList.add(bundle);
                if(bundle.link != null && bundle.link.size() == 1 && bundle.link.get(0).relation.equals("self")) {
                    done = true;
                }
                else if(bundle.link != null && bundle.link.size()>1)
                        nextUrl = getNextUrlFromLink(bundle.link);
                else
                    nextUrl = null;
                page++;
            }
        } while (!done);

        listener.updateProgress("Processing information...");
        api.getDataManager()
                .getMedicareManager()
                .getDataWrapper()
                .setUserInfo(userInfo);
        api.getDataManager()
                .getMedicareManager()
                .getDataWrapper()
                .setBundleList(bundleList);

        // null tells the caller that every page was stored; every failure above returns an
        // ApiError instead.
        return null;
    }

    /**
     * For each user profile that has a folder under the app files directory, deletes the .enc2 and
     * .enc Medicare record files if they exist. Any exception is logged and swallowed, so profiles
     * after the failing one are not visited and the caller gets no sign of the failure.
     */
    public void deleteMedicareRecords() {

        try {
            List<UserProfile> userProfiles = api.getProfiles().getUserProfiles();
            for (UserProfile userProfile : userProfiles) {
                File file = new File(api.getFilesDir(), userProfile.getProfileId());
                if (!file.exists()) continue;
                File medicareFile2 = new File(file, "/my_records/medicare_records.enc2");
                if (medicareFile2.exists()) {
                    medicareFile2.delete();
                }
                File medicareFile = new File(file, "/my_records/medicare_records.enc");
                if (medicareFile.exists()) {
                    medicareFile.delete();
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "e="+e.getMessage());
        }
    }

    /**
     * Returns true as soon as any profile folder holds either record file, checking .enc2 before
     * .enc. Returns false when none do, or when listing profiles or checking a file throws.
     */
    public boolean hasMedicareRecords() {
        try {
            List<UserProfile> userProfiles = api.getProfiles().getUserProfiles();
            for (UserProfile userProfile : userProfiles) {
                File file = new File(api.getFilesDir(), userProfile.getProfileId());
                if (!file.exists()) continue;
                File medicareFile2 = new File(file, "/my_records/medicare_records.enc2");
                if (medicareFile2.exists()) return true;
                File medicareFile = new File(file, "/my_records/medicare_records.enc");
                if (medicareFile.exists()) return true;
            }
        } catch (Exception e) {
            Log.d(TAG, "e="+e.getMessage());
        }
        return false;
    }

    /**
     * Callbacks for the support upload: progress text, the finished transaction, and an error
     * status with its message.
     */
    public interface SupportListener {
        void updateProgress(String s);
        void onComplete(Transaction transaction);
        void onError(Integer status, String message);

    }

    /**
     * Downloads the same bundles as getMedicareRecords, but keeps none of them in the data
     * wrapper. Each page is altered by deidentify, turned back into JSON and uploaded as one chunk
     * of a single transaction. listener.onComplete receives that transaction after endTransaction.
     * The finally block clears support mode on every exit, including early error returns and
     * exceptions.
     */
    public ApiError getMedicareSupportRecords(MedicareAuth auth, SupportListener listener)
            throws Exception, InterruptedIOException, IOException {

        try {

            String result;
            String BEARER = "Bearer " + auth.getAccess_token();
            MedicareUserInfo userInfo;
            Get get;
            Gson gson;

            get = new Get(HxServices.INSTANCE.getApi());

            HashMap<String, String> payload = new HashMap<>();
            HashMap<String, String> headers = new HashMap<>();
            payload.put("Content-Type", "application/json");
            payload.put("charset", "UTF-8");
            headers.put("Authorization", BEARER);

            Pair<Integer, String> resp = get.execute("https://api.bluebutton.cms.gov/v1/connect/userinfo", payload, headers);

            // Any non-200 status, not only 401 or 403, leads to exactly one refresh attempt. If
            // the token request or the retried userinfo call fails, USER_MUST_REAUTHENTICATE is
            // returned.
            if (resp.getFirst() != 200) {
                // access token rejected: refresh it and retry
                String credentialsEncoded = "YOUR_MEDICARE_CLIENT_ID" + ":" + "YOUR_MEDICARE_CLIENT_SECRET";
                // Base64.NO_WRAP keeps the encoded text on one line for the AUTH_HEADER sent
                // below.
                credentialsEncoded = Base64.encodeToString(credentialsEncoded.getBytes(), android.util.Base64.NO_WRAP);

                String AUTH_HEADER = "Basic " + credentialsEncoded;
                PostForm postForm = new PostForm(HxServices.INSTANCE.getApi());

                HashMap<String, String> headers2 = new HashMap<>();
                HashMap<String, String> headers3 = new HashMap<>();
                // headers2 is sent as the form body, headers3 as the request headers.
                headers2.put("grant_type", "refresh_token");
                headers2.put("refresh_token", auth.getRefresh_token());
                headers2.put("scope", auth.getScope());
                headers3.put("Authorization", AUTH_HEADER);

                // Requests a new token from the stored refresh token and scope, authenticated by
                // the client credentials in the Basic header.
                Pair<Integer, String> resp2 = postForm.execute("https://api.bluebutton.cms.gov/v1/o/token", null, headers3, headers2);

                if (resp2.getFirst() != 200) {
                    return new ApiError(ApiError.USER_MUST_REAUTHENTICATE, "Auth failure");
                }
                result = resp2.getSecond();

                gson = new Gson();
                MedicareAuth newAuth = gson.fromJson(result, MedicareAuth.class);

                // The new auth is saved through storeMedicareAuth with the app's AES encrypter
                // before it is used, so later sessions start from the new tokens even if this
                // download fails.
                api.getSharedPreferencesUtilsKeys().storeMedicareAuth(api.getUserid(), api.getAesEncrypter(), newAuth);

                headers.remove("Authorization");
                headers.put("Authorization", "Bearer " + newAuth.getAccess_token());

                // Retries userinfo with the same Get and payload, now carrying the new bearer.
                resp2 = get.execute("https://api.bluebutton.cms.gov/v1/connect/userinfo", payload, headers);

                if (resp2.getFirst() != 200) {
                    return new ApiError(ApiError.USER_MUST_REAUTHENTICATE, "Auth failure");
                }
                result = resp2.getSecond();
                gson = new Gson();
                userInfo = gson.fromJson(result, MedicareUserInfo.class);
            }
            else {
                result = resp.getSecond();

                gson = new Gson();
                userInfo = gson.fromJson(result, MedicareUserInfo.class);
            }
        // Same patient check as in getMedicareRecords: null user info or a missing patient id
        // gives PATIENT_NOT_FOUND.
        if (userInfo != null) {
            if (userInfo.getPatient() == null) {
                return new ApiError(ApiError.PATIENT_NOT_FOUND, "User account not found or password incorrect");
            }
        } else {
            return new ApiError(ApiError.PATIENT_NOT_FOUND, "User account not found or password incorrect");
        }

        // The patient id is read from the data wrapper, not from the userInfo parsed above. The
        // wrapper must therefore already hold user info, as getMedicareRecords stores it; if
        // getUserInfo returns null, this line throws.
        String patientId = api.getDataManager().getMedicareManager().getDataWrapper().getUserInfo().getPatient();
        // This uses the refreshed access token when one was obtained above.
        String bearer = headers.get("Authorization");

        get = new Get(HxServices.INSTANCE.getApi());
        HashMap<String, String> headers2 = new HashMap<>();
        HashMap<String, String> headers3 = new HashMap<>();
        headers2.put("Content-Type", "application/json");
        headers2.put("charset", "UTF-8");
        headers3.put("Authorization", bearer);

        resp = get.execute("https://api.bluebutton.cms.gov/v1/connect/userinfo", headers2, headers3);
        if (resp.getFirst() != 200)
            return new ApiError(ApiError.PATIENT_NOT_FOUND, "Could not find Patient");

        result = resp.getSecond();
        gson = new Gson();
        MedicarePatient userPatient = gson.fromJson(result, MedicarePatient.class);

        listener.updateProgress("Getting Patient Info");

            String nextUrl = null;
            int page = 1;
            int chunkNumber = 1;
            boolean done = false;

            listener.updateProgress("Downloading medical history ");
            // Support mode is switched on before the transaction starts, and the finally block
            // switches it off again.
            HxServices.INSTANCE.getApi().setSupport();
            Transaction txn = HxServices.INSTANCE.getApi().startTransaction();

            // The first page's query parameters go into headers3, the map passed third to execute,
            // next to Authorization. They are removed before the next-page requests.
            headers3.put("_count", "50");
            headers3.put("patient_id", patientId);
            headers3.put("startIndex", "0");

            resp = get.execute("https://api.bluebutton.cms.gov/v1/fhir/ExplanationOfBenefit/", headers2, headers3);
            // A failed page, including 401 or 403, returns INCOMPLETE_DATA; unlike
            // getMedicareRecords, this method keeps the stored auth.
            if (resp.getFirst() != 200) {
                return new ApiError(ApiError.INCOMPLETE_DATA, "Server did not get all your records properly, please try again");
            }

            result = resp.getSecond();
            gson = new Gson();
            Bundle bundle = gson.fromJson(result, Bundle.class);
            int total = bundle.total;
            // deidentify edits the bundle in place, and toJson then produces the altered JSON that
            // is uploaded as chunk 1.
            deidentify(bundle);
            result = gson.toJson(bundle, Bundle.class);

            HxServices.INSTANCE.getApi().uploadChunk(txn.getTxid(), result, chunkNumber, HxServices.ChunkType.CT_MEDICARE_EOB);

            if (bundle.link != null && bundle.link.size() == 1 && bundle.link.get(0).relation.equals("self"))
                done = true;
            else if (bundle.link != null && bundle.link.size() > 1)
                nextUrl = getNextUrlFromLink(bundle.link);

            page++;

            // Progress text only. Example: total 230 gives 230/50 + 1 = 5 pages.
            int pages = total / 50 + 1;

            do {
                if (nextUrl == null)
                    done = true;
                else {
                    listener.updateProgress("Downloading medical history " + page + " of " + pages);

                    if (headers3.containsKey("_count"))
                        headers3.remove("_count");
                    if (headers3.containsKey("patient_id"))
                        headers3.remove("patient_id");
                    if (headers3.containsKey("startIndex"))
                        headers3.remove("startIndex");
                    resp = get.execute(nextUrl, headers2, headers3);
                    if (resp.getFirst() != 200) {
                        return new ApiError(ApiError.INCOMPLETE_DATA, "Server did not get all your records properly, please try again");
                    }
                    result = resp.getSecond();
                    gson = new Gson();
                    bundle = gson.fromJson(result, Bundle.class);
                    deidentify(bundle);
                    result = gson.toJson(bundle, Bundle.class);

                    // The pre-increment keeps chunk numbers consecutive. Three pages upload chunks
                    // 1, 2 and 3, and chunkNumber ends at 3.
                    HxServices.INSTANCE.getApi().uploadChunk(txn.getTxid(), result, ++chunkNumber, HxServices.ChunkType.CT_MEDICARE_EOB);

                    if (bundle.link != null && bundle.link.size() == 1 && bundle.link.get(0).relation.equals("self"))
                        done = true;
                    else if (bundle.link != null && bundle.link.size() > 1)
                        nextUrl = getNextUrlFromLink(bundle.link);
                    else
                        nextUrl = null;

                    page++;
                }
            } while (!done);

            listener.updateProgress("Processing information...");
            // The last chunk number passed here equals the number of chunks uploaded.
            HxServices.INSTANCE.getApi().endTransaction(txn.getTxid(), chunkNumber);
            listener.onComplete(txn);

        }
        finally {
            // end support session
            HxServices.INSTANCE.getApi().removeSupport();
        }
        return null;
    }


    // Shifts all dates by one random offset and masks patient and provider identifiers
    private void deidentify(Bundle bundle) {
        // A new offset is drawn on every call, so each downloaded page is shifted by its own
        // amount. DateTime.plus(long) adds milliseconds. The bounds 10,000,000,000 and
        // 90,000,000,000 ms are about 116 and 1,042 days, so dates move forward by roughly four
        // months up to just under three years.
        Random r = Random.Default;
        Long shift = r.nextLong(10000000000L, 90000000000L);
        // Shifted values are printed as a date only, so any time part in the input is dropped.
        // Example: a midnight date plus 10,000,000,000 ms, which is 115 days and about 18 hours,
        // prints as the date 115 days later.
        DateTimeFormatter formatterFull = DateTimeFormat.forPattern("yyyy-MM-dd");

        // A bundle without entries is left unchanged.
        if (bundle.entry == null)
            return;
        for (com.valdanix.ibb.api.models.eob.Entry  e : bundle.entry) {

            Resource r2 = e.resource;
            // Both ends of each period get the same shift, so the length of the period is kept.
            if (r2.billablePeriod != null) {
                DateTime dt = DateTime.parse(r2.billablePeriod.start);
                dt = dt.plus(shift);
                r2.billablePeriod.start = formatterFull.print(dt);
                dt = DateTime.parse(r2.billablePeriod.end);
                dt = dt.plus(shift);
                r2.billablePeriod.end = formatterFull.print(dt);
            }
            // The item list is null-checked, like procedure and careTeam.
            if (e.resource.item != null)
            for (com.valdanix.ibb.api.models.eob.Item item : e.resource.item) {
                if (item.servicedDate != null) {
                    DateTime dt = DateTime.parse(item.servicedDate);
                    dt = dt.plus(shift);
                    item.servicedDate = formatterFull.print(dt);
                }
                if (item.servicedPeriod != null) {
                    DateTime dt = DateTime.parse(item.servicedPeriod.end);
                    dt = dt.plus(shift);
                    item.servicedPeriod.end = formatterFull.print(dt);
                    dt = DateTime.parse(item.servicedPeriod.start);
                    dt = dt.plus(shift);
                    item.servicedPeriod.start = formatterFull.print(dt);
                }
            }
            if (r2.procedure != null) {
                for (MedicareProcedure p : r2.procedure) {
                    DateTime dt = DateTime.parse(p.date);
                    dt = dt.plus(shift);
                    p.date = formatterFull.print(dt);
                }
            }
            // Only the identifier's value field is overwritten, and every facility and care-team
            // provider gets the same fixed string.
            if (r2.facility != null)
                if (r2.facility.identifier!= null)
                    r2.facility.identifier.value = "9999999999";

            if (r2.careTeam != null) {
                for (CareTeam ct : r2.careTeam) {
                    if (ct.provider != null)
                        if (ct.provider.identifier != null) {

                            ct.provider.identifier.value = "9999999999";
                        }
                }
            }
            // Gson leaves out null fields by default, so the patient reference is absent from the
            // uploaded JSON.
            r2.patient = null;
        }
    }

    /**
     * Returns the url of the first link whose relation is "next", compared ignoring case, or null
     * when there is none. A null result ends paging in both download loops.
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

    /**
     * Reads the file at the path given by Utils.getEob() as UTF-8 text. The buffer is sized by
     * available() and filled by one read call. Any IOException, including a missing file, prints a
     * stack trace and returns null.
     */
    public String loadFromExternalStorage() {

        try {
            Utils utils = new Utils();
            String path = utils.getEob();
            InputStream inputStream=new FileInputStream(new File(path));
            //buffer the file
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            //return a string;
            return new String(buffer,"UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Uses the same single-read approach as loadFromExternalStorage, but for a given file.
     */
    private String loadFromInternalStorage(File file) {

        try {
            InputStream inputStream=new FileInputStream(file);
            //buffer the file
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            //return a string;
            return new String(buffer,"UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies the file in 1024-byte blocks until read returns -1, so the whole file is read
     * whatever its size. The bytes are decoded with the platform default charset through
     * ByteArrayOutputStream.toString(). Both streams are closed in finally, also after an
     * IOException, and in that case null is returned.
     */
    private String loadFromInternalStorage2(File file) {
        InputStream is = null;
        ByteArrayOutputStream os = null;

        try{
            is=new FileInputStream(file);
            os=new ByteArrayOutputStream();

            byte[] buffer=new byte[1024];

            int read=is.read(buffer);
            while(read!=-1){
                os.write(buffer,0,read);

                read=is.read(buffer);
            }

            return os.toString();
        }
        catch (IOException e1){
            e1.printStackTrace();
        }
        finally {
            try{
                if(is!=null)
                    is.close();
                if(os!=null)
                    os.close();
            }catch (Exception e2){
                e2.printStackTrace();
            }
        }

        return null;
    }


}
