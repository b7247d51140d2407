/*
 * Shows the summary screen of one user's health records and sends the user on to the detail,
 * refresh, share and help screens. onCreate restores the user id, registers a local receiver that
 * loads observations in the background, and builds the presenter and lab helpers. It then inflates
 * the layout, builds the record buttons from the medicare data and subscribes to two view models.
 * Each resume refreshes the header, the action bar and the share button, and may ask for a virus
 * alert. The companion flag isLoadingObservations is shared by the receiver and the back handler,
 * so back is blocked while a download runs.
 */
package com.valdanix.ibb.summary

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.gson.reflect.TypeToken
import com.valdanix.android.hxservices.HxServices
import com.valdanix.android.hxservices.public_models.HxException
import com.valdanix.android.hxservices.public_models.common.DateObservation
import com.valdanix.android.hxservices.public_models.common.PanelType
import com.valdanix.iBlueButton.R
import com.valdanix.ibb.HMContext
import com.valdanix.ibb.MedlineWebView
import com.valdanix.ibb.Utilities
import com.valdanix.ibb.api.models.ApiException
import com.valdanix.ibb.api.models.medicare.MedicareDataWrapper
import com.valdanix.ibb.care_services.CareServices
import com.valdanix.ibb.care_services.CareServicesViewModel
import com.valdanix.ibb.help.Help
import com.valdanix.ibb.models.ButtonStates
import com.valdanix.ibb.models.VirusAlertData
import com.valdanix.ibb.my_records.MyRecords
import com.valdanix.ibb.pdf.Pdf
import com.valdanix.ibb.profiles.Profiles
import com.valdanix.ibb.refresh.UpdateRecords
import com.valdanix.ibb.summary.button.SummaryButton
import com.valdanix.ibb.summary.button.SummaryButtonData
import com.valdanix.ibb.summary.lab_results.LabResults
import com.valdanix.ibb.summary.lab_results.LabUtils
import com.valdanix.ibb.summary.lab_results.async_tasks.LabsAsyncTask
import com.valdanix.ibb.summary.lab_results.vital_signs.VitalSigns
import com.valdanix.ibb.summary.medical_history.MedicalHistory
import com.valdanix.ibb.summary.observations.VaObservations
import com.valdanix.ibb.summary.virus_alert.VirusAlertActivity
import com.valdanix.ibb.summary.virus_alert.VirusAlertViewModel
import com.valdanix.ibb.util.ToastExt

import java.io.File

import org.jetbrains.anko.doAsync
import org.joda.time.DateTime
import org.joda.time.Days

class Summary : FilteredSummary(), SummaryContract.View, MedlineHelper.MedlineHelperListener, LifecycleOwner {

    /**
     * Built in onCreate from filesDir, the user id and api. setupButtons asks it for the
     * per-record button data.
     */
    private lateinit var presenter: Presenter
    /**
     * Passed to buildSummaryButtons. It calls back into this activity through onShowMedlineWeb and
     * showDefaultMedlineWeb.
     */
    private lateinit var medlineHelper: MedlineHelper
    /**
     * Set only from the saved state in onRestoreInstanceState and false otherwise. The back
     * handler forwards it to Profiles.
     */
    private var hasAnyProfiles: Boolean = false
    private lateinit var refreshContainer: ViewGroup
    private lateinit var myRecordsContainer: ViewGroup
    private lateinit var shareContainer: ViewGroup
    private lateinit var navigationRefreshIv: ImageView
    /**
     * Child index at which setupButtons inserts the medical history button.
     */
    private var medHistoryIndex: Int = 0
    private lateinit var labUtils: LabUtils
    private lateinit var summaryButtonData: Map<SummaryButton.RecordType, SummaryButtonData>
    private lateinit var toastExt: ToastExt

    private lateinit var labsAsychTasks: LabsAsyncTask

    /**
     * Only toggles the share container: it shows when api reports data. INVISIBLE rather than GONE
     * keeps its space in the layout.
     */
    private fun setNavigationRefreshIcon() {
        val hasData = api.hasData()
        if (hasData) {
            shareContainer.visibility = View.VISIBLE
        } else {
            shareContainer.visibility = View.INVISIBLE
        }
    }

    private val virusAlertViewModel: VirusAlertViewModel by lazy { ViewModelProviders.of(this).get(VirusAlertViewModel::class.java) }

    /**
     * Opens VirusAlertActivity only if this alert id has been shown fewer than 3 times and its
     * last showing is more than one day away. For example, 2 full days gives a diff of 2 and the
     * alert opens, while 1 day gives 1 and it does not. The data is put in the intent as a
     * Parcelable, so the cast throws if VirusAlertData is not Parcelable.
     */
    private val virusAlertObserver = Observer<VirusAlertData> {
        runOnUiThread {
            val numTimesShown = api.sharedPreferencesUtils.getNumTimesVirusAlertShown(it.id)
            var lastShownDate: DateTime
            var diff: Int
            if (numTimesShown < 3) {
                lastShownDate = api.sharedPreferencesUtils.getLastShownDate(it.id)
                diff = Math.abs(Days.daysBetween(DateTime.now(), lastShownDate).days)

                if(diff > 1) {
                    var intent = Intent(this, VirusAlertActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.putExtra("virus_alert_data", it as Parcelable)
                    startActivity(intent)
                }
            }


        }
    }
    /**
     * Alert fetch errors are only logged, so the screen shows nothing to the user.
     */
    private val errorObserver = Observer<ApiException> {
        Log.d(TAG, "error from trying to get virus alert ${it.httpStatusCode} , ${it.message}")
    }

    /**
     * Asks for virus alerts only when the user has at least one medication, condition or
     * immunization. Medications and conditions are null-checked, but immunizations is read
     * directly.
     */
    private fun virusCheck() {

        if((api.medications != null && api.medications.size > 0) || (api.conditions != null && api.conditions.size > 0) || api.immunizations.size > 0) {

            virusAlertViewModel.checkAlerts(api)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restore the user id into api before the code below reads api.userid, so a recreated activity
        // keeps showing the same user.
        if (savedInstanceState != null) {
            val uid = savedInstanceState.getString("userid")
            uid?.let { api.setUserId(it) }
        }

        toastExt = ToastExt(this)

        val intentFilter = IntentFilter(action_va_observations)
        intentFilter.addAction(action_va_observations)
        observationReceiver = ObservationReceiver()

        // Paired with the unregister in onDestroy. The receiver lives as long as the activity, not
        // just while it is resumed.
        LocalBroadcastManager.getInstance(this).registerReceiver(observationReceiver, intentFilter)

        // Copied after the restore above, so it holds the saved id when there is one.
        userId = api.userid

        presenter = Presenter(filesDir, userId, api)
        medlineHelper = MedlineHelper(presenter, this)

        labUtils = LabUtils()

        labsAsychTasks = LabsAsyncTask(api, this, labUtils)

        // Must run before the findViewById calls below, which would return nothing without the
        // layout.
        DataBindingUtil.setContentView<ViewDataBinding>(this, R.layout.summary)


        val outerDimenId = R.dimen.summary_profile_image_outer_circle_size
        val dimenId = R.dimen.summary_profile_image_size

        updateProfileHeader(userId, outerDimenId, dimenId)

        refreshContainer = findViewById(R.id.refresh_container)
        navigationRefreshIv = findViewById(R.id.navigation_refresh_iv)

        shareContainer = findViewById(R.id.share_container)
        myRecordsContainer = findViewById(R.id.my_records_container)
        val dataManager = api.dataManager
        val medicareManager = dataManager.medicareManager
        // Buttons are built only when a medicare manager exists. Otherwise setupButtons is not
        // called and summaryButtonData stays uninitialized.
        if (medicareManager != null) {
            val medicareDataWrapper = medicareManager.getDataWrapper()
            setupButtons(medicareDataWrapper)
        }


        viewModel.loadDataErrorNotifier.observe(this, loadDataErrorObserver)
        viewModel.loadDataSuccessNotifier.observe(this, loadDataSuccessObserver)

        virusAlertViewModel.errorNotifier.observe(this, errorObserver)
        virusAlertViewModel.virusAlert.observe(this, virusAlertObserver)

        // Lets both view models follow this activity's lifecycle events.
        lifecycle.addObserver(viewModel)
        lifecycle.addObserver(virusAlertViewModel)

        // Loads the lab report template JSON off the main thread and hands the same string to both
        // HxServices.api and api.
        doAsync {
            val utilities = Utilities(api.appContext)

            var json: String? = null

            json = utilities.getJson("labreports_template.json")

            HxServices.api.setLabReportTemplate(json)
            api.setLabReportTemplate(json)

            val sourceIdCareServicesMap = api.sharedPreferencesUtils.careServicesMap


            // A care services map cached in shared preferences is reused. Only when none is stored
            // does the view model fetch one.
            if (sourceIdCareServicesMap == null) {
                viewModel.getCareServices(api)
            } else {

                api.setSourceIdCareServicesMap(sourceIdCareServicesMap)
                Log.d("mapsize", "summary size=" + sourceIdCareServicesMap.size)
            }
        }

        // Called after the containers are found above, because it sets listeners on them.
        setupClickHandlers()

        // Tied to this activity as lifecycle owner, so the callback is active only while the
        // activity is at least started.
        onBackPressedDispatcher.addCallback(this, callback)
    }

    private val viewModel: CareServicesViewModel by lazy {
        ViewModelProviders.of(this).get(CareServicesViewModel::class.java)
    }

    private val loadDataSuccessObserver = Observer<CareServices.CareServicesData> { care_services_data: CareServices.CareServicesData -> }

    private val loadDataErrorObserver = Observer<HxException> { hxException: HxException -> }


    /**
     * Refuses to leave while observations are loading. Coming from onboarding, it opens Profiles
     * and finishes. Otherwise it clears all stored state in api and finishes.
     */
    val callback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (isLoadingObservations) {
                toastExt.showToast("Some Medical Data is still being downloaded. You cannot back out of this screen...", Toast.LENGTH_LONG)

                return
            }

            if (intent.getBooleanExtra("from_onboarding", false)) {
                // we were just created programmatically
                val intent = Intent(this@Summary, Profiles::class.java)
                intent.putExtra("has_any_profiles", hasAnyProfiles)
                startActivity(intent)
                finish()
            } else {
                // if back button is clicked reset all the stored variables
                api.resetAll()
                finish()
            }
        }
    }

    /**
     * Lets the superclass add its buttons first, then inserts three extra buttons at fixed child
     * positions. The indices count earlier inserts: vital signs goes in at 2, so lab results at 7
     * already counts it, and medical history at 9 counts both. addView throws if the container has
     * fewer children than an index.
     */
    override fun setupButtons(medicareDataWrapper: MedicareDataWrapper) {
        super.setupButtons(medicareDataWrapper)

        val buttonContainer = findViewById<ViewGroup>(R.id.button_container)
        summaryButtonData = presenter.setupButtonData(userId, medicareDataWrapper)
        (buttonContainer ).let { super.buildSummaryButtons(medlineHelper, it, summaryButtonData) }


        // add vital signs/labs button
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        // The same params, with a top margin of summary_button_spacing, are reused for all three
        // inserted buttons.
        params.setMargins(0, resources.getDimension(R.dimen.summary_button_spacing).toInt(), 0, 0)

        val cv = layoutInflater.inflate(R.layout.summary_button_vital_signs_container, null)
        buttonContainer.addView(cv, 2, params)


        val lv = layoutInflater.inflate(R.layout.summary_button_lab_results_container, null)
        buttonContainer.addView(lv, 7, params)



        // If vital signs data exists, builds date-grouped vital sign panels in the background. The
        // result goes to VitalSigns as JSON stored in shared preferences under
        // key_data_vital_signs, not as an intent extra.
        cv.setOnClickListener setOnClick@ { v ->
            if (labUtils.isThereVitalSignsData(api)) {
                showProgress()
                labsAsychTasks.createLabPanelsByDate(PanelType.vital_signs, object : LabsAsyncTask.PanelByDateListener {
                    override fun onDataRetrieved(dateObservations: List<DateObservation>, type: PanelType) {
                        cancelProgress()
                        val intent = Intent(this@Summary, VitalSigns::class.java)

                        // The TypeToken keeps the generic List<DateObservation> type so Gson
                        // serializes the list elements correctly.
                        val type = object : TypeToken<List<DateObservation>>() {

                        }.type
                        val jsn = api.gson.toJson(dateObservations, type)
                        api.sharedPreferencesUtils.storeJson("key_data_vital_signs", jsn)
                        startActivity(intent)
                    }

                    // Each listener outcome cancels the progress started above before showing its
                    // dialog or screen.
                    override fun onFailure(title: String) {
                        cancelProgress()
                        showOKDialog("You have $title entries in your record but there are no values to show. There is an error with your $title data.")
                    }

                    override fun onFailureNoPanels(title: String) {
                        cancelProgress()
                        showOKDialog("Something went wrong. You have no $title data. Please try again.")
                    }
                })
            } else {
                showAlertDialog("You have no Vital Signs data")
            }
        }

        // Passes the labs first-time flag into the lab button builder. The result goes to
        // LabResults as a parcelable list extra; the cast throws if the list is not an ArrayList.
        lv.setOnClickListener setOnClick@{ v ->
            if (labUtils.isThereLabData(api)) {
                showProgress()
                labsAsychTasks.setLabButtons(api.sharedPreferencesUtils.isLabsFirstTime, object : LabsAsyncTask.ButtonListener {
                    override fun onButtonDataRetrieved(list: List<ButtonStates>) {
                        cancelProgress()
                        val intent = Intent(this@Summary, LabResults::class.java)

                        intent.putParcelableArrayListExtra("key_data_lab_data", list as ArrayList<ButtonStates>)
                        startActivity(intent)
                    }
                })
            } else {
                cancelProgress()
                showAlertDialog("You have no Lab Results data")
            }
        }

        val mv = layoutInflater.inflate(R.layout.summary_button_medical_history_container, null)
        medHistoryIndex = 9
        buttonContainer.addView(mv, medHistoryIndex, params)
        mv.setOnClickListener {
            val intent = Intent(this@Summary, MedicalHistory::class.java)
            startActivity(intent)

        }
    }

    override fun onResume() {
        super.onResume()
        handleResume()

    }

    /**
     * Runs on every resume, so the virus alert request repeats each time. How often the alert
     * appears is limited only by the count and date checks in virusAlertObserver.
     */
    private fun handleResume() {
        updateProfilePicture(userId, R.dimen.summary_profile_image_outer_circle_size, R.dimen.summary_profile_image_size)
        updateLastEditedDateOnHeader()
        setupActionBar()
        checkIfOnboardingHelpComplete()
        setNavigationRefreshIcon()

        virusCheck()
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.summary_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            R.id.help -> {
                showHelpDialog()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The user id saved here is read back both in onCreate and in onRestoreInstanceState.
     */
    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
        savedInstanceState.putBoolean("has_any_profiles", hasAnyProfiles)
        savedInstanceState.putString("userid", userId)
    }

    /**
     * Android calls this after onCreate and onStart, so it sets the user id in api again after the
     * header and buttons were built with it.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        hasAnyProfiles = savedInstanceState.getBoolean("has_any_profiles")
        userId = savedInstanceState.getString("userid")
        api.setUserId(userId)
        Log.d(TAG, "hasAny" + hasAnyProfiles)
    }

    /**
     * Called from handleResume, so the toolbar is set up again on every resume.
     */
    private fun setupActionBar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val ab = supportActionBar
        if (ab != null) {
            ab.setTitle(R.string.summary_title)
            ab.setDisplayHomeAsUpEnabled(true)
            ab.setDisplayShowHomeEnabled(true)
        }
    }

    /**
     * The my records and refresh screens each get the user id as an extra. Share checks
     * api.hasData again at click time rather than trusting the container's visibility.
     */
    override fun setupClickHandlers() {
        super.setupClickHandlers()

        myRecordsContainer.setOnClickListener {
            val intent = Intent(this@Summary, MyRecords::class.java)
            intent.putExtra("userid", userId)
            startActivity(intent)
        }
        refreshContainer.setOnClickListener {
            val intent = Intent(this@Summary, UpdateRecords::class.java)
            intent.putExtra("userid", userId)
            startActivity(intent)
        }

        shareContainer.setOnClickListener {
            if (api.hasData()) {
                handleShare()
            } else {
                Toast.makeText(this@Summary, "You must refresh one of your portals", Toast.LENGTH_LONG).show()
            }
        }
    }

    private val TAG = "Summary"

    /**
     * Builds the PDF in the background, then returns to the UI thread. A non-null result from
     * create is an error and is shown in a toast. Otherwise the file at
     * filesDir/<userid>/my_records/iBlueButton.pdf is attached to an email intent. Progress is
     * cancelled on both paths.
     */
    private fun handleShare() {

        showProgress()
        doAsync {
            val error = Pdf(api).create()
            runOnUiThread {
                if (error != null) {
                    cancelProgress()
                    Toast.makeText(this@Summary, "Error creating PDF file ${error.message}", Toast.LENGTH_LONG).show()
                } else {
                    val pdfFile = File(filesDir, api.userid + "/my_records/iBlueButton.pdf")
                    val intent = api.util.createEmailFileIntent(api, pdfFile)
                    startActivity(intent)
                    cancelProgress()
                }
            }
        }
    }

    /**
     * Wrapped in runOnUiThread so the activity starts on the main thread, whatever thread the
     * helper calls from.
     */
    override fun onShowMedlineWeb(medlineTitle: String, url: String) {
        runOnUiThread {
            val intent = Intent(this@Summary, MedlineWebView::class.java)
            intent.putExtra(HMContext.PORTAL_RESOURCE_URL, url)
            intent.putExtra(HMContext.PORTAL_RESOURCE_TITLE, medlineTitle)
            startActivity(intent)
        }
    }

    /**
     * Both arguments are ignored: it always opens the MedlinePlus home page without a title extra.
     */
    override fun showDefaultMedlineWeb(portalResourceUrl: String, medlineErrorRedirectUrl: String) {
        this.runOnUiThread {
            val intent = Intent(this@Summary, MedlineWebView::class.java)
            intent.putExtra(HMContext.PORTAL_RESOURCE_URL, "https://medlineplus.gov/")
            startActivity(intent)
        }
    }

    private lateinit var observationReceiver: ObservationReceiver

    /**
     * Removes the receiver registered in onCreate so the broadcast manager keeps no reference to
     * this finished activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy")
        LocalBroadcastManager.getInstance(this).unregisterReceiver(observationReceiver)
    }

    /**
     * On the observations action, it ignores the broadcast if a load is already running. Otherwise
     * it spins the refresh icon and runs VaObservations on a background thread. The finally block
     * clears the shared flag even when get throws, so the back button is not left blocked.
     */
    inner class ObservationReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d("observations", "onReceive")
            val str = intent.action
            when (str) {
                action_va_observations -> {

                    if (isLoadingObservations) {
                        Log.d("observations", "loading observations")
                        return
                    }

                    // The pivot is the icon's centre, in pixels: a 48 px wide icon pivots at 24f.
                    // The integer size divided by a float gives a float.
                    val anim = RotateAnimation(0f, 360f, navigationRefreshIv.width / 2.toFloat(), navigationRefreshIv.height / 2.toFloat())
                    anim.duration = 500
                    anim.repeatCount = RotateAnimation.INFINITE
                    anim.repeatMode = RotateAnimation.INFINITE
                    anim.fillAfter = false
                    navigationRefreshIv.animation = anim

                    doAsync {
                        isLoadingObservations = true
                        try {
                            VaObservations(api).get()
                            anim.cancel()
                        } finally {
                            isLoadingObservations = false
                        }
                    }


                }

            }
        }

    }


    private fun showHelpDialog() {
        val helpScreen = Intent(this, Help::class.java)
        helpScreen.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
        startActivity(helpScreen)
    }

    /**
     * Marks the onboarding help as complete the first time this screen resumes. Later resumes find
     * the flag already set and change nothing.
     */
    private fun checkIfOnboardingHelpComplete() {
        val isComplete = api.sharedPreferencesUtils.onboardingHelpScreenCompleteFlag
        if (!isComplete) {
            api.sharedPreferencesUtils.setOnboardingHelpScreenCompleteFlag()
        }
    }

    interface ProgressListener {
        fun updateProgress(message: String)
    }

    companion object {
        const val action_va_observations = "action_va_observations"
        /**
         * Lives in the companion, so every Summary instance shares it. It is written from the
         * background load and read on the UI thread by the receiver and the back handler.
         */
        var isLoadingObservations = false

        const val RESULT_FOR_INTENT_UPDATE_PROFILE = 30
        const val REQ_SETTINGS = 0x14
        const val REQ_PROFILE = 0x28
        const val RESULT_CONDITION_WARNING_DIALOG = 0x32
        const val KEY_SUMMARY_BUTTON_RECORD_TYPE = "key_summary_button_record_type"
    }
}
