/*
 * Shows the current user's trace records in a scrolling list, loaded through TraceViewModel.
 * onCreate sets up the RecyclerView with TraceAdapter and a separator decoration, opens a progress
 * indicator, subscribes to the view model's success and error LiveData, then starts the load with
 * the inherited api. Either notifier closes the progress indicator, and a successful result
 * replaces the adapter's rows. The toolbar's up button finishes the activity, and its email item
 * runs EmailUpload.
 */
package com.valdanix.ibb.trace

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valdanix.iBlueButton.R
import com.valdanix.ibb.api.models.ApiException
import com.valdanix.ibb.common.BaseActivity
import com.valdanix.ibb.models.IBBTrace
import com.valdanix.ibb.my_records.EmailUpload
import com.valdanix.ibb.widgets.Decorator

class TraceActivity : BaseActivity() {

    companion object {
        var TAG: String = TraceActivity::class.java.simpleName
    }

    lateinit var adapter: TraceAdapter
    lateinit var layoutManager: LinearLayoutManager

    /**
     * Built lazily on first use in onCreate; ViewModelProviders scopes it to this activity, so the
     * same instance survives configuration changes.
     */
    private val traceViewModel: TraceViewModel by lazy {
        ViewModelProviders.of(this).get(TraceViewModel::class.java)
    }

    /**
     * Runs on the main thread for each list the view model publishes and replaces all rows at
     * once. It reads the lateinit adapter, so it must not fire before onCreate assigns it.
     */
    private val traceObserver = Observer<List<IBBTrace>> {
        cancelProgress()
        adapter.update(it)

    }

    /**
     * An error only closes the progress indicator, so the list keeps whatever it showed before,
     * which is empty on the first load.
     */
    private val errorObserver = Observer<ApiException> {
        cancelProgress()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.trace_layout)

        layoutManager = LinearLayoutManager(this)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        val rv = findViewById<RecyclerView>(R.id.recycler_view)
        rv.layoutManager = layoutManager
        adapter = TraceAdapter()
        rv.addItemDecoration(
            Decorator(
                this,
                R.drawable.decorator_separator
            )
        )
        rv.adapter = adapter

        setSupportActionBar(toolbar)

        setupActionBar()
        // The indicator stays up until one of the two observers fires.
        showProgress(resources.getString(R.string.please_wait))

        traceViewModel.errorNotifier.observe(this, errorObserver)
        traceViewModel.successNotifier.observe(this, traceObserver)
        // Registering the view model lets its annotated lifecycle methods receive this activity's
        // events.
        lifecycle.addObserver(traceViewModel)

        // Returns at once; the result arrives later through the observers registered above, which
        // run only while this activity is active.
        traceViewModel.getTracing(api)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.trace_menu, menu)
        return true
    }

    /**
     * Set up the support action bar.
     */
    private fun setupActionBar() {
        supportActionBar?.let {
            it.setTitle(R.string.trace)
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowHomeEnabled(true)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            // Passes this activity and the same api to EmailUpload.
            R.id.ic_email -> {
                EmailUpload(api).execute(this)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
