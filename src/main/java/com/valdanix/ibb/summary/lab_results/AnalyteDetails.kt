/*
 * Shows a detail screen for one lab analyte. onCreate reads the title, code, graph flag and a
 * shared-preferences key from the intent, then loads the Analyte list stored as JSON under that
 * key. It chooses either the two blood-pressure graphs (systolic from value1, diastolic from
 * value2) or a single trend graph. It finds each graph's maximum and minimum by sorting the list
 * in descending order and reading its first and last entries, then hands them to displayData.
 * displayData re-sorts the list by truncatedDate, fills the RecyclerView, feeds the graphs and
 * sets the toolbar. hasRange and bloodPressureReading are set in onCreate before displayData runs,
 * and they choose the subtitle wording.
 */
package com.valdanix.ibb.summary.lab_results

import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.reflect.TypeToken
import com.valdanix.iBlueButton.R
import com.valdanix.ibb.Utilities
import com.valdanix.ibb.common.BaseActivity
import com.valdanix.ibb.models.Analyte
import com.valdanix.ibb.summary.lab_results.adapters.AnalyteAdapter
import com.valdanix.ibb.summary.lab_results.async_tasks.LabsAsyncTask
import com.valdanix.ibb.summary.lab_results.vital_signs.DiastolicTrendGraph
import com.valdanix.ibb.summary.lab_results.vital_signs.SystolicTrendGraph
import com.valdanix.ibb.widgets.Decorator
import java.lang.reflect.Type

class AnalyteDetails : BaseActivity() {

    private var utilities: Utilities? = null
    private val labUtils = LabUtils()
    private var labsAsyncTask: LabsAsyncTask? = null
    /**
     * Taken from the first analyte only and applied to the whole screen's subtitle.
     */
    private var hasRange: Boolean = false
    /**
     * Set to true only when at least one blood-pressure reading set is valid; it switches the
     * subtitle to target-BP wording.
     */
    private var bloodPressureReading: Boolean = false
    /**
     * Read from the intent. It decides between two blood-pressure graphs and one trend graph, both
     * in onCreate and in the row-click handler.
     */
    private var bloodPressureGraph: Boolean = false

    /**
     * Both flags start true. onCreate clears a flag when any entry lacks that value, and
     * displayData then skips that graph.
     */
    private var validDataSetOne = true
    private var validDataSetTwo = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.analyte_details)

        utilities = Utilities(this)
        labsAsyncTask = LabsAsyncTask(api, this, labUtils)

        val title = intent.getStringExtra("key_data")
        val code = intent.getStringExtra("key_data3")
        bloodPressureGraph = intent.getBooleanExtra("key_data4", false)
        val key = intent.getStringExtra("key_data_type")

        // The !! throws if the intent carries no key_data_type extra.
        val data = api.sharedPreferencesUtils.getJson(key!!)

        // The TypeToken keeps the generic element type, so Gson builds Analyte objects rather than
        // untyped maps.
        val analyteType: Type = object : TypeToken<ArrayList<Analyte>>() {}.type
        val analyteList: ArrayList<Analyte> = api.gson.fromJson(data, analyteType)

        val systolicGraph = findViewById<ViewGroup>(R.id.systolic_graph_container)
        val diastolicGraph = findViewById<ViewGroup>(R.id.diastolic_graph_container)
        val trendGraph = findViewById<ViewGroup>(R.id.trend_graph_container)

        if ((code == "2951-2")) {
            Log.d("ton", "sdfsd")
        }
        if ((code == "5778-6")) {
            Log.d("ton", "sdfsd")
        }
        // An empty list, or the code "8462-4", leads straight to the no-data dialog instead of a
        // graph.
        if (analyteList.isNotEmpty() && code != "8462-4") {

            hasRange = analyteList[0].hasRange

            if (bloodPressureGraph) {

                // a reading set is only graphed when none of its entries is missing a value
                val isMatchOne = { it: Analyte -> it.value1.isEmpty() }
                if (analyteList.indexOfFirst(isMatchOne) != -1) {
                    validDataSetOne = false
                }
                val isMatchTwo = { it: Analyte -> it.value2.isNullOrEmpty() }
                if (analyteList.indexOfFirst(isMatchTwo) != -1) {
                    validDataSetTwo = false
                }

                var maxSystolicValue: Double? = null
                var minSystolicValue: Double? = null
                var maxDiastolicValue: Double? = null
                var minDiastolicValue: Double? = null

                if (validDataSetOne) {
                    systolicGraph.visibility = View.VISIBLE
                    // sort array based on value1 for systolic gauge
                    if (analyteList.size > 1) {
                        analyteList.sortByDescending { it.value1.toDouble() }
                    }

                    maxSystolicValue = analyteList[0].value1.toDouble()
                    minSystolicValue = analyteList[analyteList.size - 1].value1.toDouble()
                }

                if (validDataSetTwo) {
                    diastolicGraph.visibility = View.VISIBLE
                    if (analyteList.size > 1) {
                        // This sort reorders the same list, so the systolic order is lost. Only
                        // the systolic extremes already read survive.
                        analyteList.sortByDescending { it.value2!!.toDouble() }
                    }

                    // When a set is invalid its max and min stay null. displayData only unwraps
                    // the values for sets flagged valid.
                    maxDiastolicValue = analyteList[0].value2?.toDouble()
                    minDiastolicValue = analyteList[analyteList.size - 1].value2!!.toDouble()
                }

                // If neither set is usable, the dialog is shown and no graph is drawn.
                if (validDataSetOne || validDataSetTwo) {
                    bloodPressureReading = true
                    displayData(
                            title,
                            analyteList,
                            maxSystolicValue,
                            minSystolicValue,
                            maxDiastolicValue,
                            minDiastolicValue,
                    )
                } else {
                    showOKDialogWithFinish("Something went wrong. No data to show.")
                }

            } else {
                trendGraph.visibility = View.VISIBLE
                // need to sort analyteList first
                if (analyteList.size > 1) {
                    analyteList.sortByDescending { it.value1.toDouble() }
                }

                // With a single entry, max and min are the same value.
                val maxValue: Double = analyteList[0].value1.toDouble()
                val minValue: Double = analyteList[analyteList.size - 1].value1.toDouble()
                displayData(title, analyteList, maxValue, minValue, null, null)
            }
        } else {
            showOKDialogWithFinish("Something went wrong. No data to show.")
        }
    }

    private fun displayData(
            entryName: String?,
            analyteList: ArrayList<Analyte>,
            maxValue1: Double?,
            minValue1: Double?,
            maxValue2: Double?,
            minValue2: Double?,
    ) {
        // analyteList[0] is still the first entry after the last value sort in onCreate, because
        // the date sort only happens below.
        val subTitle = getSubTitle(
                analyteList[0].lowRange,
                analyteList[0].highRange,
                unit(analyteList[0].unit1)
        ).toString()
        val title = getTitle(entryName).toString()
        if (analyteList.size > 1) {
            // The date sort comes after the extremes were read. The rows and graphs therefore
            // receive entries in descending truncatedDate order.
            analyteList.sortByDescending { it.truncatedDate }
        }

        val decorator = Decorator(this, R.drawable.decorator_separator_labs)

        setupActionBar(title, subTitle)
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        val systolicTrendGraph = findViewById<SystolicTrendGraph>(R.id.systolic_trend_graph)
        val diastolicTrendGraph = findViewById<DiastolicTrendGraph>(R.id.diastolic_trend_graph)
        val trendGraph = findViewById<TrendGraph>(R.id.trend_graph)
        recyclerView.setHasFixedSize(true)
        recyclerView.addItemDecoration(decorator)
        recyclerView.isFocusable = false
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The adapter and the graphs hold the same list instance, so a clicked row index refers to
        // the same entry in each graph.
        recyclerView.adapter = AnalyteAdapter(this, analyteList, object : AnalyteAdapter.Listener {
            override fun onRowClicked(row: Int) {
                if (bloodPressureGraph) {
                    systolicTrendGraph.onRowClicked(row)
                    diastolicTrendGraph.onRowClicked(row)
                } else {
                    trendGraph.onRowClicked(row)
                }
            }
        })
        if (bloodPressureGraph) {
            if(validDataSetOne) {
                systolicTrendGraph.setData(
                        analyteList,
                        maxValue1!!,
                        minValue1!!,
                        entryName
                )
            }
            if(validDataSetTwo) {
                // Unwraps the diastolic max and min, which onCreate sets whenever validDataSetTwo
                // stays true.
                diastolicTrendGraph.setData(
                        analyteList,
                        maxValue2!!,
                        minValue2!!,
                        entryName
                )
            }
        } else {
            trendGraph.setData(
                    analyteList,
                    maxValue1!!,
                    minValue1!!,
                    entryName
            )
        }

        setupActionBar(title, subTitle)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The home item is the up arrow enabled in setupActionBar; pressing it closes this
            // screen.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
    }

    private fun setupActionBar(title: String?, subTitle: String?) {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.let {
            it.title = title
            it.subtitle = subTitle
            it.setDisplayHomeAsUpEnabled(true)
        }
    }

    /**
     * Rewrites the exponent notation in a unit. For example, "10*3/uL" becomes "x1000/uL". Only
     * the first matching branch runs, and null becomes an empty string.
     */
    private fun unit(x: String?): String {
        return when {
            x?.contains("10*3") == true -> {
                x.replace("10*3", "x1000")
            }
            x?.contains("10*6") == true -> {
                x.replace("10*6", "x1000000")
            }
            x != null -> {
                x
            }
            else -> {
                ""
            }
        }
    }

    /**
     * With low "80", high "120" and unit "mmHg", a blood-pressure screen with a range gives "Your
     * Target BP: 120/80 mmHg", while any other screen with a range gives "Normal Range: 80 to 120
     * mmHg". The order of the when branches matters: hasRange is checked first, so "No BP target"
     * appears only when there is no range.
     */
    private fun getSubTitle(low: String?, high: String?, unit: String?): StringBuilder {
        return when {
            hasRange && !bloodPressureReading -> {
                if (unit != null) {
                    StringBuilder()
                        .append("Normal Range: ")
                        .append(low)
                        .append(" to ")
                        .append(high)
                        .append(" ")
                        .append(unit)
                } else {
                    StringBuilder()
                        .append("Normal Range: ")
                        .append(low)
                        .append(" to ")
                        .append(high)
                }
            }
            hasRange && bloodPressureReading -> {
                if (unit != null) {
                    StringBuilder()
                        .append("Your Target BP: ")
                        .append(high)
                        .append("/")
                        .append(low)
                        .append(" ")
                        .append(unit)
                } else {
                    StringBuilder()
                        .append("Your Target BP: ")
                        .append(high)
                        .append("/")
                        .append(low)
                }
            }
            bloodPressureReading -> {
                StringBuilder()
                    .append("No BP target")
            }
            else -> StringBuilder()
                .append("No range given")
        }
    }

    /**
     * Shortens the combined blood-pressure name to "Blood pressure" and maps a null title to an
     * empty string.
     */
    private fun getTitle(title: String?): StringBuilder {
        return if (title != null) {
            if (title == "Blood pressure systolic and diastolic") {
                StringBuilder()
                        .append("Blood pressure")
            } else {
                StringBuilder()
                        .append(title)
            }
        } else {
            StringBuilder()
                .append("")
        }
    }

}
