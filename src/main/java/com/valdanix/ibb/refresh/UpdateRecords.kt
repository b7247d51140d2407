/*
 * Shows the user's saved care services as a list loaded from a JSON string in shared preferences,
 * sorted by display name, and sends a tapped entry by its emrType either to a per-type records
 * activity or, for "TRICARE", to an instructions dialog that opens a browser. Activity-result
 * launchers held as fields receive what those screens return. A newly added service reloads the
 * list and starts its authorization at once. A picked JSON file is stored as VA auth info or fed
 * to the Medicare parser. Deleting goes through a confirmation dialog that rewrites the stored
 * list and refreshes the adapter, so the in-memory list, the adapter and the empty-state view stay
 * in step. onCreate must build the adapter and tricareHelper before any launcher callback, restore
 * or onResume uses them, and tricareLaunched carries the browser launch over to the next onResume.
 */
package com.valdanix.ibb.refresh

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.PersistableBundle
import android.os.storage.StorageManager
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valdanix.android.hxservices.HxServices
import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.iBlueButton.R
import com.valdanix.ibb.api.models.ApiError
import com.valdanix.ibb.api.models.MockData
import com.valdanix.ibb.api.models.va_lighthouse.VaAuthInfo
import com.valdanix.ibb.care_services.CareServices
import com.valdanix.ibb.common.BaseActivity
import com.valdanix.ibb.common.MedicareActivityHelper
import com.valdanix.ibb.medicare.MedicareAdvantageDialog
import com.valdanix.ibb.medicare.parsers.MedicareDataParser
import com.valdanix.ibb.refresh.authorize.EpicRecords
import com.valdanix.ibb.refresh.authorize.HumanaRecords
import com.valdanix.ibb.refresh.authorize.MedicareRecords
import com.valdanix.ibb.refresh.authorize.VaRecords
import com.valdanix.ibb.refresh.authorize.caresource.CareSourceRecords
import com.valdanix.ibb.refresh.authorize.hp.HpRecords
import com.valdanix.ibb.refresh.authorize.united_health_care.UnitedHealthCareRecords
import com.valdanix.ibb.summary.events.GlobalFilterEvent
import com.valdanix.ibb.tricare.TricareInstructionsDialog
import com.valdanix.ibb.util.FileUtils

import java.util.Locale

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync

/**
 * Screen listing the user's care services; it also implements LifecycleOwner so the back-press
 * callback can be tied to its lifecycle.
 */
class UpdateRecords : BaseActivity(),  LifecycleOwner {

    /**
     * While true, the toolbar Up item is consumed without finishing; in the shown code it is only
     * ever set to false, in the "UNITEDHEALTHCARE" branch.
     */
    private var billingStarted = false
    /**
     * Set to true just before the browser opens for TRICARE; onResume reads it once, shows the
     * download dialog and clears it, so the dialog appears on the first return to this screen and
     * not on later resumes.
     */
    private var tricareLaunched = false
    /**
     * Written to the instance-state bundle only when non-null; on restore the saved value goes to
     * tricareHelper, not back into this field.
     */
    private var tricareCareService: CareService? = null
    /**
     * Holds the entry the user asked to delete, set before the confirmation dialog is shown.
     */
    private var careServiceToRemove: CareService? = null
    /**
     * Created in onCreate, so every launcher callback and onResume that calls updateList depends
     * on onCreate having run first.
     */
    lateinit var myCareServicesAdapter: MyCareServicesAdapter
    private var sm: StorageManager? = null

    /**
     * The delete-confirmation dialog that is currently shown; dismissDialog closes it through this
     * reference and then resets it to null.
     */
    private var dialogInterface: DialogInterface? = null
    private var dev = false
    /**
     * Reset to false each time the TRICARE instructions dialog is confirmed.
     */
    private var importCanceled = false

    /**
     * Built at the end of onCreate; onRestoreInstanceState runs after onCreate, so it is already
     * set when the saved TRICARE service is handed to it.
     */
    private lateinit var tricareHelper: TricareHelper

    /**
     * In-memory copy of the stored list; it is replaced by a new instance on load, add and delete
     * rather than edited, so adapter calls must pass the current field value.
     */
    private var myCareServicesList: ArrayList<CareService> = arrayListOf()

    /**
     * Receives the TRICARE health-record file; only a RESULT_OK result carrying a Uri starts
     * parsing.
     */
    val startTricareForResult = registerForActivityResult(StartActivityForResult()) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            result.data!!.data?.also { uri->
                showProgress("Parsing Tricare Health Record...")
                tricareHelper.parseTricareUri(uri)
            }
        }
    }

    /**
     * Reads the picked file on the main thread, turns its JSON into VaAuthInfo with Gson and
     * stores it under "va_auth_info" for the current user id with api.aesEncrypter; launched by a
     * long press on the profile picture or on a "va_lighthouse" row.
     */
    val startVaMockAuthForResult = registerForActivityResult(StartActivityForResult()) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.also {
                it.data?.also { uri: Uri ->
                    val jsonString = FileUtils().readFile(this@UpdateRecords.contentResolver, uri)
                    val gson = Gson()
                    val vaAuthInfo = gson.fromJson(
                        jsonString,
                        VaAuthInfo::class.java
                    )
                    api.sharedPreferencesUtilsKeys.storeAuth(
                        vaAuthInfo, "va_auth_info",
                        api.userid, api.aesEncrypter, VaAuthInfo::class.java)
                }
            }
        }
    }

    /**
     * Same parsing as the auth launcher, but the file is read on a background thread through
     * doAsync and saved through storeVaAuthInfo instead of storeAuth.
     */
    val startVaMockDataForResult = registerForActivityResult(StartActivityForResult()) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            with(result) {
                doAsync {
                    with(result) {
                        data?.also {
                            it.data?.also { uri: Uri ->
                                val jsonString = FileUtils().readFile(this@UpdateRecords.contentResolver, uri)
                                val gson = Gson()
                                val vaAuthInfo = gson.fromJson(jsonString, VaAuthInfo::class.java)
                                api.sharedPreferencesUtilsKeys.storeVaAuthInfo(
                                    api.userid, api.aesEncrypter, vaAuthInfo
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Launched both for EpicRecords and for the "epic" long-press file picker; on RESULT_OK it
     * only reads result.data and does nothing else with it.
     */
    val startEpicForResult = registerForActivityResult(StartActivityForResult()) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            result.data
        }
    }

    /**
     * Result of the CareServices picker opened from the add menu; a returned "key_data" parcelable
     * triggers a reload of the whole list from preferences instead of an append of the returned
     * item, then starts authentication for that item.
     */
    val getCareSeriviceForResult = registerForActivityResult(StartActivityForResult()) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.getParcelableExtra<CareService>("key_data")
                ?.let { newCareService ->
                    val type =
                        object : TypeToken<List<CareService?>?>() {}.type
                    // The token says List, but Gson builds an ArrayList for a List type, which is
                    // what lets the result be assigned to the ArrayList field.
                    val myCareServices = api.sharedPreferencesUtils.myCareServicesList
                    myCareServicesList = Gson().fromJson(myCareServices, type)
                    // Sorting is skipped for zero or one entries; sortBy is stable, so entries
                    // with the same displayName keep their stored order.
                    if (myCareServicesList.size > 1) {
                        myCareServicesList.sortBy { t -> t.displayName }
                    }
                    handleCareServiceEmpty(myCareServicesList)
                    val map = api.sharedPreferencesUtils.lastUpdatedList
                    // The last-updated map is read again on each refresh so the rows show the
                    // dates that are stored at that moment.
                    myCareServicesAdapter.updateList(map, myCareServicesList)
                    handleAuthentication(newCareService)
                }
            // Logged on every RESULT_OK result, including one with no "key_data" extra.
            Log.d(TAG, "got the service")
        }
    }

    /**
     * Loads a Medicare JSON file picked through the "medicare" long press: on a background thread
     * it switches api to mock mode, puts the file's user and bundle list into the Medicare data
     * wrapper, runs the parser and closes the progress that was shown before the thread started.
     */
    val startMedicareMockResult = registerForActivityResult(StartActivityForResult()) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.also {
                val uri = it.data  // medicare json mock
                val fileUtils = FileUtils()
                showProgress("Please wait...")
                doAsync {
                    if (uri != null) {
                        try {
                            val jsonString = fileUtils.readFile(this@UpdateRecords.contentResolver, uri)
                            // Mock mode is set before the data is installed and parsed.
                            api.setMock()
                            var patientBundle = api.gson.fromJson(jsonString, MockData::class.java)
                            // The safe calls mean that when medicareManager or its dataWrapper is
                            // null, the user and bundle are not stored but parse() still runs.
                            api.dataManager.medicareManager?.dataWrapper?.setUserInfo(patientBundle.user)
                            api.dataManager.medicareManager?.dataWrapper?.setBundleList(patientBundle.bundle)
                            // Listener for the parser; apart from onDataRetrieved, all of its
                            // callbacks have empty bodies, and progress for this flow is closed
                            // after parse() returns.
                            val medicareParser = MedicareDataParser(api, object : MedicareActivityHelper.MedicareListener {
                                override fun cancelProgress(error: ApiError?) {
                                    /**/
                                }

                                override fun showProgress() {
                                    /**/
                                }

                                override fun updateProgress(msg: String?) {
                                    /**/
                                }

                                override fun onFailure(error: ApiError?) {
                                    /**/
                                }

                                override fun onCmsResponseUserDeniedApp(error: ApiError?) {
                                    /**/
                                }

                                override fun onDataRetrieved() {
                                    cancelProgress()
                                }

                                override fun cancelProgress() {
                                    /**/
                                }

                            })

                            // parse() returns null on success or an ApiError, which picks the
                            // branch below.
                            val error = medicareParser.parse()
                            // Local presenter listener that only receives the outcome below; most
                            // of its callbacks have empty bodies.
                            val listener: MedicarePresenter.Listener = object : MedicarePresenter.Listener {
                                override fun startInAppBilling(listener: MedicareActivityHelper.Listener) {
                                    /**/
                                }

                                override fun showProgress(msg: String) {
                                    /**/
                                }

                                override fun showProgress() {
                                    /**/
                                }

                                override fun launchCmsAuth() {
                                    /**/
                                }

                                override fun onCmsResponseUserDeniedApp(error: ApiError) {
                                    cancelProgress()
                                }

                                override fun hasSubscription() {
                                    /**/
                                }

                                override fun onFailure(error: ApiError) {
                                    cancelProgress()
                                }

                                override fun updateProgress(msg: String) {
                                    /**/
                                }

                                override fun beforeDecember() {
                                    /**/
                                }

                                override fun onDataRetrieved() {
                                    cancelProgress()
                                }

                                override fun taskStarted() {
                                    cancelProgress()
                                }

                                override fun cancelProgress(error: ApiError) {
                                    cancelProgress()
                                }

                                override fun cancelProgress() {
                                    /**/
                                }

                                override fun taskCancelled() {
                                    cancelProgress()
                                }
                            }

                            // Both branches close the activity's progress first and then report to
                            // the local listener: null goes to onDataRetrieved, an error to
                            // onFailure.
                            if (error == null) { // SUCCESS
                                cancelProgress()
                                listener.onDataRetrieved()
                            }
                            else {
                                cancelProgress()
                                listener.onFailure(error)
                            }
                        }
                        catch (e: Exception) {
                            cancelProgress()
                            Log.d("exc", "exception e=${e.message}")
                        }
                    }
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.update_records_menu, menu)
        return true
    }

    /**
     * Up and the add item both return the result of super; Up does nothing while billingStarted is
     * true.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                if (billingStarted) {
                    return true
                }
                // Posts the stored global sort type before finishing, the same as the back-press
                // callback, so both ways of leaving behave alike.
                EventBus.getDefault().post(GlobalFilterEvent(api.sharedPreferencesUtils.globalSortType))
                finish()
                super.onOptionsItemSelected(item)
            }
            R.id.add_care_service -> {
                // The provider picker opens only while online; offline, an alert with the offline
                // message is shown instead.
                if (api.networkUtils.isOnline) {
                    val intent: Intent = Intent(this, CareServices().javaClass)
                    getCareSeriviceForResult.launch(intent)
                }
                else {
                    showMessage("Alert", getString(R.string.provider_search_offline))
                }
                super.onOptionsItemSelected(item)
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Saves the user id only when it is non-null, together with the TRICARE flag and service, so a
     * screen re-created while the browser is open can still show the download dialog.
     */
    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        api.userid?.also { outState.putString("userid", it) }
        outState.putBoolean("tricareLaunched", tricareLaunched)
        tricareCareService?.also { outState.putParcelable("tricareCareService", it) }
        super.onSaveInstanceState(outState, outPersistentState)
    }

    /**
     * Runs after onCreate and before onResume, so the restored tricareLaunched flag is already set
     * when onResume checks it.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onRestoreInstanceState(savedInstanceState, persistentState)
        if (savedInstanceState != null) {
            savedInstanceState.getString("userid")?.also { api.setUserId(it) }
            savedInstanceState.getParcelable<CareService?>("tricareCareService")?.also { tricareHelper.setTricareCareService(it) }
            tricareLaunched = savedInstanceState.getBoolean("tricareLaunched", false)
        }
    }

    /**
     * Skips dismiss while the activity is finishing, but always resets the reference so a later
     * call does nothing.
     */
    fun dismissDialog() {
        if (!isFinishing) {
            dialogInterface?.also {
                dialogInterface?.dismiss()
            }
        }
        dialogInterface = null
    }

    /**
     * Enabled when created; onCreate registers it with this activity as owner, so it only handles
     * back presses while the screen is started.
     */
    val callback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            EventBus.getDefault().post(GlobalFilterEvent(api.sharedPreferencesUtils.globalSortType))
            finish()
        }
    }

    /**
     * The order matters: content view, picture long press, adapter, RecyclerView, list load, then
     * tricareHelper and the back callback.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.d(TAG, "onCreate: thread = ${Thread.currentThread().name}")

        sm = getSystemService(STORAGE_SERVICE) as StorageManager

        // Inflates the layout through data binding; the returned binding is not kept, and views
        // are looked up with findViewById.
        DataBindingUtil.setContentView<ViewDataBinding>(this, R.layout.my_hospitals_list)

            (findViewById<View>(R.id.picture_iv) as ImageView).setOnLongClickListener {
                // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE lists only files that can be opened
                // as streams.
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "application/json|application/octet-stream|application/*"
                }
                startVaMockAuthForResult.launch(intent)
                true
            } // long press picks a VA mock auth file

            // The adapter is given the list that exists at this point, still empty; the list
            // loaded below is a new instance, so rows come from later updateList calls such as the
            // one in onResume.
            myCareServicesAdapter = MyCareServicesAdapter(
                this@UpdateRecords,
                api,
                myCareServicesList,
                object : CareServicesListener {
                    override fun onCareServiceClicked(careService: CareService) {
                        // A "TRICARE" row goes through the instructions dialog that opens the
                        // browser; every other type goes straight to handleAuthentication.
                        if (careService.emrType == "TRICARE") {
                            launchTricareInstuctionsDialog(this@UpdateRecords, careService)
                        }
                        else {
                            handleAuthentication(careService)
                        }
                    }
                    override fun onDeleteCareService(careService: CareService, row: Int) {
                        Log.d(TAG, "onDelete " + careService.displayName)
                        careServiceToRemove = careService
                        val message = getString(R.string.delete_medical_record)
                        showDeleteDialog(message, object : OnDeleteListener {
                            override fun onCancel() {
                                dismissDialog()
                            }

                            // Reads the stored list again instead of the in-memory one, removes
                            // the first element equal to careService and saves only if one was
                            // found. Example: stored [A, B, C] and deleting B finds index 1 and
                            // saves [A, C]. When nothing matches, the stored list is unchanged but
                            // the screen is still refreshed from it.
                            override fun onDelete() {
                                dismissDialog()
                                showProgress("Deleting your medical record. Please wait...")
                                val myCareServices = api.sharedPreferencesUtils.myCareServicesList
                                val type =
                                    object : TypeToken<List<CareService?>?>() {}.type
                                val newMyCareServicesList: MutableList<CareService> =
                                    Gson().fromJson(myCareServices, type)
                                if (newMyCareServicesList.contains(careService)) {
                                    val index: Int = newMyCareServicesList.indexOf(careService)
                                    newMyCareServicesList.removeAt(index)
                                    // Serialized with the same type token so the stored JSON keeps
                                    // its list shape for later reads.
                                    val jsonString = Gson().toJson(newMyCareServicesList, type)
                                    api.sharedPreferencesUtils.saveMyCareServicesList(jsonString)
                                }
                                // The field's type is ArrayList, so the Gson list is copied into
                                // one; this copy is not sorted until the next onResume.
                                myCareServicesList = ArrayList(newMyCareServicesList)
                                handleCareServiceEmpty(newMyCareServicesList)
                                myCareServicesAdapter.updateList(api.sharedPreferencesUtils.lastUpdatedList, newMyCareServicesList)
                                cancelProgress()
                            }
                        })
                    }

                        // The type is lowercased before matching; "epic", "va_lighthouse" and
                        // "medicare" each open a document chooser whose result goes to the
                        // matching launcher, and any other type does nothing.
                        override fun onCareServiceLongPressed(careService: CareService) {
                        when (careService.emrType.lowercase(Locale.getDefault())) {
                            "epic" -> {
                                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                                    addCategory(Intent.CATEGORY_OPENABLE)
                                    type = "application/json|application/octet-stream|application/*"
                                }
                                startEpicForResult.launch(Intent.createChooser(intent, "Open folder"))
                            }
                            "va_lighthouse" -> {
                                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                                    addCategory(Intent.CATEGORY_OPENABLE)
                                    type = "application/json|application/octet-stream|application/*"
                                }
                                startVaMockAuthForResult.launch(Intent.createChooser(intent, "Open folder"))
                            }

                            "medicare" -> {
                                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                                    addCategory(Intent.CATEGORY_OPENABLE)
                                    type = "application/json|application/octet-stream|application/*"
                                }
                                startMedicareMockResult.launch(Intent.createChooser(intent, "Open folder"))
                            }
                        }
                    }
                })
            findViewById<RecyclerView>(R.id.recycler_view).apply {
                // use this setting to improve performance if you know that changes
                // in content do not change the layout size of the RecyclerView
                setHasFixedSize(true)

                    // use a linear layout manager
                    layoutManager = LinearLayoutManager(this@UpdateRecords)

                    // specify an viewAdapter
                    adapter = myCareServicesAdapter
                }

                // Initial load from preferences, using an ArrayList token here, followed by the
                // same sort rule as the add flow.
                val myCareServices = api.sharedPreferencesUtils.myCareServicesList
                val type = object : TypeToken<ArrayList<CareService?>?>() {}.type
                myCareServicesList = Gson().fromJson(myCareServices, type)
                if (myCareServicesList.size > 1) {
                    myCareServicesList.sortBy { t -> t.displayName }
                }
                handleCareServiceEmpty(myCareServicesList)

        // Success refreshes the adapter with the last-updated map just stored; both outcomes close
        // the progress that the TRICARE result launcher opened.
        tricareHelper = TricareHelper(api, this, object : TricareHelper.Listener {
            override fun onSuccess() {
                Log.d(TAG, "onSuccess: thread = ${Thread.currentThread().name}")
                cancelProgress()
                // the TRICARE import runs on this screen, so its row shows the date just stored
                myCareServicesAdapter.updateList(api.sharedPreferencesUtils.lastUpdatedList, myCareServicesList)
            }

            override fun onFailure() {
                cancelProgress()
            }

            override fun updateProgress(message: String) {
                Log.d(TAG, "updateProgress: thread = ${Thread.currentThread().name}")
                this@UpdateRecords.updateProgress(message)
            }
        })

        onBackPressedDispatcher.addCallback(this, callback)
    }

    /**
     * The empty-state container shows only for a list with no entries; null entries still count as
     * entries.
     */
    fun handleCareServiceEmpty(careServiceList: List<CareService?>) {
        val llEmptyList = findViewById<View>(R.id.empty_container)
        if (careServiceList.isEmpty()) {
            llEmptyList.visibility = View.VISIBLE
        } else {
            llEmptyList.visibility = View.GONE
        }
    }

    interface MedicareAdvantageListener {
        fun medicareAdvantageAcknowledged()
    }

    /**
     * When the notice was acknowledged earlier, the listener runs at once. Otherwise the dialog is
     * shown, and its confirmation stores the acknowledgement before calling the listener.
     */
    private fun launchMedicareAdvantageDialog(listener: MedicareAdvantageListener) {
        if (api.sharedPreferencesUtils.isMedicareAdvantageAcknowledged) {
            listener.medicareAdvantageAcknowledged()
        } else {
            val instructionsDialog = MedicareAdvantageDialog.newInstance()
            // An existing fragment with the same tag is removed first so only one copy of the
            // dialog is shown.
            api.util.removeFragment(supportFragmentManager, "add_advantage_dialog")
            instructionsDialog.show(supportFragmentManager, "add_advantage_dialog")
            instructionsDialog.setListener {
                api.sharedPreferencesUtils.setMedicareAdvantageAcknowledged()
                listener.medicareAdvantageAcknowledged()
            }
        }
    }

    interface TricareInstructionListener {
        fun dismissInstructions()
    }

    /**
     * Shows the TRICARE instructions and only forwards the dialog's confirmation to the listener,
     * with no browser launch.
     */
    private fun launchTricareInstuctionsDialog(listener: TricareInstructionListener) {
        val instructionsDialog = TricareInstructionsDialog.newInstance()
        api.util.removeFragment(supportFragmentManager, "add_tricare_dialog")
        instructionsDialog.show(supportFragmentManager, "add_tricare_dialog")
        instructionsDialog.setListener {
            listener.dismissInstructions()
        }
    }

    @Suppress("SameParameterValue")
    private fun launchTricareInstuctionsDialog(records: UpdateRecords, careService: CareService) {
        val instructionsDialog = TricareInstructionsDialog.newInstance()
        records.api.util.removeFragment(records.supportFragmentManager, "add_tricare_dialog")
        instructionsDialog.show(records.supportFragmentManager, "add_tricare_dialog")
        instructionsDialog.setListener {
            records.importCanceled = false
            records.tricareLaunched = true
            records.tricareHelper.setTricareCareService(careService)
            val url = "https://www.tricareonline.com/"
            val uri = Uri.parse(url)
            // The helper builds the intent object, and its launchUrl opens the address with this
            // activity as context.
            val intent = records.tricareHelper.createTricareIntent(uri)
            intent.launchUrl(records, uri)
        }
    }

    private fun setupActionBar() {
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.title = getString(R.string.refresh_records_title)
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
        }
    }

    /**
     * Each resume redraws the header and toolbar, sorts the list again and refreshes the adapter
     * with the current last-updated map, so dates written by the records screens show on return.
     */
    override fun onResume() {
        Log.d(TAG, "onResume: thread = ${Thread.currentThread().name}")
        super.onResume()
        updateProfileHeader(api.userid, R.dimen.profile_image_outer_circle_size, R.dimen.profile_image_size)
        setupActionBar()
        if (myCareServicesList.size > 1) {
            myCareServicesList.sortBy { t -> t.displayName }
        }
        myCareServicesAdapter.updateList(api.sharedPreferencesUtils.lastUpdatedList, myCareServicesList)
        if (tricareLaunched) {
            // Shows the download dialog once and then clears the flag.
            tricareHelper.showDialog(RESULT_TRICARE_DOWNLOAD)
            tricareLaunched = false
        }
    }

    /////////////////////////////////////////////////////////////////////////////

    fun handleAuthentication(careService: CareService) {
        // The emrType must match one of these uppercase values exactly; any other value does
        // nothing. Each branch gives the service to the matching HxServices api and passes it as
        // the "care_service" extra, and overridePendingTransition(0, 0) right after the launch
        // turns off the transition animation.
        when (careService.emrType) {
            "MEDICARE" -> {
                api.trace("UpdateRecords", "Medicare emr selected")
                HxServices.api.medicareApi.setCareService(careService)
                val intent: Intent = Intent(this, MedicareRecords::class.java)
                intent.putExtra("care_service", careService)
                startActivity(intent)
                // Only this branch closes the progress after the records screen starts.
                cancelProgress()
                overridePendingTransition(0, 0)
            }
            "HUMANA" -> {
                api.trace("UpdateRecords", "Humana emr selected")
                api.trace("UpdateRecords", "Launching Humana Records")
                HxServices.api.humanaApi.setCareService(careService)
                val intent: Intent = Intent(this, HumanaRecords::class.java)
                intent.putExtra("care_service", careService)
                startActivity(intent)
                overridePendingTransition(0, 0)
            }
            "UNITEDHEALTHCARE" -> {
                api.trace("UpdateRecords", "United Healthcare emr selected")
                api.trace("UpdateRecords", "Launching United Healthcare Records")
                HxServices.api.unitedHealthcareApi.setCareService(careService)
                // Clears billingStarted so the Up item works again on this screen.
                billingStarted = false
                val intent: Intent = Intent(this, UnitedHealthCareRecords::class.java)
                intent.putExtra("care_service", careService)
                startActivity(intent)
                overridePendingTransition(0, 0)
            }
            "VA_LIGHTHOUSE" -> {
                // This type is set on both HxServices.api.vaApi and api.vaLighthouseApi.
                HxServices.api.vaApi.careService = careService
                api.vaLighthouseApi.setCareService(careService)
                api.trace("UpdateRecords", "VA Lighthouse emr selected")
                val intent = Intent(this, VaRecords::class.java)
                intent.putExtra("care_service", careService)
                startActivity(intent)
                overridePendingTransition(0, 0)
            }
            "EPIC" -> {
                api.trace("UpdateRecords", "Epic emr selected")
                // Removes the stored "epic_auth_info" for the user before the records screen
                // opens; the next two branches do the same with their own keys.
                api.sharedPreferencesUtilsKeys.removeAuth(api.userid, "epic_auth_info")
                HxServices.api.epicApi.setCareService(careService)
                val intent: Intent = Intent(this, EpicRecords::class.java)
                intent.putExtra("care_service", careService)
                // Unlike the other branches, this one starts through startEpicForResult.
                startEpicForResult.launch(intent)
                overridePendingTransition(0, 0)
            }
            "HEALTH_PARTNERS" -> {
                api.trace("UpdateRecords", "HealthPartners emr selected")
                api.sharedPreferencesUtilsKeys.removeAuth(api.userid, "hp_auth_info")
                HxServices.api.hpApi.setCareService(careService)
                val intent: Intent = Intent(this, HpRecords::class.java)
                intent.putExtra("care_service", careService)
                startActivity(intent)
                overridePendingTransition(0, 0)
            }
            "CARE_SOURCE" -> {
                api.trace("UpdateRecords", "CareSource emr selected")
                api.sharedPreferencesUtilsKeys.removeAuth(api.userid, "caresource_auth_info")
                HxServices.api.careSourceApi.setCareService(careService)
                val intent: Intent = Intent(this, CareSourceRecords::class.java)
                intent.putExtra("care_service", careService)
                startActivity(intent)
                overridePendingTransition(0, 0)
            }
            "TRICARE" -> {
                api.trace("UpdateRecords", "TRICARE erm selected")
                // Here the instructions dialog gets an empty listener, so confirming it opens no
                // browser, unlike a tap on a "TRICARE" row.
                launchTricareInstuctionsDialog(object : TricareInstructionListener {
                    override fun dismissInstructions() {

                    }})


            }
        }
    }

    interface CareServicesListener {
        fun onCareServiceClicked(careService: CareService)
        fun onDeleteCareService(careService: CareService, row: Int)
        fun onCareServiceLongPressed(careService: CareService)
    }

    interface OnDeleteListener {
        fun onDelete()
        fun onCancel()
    }

    /**
     * Shows a non-cancelable confirmation whose buttons call the listener, which itself must call
     * dismissDialog. The button colors are set after show() because an AlertDialog creates its
     * buttons only when it is shown.
     */
    @Suppress("SameParameterValue")
    fun showDeleteDialog(message: String, listener: OnDeleteListener) {
        @Suppress("NAME_SHADOWING", "LocalVariableName") val dialogInterface: DialogInterface
        dialogInterface = alert(message, "Alert!") {  // 1 - message, title
            isCancelable = false
            setTheme(R.style.AlertDialogCustom)
            negativeButton("No") { listener.onCancel() }
            positiveButton("Yes") { listener.onDelete() }
        }.show()

        (dialogInterface as AlertDialog).apply {
            getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this@UpdateRecords, R.color.alert_text_color))
            getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this@UpdateRecords, R.color.alert_text_color))
        }
        // The local variable hides the field, so the dialog is stored explicitly for
        // dismissDialog.
        this.dialogInterface = dialogInterface
    }

    fun startFilePicker(type: String, resultCode: Int) {
    }

    companion object {
        const val RESPONSE_MEDICARE_MOCK_DATA = 20
        const val RESPONSE_EPIC_MOCK_DATA = 30
        const val RESPONSE_VA_MOCK_AUTH_DATA = 50
        /**
         * Passed to tricareHelper.showDialog when onResume finds the TRICARE flag set.
         */
        const val RESULT_TRICARE_DOWNLOAD = 80
        const val STARTED_RECORDS = 60
        const val RESPONSE_VA_MOCK_DATA = 40
        const val RESULT_GET_CARE_SERVICES = 333
        private const val TAG = "UpdateRecords"
    }
}
