/*
 * Renders each lab observation as a row that shows its name, source care service and time, plus
 * one of these: a range graph placing the reading between low and high bounds, a plain reading, a
 * text range, an interpretation, a string value, or a "no value recorded" message.
 * onBindViewHolder first reads the first reference range. A text or string range goes to
 * bindTextTypeOnly and stops there, while numeric bounds enable the graph, and the observation's
 * values then pick the display path. The colours are resolved in onCreateViewHolder and read
 * during binding. The plot button asks LabsAsyncTask for a series, then startEntryDetails saves it
 * as JSON in shared preferences before opening AnalyteDetails.
 */
package com.valdanix.ibb.summary.lab_results.adapters

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.reflect.TypeToken
import com.valdanix.android.hxservices.private_models.RangeObject
import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.common.Observation
import com.valdanix.android.hxservices.public_models.labs.ReferenceRange
import com.valdanix.iBlueButton.R
import com.valdanix.ibb.HMContext
import com.valdanix.ibb.MedlineWebView
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.models.Analyte
import com.valdanix.ibb.summary.lab_results.AnalyteDetails
import com.valdanix.ibb.summary.lab_results.LabUtils
import com.valdanix.ibb.summary.lab_results.ValuesGraph2
import com.valdanix.ibb.summary.lab_results.async_tasks.LabsAsyncTask
import com.valdanix.ibb.util.Constants

import java.math.RoundingMode
import java.text.DecimalFormat

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

/**
 * The context must be an AppCompatActivity, because init casts it for LabsAsyncTask and any other
 * context throws ClassCastException when the adapter is built. Observations are indexed directly
 * by adapter position.
 */
class LabPanelDetailsAdapter(
    val context: Context,
    val api: Api,
    private val observations: List<Observation>) :
    RecyclerView.Adapter<LabPanelDetailsAdapter.ViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Shows at most one decimal and drops a trailing zero. With the CEILING rounding set at each
     * use, 4.21 formats as "4.3", 4.0 as "4" and -4.21 as "-4.2".
     */
    private val formatPattern = "#.#"
    /**
     * Joda "hh" is the 12-hour clock with no AM/PM marker, so 14:05 prints as "02:05" and no date
     * is shown.
     */
    private val formatter = DateTimeFormat.forPattern("hh:mm")

    /**
     * The colours stay 0 until onCreateViewHolder resolves them. RecyclerView creates a holder
     * before it binds one, so the bind paths see real colours.
     */
    private var greenColor = 0
    private var redColor = 0
    private var blackColor = 0

    /**
     * Applied in sp units to the name text on every display path.
     */
    private val textSize : Float = 16F

    /**
     * The same LabUtils instance is handed to the async task, so both share it.
     */
    private var labUtils = LabUtils()
    private var labsAsyncTask : LabsAsyncTask

    init {
        labsAsyncTask = LabsAsyncTask(api, context as AppCompatActivity, labUtils)
    }

    /**
     * Re-resolves the three colours on each creation. They come from resources, so the values stay
     * the same across calls.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflater.inflate(R.layout.labs_detail_panel_list_row, parent, false)
        greenColor = ContextCompat.getColor(context, R.color.value_graph_green_dot_color)
        redColor = ContextCompat.getColor(context, R.color.value_graph_red_dot_color)
        blackColor = ContextCompat.getColor(context, R.color.black_text)
        return ViewHolder(view)
    }

    /**
     * Rows are recycled, so every branch sets visibility and colours explicitly instead of relying
     * on layout defaults. Order: a text or string first range returns early, numeric bounds are
     * collected, the care service is shown, and then the numeric, interpretation, string or empty
     * display is chosen.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val theObservation = observations[position]

        Log.d(TAG, "rest")

        var referenceRanges : List<ReferenceRange>? = null
        var highRef : Float? = null
        var lowRef : Float? = null

        var unitsL : String? = null
        var unitsH : String? = null

        // The second bound set is filled only when exactly two reference ranges exist.
        var highRef2 : Float? = null
        var lowRef2 : Float? = null

        var unitsL2 : String? = null
        var unitsH2 : String? = null

        // Ends up true only for a numeric first range whose high and low bounds both resolve to a
        // number.
        var showGraph = false

        val name = theObservation.text

        // The MedlinePlus lookup uses the observation's loincId as the search code and English as
        // the recipient language.
        val url = "https://connect.medlineplus.gov/application?mainSearchCriteria.v.cs=2.16.840.1.113883.6.1&mainSearchCriteria.v.c=" +
                theObservation.loincId +
                "&informationRecipient.languageCode.c=en"

        val information = holder.itemView.findViewById<View>(R.id.information)
        // Set visible on every bind because showValueString hides this icon on a row that may
        // later be reused.
        information.visibility = View.VISIBLE
        information.setOnClickListener { onShowMedlineWeb(url, name) }

        referenceRanges = theObservation.referenceRanges
        if (referenceRanges != null) {

            // we are expecting this only here, for the moment we are interested only in displaying
            // different text values based on different ranges
            var notTextRange = false
            // For a text or string low bound, the reading shows that bound's sValue and the method
            // returns at once, skipping the care service, value, time and graph handling below.
            if (referenceRanges.size != 0) {
                val lowType = referenceRanges[0].low.type
                if (lowType == Constants.RANGE_OBJECT_TYPE_TEXT) {
                    holder.itemView.findViewById<TextView>(R.id.reading_tv).text = referenceRanges[0].low.sValue
                    bindTextTypeOnly(theObservation, referenceRanges[0].low, holder)
                    return
                } else if (lowType == Constants.RANGE_OBJECT_TYPE_STRING) {
                    holder.itemView.findViewById<TextView>(R.id.reading_tv).text = referenceRanges[0].low.sValue
                    bindTextTypeOnly(theObservation, referenceRanges[0].low, holder)
                    return
                } else {
                    notTextRange = true
                }
            } else {
                notTextRange = true
            }

            // Reaching here means the first range is numeric or the list is empty, so in effect
            // this runs only for a non-empty numeric first range.
            if (notTextRange && referenceRanges.isNotEmpty()) {
                if (referenceRanges[0].low.type == Constants.RANGE_OBJECT_TYPE_TEXT) { // should never happen
                    holder.itemView.findViewById<TextView>(R.id.reading_tv).text = referenceRanges[0].low.sValue
                } else {
                    showGraph = true
                    // dValue is read after iValue, so a decimal overrides an integer when both are
                    // set: iValue 5 with dValue 5.5 gives 5.5.
                    referenceRanges[0].high?.iValue?.let { highRef = it.toFloat() }
                    referenceRanges[0].high?.dValue?.let { highRef = it.toFloat() }
                    unitsH = referenceRanges[0].high?.unit

                    referenceRanges[0].low?.iValue?.let { lowRef = it.toFloat() }
                    referenceRanges[0].low?.dValue?.let { lowRef = it.toFloat() }

                    unitsL = referenceRanges[0].low?.unit

                    // The graph needs both bounds, because setData below unwraps them with !!.
                    if (highRef == null || lowRef == null) {
                        showGraph = false
                    }

                    // Only a list of exactly two ranges fills the second set. A third or later
                    // range is ignored, as is the second range when there are more than two.
                    if (referenceRanges.size == 2) {
                        // Unlike the first range, the integer is assigned directly, so a missing
                        // iValue leaves null unless dValue then supplies a number.
                        highRef2 = referenceRanges[1].high?.iValue?.toFloat()
                        referenceRanges[1].high?.dValue?.let { highRef2 = it.toFloat() }

                        unitsH2 = referenceRanges[1].high?.unit

                        referenceRanges[1].low?.iValue?.let { lowRef2 = it.toFloat() }
                        referenceRanges[1].low?.dValue?.let { lowRef2 = it.toFloat() }

                        unitsL2 = referenceRanges[1].low?.unit
                    }
                }
            }
        }

        // The service comes from the api's sourceId map. When no entry is found, the text view
        // keeps whatever it already showed.
        val careService : CareService? = api.sourceIdCareServicesMap[theObservation.sourceId]
        if (careService != null){
            holder.itemView.findViewById<TextView>(R.id.care_service_tv).text = careService.displayName
        }

        // "10*3" is replaced with "x1000" only inside a unit string that also contains "10*6". A
        // unit such as "10*3/uL" without "10*6" passes through unchanged.
        if (showGraph) {
            if (unitsH != null && unitsH!!.contains("10*6")) {
                unitsH = unitsH!!.replace("10*3", "x1000")
            }

            if (unitsL != null && unitsL!!.contains("10*6")) {
                unitsL = unitsL!!.replace("10*3", "x1000")
            }

            // The second range's units are rewritten only when its high bound is non-null.
            if (highRef2 != null) {
                if (unitsH2 != null && unitsH2!!.contains("10*6")) {
                    unitsH2 = unitsH2!!.replace("10*3", "x1000")
                }

                if (unitsL2 != null && unitsL2!!.contains("10*6")) {
                    unitsL2 = unitsL2!!.replace("10*3", "x1000")
                }
            }
        }

        val theValues = theObservation.values
        if (theValues != null) {
            // The first value's integer wins over its decimal, the reverse of the bound handling
            // above. An empty list leaves null, which sends the row to the non-numeric paths.
            var chosenValue: Double? = null
            if (theValues.size > 0) {
                chosenValue = if (theValues[0].iValue != null) {
                    theValues[0].iValue!!.toDouble()
                } else {
                    theValues[0].dValue
                }
            }

            var units: String? = null
            if (theValues.size > 0) {
                units = theValues[0].unit
            }

            // With two or more values, the second value's unit replaces the first's: units "mg/dL"
            // then "mmol/L" give "mmol/L".
            if (theValues.size > 1) {
                units = theValues[1].unit
            }

            if (chosenValue != null) {
                val value = chosenValue
                val df = DecimalFormat(formatPattern)
                df.roundingMode = RoundingMode.CEILING

                // elements from the view
                val topTv = holder.itemView.findViewById<TextView>(R.id.top_tv)
                val leftTv = holder.itemView.findViewById<TextView>(R.id.left_tv)
                val rightTv = holder.itemView.findViewById<TextView>(R.id.right_tv)
                val topUnitsTv = holder.itemView.findViewById<TextView>(R.id.top_units_tv)

                val readingTv = holder.itemView.findViewById<TextView>(R.id.reading_tv)
                val unitsTv = holder.itemView.findViewById<TextView>(R.id.units_tv)
                val readingLblTv = holder.itemView.findViewById<TextView>(R.id.reading_lbl_tv)
                val sourceContainer = holder.itemView.findViewById<View>(R.id.source_container)
                val valueGraphContainer = holder.itemView.findViewById<View>(R.id.values_graph_container)

                val nameTv = holder.itemView.findViewById<TextView>(R.id.name_tv)
                val timeTv = holder.itemView.findViewById<TextView>(R.id.time_tv)

                val readingContainer = holder.itemView.findViewById<View>(R.id.reading_container)

                val reading2Container = holder.itemView.findViewById<View>(R.id.separator)
                val reading2TvX = holder.itemView.findViewById<TextView>(R.id.reading2_tv)
                val units2TvX = holder.itemView.findViewById<TextView>(R.id.units2_tv)

                val plotButtonContainer = holder.itemView.findViewById<View>(R.id.plot_button_container)

                // Reset to black because a recycled row may still carry the red or green set by an
                // earlier graph callback.
                topTv.setTextColor(blackColor)
                leftTv.setTextColor(blackColor)
                rightTv.setTextColor(blackColor)

                // we have graph
                if (showGraph) {

                    // The comparisons are strict, so a reading equal to a bound counts as inside:
                    // low 3.5, high 5.0 and value 5.0 sets neither flag.
                    val outside = if (highRef != null) value > highRef!! else false
                    val outsideDown = if (lowRef != null) value < lowRef!! else false

                    val graph = holder.itemView.findViewById<ValuesGraph2>(R.id.values_graph)
                    // The graph reports pixel offsets for the three labels and whether the reading
                    // falls off either side. The callback moves each label by its left margin and
                    // colours the top label and its units red when either flag is set, green
                    // otherwise. Registered before setData is called.
                    graph.setListener(object : ValuesGraph2.MetricsListener {
                        override fun onMetrics(bottomLeftTextPos: Int, bottomRightTextPos: Int, topTextPos: Int,
                                               outOfLeftRange: Boolean, outOfRightRange: Boolean) {
                            if (outOfLeftRange || outOfRightRange) {
                                if (outOfLeftRange) {
                                    (leftTv.layoutParams as RelativeLayout.LayoutParams).leftMargin = bottomLeftTextPos
                                    // Float.toString is used for bounds, unlike the reading, so a
                                    // bound of 5 shows as "5.0" while the reading uses the "#.#"
                                    // format.
                                    leftTv.text = lowRef?.toString()

                                    (rightTv.layoutParams as RelativeLayout.LayoutParams).leftMargin = bottomRightTextPos
                                    rightTv.text = highRef?.toString()

                                    (topTv.layoutParams as RelativeLayout.LayoutParams).leftMargin = topTextPos
                                    val theValue = df.format(value).toString()
                                    topTv.setTextColor(redColor)
                                    topTv.text = theValue
                                    // The top units come from the high bound's unit, not from the
                                    // value's own unit.
                                    topUnitsTv.text = unitsH
                                    topUnitsTv.setTextColor(redColor)
                                } else {
                                    (leftTv.layoutParams as RelativeLayout.LayoutParams).leftMargin = bottomLeftTextPos
                                    leftTv.text = lowRef?.toString()

                                    (rightTv.layoutParams as RelativeLayout.LayoutParams).leftMargin = bottomRightTextPos
                                    rightTv.text = highRef?.toString()

                                    (topTv.layoutParams as RelativeLayout.LayoutParams).leftMargin = topTextPos
                                    val theValue = df.format(value).toString()
                                    topTv.setTextColor(redColor)
                                    topTv.text = theValue
                                    topUnitsTv.text = unitsH
                                    topUnitsTv.setTextColor(redColor)
                                }
                            } else {
                                (leftTv.layoutParams as RelativeLayout.LayoutParams).leftMargin = bottomLeftTextPos
                                leftTv.text = lowRef?.toString()

                                (rightTv.layoutParams as RelativeLayout.LayoutParams).leftMargin = bottomRightTextPos
                                rightTv.text = highRef?.toString()

                                (topTv.layoutParams as RelativeLayout.LayoutParams).leftMargin = topTextPos
                                val theValue = df.format(value).toString()
                                topTv.setTextColor(greenColor)
                                topTv.text = theValue
                                topUnitsTv.text = unitsH
                                topUnitsTv.setTextColor(greenColor)
                            }
                        }
                    })

                    // plot
                    graph.setData(lowRef.toString(), highRef.toString(), df.format(value).toString(),
                            topTv.textSize, lowRef!!, highRef!!, units, topUnitsTv.textSize, outsideDown, outside)
                    
                    // In graph mode the plain reading, its label and the source row are hidden, so
                    // the graph container is the only reading shown.
                    readingTv.visibility = View.GONE
                    unitsTv.visibility = View.GONE

                    readingLblTv.visibility = View.GONE
                    sourceContainer.visibility = View.GONE

                    valueGraphContainer.visibility = View.VISIBLE

                } else {

                    readingTv.visibility = View.VISIBLE
                    unitsTv.visibility = View.VISIBLE

                    readingLblTv.visibility = View.VISIBLE
                    valueGraphContainer.visibility = View.GONE

                    // INVISIBLE rather than GONE keeps the source row's space in the layout.
                    sourceContainer.visibility = View.INVISIBLE
                }

                nameTv.text = name

                // Parsed with Joda's ISO parser, so a string in any other format throws
                // IllegalArgumentException. The formatter has no zone set, so the time prints in
                // the device's default zone.
                val d = DateTime.parse(theObservation.date)
                timeTv.text = formatter.print(d.millis)

                nameTv.setTypeface(null, Typeface.BOLD)
                nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)

                readingContainer.visibility = View.VISIBLE

                // Set in both modes, though only the non-graph mode shows it.
                readingTv.text = df.format(value).toString()
                // The plain reading uses the high bound's unit, or the value's own unit when the
                // bound has none.
                unitsTv.text = unitsH ?: units

                plotButtonContainer.visibility = View.VISIBLE
                // The click captures the code, source and title from this bind. The series loads
                // asynchronously and the detail screen opens only when the listener fires.
                plotButtonContainer.setOnClickListener {
                    val title = theObservation.text
                    val code = theObservation.loincId
                    val sourceId = theObservation.sourceId

                    labsAsyncTask.getPlotList(code, sourceId, object: LabsAsyncTask.PlotListListener{
                        override fun onListGenerated(analyteList: List<Analyte>, bloodPressureGraph : Boolean) {
                            startEntryDetails(title, sourceId, code, analyteList, bloodPressureGraph)
                        }
                    })
                }

            } else {
                // With no numeric value, an interpretation wins. Otherwise a string in the first
                // value is shown, and only if neither exists does the row say no value was
                // recorded.
                if (theObservation.interpretation != null) {
                    showInterpretation(holder, theObservation)
                } else {
                    // Without braces, this if wraps only the sValue check, so an empty list falls
                    // through to noValues.
                    if (theValues.isNotEmpty())
                        if (theValues[0].sValue != null) {
                            showValueString(holder, theObservation)
                            return
                        }

                    noValues(holder, name)
                }
            }
        }

        // A null values list skips the block above entirely and is handled here: interpretation if
        // present, else the empty message.
        if (theValues == null) {
            if (theObservation.interpretation != null) {
                showInterpretation(holder, theObservation)
            } else {
                noValues(holder, name)
            }
        }
    }

    /**
     * Switches the row to plain-reading mode with the graph and plot button hidden. It never sets
     * the reading text, so the caller writes that before calling. The name comes from shortText,
     * not text.
     */
    private fun bindTextTypeOnly(theObservation: Observation, range : RangeObject , holder : ViewHolder){

        val df = DecimalFormat(formatPattern)
        df.roundingMode = RoundingMode.CEILING

        // elements from the view
        val topTv = holder.itemView.findViewById<TextView>(R.id.top_tv)
        val leftTv = holder.itemView.findViewById<TextView>(R.id.left_tv)
        val rightTv = holder.itemView.findViewById<TextView>(R.id.right_tv)
        val topUnitsTv = holder.itemView.findViewById<TextView>(R.id.top_units_tv)

        val readingTv = holder.itemView.findViewById<TextView>(R.id.reading_tv)
        val unitsTv = holder.itemView.findViewById<TextView>(R.id.units_tv)
        val readingLblTv = holder.itemView.findViewById<TextView>(R.id.reading_lbl_tv)
        val sourceContainer = holder.itemView.findViewById<View>(R.id.source_container)
        val valueGraphContainer = holder.itemView.findViewById<View>(R.id.values_graph_container)

        val nameTv = holder.itemView.findViewById<TextView>(R.id.name_tv)

        val readingContainer = holder.itemView.findViewById<View>(R.id.reading_container)

        val reading2Container = holder.itemView.findViewById<View>(R.id.separator)
        val reading2TvX = holder.itemView.findViewById<TextView>(R.id.reading2_tv)
        val units2TvX = holder.itemView.findViewById<TextView>(R.id.units2_tv)

        val plotButtonContainer = holder.itemView.findViewById<View>(R.id.plot_button_container)

        // Resets colours a previous graph bind may have left on a recycled row.
        topTv.setTextColor(blackColor)
        leftTv.setTextColor(blackColor)
        rightTv.setTextColor(blackColor)

        readingTv.visibility = View.VISIBLE
        unitsTv.visibility = View.VISIBLE

        readingLblTv.visibility = View.VISIBLE
        valueGraphContainer.visibility = View.GONE

        sourceContainer.visibility = View.INVISIBLE

        nameTv.text = theObservation.shortText

        nameTv.setTypeface(null, Typeface.BOLD)
        nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)

        // Hidden because a text range has no numeric series to plot.
        plotButtonContainer.visibility = View.GONE
    }

    override fun getItemCount(): Int {
        return observations.size
    }

    /**
     * Keeps no view references, so every bind path looks its views up with findViewById.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Shows the localized "no value recorded" string in the reading view, with the label, graph
     * and plot button collapsed.
     */
    private fun noValues(holder: ViewHolder, name : String ) {

        val readingTv = holder.itemView.findViewById<TextView>(R.id.reading_tv)
        val readingLblTv = holder.itemView.findViewById<TextView>(R.id.reading_lbl_tv)
        val sourceContainer = holder.itemView.findViewById<View>(R.id.source_container)

        val nameTv = holder.itemView.findViewById<TextView>(R.id.name_tv)

        val readingContainer = holder.itemView.findViewById<View>(R.id.reading_container)

        nameTv.text = name

        nameTv.setTypeface(null, Typeface.BOLD)
        nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)

        sourceContainer.visibility = View.INVISIBLE

        readingContainer.visibility = View.VISIBLE

        readingLblTv.visibility = View.GONE
        holder.itemView.findViewById<View>(R.id.values_graph_container).visibility = View.GONE
        holder.itemView.findViewById<View>(R.id.plot_button_container).visibility = View.GONE
        readingTv.text = context.resources.getString(R.string.no_value_recorded)

        /**
         * The cast requires the reading view's parent to be a LinearLayout. The start margin is
         * zeroed because the label is gone, and reassigning the params makes the view lay itself
         * out again.
         */
        val lp = readingTv.layoutParams as LinearLayout.LayoutParams
        lp.setMarginStart(0)

        readingTv.layoutParams = lp
    }

    /**
     * Shows the observation's interpretation as the reading. If the interpretation or its display
     * is null, the reading text is left as it was.
     */
    private fun showInterpretation(holder: ViewHolder, theObservation: Observation) {

        val readingTv = holder.itemView.findViewById<TextView>(R.id.reading_tv)
        val readingLblTv = holder.itemView.findViewById<TextView>(R.id.reading_lbl_tv)
        val sourceContainer = holder.itemView.findViewById<View>(R.id.source_container)

        val nameTv = holder.itemView.findViewById<TextView>(R.id.name_tv)

        val readingContainer = holder.itemView.findViewById<View>(R.id.reading_container)

        val theName = theObservation.text
        nameTv.text = theName

        nameTv.setTypeface(null, Typeface.BOLD)
        nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)

        sourceContainer.visibility = View.INVISIBLE

        readingContainer.visibility = View.VISIBLE

        readingLblTv.visibility = View.GONE
        holder.itemView.findViewById<View>(R.id.values_graph_container).visibility = View.GONE
        holder.itemView.findViewById<View>(R.id.plot_button_container).visibility = View.GONE

        val theInterpretation = theObservation.interpretation
        if (theInterpretation != null) {
            val display = theInterpretation.display
            if (display != null) {
                readingTv.text = display
            }
        }

        val lp = readingTv.layoutParams as LinearLayout.LayoutParams
        lp.setMarginStart(0)

        readingTv.layoutParams = lp
    }

    /**
     * Puts the first value's string into the name view, hides the information icon, and shows the
     * interpretation display as the reading. A null display clears that text. The caller has
     * already checked that the values list is non-empty.
     */
    private fun showValueString(holder: ViewHolder, theObservation: Observation) {

        val readingTv = holder.itemView.findViewById<TextView>(R.id.reading_tv)
        val readingLblTv = holder.itemView.findViewById<TextView>(R.id.reading_lbl_tv)
        val sourceContainer = holder.itemView.findViewById<View>(R.id.source_container)

        val nameTv = holder.itemView.findViewById<TextView>(R.id.name_tv)

        val readingContainer = holder.itemView.findViewById<View>(R.id.reading_container)

        theObservation.values?.get(0)?.sValue?.let {
            nameTv.text = it
        }

        val information = holder.itemView.findViewById<View>(R.id.information)
        information.visibility = View.INVISIBLE

        nameTv.setTypeface(null, Typeface.BOLD)
        nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)

        sourceContainer.visibility = View.INVISIBLE

        readingContainer.visibility = View.VISIBLE

        readingLblTv.visibility = View.GONE
        holder.itemView.findViewById<View>(R.id.values_graph_container).visibility = View.GONE
        holder.itemView.findViewById<View>(R.id.plot_button_container).visibility = View.GONE

        readingTv.text = theObservation.interpretation?.display

        val lp = readingTv.layoutParams as LinearLayout.LayoutParams
        lp.setMarginStart(0)

        readingTv.layoutParams = lp
    }

    /**
     * Opens MedlineWebView, passing the URL and the title under the HMContext keys.
     */
    private fun onShowMedlineWeb(url: String, title: String) {
        val intent = Intent(context, MedlineWebView::class.java)
        intent.putExtra(HMContext.PORTAL_RESOURCE_URL, url)
        intent.putExtra(HMContext.PORTAL_RESOURCE_TITLE, title)

        context.startActivity(intent)

    }

    /**
     * The title, source, code and blood-pressure flag travel as intent extras. The analyte list is
     * serialized with the api's Gson into shared preferences, not the intent, and the same key
     * name goes in "key_data_type" so the detail screen can look it up. It is stored before the
     * activity starts.
     */
    fun startEntryDetails(entryName: String, sourceId : String, loincCode : String, analytList : List<Analyte>, bloodPressureGraph : Boolean) {

        val `in` = Intent(context, AnalyteDetails().javaClass)

        `in`.putExtra("key_data", entryName)
        `in`.putExtra("key_data2", sourceId)
        `in`.putExtra("key_data3", loincCode)
        `in`.putExtra("key_data4", bloodPressureGraph)

        // The TypeToken keeps the ArrayList<Analyte> element type, which Gson cannot recover from
        // the list at runtime because of type erasure.
        val listType = object : TypeToken<java.util.ArrayList<Analyte>>() {}.type
        val jsonHistoryData = api.gson.toJson(analytList, listType)
        `in`.putExtra("key_data_type", "key_data_lab_details_graph")
        api.sharedPreferencesUtils.storeJson("key_data_lab_details_graph", jsonHistoryData)

        context.startActivity(`in`)
    }

    companion object {
        private const val TAG = "LabPanelDetailsAdapter"
    }
}
