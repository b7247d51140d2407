/*
 * Binds a list of observations into RecyclerView rows, each showing a name, one or two readings,
 * and either a reference-range graph or plain text. onBindViewHolder reads each observation's
 * reference ranges and values and then picks a layout: a graph for a single value whose first
 * range has both bounds, a two-reading layout coloured against the user's saved blood-pressure
 * targets for the two codes treated as blood pressure, or plain text. Tapping the info view opens
 * a MedlinePlus page. The plot button fetches history through LabsAsyncTask and opens
 * AnalyteDetails. The add button opens BloodPressureSelfEnteredDialog, whose save and delete
 * actions rebind every row.
 */
package com.valdanix.ibb.summary.lab_results.vital_signs.adapters

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.reflect.TypeToken
import com.valdanix.android.hxservices.labs.ValueQuantity
import com.valdanix.android.hxservices.public_models.common.Observation
import com.valdanix.iBlueButton.R
import com.valdanix.ibb.HMContext
import com.valdanix.ibb.MedlineWebView
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.models.Analyte
import com.valdanix.ibb.summary.lab_results.AnalyteDetails
import com.valdanix.ibb.summary.lab_results.LabUtils
import com.valdanix.ibb.summary.lab_results.ValuesGraph2
import com.valdanix.ibb.summary.lab_results.async_tasks.LabsAsyncTask
import com.valdanix.ibb.summary.lab_results.vital_signs.VitalSignUtils
import com.valdanix.ibb.summary.lab_results.vital_signs.dialogs.BloodPressureSelfEnteredDialog
import java.lang.reflect.Type
import java.math.RoundingMode
import java.text.DecimalFormat

/**
 * The observations list is read by position and never modified here, so getItemCount and
 * onBindViewHolder always agree on its size.
 */
class VitalSignsPanelDetailsAdapter(
    private val context: Context,
    private val fm: FragmentManager,
    private val api: Api,
    private val observations: List<Observation>
) :
    RecyclerView.Adapter<VitalSignsPanelDetailsAdapter.ViewHolder>() {

    /**
     * One inflater is built from the adapter's context and reused for every row created in
     * onCreateViewHolder.
     */
    private val inflater = LayoutInflater.from(context)
    /**
     * The pattern prints at most one decimal digit and drops a trailing zero, so 72.0 prints as
     * "72" and 72.5 as "72.5".
     */
    private val formatPattern = "#.#"
    /**
     * This size is in sp; it is applied to the name text both in onBindViewHolder and in noValues.
     */
    private val textSize = 16.0f
    private var labUtils = LabUtils()
    /**
     * The three colour fields stay 0 until onCreateViewHolder resolves them. Binding reads them,
     * and RecyclerView always creates a holder before it binds one, so they are set by then.
     */
    private var greenColor = 0
    private var redColor = 0
    private var blackColor = 0

    /**
     * The cast means the adapter's context must be an AppCompatActivity; any other Context makes
     * the constructor throw ClassCastException. The task shares labUtils with this adapter.
     */
    private var labsAsyncTask = LabsAsyncTask(api, context as AppCompatActivity, labUtils)

    /**
     * Inflates a row without attaching it, because RecyclerView attaches it itself. The colours
     * are resolved again on every call, with the same result each time.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VitalSignsPanelDetailsAdapter.ViewHolder {
        val view = inflater.inflate(R.layout.vital_signs_detail_panel_list_row, parent, false)
        greenColor = ContextCompat.getColor(context, R.color.value_graph_green_dot_color)
        redColor = ContextCompat.getColor(context, R.color.value_graph_red_dot_color)
        blackColor = ContextCompat.getColor(context, R.color.black_text)
        return ViewHolder(view)
    }

    companion object {
        private const val TAG = "VitalSignsPanelDetailsAdapter"
    }


    /**
     * Every view is looked up by id on each bind because ViewHolder caches none. The method fills
     * local variables from the observation first and writes views last, so any change to the
     * parsing steps changes what the later view branches see.
     */
    override fun onBindViewHolder(holder: VitalSignsPanelDetailsAdapter.ViewHolder, position: Int) {
        val observation = observations[position]
        val topTv = holder.itemView.findViewById(R.id.top_tv) as TextView
        val leftTv = holder.itemView.findViewById(R.id.left_tv) as TextView
        val rightTv = holder.itemView.findViewById(R.id.right_tv) as TextView
        val topUnitsTv = holder.itemView.findViewById(R.id.top_units_tv) as TextView
        val separatorTv = holder.itemView.findViewById(R.id.separator_tv) as TextView

        val readingTv = holder.itemView.findViewById(R.id.reading_tv) as TextView
        val unitsTv = holder.itemView.findViewById(R.id.units_tv) as TextView
        val readingLabelTv = holder.itemView.findViewById(R.id.reading_lbl_tv) as TextView
        val sourceContainer = holder.itemView.findViewById(R.id.source_container) as View
        val valuesGraphContainer = holder.itemView.findViewById(R.id.values_graph_container) as View
        val graph = holder.itemView.findViewById(R.id.values_graph) as ValuesGraph2
        val nameTextView = holder.itemView.findViewById(R.id.name_tv) as TextView
        val readingContainer = holder.itemView.findViewById(R.id.reading_container) as View


        val reading2Tv = holder.itemView.findViewById(R.id.reading2_tv) as TextView
        val units2Tv = holder.itemView.findViewById(R.id.units2_tv) as TextView
        val info = holder.itemView.findViewById(R.id.information) as ViewGroup
        val add = holder.itemView.findViewById(R.id.add) as ViewGroup
        var plotButtonContainer = holder.itemView.findViewById(R.id.plot_button_container) as ViewGroup
        Log.d(TAG, "rest")
        // The info view is made visible for every bound row, whether or not a value exists.
        info.visibility = View.VISIBLE
        // hasRange decides whether a single value is drawn on the graph; for blood pressure it is
        // reused to mean that the user has saved targets.
        var hasRange = false
        var refOneHiUnit: String? = null
        var refOneLowUnit: String? = null
        var refTwoHiUnit: String? = null
        var refTwoLowUnit: String? = null

        var refOneHi: Float? = null
        var refOneLo: Float? = null
        var refTwoHi: Float? = null
        var refTwoLo: Float? = null
        // The MedlinePlus link is built from the observation's own code. It is replaced further
        // down by the first value's code whenever values exist.
        var medlineUrl = "https://connect.medlineplus.gov/application?mainSearchCriteria.v.cs=2.16.840.1.113883.6.1&mainSearchCriteria.v.c=${observation.loincId}&informationRecipient.languageCode.c=en"
        // For the two codes that this adapter treats as blood pressure, the link points at one
        // fixed code instead of the observation's code.
        if (observation.loincId == "55284-4" || observation.loincId == "85354-9") {
            medlineUrl =
                    "https://connect.medlineplus.gov/application?mainSearchCriteria.v.cs=2.16.840.1.113883.6.1&mainSearchCriteria.v.c=8480-6&informationRecipient.languageCode.c=en"

        }

        val name = observation.text
        // Only the first two reference ranges are read. A null list skips the whole block, and an
        // empty list leaves hasRange false.
        observation.referenceRanges?.also { refRanges ->
            if (refRanges.isEmpty()) {
                hasRange = false
            } else {
                val groupRefOne = refRanges[0]

                val hi1 = groupRefOne.high
                // hasRange becomes true as soon as a first range exists, even if neither of its
                // bounds holds a number; the graph check below also needs both bounds to be
                // non-null.
                hasRange = true

                // The integer, double and string forms are checked in that order and each non-null
                // one overwrites the last, so the string form wins when several are present. A
                // non-numeric string is skipped.
                hi1?.iValue?.also {
                    refOneHi = it.toFloat()

                }

                hi1?.dValue?.also {
                    refOneHi = it.toFloat()
                }
                hi1?.sValue?.toFloatOrNull()?.also {
                    refOneHi = it
                }
                refOneHiUnit = hi1?.unit

                val low1 = groupRefOne.low
                hasRange = true

                // The low bound uses the same rule as the high bound: integer, then double, then a
                // string that parses as a float, with the last one that is non-null winning.
                low1?.iValue?.also { refOneLo = it.toFloat() }
                low1?.dValue?.also { refOneLo = it.toFloat() }
                low1?.sValue?.toFloatOrNull()?.also { refOneLo = it }
                refOneLowUnit = low1?.unit

                // The second range is parsed only when at least two ranges exist. Otherwise its
                // four variables stay null.
                if (refRanges.size > 1) {
                    // Get the second reference range

                    val groupRefTwo = refRanges[1]
                    val hi2 = groupRefTwo.high
                    hi2?.iValue?.also { refTwoHi = it.toFloat() }
                    hi2?.dValue?.also { refTwoHi = it.toFloat() }
                    hi2?.sValue?.toFloatOrNull()?.also { refTwoHi = it }
                    refTwoHiUnit = hi2?.unit

                    val low2 = groupRefTwo.low
                    low2?.iValue?.also { refTwoLo = it.toFloat() }
                    low2?.dValue?.also { refTwoLo = it.toFloat() }
                    low2?.sValue?.toFloatOrNull()?.also { refTwoLo = it }
                    refTwoLowUnit = low2?.unit
                }
            }


            if (hasRange) {
                if (refOneHiUnit?.contains("10*6") == true) {
                    refOneHiUnit = refOneHiUnit?.replace("10*3", "x1000")
                }

                if (refOneLowUnit?.contains("10*6") == true) {
                    refOneLowUnit?.replace("10*3", "x1000")
                }

                if (refTwoHiUnit?.contains("10*6") == true) {
                    refTwoHiUnit?.replace("10*3", "x1000")
                }

                if (refTwoLowUnit?.contains("10*6") == true) {
                    refTwoLowUnit?.replace("10*3", "x1000")
                }

            }
        }

        // A later setOnClickListener call replaces this listener, so this link is kept only when
        // no values are present.
        info.setOnClickListener {
            onShowMedlineWeb(medlineUrl, name)
        }

        // Component values are only used when the plain value list is null, not when it is empty.
        // At most the first two components are taken, and an empty component list is skipped.
        var values: MutableList<ValueQuantity>? = observation.values?.toMutableList()
        if (values == null) {
            // Component values are used only when the plain value list is null.
            val componentValues = observation.componentValues
            if (componentValues != null && componentValues.isNotEmpty()) {
                values = ArrayList()

                values.add(componentValues[0].valueQuantity)
                if (componentValues.size > 1) {

                    values.add(componentValues[1].valueQuantity)
                }
            }
        }

        var value: Double? = null
        var unit: String? = null
        // Within a value the double form overwrites the integer form. Unlike the ranges, no string
        // form is read, so a value with only a string gives value null and the row falls through
        // to noValues.
        if (values != null && values.isNotEmpty()) {
            var loinc: String? = null

            if (values.size == 0) {
                hasRange = false
            } else {
                // Get the first value
                values[0].iValue?.also { value = it.toDouble() }
                values[0].dValue?.also { value = it.toDouble() }
                unit = values[0].unit
                loinc = values[0].loinc
            }
            // The link now uses the code carried on the first value rather than the observation's
            // code.
            val theMedlineUrl =
                    "https://connect.medlineplus.gov/application?mainSearchCriteria.v.cs=2.16.840.1.113883.6.1&mainSearchCriteria.v.c=$loinc&informationRecipient.languageCode.c=en"
            info.visibility = View.VISIBLE
            info.setOnClickListener {
                onShowMedlineWeb(theMedlineUrl, name)
            }
        }


        // Get the second value if there is any
        var value2: Double? = null
        // This flag is 1 when a second value exists and 0 otherwise. It turns off the graph for
        // two-value rows and chooses the paired reading layout further down.
        var isTwoValuePosition = 0
        var unit2: String? = null

        // The second value is read the same way as the first, with the double form winning; this
        // step does not depend on the unit or the range.
        if (values != null) {
            if (values.size > 1) {
                isTwoValuePosition = 1
                values[1].iValue?.also { value2 = it.toInt().toDouble() }
                values[1].dValue?.also { value2 = it.toDouble() }
                unit2 = values[1].unit
            }
        }

        // also returns its receiver, so the run block at the end of this method runs only when
        // value is null. v keeps the first value as it was read, even after the blood-pressure
        // step below replaces value.
        value?.also {
            val v = it
            val df = DecimalFormat(formatPattern)
            // Because CEILING rounds toward positive infinity, 72.01 prints as "72.1" and -1.25
            // prints as "-1.2".
            df.roundingMode = RoundingMode.CEILING
            topTv.setTextColor(blackColor)
            leftTv.setTextColor(blackColor)
            rightTv.setTextColor(blackColor)

            // The blood-pressure path needs both a second value and one of the two codes treated
            // as blood pressure. values is non-null here because a second value implies the list
            // exists.
            if(isTwoValuePosition != 0 && (observation.loincId == "55284-4" || observation.loincId == "85354-9")){

                val vitalSignUtils = VitalSignUtils()
                // The pair's first element is used as the systolic reading and its second as the
                // diastolic reading, as the comparisons against bp.systolic and bp.diastolic below
                // show.
                val p = vitalSignUtils.getOrderedBpValues(values!!)

                // When both are present, value and value2 are replaced by the ordered readings, so
                // the display below shows them in that order.
                if(p.first != null && p.second != null){
                    p.first?.also { bloodPressureValue ->
                        bloodPressureValue.iValue?.also {
                            value = it.toDouble()
                        }

                        bloodPressureValue.dValue?.also {
                            value = it.toDouble()
                        }
                        unit =  bloodPressureValue.unit

                    }

                    p.second?.also { bloodPressureValue ->
                        bloodPressureValue.iValue?.also {
                            value2 = it.toDouble()
                        }
                        bloodPressureValue.dValue?.also {
                            value2 = it.toDouble()
                        }
                        unit2 = bloodPressureValue.unit
                    }

                    // hasRange is reset here and then means only that saved targets exist. The
                    // graph condition further down also requires a single value, so this branch
                    // never draws the graph.
                    hasRange = false

                    //now go to fetch the data from bp self entered warnings
                    //diastolic and systolic , provided by the user
                    // in order to show the colors of the reading compared to the warnings
                    api.dataManager.bloodPressure?.also { p ->
                            if (p.diastolic.isNotEmpty() && p.systolic.isNotEmpty()) {
                                hasRange = true
                            }

                    }

                    //show add button

                    add.visibility = View.VISIBLE
                    // The listener is set again on every bind, so each tap creates a new dialog
                    // for the row's current state.
                    add.setOnClickListener {
                        Log.d(TAG, "add own readings")
                        val dialog = BloodPressureSelfEnteredDialog().newInstance()

                        // listen for action in the BloodPressureSelfEnteredDialog
                        dialog.setListener(object : BloodPressureSelfEnteredDialog.Listener {
                            // Cancelling neither saves nor rebinds. The assignment changes only
                            // this bind's captured local, which the colour code below has already
                            // read.
                            override fun onCancel() {
                                //Check if there is no value stored
                                api.dataManager.bloodPressure?.also { bloodPressure ->
                                    if(bloodPressure.diastolic.isEmpty() && bloodPressure.systolic.isEmpty()){
                                        hasRange = false
                                    }
                                }

                                Toast.makeText(context, "You cancelled", Toast.LENGTH_SHORT).show()
                            }
                            // notifyDataSetChanged rebinds every row, and each rebind reads
                            // api.dataManager.bloodPressure again to decide the colours. The
                            // hasRange assignment in this listener does not affect that result.
                            override fun onSaveRequested(diastolic: String, systolic: String) {
                                Toast.makeText(
                                    context,
                                    "Systolic and Diastolic targets have been saved",
                                    Toast.LENGTH_SHORT
                                ).show()
                                hasRange = true
                                notifyDataSetChanged()
                            }

                            // Deleting also rebinds every row, so the colours follow whatever
                            // api.dataManager.bloodPressure holds after the dialog's action.
                            override fun onDelete() {
                                Toast.makeText(
                                    context,
                                    "Systolic and Diastolic targets have been deleted",
                                    Toast.LENGTH_SHORT
                                ).show()
                                hasRange = false

                                notifyDataSetChanged()
                            }
                        })

                        setFragmentDialog(dialog)
                    }

                    // Both second-reading views are shown here. The layout step below hides them
                    // again only when value2 is null.
                    reading2Tv.visibility = View.VISIBLE
                    units2Tv.visibility = View.VISIBLE


                    // Each reading is compared on its own: systolic against the saved systolic
                    // target and diastolic against the saved diastolic target. A reading strictly
                    // above its target turns red and italic; an equal reading stays black.
                    if(hasRange){

                        value?.also {
                            val doubleValue = it
                            api.dataManager.bloodPressure?.also { bp ->

                                if(doubleValue > bp.systolic.toDouble()){
                                    //The pressure value is higher that the systolic warning

                                    // turn the values to be shown in red
                                    setColor(readingTv, unitsTv, R.color.solid_red,Typeface.ITALIC)
                                }else{
                                    //Turn back the color
                                    setColor(readingTv, unitsTv, R.color.black_text,Typeface.NORMAL)
                                }
                            }
                        }

                        value2?.also {
                            val doubleValue = it
                            api.dataManager.bloodPressure?.also { bp ->
                                if(doubleValue > bp.diastolic.toDouble()){
                                    // The diastolic values is higher than the warning.

                                    //Set the diastolic value in red
                                    setColor(reading2Tv, units2Tv, R.color.solid_red,Typeface.ITALIC)

                                }else{
                                    //Turn back the color
                                    setColor(reading2Tv, units2Tv, R.color.black_text,Typeface.NORMAL)
                                }
                            }
                        }


                    }else{
                        //no warnings are provided by the user

                        value?.also {
                            // Without saved targets both readings are reset to black and normal
                            // style, which also clears red styling left by a recycled row.
                            val doubleValue = it
                            //Turn back the color
                            setColor(readingTv, unitsTv, R.color.black_text,Typeface.NORMAL)
                        }

                        value2?.also {
                            val doubleValue = it
                            //Turn back the color
                            setColor(reading2Tv, units2Tv, R.color.black_text,Typeface.NORMAL)
                        }

                    }


                }else{
                    //Not both of the values were found
                     if(p.first != null || p.second != null){

                        //one of the diastolic and systolic values were found

                        if(p.first != null){

                            //Systolic value was found
                            // So place the systolic value and unit
                            nameTextView.text = observation.text

                            p.first?.also { bloodPressureValue ->
                                bloodPressureValue.iValue?.also {
                                    // The integer form is printed with no decimals. The double
                                    // form after it uses toString rather than the shared format,
                                    // so 72.0 prints as "72.0" here.
                                    readingTv.text = it.toInt().toString()
                                }

                                bloodPressureValue.dValue?.also {
                                    readingTv.text = it.toString()
                                }
                                unitsTv.text = bloodPressureValue.unit

                            }


                        }

                        if(p.second != null){
                            //Diastolic value was found
                            // So place the diastolic value and unit
                            nameTextView.text = observation.text
                            p.second?.also { bloodPressureValue ->
                                nameTextView.text = observation.text
                                bloodPressureValue.iValue?.also {
                                    readingTv.text = it.toInt().toString()
                                }

                                bloodPressureValue.dValue?.also {
                                    readingTv.text = it.toString()
                                }
                                unitsTv.text = bloodPressureValue.unit

                            }
                        }

                    }
                }
            }

            // The graph is used only for a single value with both bounds of the first range
            // parsed. Any other case, including every blood-pressure row, takes the plain text
            // branch.
            if (hasRange && isTwoValuePosition == 0 && refOneLo != null && refOneHi != null) {
                // These flags are computed against v, the first value as read. With bounds 60 and
                // 100, a reading of 105 sets only the high flag, 55 sets only the low flag, and
                // 100 sets neither, because the comparisons are strict.
                var isOutsideRangeGt = refOneHi?.let { hi -> v > hi } ?: false
                var isOutsideRangeLt = refOneLo?.let { lo -> v < lo } ?: false
                // The graph reports label positions through this callback. Every branch places the
                // low, high and value labels the same way; they differ only in colour, green when
                // the value is inside the range and red when it is outside on either side.
                graph.setListener(object : ValuesGraph2.MetricsListener {
                    override fun onMetrics(
                        bottomLeftTextPos: Int,
                        bottomRightTextPos: Int,
                        topTextPos: Int,
                        outOfLeftRange: Boolean,
                        outOfRightRange: Boolean
                    ) {
                        if (!outOfLeftRange && !outOfRightRange) {
                            var lp = leftTv.layoutParams as RelativeLayout.LayoutParams
                            lp.leftMargin = bottomLeftTextPos
                            leftTv.text = refOneLo?.toString()

                            lp = rightTv.layoutParams as RelativeLayout.LayoutParams
                            lp.leftMargin = bottomRightTextPos
                            rightTv.text = refOneHi?.toString()

                            // Then bump up the top value text
                            lp = topTv.layoutParams as RelativeLayout.LayoutParams
                            lp.leftMargin = topTextPos
                            val str = df.format(v).toString()
                            topTv.setTextColor(greenColor)
                            topTv.text = str

                            // The unit next to the value comes from the first range's high bound,
                            // not from the value's own unit that is passed to setData below.
                            topUnitsTv.text = refOneHiUnit
                            topUnitsTv.setTextColor(greenColor)

                        } else if (outOfLeftRange) {
                            var lp = leftTv.layoutParams as RelativeLayout.LayoutParams
                            lp.leftMargin = bottomLeftTextPos
                            leftTv.text = refOneLo?.toString()

                            lp = rightTv.layoutParams as RelativeLayout.LayoutParams
                            lp.leftMargin = bottomRightTextPos
                            rightTv.text = refOneHi?.toString()

                            // Then bump up the top value text
                            lp = topTv.layoutParams as RelativeLayout.LayoutParams
                            lp.leftMargin = topTextPos
                            val str = df.format(v).toString()
                            topTv.setTextColor(redColor)
                            topTv.text = str

                            topUnitsTv.text = refOneHiUnit
                            topUnitsTv.setTextColor(redColor)
                        } else if (outOfRightRange) {
                            var lp = leftTv.layoutParams as RelativeLayout.LayoutParams
                            lp.leftMargin = bottomLeftTextPos
                            leftTv.text = refOneLo?.toString()

                            lp = rightTv.layoutParams as RelativeLayout.LayoutParams
                            lp.leftMargin = bottomRightTextPos
                            rightTv.text = refOneHi?.toString()

                            // Then bump up the top value text
                            lp = topTv.layoutParams as RelativeLayout.LayoutParams
                            lp.leftMargin = topTextPos
                            val str = df.format(v).toString()
                            topTv.setTextColor(redColor)
                            topTv.text = str

                            topUnitsTv.text = refOneHiUnit
                            topUnitsTv.setTextColor(redColor)
                        }

                    }
                })
                // Both bounds of the first range are asserted non-null here. A range with only one
                // bound does not reach this point.
                graph.setData(
                    refOneLo.toString(),
                    refOneHi.toString(),
                    df.format(v).toString(),
                    topTv.textSize,
                    refOneLo!!,
                    refOneHi!!,
                    unit,
                    topUnitsTv.textSize,
                    isOutsideRangeLt,
                    isOutsideRangeGt
                )

                // In graph mode the plain reading, its label and the source container are hidden,
                // so the value shows only through the graph labels.
                readingTv.visibility = View.GONE
                unitsTv.visibility = View.GONE
                readingLabelTv.visibility = View.GONE
                sourceContainer.visibility = View.GONE

                valuesGraphContainer.visibility = View.VISIBLE

            } else {
                // Show the value without the graph

                readingTv.visibility = View.VISIBLE
                unitsTv.visibility = View.VISIBLE
                readingLabelTv.visibility = View.VISIBLE
                valuesGraphContainer.visibility = View.GONE
                // INVISIBLE rather than GONE keeps the source container's space in the row layout.
                sourceContainer.visibility = View.INVISIBLE

            }

            nameTextView.text = name
            nameTextView.setTypeface(null, Typeface.BOLD)
            // The name is drawn the same way here and in noValues, so rows with and without values
            // line up.
            nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)

            readingContainer.visibility = View.VISIBLE

            // If there is only one value....
            if (isTwoValuePosition == 0) {
                val str = df.format(v).toString()
                readingTv.text = str

                val strU = unit
                if (strU.isNullOrEmpty()) {
                    unitsTv.visibility = View.GONE
                } else {
                    unitsTv.visibility = View.VISIBLE
                    unitsTv.text = strU
                }
                reading2Tv.visibility = View.GONE
                units2Tv.visibility = View.GONE
                separatorTv.visibility = View.GONE

            } else {

                // value can differ from v after the blood-pressure reordering, so the first
                // reading shows the ordered value and falls back to v only if value is null.
                if (value2 != null) {
                    separatorTv.visibility = View.VISIBLE
                    readingTv.visibility = View.VISIBLE
                    reading2Tv.visibility = View.VISIBLE
                    val str = df.format(value ?: v).toString()
                    readingTv.text = str

                    val str2 = df.format(value2!!).toString()
                    reading2Tv.text = str2

                    val strU = unit
                    if (strU.isNullOrEmpty()) {
                        unitsTv.visibility = View.GONE
                    } else {
                        unitsTv.visibility = View.VISIBLE
                        unitsTv.text = strU
                    }

                    val strUnit2 = unit2
                    if (strUnit2.isNullOrEmpty()) {
                        units2Tv.visibility = View.GONE
                    } else {
                        units2Tv.visibility = View.VISIBLE
                        units2Tv.text = strUnit2
                    }
                } else {
                    // Without a second number both second-reading views are hidden. The separator
                    // keeps the state it had before.
                    reading2Tv.visibility = View.GONE
                    units2Tv.visibility = View.GONE
                }

            }


            // The plot button appears only for rows that have a value. Its click captures the
            // observation's name, code and source at bind time.
            plotButtonContainer.visibility = View.VISIBLE
            plotButtonContainer.setOnClickListener {
                val entryName = observation.text
                val loincCode = observation.loincId
                val sourceId = observation.sourceId
                // The list is fetched asynchronously, and AnalyteDetails opens only when the
                // callback fires; a click that never gets a callback opens nothing.
                labsAsyncTask.getPlotList(loincCode, sourceId, object : LabsAsyncTask.PlotListListener {
                    override fun onListGenerated(analyteList: List<Analyte>, bloodPressureGraph: Boolean) {
                        startEntryDetails(entryName, sourceId, loincCode, analyteList, bloodPressureGraph)
                    }

                })
            }

        } ?: run {
            // No value recorded
            plotButtonContainer.visibility = View.GONE
            valuesGraphContainer.visibility = View.GONE
            noValues(holder, observation.text)
        }

    }

    /**
     * Resolves the colour resource through ContextCompat and gives both views the same colour and
     * typeface style. It is used to pair a reading with its unit.
     */
    private fun setColor(value1: TextView,value2: TextView, color : Int, typeFace : Int){

        value1.setTextColor(ContextCompat.getColor(context, color))
        value2.setTextColor(ContextCompat.getColor(context, color))

        value1.setTypeface(null, typeFace)
        value2.setTypeface(null, typeFace)


    }

    override fun getItemCount(): Int {
        return observations.size
    }

    /**
     * The holder keeps only the row view. onBindViewHolder and noValues look up every child by id
     * on each bind.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * The URL and title reach MedlineWebView as intent extras under the HMContext keys, and the
     * activity is started from the adapter's context.
     */
    private fun onShowMedlineWeb(url: String?, title: String) {
        val intent = Intent(context, MedlineWebView::class.java)
        intent.putExtra(HMContext.PORTAL_RESOURCE_URL, url)
        intent.putExtra(HMContext.PORTAL_RESOURCE_TITLE, title)
        context.startActivity(intent)
    }

    /**
     * The analyte list is written to JSON with Gson, using a TypeToken to keep the element type,
     * and stored in shared preferences under a fixed key. Only that key name goes into the intent.
     * The JSON is stored before the activity starts, and each call replaces what the previous one
     * stored under the same key.
     */
    private fun startEntryDetails(
        entryName: String?,
        sourceId: String?,
        loincCode: String?,
        analytList: List<Analyte>?,
        bloodPressureGraph: Boolean
    ) {
        val entryDetailsIntent = Intent(context, AnalyteDetails::class.java)
        entryDetailsIntent.putExtra("key_data", entryName)
        entryDetailsIntent.putExtra("key_data2", sourceId)
        entryDetailsIntent.putExtra("key_data3", loincCode)
        entryDetailsIntent.putExtra("key_data4", bloodPressureGraph)
        val listType: Type = object : TypeToken<ArrayList<Analyte>>() {}.type
        val json = api.gson.toJson(analytList, listType)

        val KEY = "key_data_vital_signs_graph"
        entryDetailsIntent.putExtra("key_data_type", KEY)
        api.sharedPreferencesUtils.storeJson(KEY, json)
        context.startActivity(entryDetailsIntent)

    }

    /**
     * This only touches the views it needs. Second-reading views keep whatever state a recycled
     * row left them in.
     */
    private fun noValues(holder: VitalSignsPanelDetailsAdapter.ViewHolder, name: String) {
        // readingTv's layout params are cast to LinearLayout.LayoutParams below, so the row layout
        // must place reading_tv inside a LinearLayout.
        val readingTv = holder.itemView.findViewById(R.id.reading_tv) as TextView
        val readingLabelTv = holder.itemView.findViewById(R.id.reading_lbl_tv) as TextView
        val nameTextView = holder.itemView.findViewById(R.id.name_tv) as TextView
        val sourceContainer = holder.itemView.findViewById(R.id.source_container) as View
        val readingContainer = holder.itemView.findViewById(R.id.reading_container) as View

        nameTextView.text = name
        nameTextView.setTypeface(null, Typeface.BOLD)
        nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
        sourceContainer.visibility = View.INVISIBLE
        readingContainer.visibility = View.VISIBLE

        // Hide the little 'reading' label atop the reading
        readingLabelTv.visibility = View.GONE

        // Put the "no value recorded"
        readingTv.text = context.resources.getString(R.string.no_value_recorded)

        // and adjust the left-margin
        val lp = readingTv.layoutParams as LinearLayout.LayoutParams
        // The start margin is set to 0 and the params are assigned again so the view applies the
        // change.
        lp.setMarginStart(0)
        readingTv.layoutParams = lp
    }

    /**
     * The same tag is used both to remove and to show, so removeFragment is called with the tag of
     * any dialog left from an earlier tap before a new one is shown.
     */
    private fun setFragmentDialog(dialog: BloodPressureSelfEnteredDialog) {
        api.util.removeFragment(fm, "bp_self_dialog")

        val bundle = Bundle()
        // The dialog receives the currently saved blood pressure as a Parcelable under "key_data".
        // The value may be null when nothing has been saved yet.
        bundle.putParcelable("key_data", api.dataManager.bloodPressure)
        dialog.arguments = bundle

        dialog.show(fm, "bp_self_dialog")
    }

}
