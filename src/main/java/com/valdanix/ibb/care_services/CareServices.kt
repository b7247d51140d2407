/*
 * Screen that lists the available care services for the user to pick, and returns the picked one
 * to its caller. On create it wires up a refresh gesture, a list adapter and a search box,
 * registers success and error observers on the view model, and then asks the view model to fetch
 * services through api. On success, the services that have an icon go to the adapter both as the
 * shown rows and as the source for search filtering. On failure, a blocking alert appears and its
 * OK button closes the screen. Picking a service that is not yet in the user's list saves the
 * enlarged list as JSON and finishes with that service as the result.
 */
package com.valdanix.ibb.care_services

import android.app.Activity
import android.app.AlertDialog
import android.app.SearchManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.HxException
import com.valdanix.iBlueButton.R
import com.valdanix.ibb.common.BaseActivity
import org.jetbrains.anko.alert

class CareServices : BaseActivity() {
    companion object {
        private val TAG = CareServices::class.java.simpleName
    }

    /**
     * Holds the fetched services grouped by key, plus the user's own services; myCareServices is
     * mutable because a selection appends to it in place before it is saved.
     */
    data class CareServicesData(
        var careServices: Map<String, List<CareService>> = emptyMap(),
        var myCareServices: MutableList<CareService> = mutableListOf()
    )

    interface Listener {
        fun onSuccess(careServices: Map<String, List<CareService>>)
        fun onFailure()
    }

    interface OKClickListener {
        fun onClicked()
    }

    interface ServicesListener {
        fun onCareServiceSelected(careService: CareService)
    }

    private var dialogInterface: DialogInterface? = null

    private lateinit var careServicesAdapter: CareServicesAdapter

    /**
     * Stays null until the first successful load, so taps on rows before then are ignored by the
     * selection listener.
     */
    private var careServicesData: CareServicesData? = null

    /**
     * Runs on every successful fetch, including pull-to-refresh reloads, so it stops both the
     * progress indicator and the refresh spinner before rebuilding the rows.
     */
    private val loadDataSuccessObserver = Observer<CareServicesData> {
        cancelProgress()
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false
        // only services that have an icon are listed
        val careServicesList = arrayListOf<CareService>()
        // Flattens all groups into one list; for example, group A with two services and group B
        // with one, where one of the three has a blank icon, gives two rows.
        it.careServices.entries.forEach { e ->
            e.value.forEach { cs ->
                if (!cs.icon.isNullOrBlank()) {
                    careServicesList.add(cs)
                }
            }
        }
        careServicesData = it
        // The same list is used for display and as the search source, so a search always starts
        // from the full icon-bearing list of the latest load.
        careServicesAdapter.update(it.myCareServices, careServicesList)
        careServicesAdapter.setServicesList(careServicesList)
    }

    /**
     * The alert cannot be dismissed without pressing OK, and OK finishes the activity, so a failed
     * load never leaves the user on an empty list.
     */
    private val loadDataErrorObserver = Observer<HxException> {
        cancelProgress()
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false
        showAlertDialog(it.message!!, object : OKClickListener {
            override fun onClicked() {
                finish()
            }
        })

    }

    /**
     * Created on first use through the provider, so it is scoped to this activity and survives
     * configuration changes.
     */
    private val viewModel by lazy {
        ViewModelProviders.of(this).get(CareServicesViewModel::class.java)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.services_list_menu,menu)

        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchView = menu!!.findItem(R.id.search).actionView as SearchView

        searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        // Lets the expanded search field take the full toolbar width.
        searchView.maxWidth = Integer.MAX_VALUE
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Every submit and every keystroke re-filters the adapter; returning false keeps
                // the search view's default handling.
                careServicesAdapter.filter.filter(query)
                return false
            }

            override fun onQueryTextChange(query: String?): Boolean {
                careServicesAdapter.filter.filter(query)
                return false
            }

        })

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            // Consumed here so the search item only expands its action view.
            R.id.search -> true
            android.R.id.home -> {
                finish()
                super.onOptionsItemSelected(item)
            }
            else -> super.onOptionsItemSelected(item)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.services_endpoint)
        setupActionBar()
        // A pull shows the spinner and refetches; the success or error observer turns the spinner
        // off again.
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setOnRefreshListener {
            findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = true
            viewModel.getCareServices(api)
        }

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)


        recyclerView.setHasFixedSize(true)

        val mLayoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = mLayoutManager

        val displayMetrics = resources.displayMetrics
        val width = displayMetrics.widthPixels
        // The screen width in pixels is passed to the adapter together with api.
        careServicesAdapter = CareServicesAdapter(this, width, api, object : ServicesListener {
            override fun onCareServiceSelected(careService: CareService) {
                Log.d(TAG, "service has been selected")
                careServicesData?.let {
                    // The duplicate check uses CareService equality; a service that is already in
                    // the list only shows a toast, and the screen stays open.
                    if (!it.myCareServices.contains(careService)) {
                        it.myCareServices.add(careService)
                        // The TypeToken keeps the List element type, so Gson serializes each entry
                        // as a CareService.
                        val type = object : TypeToken<List<CareService>>() {

                        }.type
                        val mcs = Gson().toJson(it.myCareServices, type)
                        api.sharedPreferencesUtils.saveMyCareServicesList(mcs)
                        // The chosen service goes back to the caller under key_data with
                        // RESULT_OK.
                        val i = Intent()
                        i.putExtra("key_data", careService)
                        setResult(Activity.RESULT_OK, i)
                        finish()
                    } else {
                        Toast.makeText(this@CareServices, "You have already added ${careService.displayName} to your Providers list", Toast.LENGTH_SHORT).show()
                    }
                }

            }
        })
        recyclerView.adapter = careServicesAdapter
        showProgress()
        // Observers are attached before the first fetch so its result is not missed; registering
        // the view model as a lifecycle observer lets it receive this activity's lifecycle events.
        viewModel.loadDataErrorNotifier.observe(this, loadDataErrorObserver)
        viewModel.loadDataSuccessNotifier.observe(this, loadDataSuccessObserver)
        lifecycle.addObserver(viewModel)
        viewModel.getCareServices(api)
    }

    private fun setupActionBar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            title = getText(R.string.providers)
            setDisplayHomeAsUpEnabled(true)
        }
    }

    /**
     * Builds a non-cancelable alert whose only button runs listener; the positive button exists
     * only after show(), so its text color is set in the apply block that follows.
     */
    private fun showAlertDialog(message: String, listener: OKClickListener) {
        dialogInterface = alert(message, "Alert!") {
            isCancelable = false
            setTheme(R.style.AlertDialogCustom)
            positiveButton("OK") { listener.onClicked() }
        }.show().apply {
            (this as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this@CareServices, R.color.alert_text_color))
        }
    }

}
