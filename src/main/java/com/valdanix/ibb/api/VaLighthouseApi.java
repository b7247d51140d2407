/*
 * Downloads a patient's health records from a remote REST service that returns results in pages,
 * and hands them to the data manager's wrapper. Each list fetch sends a first request with
 * patient, page and _count parameters and a Bearer header. If the status is not 200, it calls
 * AuthUtils.checkAndReAuth once and retries. It then follows "next" links page by page, pausing
 * 1.2 seconds after most pages, stores the collected pages through a wrapper setter and returns
 * null, or returns an ApiError when a retry fails. setCareService must run first because each
 * first request URL is built from careService.getBase(); two helpers also load a mock JSON file
 * from the Downloads folder.
 */
package com.valdanix.ibb.api;

import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdanix.android.hxservices.Get;
import com.valdanix.android.hxservices.HxServices;
import com.valdanix.android.hxservices.public_models.CareService;
import com.valdanix.android.hxservices.public_models.HxException;
import com.valdanix.ibb.AuthUtils;
import com.valdanix.ibb.api.models.ApiError;
import com.valdanix.ibb.api.models.eob.Link;
import com.valdanix.ibb.api.models.fhirdstu2.AllergyIntoleranceRecord;
import com.valdanix.ibb.api.models.fhirdstu2.ConditionRecord;
import com.valdanix.ibb.api.models.fhirdstu2.ImmunizationRecommendationRecord;
import com.valdanix.ibb.api.models.fhirdstu2.MedicationOrderRestPagingData;
import com.valdanix.ibb.api.models.fhirdstu2.MedicationStatementRestPagingData;
import com.valdanix.ibb.api.models.fhirdstu2.PatientProfile;
import com.valdanix.ibb.api.models.va_lighthouse.VaAuthInfo;
import com.valdanix.ibb.common.VaLighthouseListener;
import com.valdanix.ibb.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;

/**
 * One instance holds the shared Api and the CareService, and every fetch method reads both. The
 * fetch methods share no other state between calls, so each one rebuilds its own token string,
 * headers and page list.
 */
public class VaLighthouseApi {
    /**
     * Supplies tracing, the data manager that receives results, the current user id and the key
     * store from which saved auth is removed after a failed retry.
     */
    private final Api api;
    private static String TAG = "VaLighthouseApi";
    private SharedPreferencesUtils sharedPreferencesUtils;
    /**
     * Stays null until setCareService is called; a fetch before that throws NullPointerException
     * while building its URL.
     */
    private CareService careService = null;

    public VaLighthouseApi(Api api) {
        this.api = api;
        sharedPreferencesUtils = api.getSharedPreferencesUtils() ;
    }

    //=================================START CONDITIONS=================================
    public ApiError getConditions(VaAuthInfo authInfo, VaLighthouseListener listener) throws HxException, InterruptedIOException, IOException {
        api.getDataManager();
        // The token is read once here and rebuilt only after a re-auth call, so later pages keep
        // using whichever token was current last.
        String authString="Bearer " + authInfo.getAccessToken();
        List<ConditionRecord> records=new ArrayList<>();
        // The page size goes out as _count and also divides the server total to estimate pages for
        // the progress text; a value of 0 would make that division throw ArithmeticException.
        int limit=HxServices.INSTANCE.getVaApi().getClientInfo().get_count();

        api.trace(TAG,"calling api.getVaService.getConditions()");
        // This one Get helper sends the first request, the retry and every following page.
        Get get = new Get(HxServices.INSTANCE.getApi());
        String url=careService.getBase()+"/Condition";
        HashMap<String, String> params = new HashMap<>();
        HashMap<String, String> headers = new HashMap<>();

        headers.put("Content-Type", "application/json");
        headers.put("charset", "UTF-8");

        // Only the first request carries these parameters; later pages are fetched through the
        // server's next links instead.
        params.put("patient", authInfo.getPatient());
        params.put("page", "1");
        params.put("_count", limit + "");
        //those calls need Authorization
        headers.put("Authorization", authString);

        // execute returns the HTTP status paired with the response body; only status 200 counts as
        // success anywhere in this class.
        Pair<Integer, String> serverResponse = get.execute(url, params, headers);
        ConditionRecord pagingData=null;
        int records_left=0;
        api.trace(TAG, "authInfo testing response");
        if (serverResponse.getFirst()==200) {
            api.trace(TAG, "success");

            pagingData = new Gson().fromJson(serverResponse.getSecond(), ConditionRecord.class);
            records.add(pagingData);
            // The total reported by the server is used only to show the page count in the progress
            // text.
            records_left=pagingData.total;
        } else {
            int code = serverResponse.getFirst();
            api.trace(TAG, "failed code="+code);
            // Any non-200 status goes to checkAndReAuth, which works on authInfo; the Bearer
            // header is then rebuilt from authInfo's current token and the same request is sent
            // once more.
            new AuthUtils(api).checkAndReAuth(authInfo, code,careService);

            authString="Bearer " + authInfo.getAccessToken();

            headers.remove("Authorization");
            headers.put("Authorization", authString);

            serverResponse = get.execute(url, params, headers);
            if (serverResponse.getFirst() != 200) {
                int code2 = serverResponse.getFirst();
                api.trace(TAG, "reauth failed code="+code2);
                // A second failure clears the saved auth for this user so the next attempt asks
                // for a login again, and nothing fetched so far is stored.
                api.getSharedPreferencesUtilsKeys().removeAuth(api.getUserid(),"va_auth_info");
                return new ApiError(ApiError.USER_MUST_REAUTHENTICATE, "Please close this dialog and press the VA row again in the Update Records screen. You will be prompted for your username and password again. It is possible the VA is currently experiencing problems.");
            }
            api.trace(TAG, "reauth worked, was successful");
            // The pause follows only the retried first page here; the first-try success path above
            // goes straight to parsing.
            sleep();//sleep here to avoid deluge

            pagingData = new Gson().fromJson(serverResponse.getSecond(), ConditionRecord.class);
            records.add(pagingData);
            records_left=pagingData.total;
        }
        String nextUrl=null;
        // Paging rule: exactly one link with relation "self" means a single page; more than one
        // link means look for a "next" relation; a null list or a single non-self link leaves
        // nextUrl null. getNextUrlFromLink can also return null, and any null nextUrl ends the
        // loop on its first pass.
        if(pagingData.link!=null && pagingData.link.size()==1 && pagingData.link.get(0).relation.equals("self")){
            //done. we got all the pages
        }else  if(pagingData.link!=null && pagingData.link.size()>1){
            nextUrl=getNextUrlFromLink(pagingData.link);
        }
        boolean done=false;
        int page=2;
        // Example: a total of 45 with a limit of 20 gives 45/20 = 2, plus 1, so progress reads
        // "page 2 of 3" on the first loop pass.
        int total_pages=(records_left/limit)+1;
        // Each pass fetches nextUrl, appends one page and then reads the new page's links to
        // choose the next URL. The loop ends when a page has only a self link or no next link.
        while (!done){
            // Checking at the top means a missing next link ends the loop before any further
            // request is sent.
            if(nextUrl==null){
                done=true;
                continue;
            }else{
                listener.updateProgress("Downloading conditions history "+page+" of "+total_pages);
            }
            api.trace(TAG, "downloading from link "+nextUrl);
            // Each page gets fresh maps, and the next link is requested as given, with no query
            // parameters added on the first try.
            HashMap<String, String> params2 = new HashMap<>();
            HashMap<String, String> headers2 = new HashMap<>();

            headers2.put("Content-Type", "application/json");
            headers2.put("charset", "UTF-8");
            //those calls need Authorization
            headers2.put("Authorization", authString);


            Pair<Integer, String> serverResponse2 = get.execute(nextUrl, params2, headers2);
            if (serverResponse2.getFirst() == 200) {
                api.trace(TAG, "link success");

                // The 1.2-second pause after each successful page spaces out requests to the
                // server.
                sleep();//sleep here to avoid deluge
                pagingData = new Gson().fromJson(serverResponse2.getSecond(), ConditionRecord.class);
                records.add(pagingData);
            }else{
                int code = serverResponse2.getFirst();
                api.trace(TAG, "link failed code="+code);
                // Same single-retry rule as for the first page: re-auth, rebuild the header and,
                // on this retry only, also send the patient parameter.
                new AuthUtils(api).checkAndReAuth(authInfo, serverResponse2.getFirst(),careService);
                authString="Bearer " + authInfo.getAccessToken();
                headers2.remove("Authorization");
                headers2.put("Authorization", authString);
                params2.put("patient", authInfo.getPatient());
                serverResponse2 = get.execute(nextUrl, params2, headers2);
                if(serverResponse2.getFirst()==200){
                    api.trace(TAG, "reauth success");
                    pagingData = new Gson().fromJson(serverResponse2.getSecond(), ConditionRecord.class);
                    records.add(pagingData);
                    records_left=pagingData.total;
                }else{
                    api.trace(TAG, "server requires reauth, removing the AUTH token");
                    api.getSharedPreferencesUtilsKeys().removeAuth(api.getUserid(),"va_auth_info");
                    // Returning here drops the pages collected so far, because they are stored
                    // only after the loop finishes.
                    return new ApiError(ApiError.USER_MUST_REAUTHENTICATE, "Please close this dialog and press the VA row again in the Update Records screen. You will be prompted for your username and password again. It is possible the VA is currently experiencing problems.");
                }
            }
            // The link rule is applied again to each new page; a page with only a self link stops
            // the loop even though nextUrl still holds the previous value.
            if(pagingData.link!=null && pagingData.link.size()==1 && pagingData.link.get(0).relation.equals("self")){
                //done. we got all the pages
                done=true;
            }else if(pagingData.link!=null && pagingData.link.size()>1){
                nextUrl=getNextUrlFromLink(pagingData.link);
            }else{
                nextUrl=null;
            }
            // page is only the counter shown in the progress text; the request URL comes entirely
            // from the links.
            page++;
        }


        listener.updateProgress("Processing medical conditions history...");
        // The whole list, one parsed object per response, goes to the wrapper only after the last
        // page.
        api.getDataManager().getVaLighthouseDataManager().getDataWrapper().setConditionRecords(records);
        return null;
    }
    /**
     * Blocks the calling thread for 1200 ms, so the fetch methods should not run on the UI thread.
     * An interrupt during the pause is caught and ignored, and the download carries on.
     */
    private void sleep(){
        try{
            Log.d("sleeping", "sleeping in va api");
            Thread.sleep(1200);
        }catch(Exception e){}
    }

    //=================================START IMMUNIZATIONS=========================================
    public ApiError getImmunizations(VaAuthInfo authInfo, VaLighthouseListener listener) throws HxException, InterruptedIOException, IOException {
        api.getDataManager();
        int limit=HxServices.INSTANCE.getVaApi().getClientInfo().get_count();
        String authString="Bearer " + authInfo.getAccessToken();
        List<ImmunizationRecommendationRecord> records=new ArrayList<>();
        Get get = new Get(HxServices.INSTANCE.getApi());
        String url=careService.getBase()+"/Immunization";
        HashMap<String, String> params = new HashMap<>();
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("charset", "UTF-8");
        params.put("patient", authInfo.getPatient());
        params.put("page", "1");
        params.put("_count", limit + "");
        //those calls need Authorization
        headers.put("Authorization", authString);

        // The first request uses the patient, page 1 and _count parameters like the other list
        // fetches.
        Pair<Integer, String> serverResponse = get.execute(url, params, headers);
        ImmunizationRecommendationRecord pagingData=null;
        if (serverResponse.getFirst()==200) {
            // Here the pause also follows a first-try success, before the body is parsed.
            sleep();//sleep here to avoid deluge
            pagingData = new Gson().fromJson(serverResponse.getSecond(), ImmunizationRecommendationRecord.class);
            records.add(pagingData);
        } else {
            int code = serverResponse.getFirst();
            new AuthUtils(api).checkAndReAuth(authInfo, code,careService);
            authString="Bearer " + authInfo.getAccessToken();
            headers.remove("Authorization");
            headers.put("Authorization", authString);
            serverResponse = get.execute(url, params, headers);
            if (serverResponse.getFirst() != 200) {
                int code2 = serverResponse.getFirst();
                // Returning here stores nothing, since the page list is handed to the wrapper only
                // at the end.
                return new ApiError(ApiError.INCOMPLETE_DATA, "Server did not get all your records properly, please try again ");
            }
            sleep();//sleep here to avoid deluge
            pagingData = new Gson().fromJson(serverResponse.getSecond(), ImmunizationRecommendationRecord.class);
            records.add(pagingData);
        }
        boolean done=false;
        String nextUrl=null;
        if(pagingData.link!=null && pagingData.link.size()==1 && pagingData.link.get(0).relation.equals("self")){
            //done. we got all the pages
        }else if(pagingData.link!=null && pagingData.link.size()>1){
            nextUrl=getNextUrlFromLink(pagingData.link);
        }
        int page=2;
        int total=0;
        int total_pages=(total/limit)+1;
        while (!done){
            if(nextUrl==null){
                done=true;
                continue;
            }else{
                listener.updateProgress("Downloading immunizations history "+page+" of "+total_pages);
            }
            HashMap<String, String> params2 = new HashMap<>();
            HashMap<String, String> headers2 = new HashMap<>();
            headers2.put("Content-Type", "application/json");
            headers2.put("charset", "UTF-8");
            headers2.put("Authorization", authString);
            // Later pages reuse the Get helper and the current token; the token changes only if a
            // re-auth happens below.
            Pair<Integer, String> serverResponse2 = get.execute(nextUrl, params2, headers2);
            if (serverResponse2.getFirst()==200) {
                sleep();//sleep here to avoid deluge
                pagingData = new Gson().fromJson(serverResponse2.getSecond(), ImmunizationRecommendationRecord.class);
                records.add(pagingData);
            }else{
                int code = serverResponse2.getFirst();
                // On a page failure the token is refreshed and the page is requested once more,
                // this time with the patient parameter.
                new AuthUtils(api).checkAndReAuth(authInfo, code,careService);
                authString="Bearer " + authInfo.getAccessToken();
                headers2.remove("Authorization");
                headers2.put("Authorization", authString);
                params2.put("patient", authInfo.getPatient());
                serverResponse2 = get.execute(nextUrl, params2, headers2);
                if(serverResponse2.getFirst()==200){
                    pagingData = new Gson().fromJson(serverResponse2.getSecond(), ImmunizationRecommendationRecord.class);
                    records.add(pagingData);
                }else{
                    return new ApiError(ApiError.INCOMPLETE_DATA, "Server did not get all your records properly, please try again ");
                }
            }
            // Same stop rule as above: only a self link ends the loop, and several links mean the
            // next relation is searched.
            if(pagingData.link!=null && pagingData.link.size()==1 && pagingData.link.get(0).relation.equals("self")){
                //done. we got all the pages
                done=true;
            }else if(pagingData.link!=null && pagingData.link.size()>1){
                nextUrl=getNextUrlFromLink(pagingData.link);
            }else{
                nextUrl=null;
            }
            page++;
        }


        listener.updateProgress("Processing immunizations history...");
        // Every immunization page is stored together once the loop ends.
        api.getDataManager().getVaLighthouseDataManager().getDataWrapper().setImmunizationRecommendationRecords(records);
        return null;
    }

    //=================================START ALLERGIES=============================================
    public ApiError getAllergies(VaAuthInfo authInfo, VaLighthouseListener listener) throws HxException, InterruptedIOException, IOException {
        api.getDataManager();
        int limit=HxServices.INSTANCE.getVaApi().getClientInfo().get_count();
        String authString="Bearer " + authInfo.getAccessToken();
        List<AllergyIntoleranceRecord> records=new ArrayList<>();
        //now get Allergies
        Get get = new Get(HxServices.INSTANCE.getApi());
        String url=careService.getBase()+"/AllergyIntolerance";
        HashMap<String, String> params = new HashMap<>();
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("charset", "UTF-8");
        params.put("patient", authInfo.getPatient());
        params.put("page", "1");
        params.put("_count", limit + "");
        //those calls need Authorization
        headers.put("Authorization", authString);
        Pair<Integer, String> serverResponse = get.execute(url, params, headers);

        AllergyIntoleranceRecord pagingData=null;
        if (serverResponse.getFirst()==200) {
            sleep();//sleep here to avoid deluge
            new TypeToken<ArrayList<AllergyIntoleranceRecord>>(){}.getType();
            pagingData = new Gson().fromJson(serverResponse.getSecond(), AllergyIntoleranceRecord.class);
            records.add(pagingData);
        } else {
            int code = serverResponse.getFirst();
            new AuthUtils(api).checkAndReAuth(authInfo, code,careService);
            authString="Bearer " + authInfo.getAccessToken();

            headers.remove("Authorization");
            headers.put("Authorization", authString);
            serverResponse = get.execute(url, params, headers);
            if (serverResponse.getFirst() != 200) {
                return new ApiError(ApiError.INCOMPLETE_DATA, "Server did not get all your records properly, please try again ");
            }
            sleep();//sleep here to avoid deluge
            pagingData = new Gson().fromJson(serverResponse.getSecond(), AllergyIntoleranceRecord.class);
            records.add(pagingData);
        }
        boolean done=false;
        String nextUrl=null;
        if(pagingData.link!=null && pagingData.link.size()==1 && pagingData.link.get(0).relation.equals("self")){
            //done. we got all the pages
        }else if(pagingData.link!=null && pagingData.link.size()>1){
            nextUrl=getNextUrlFromLink(pagingData.link);
        }
        int page=2;
        while (!done){
            if(nextUrl==null){
                done=true;
                // break ends the loop the same way continue does in the other methods, because
                // done is also set.
                break;
            }else{
                listener.updateProgress("Downloading allergies history "+page);//don't know total
            }
            HashMap<String, String> params2 = new HashMap<>();
            HashMap<String, String> headers2 = new HashMap<>();
            headers2.put("Content-Type", "application/json");
            headers2.put("charset", "UTF-8");
            headers2.put("Authorization", authString);
            Pair<Integer, String> serverResponse2 = get.execute(nextUrl, params2, headers2);
            if (serverResponse2.getFirst()==200) {
                sleep();//sleep here to avoid deluge
                pagingData = new Gson().fromJson(serverResponse2.getSecond(), AllergyIntoleranceRecord.class);
                records.add(pagingData);
            }else{
                int code = serverResponse2.getFirst();
                // Re-auth here also updates authString, so all later allergy pages send the
                // refreshed token.
                new AuthUtils(api).checkAndReAuth(authInfo, code,careService);
                authString="Bearer " + authInfo.getAccessToken();
                headers2.remove("Authorization");
                headers2.put("Authorization", authString);

                params2.put("patient", authInfo.getPatient());
                serverResponse2 = get.execute(nextUrl, params2, headers2);
                if(serverResponse2.getFirst()==200){
                    pagingData = new Gson().fromJson(serverResponse2.getSecond(), AllergyIntoleranceRecord.class);
                    records.add(pagingData);
                }else{
                    return new ApiError(ApiError.INCOMPLETE_DATA, "Server did not get all your records properly, please try again ");
                }
            }
            // Same link check: one self link stops, several links look for next, anything else
            // clears nextUrl.
            if(pagingData.link!=null && pagingData.link.size()==1 && pagingData.link.get(0).relation.equals("self")){
                //done. we got all the pages
                done=true;
            }else if(pagingData.link!=null && pagingData.link.size()>1){
                nextUrl=getNextUrlFromLink(pagingData.link);
            }else{
                nextUrl=null;
            }
            page++;
        }


        listener.updateProgress("Processing allergies history...");
        // The allergy pages collected across the loop are stored together here.
        api.getDataManager().getVaLighthouseDataManager().getDataWrapper().setAllergyIntoleranceRecords(records);
        return null;
    }

    //=================================START PATIENT INFO==============================================
    /**
     * Fetches the patient profile and stores it in the VA Lighthouse data wrapper.
     */
    private PatientProfile getPatient(VaAuthInfo authInfo) throws HxException {
        try {
            String authString = "Bearer " + authInfo.getAccessToken();
            api.trace("hxservices", "getting patient using access token url=/services/fhir/v0/argonaut/data-query/Patient/xxx");
            Get get = new Get(HxServices.INSTANCE.getApi());
            String authUrl = "https://api.va.gov/" + "/services/fhir/v0/argonaut/data-query" + "/Patient/" + authInfo.getPatient();
            // The profile is requested by patient id in the path under careService's base, with no
            // query parameters.
            String url = careService.getBase() + "/Patient/" + authInfo.getPatient();
            HashMap<String, String> params = new HashMap<>();
            HashMap<String, String> headers = new HashMap<>();

            headers.put("Content-Type", "application/json");
            headers.put("charset", "UTF-8");
            //those calls need Authorization
            headers.put("Authorization", authString);

            Pair<Integer, String> serverResponse = get.execute(url, params, headers);
            api.trace("hxservices", "response from /services/fhir/v0/argonaut/data-query/Patient code=" + serverResponse.getFirst());
            PatientProfile patientProfile = null;
            if (serverResponse.getFirst()==200) {
                sleep();//sleep here to avoid deluge
                patientProfile = new Gson().fromJson(serverResponse.getSecond(), PatientProfile.class);
                // patientProfile is dereferenced here, so a body that parses to null throws, and
                // the catch below turns that into the re-auth error.
                Log.d(TAG, "patientProfile " + patientProfile.getId());
                api.getDataManager().getVaLighthouseDataManager().getDataWrapper().setUserInfo(patientProfile);
            } else {
                int code = serverResponse.getFirst();
                api.trace("hxservices", "failure code=" + code);
                String msg = "Authentication failure code=" + code;
                // Only 401 and 403 lead to a re-auth and retry; any other failure status clears
                // the stored auth and throws at once.
                if (code != 401 && code != 403) {
                    api.trace("hxservices", "removing auth token telling user to re-auth");
                    api.getSharedPreferencesUtilsKeys().removeAuth(api.getUserid(),"va_auth_info");
                    // This exception is caught by the outer catch below, which clears auth again
                    // and throws a new HxException(-4), so callers see that one code for every
                    // failure.
                    throw new HxException(-4, "reauth required");
                } else {
                    api.trace("hxservices", "reauthenticating");
                    new AuthUtils(api).checkAndReAuth(authInfo, code,careService);

                    api.trace("hxservices", "calling endpoint to get patient again");
                    authString = "Bearer " + authInfo.getAccessToken();
                    headers.remove("Authorization");
                    headers.put("Authorization", authString);
                    serverResponse = get.execute(url, params, headers);
                    if (serverResponse.getFirst() == 200) {
                        api.trace("hxservices", "success getting patient after re-auth");
                        // After a successful retry, the retry's response body is parsed, stored
                        // and returned.
                        patientProfile = new Gson().fromJson(serverResponse.getSecond(), PatientProfile.class);
                        // The retried profile is stored in the wrapper the same way as a first-try
                        // success.
                        api.getDataManager().getVaLighthouseDataManager().getDataWrapper().setUserInfo(patientProfile);
                    } else {
                        api.trace("hxservices", "failure reauth. removing auth token");
                        api.getSharedPreferencesUtilsKeys().removeAuth(api.getUserid(), "va_auth_info");
                        throw new HxException(-4, "reauth required");
                    }
                }
            }
            // Reached only after a 200 from the first request or from the retry; every other path
            // has already thrown.
            return patientProfile;
        } catch (Exception e) {
            // Every exception thrown in the try block, from the request helper, from parsing or
            // from the branches above, ends here as HxException(-4, "reauth required") after the
            // saved auth is removed.
            api.getSharedPreferencesUtilsKeys().removeAuth(api.getUserid(),"va_auth_info");
            throw new HxException(-4, "reauth required");
        }
    }

    /**
     * Wraps the private fetch in the ApiError convention: null on success,
     * USER_MUST_REAUTHENTICATE when an HxException comes back. The profile is not returned; it
     * stays in the data wrapper where the private method stored it.
     */
    public ApiError getPatient(VaAuthInfo authInfo, VaLighthouseListener listener) throws HxException, IOException, InterruptedIOException {
        api.getDataManager();

        try {
            // The local result is not used further; the wrapper already holds the profile.
            PatientProfile patientProfile = getPatient(authInfo);
        } catch (HxException e) {
            api.getSharedPreferencesUtilsKeys().removeAuth(api.getUserid(),"va_auth_info");
            return new ApiError(ApiError.USER_MUST_REAUTHENTICATE, "reauth required");
        } catch (Exception  e) {
            // Any other exception gives INCOMPLETE_DATA with its message appended; both catch
            // branches clear the stored auth.
            api.getSharedPreferencesUtilsKeys().removeAuth(api.getUserid(),"va_auth_info");
            return new ApiError(ApiError.INCOMPLETE_DATA, "Server did not get all your records properly, please try again "+ e.getMessage());
        }

        return null;
    }

    //=================================START MEDICATION STATEMENT===================================
    public ApiError getMedicationStatements(VaAuthInfo authInfo, VaLighthouseListener listener) throws HxException, InterruptedIOException, IOException {
        api.getDataManager();
        int limit=HxServices.INSTANCE.getVaApi().getClientInfo().get_count();
        //=================================START MEDICATIONS===================================
        String authString="Bearer " + authInfo.getAccessToken();
        List<MedicationStatementRestPagingData> records=new ArrayList<>();
        {
            Get get = new Get(HxServices.INSTANCE.getApi());

            String url=careService.getBase()+"/MedicationStatement";
            HashMap<String, String> params = new HashMap<>();
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            headers.put("charset", "UTF-8");
            params.put("patient", authInfo.getPatient());
            params.put("page", "1");
            params.put("_count", limit + "");
            headers.put("Authorization", authString);

            Pair<Integer, String> serverResponse = get.execute(url, params, headers);
            MedicationStatementRestPagingData pagingData=null;
            int records_left=0;
            if (serverResponse.getFirst()==200) {
                sleep();//sleep here to avoid deluge
                pagingData = new Gson().fromJson(serverResponse.getSecond(), MedicationStatementRestPagingData.class);
                records.add(pagingData);
                // Example for the estimate below: a total of 10 with a limit of 25 gives 10/25 =
                // 0, plus 1, so one page is expected.
                records_left=pagingData.total;
            } else {
                int code = serverResponse.getFirst();
                new AuthUtils(api).checkAndReAuth(authInfo, code,careService);

                authString="Bearer " + authInfo.getAccessToken();

                headers.remove("Authorization");
                headers.put("Authorization", authString);
                serverResponse = get.execute(url, params, headers);
                if (serverResponse.getFirst() != 200) {
                    int code2 = serverResponse.getFirst();
                    // A failed retry of the first page returns INCOMPLETE_DATA and keeps the
                    // stored auth.
                    return new ApiError(ApiError.INCOMPLETE_DATA, "Server did not get all your records properly, please try again ");
                }
                sleep();//sleep here to avoid deluge
                pagingData = new Gson().fromJson(serverResponse.getSecond(), MedicationStatementRestPagingData.class);
                records.add(pagingData);
                records_left=pagingData.total;
            }
            String nextUrl=null;
            if(pagingData.link!=null && pagingData.link.size()==1 && pagingData.link.get(0).relation.equals("self")){
                //done. we got all the pages
            }else if(pagingData.link!=null && pagingData.link.size()>1){
                nextUrl=getNextUrlFromLink(pagingData.link);
            }
            boolean done=false;
            int page=2;
            int total_pages=(records_left/limit)+1;
            while (!done){
                if(nextUrl==null){
                    done=true;
                    continue;
                }else{
                    listener.updateProgress("Downloading medical statements history "+page+" of "+total_pages);
                }
                new Get(HxServices.INSTANCE.getApi());
                HashMap<String, String> params2 = new HashMap<>();
                HashMap<String, String> headers2 = new HashMap<>();
                headers2.put("Content-Type", "application/json");
                headers2.put("charset", "UTF-8");
                headers2.put("Authorization", authString);
                // Requests go through the get created before the first request.
                Pair<Integer, String> serverResponse2 = get.execute(nextUrl, params2, headers2);
                if (serverResponse2.getFirst()==200) {
                    sleep();//sleep here to avoid deluge
                    pagingData = new Gson().fromJson(serverResponse2.getSecond(), MedicationStatementRestPagingData.class);
                    records.add(pagingData);
                }else{
                    int code = serverResponse2.getFirst();
                    new AuthUtils(api).checkAndReAuth(authInfo, code,careService);

                    // Here, as in the other loops, the refreshed token is used for the retry
                    // and for later pages.
                    authString="Bearer " + authInfo.getAccessToken();
                    headers2.remove("Authorization");
                    headers2.put("Authorization", authString);
                    params2.put("patient", authInfo.getPatient());
                    serverResponse2 = get.execute(nextUrl, params2, headers2);
                    if(serverResponse2.getFirst()==200){
                        pagingData = new Gson().fromJson(serverResponse2.getSecond(), MedicationStatementRestPagingData.class);
                        records.add(pagingData);
                        // A successful retry also replaces records_left, but the page estimate is
                        // not recomputed, so the progress text keeps its first value.
                        records_left=pagingData.total;
                    }else{
                        return new ApiError(ApiError.INCOMPLETE_DATA, "Server did not get all your records properly, please try again ");
                    }
                }
                if(pagingData.link!=null && pagingData.link.size()==1 && pagingData.link.get(0).relation.equals("self")){
                    //done. we got all the pages
                    done=true;
                }else if(pagingData.link!=null && pagingData.link.size()>1){
                    nextUrl=getNextUrlFromLink(pagingData.link);
                }else{
                    // With no usable link the next pass finds nextUrl null and ends.
                    nextUrl=null;
                }
                page++;
            }


            listener.updateProgress("Processing medical statements history...");
            // Statement pages are stored together after the last page.
            api.getDataManager().getVaLighthouseDataManager().getDataWrapper().setMedicationStatementPagerData(records);
        }
        return null;
    }

    //=================================START MEDICATION ORDERS=====================================
    public ApiError getMedicationOrders(VaAuthInfo authInfo, VaLighthouseListener listener) throws HxException, InterruptedIOException, IOException {
        api.getDataManager();
        int limit=HxServices.INSTANCE.getVaApi().getClientInfo().get_count();
        //=================================START MEDICATIONS===================================
        String authString="Bearer " + authInfo.getAccessToken();
        List<MedicationOrderRestPagingData> records=new ArrayList<>();
        {
            Get get = new Get(HxServices.INSTANCE.getApi());

            String url=careService.getBase()+"/MedicationOrder";
            HashMap<String, String> params = new HashMap<>();
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            headers.put("charset", "UTF-8");
            params.put("patient", authInfo.getPatient());
            params.put("page", "1");
            params.put("_count", limit + "");
            //those calls need Authorization
            headers.put("Authorization", authString);
            Pair<Integer, String> serverResponse = get.execute(url, params, headers);
            MedicationOrderRestPagingData pagingData=null;
            int records_left=0;
            if (serverResponse.getFirst()==200) {
                sleep();//sleep here to avoid deluge
                pagingData = new Gson().fromJson(serverResponse.getSecond(), MedicationOrderRestPagingData.class);
                records.add(pagingData);
                // The total from the first page feeds the page estimate used in the progress text.
                records_left=pagingData.total;
            } else {
                int code = serverResponse.getFirst();
                new AuthUtils(api).checkAndReAuth(authInfo, code,careService);

                authString="Bearer " + authInfo.getAccessToken();

                headers.remove("Authorization");
                headers.put("Authorization", authString);
                serverResponse = get.execute(url, params, headers);
                if (serverResponse.getFirst() != 200) {
                    // As in the other list fetches, a failed first-page retry returns before
                    // anything is stored.
                    return new ApiError(ApiError.INCOMPLETE_DATA, "Server did not get all your records properly, please try again ");
                }
                sleep();//sleep here to avoid deluge
                pagingData = new Gson().fromJson(serverResponse.getSecond(), MedicationOrderRestPagingData.class);
                records.add(pagingData);
                records_left=pagingData.total;
            }
            String nextUrl=null;
            if(pagingData.link!=null && pagingData.link.size()==1 && pagingData.link.get(0).relation.equals("self")){
                //done. we got all the pages
            }else if(pagingData.link!=null && pagingData.link.size()>1){
                nextUrl=getNextUrlFromLink(pagingData.link);
            }
            boolean done=false;
            int page=2;
            int total_pages=(records_left/limit)+1;
            while (!done){
                if(nextUrl==null){
                    done=true;
                    continue;
                }else{
                    listener.updateProgress("Downloading medication orders history "+page+" of "+total_pages);
                }
                new Get(HxServices.INSTANCE.getApi());
                HashMap<String, String> params2 = new HashMap<>();
                HashMap<String, String> headers2 = new HashMap<>();
                headers2.put("Content-Type", "application/json");
                headers2.put("charset", "UTF-8");
                //those calls need Authorization
                headers2.put("Authorization", authString);
                // Later order pages reuse the first get and the current authString.
                Pair<Integer, String> serverResponse2 = get.execute(nextUrl, params2, headers2);
                if (serverResponse2.getFirst()==200) {
                    sleep();//sleep here to avoid deluge
                    pagingData = new Gson().fromJson(serverResponse2.getSecond(), MedicationOrderRestPagingData.class);
                    records.add(pagingData);
                }else{
                    int code = serverResponse2.getFirst();
                    api.trace(TAG, "link failed code="+code);
                    // The token is re-read after this re-auth, so the retry and later pages use
                    // the refreshed one.
                    new AuthUtils(api).checkAndReAuth(authInfo, serverResponse2.getFirst(),careService);
                    authString="Bearer " + authInfo.getAccessToken();
                    headers2.remove("Authorization");
                    headers2.put("Authorization", authString);
                    params2.put("patient", authInfo.getPatient());
                    serverResponse2 = get.execute(nextUrl, params2, headers2);
                    if(serverResponse2.getFirst()==200){
                        sleep();//sleep here to avoid deluge
                        pagingData = new Gson().fromJson(serverResponse2.getSecond(), MedicationOrderRestPagingData.class);
                        records.add(pagingData);
                        records_left=pagingData.total;
                    }else{
                        // A page that fails twice ends the download with INCOMPLETE_DATA, and
                        // earlier pages are not stored.
                        return new ApiError(ApiError.INCOMPLETE_DATA, "Server did not get all your records properly, please try again ");
                    }
                }
                // Same stop rule for orders: one self link ends the loop, otherwise the next
                // relation is searched.
                if(pagingData.link!=null && pagingData.link.size()==1 && pagingData.link.get(0).relation.equals("self")){
                    //done. we got all the pages
                    done=true;
                }else if(pagingData.link!=null && pagingData.link.size()>1){
                    nextUrl=getNextUrlFromLink(pagingData.link);
                }else{
                    nextUrl=null;
                }
                page++;
            }


            listener.updateProgress("Processing medication orders history...");
            // Order pages are stored together once paging ends.
            api.getDataManager().getVaLighthouseDataManager().getDataWrapper().setMedicationOrderPagerData(records);
        }
        return null;
    }


    /**
     * Scans the links in order and returns the url of the first whose relation equals "next"
     * ignoring case, or null when none matches; a null result ends the paging loop in every
     * caller.
     */
    private String getNextUrlFromLink(List<Link> link) {
        for (Link aLink : link) {
            if (aLink.relation.equalsIgnoreCase("next")) {
                return aLink.url;
            }
        }
        return null;
    }


    /**
     * Looks in the shared Downloads directory for a file whose lower-cased name starts with
     * "va_labs_mock_" and ends in ".json", and returns its full path. Returns null when the
     * directory is missing, cannot be listed or has no match. With several matches the first entry
     * from File.list is used, and that order is not specified.
     */
    private String getMockFile() {
        String mockFilename = null;
        String path = Environment.getExternalStoragePublicDirectory(
                                           Environment.DIRECTORY_DOWNLOADS).getPath();
        File directory = new File(path);
        if (directory.isDirectory()) {
            // list all the directory contents
            String files[] = directory.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String fileName) {
                    // Both tests run on the lower-cased name, and indexOf returning 0 is a prefix
                    // test, so "VA_LABS_MOCK_A.JSON" also matches.
                    return fileName.toLowerCase().endsWith(".json") &&
                           fileName.toLowerCase().indexOf("va_labs_mock_") == 0;
                }
            });

            // find "mock" files
            if (files != null && files.length > 0) {
                // pick the first one
                if (files.length > 0) {
                    // The path is joined with a plain "/" separator.
                    mockFilename = path + "/" + files[0];
                }
            }
        }
        return mockFilename;
    }

    /**
     * Reads the whole file into memory through a 1 KB buffer and decodes it with the platform
     * default charset. On any exception it prints the stack trace and returns null; both streams
     * are closed in finally whether or not reading succeeded.
     */
    private String readMockJson(File file) {

        FileInputStream fileInputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = 0;
            // read returns -1 at end of file, and each chunk writes only len bytes, so a short
            // final read does not copy stale buffer bytes.
            while ((len = fileInputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, len);
            }
            // The return value is computed before the finally block closes the streams.
            return new String(byteArrayOutputStream.toByteArray());
        }catch (Exception e) {
            e.printStackTrace();
        }  finally {
            // close the streams using close method
            try {
                if(byteArrayOutputStream!=null) {
                    byteArrayOutputStream.close();
                }
                if(fileInputStream!=null) {
                    fileInputStream.close();
                }

            }catch (IOException ce){
                ce.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Loads the mock file chosen by getMockFile as UTF-8 text. The buffer is sized from
     * available(), and a single read() call fills it. Returns null when there is no mock file or an
     * IOException is thrown.
     */
    public String loadFromExternalStorage() {
        String out = null;
        try{
            Utils ut = new Utils();
            String filepath = getMockFile();
            if (filepath == null) {
                return null;
            }
            File file = new File(filepath);
            InputStream is = new FileInputStream(file);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            // Unlike readMockJson, which uses the platform default charset, this decodes the bytes
            // as UTF-8.
            out = new String(buffer, "UTF-8");

        } catch (IOException ex){
            ex.printStackTrace();
        }
        return out;
    }


    /**
     * Must be called before any fetch method; the stored CareService supplies the base URL and is
     * passed to every checkAndReAuth call.
     */
    public void setCareService(CareService careService) {
        this.careService = careService;
    }
}
