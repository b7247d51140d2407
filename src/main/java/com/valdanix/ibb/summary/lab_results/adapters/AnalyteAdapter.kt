/*
 * Shows one analyte's readings as a list of rows, each with its date, one or two values and their
 * units. The values turn red italic when the item is marked out of range, or, for two loincId
 * values, when they pass the range strings. Tapping a row reports its position to the Listener and
 * moves an orange bar onto that row. The adapter holds that position in clickedPosition and
 * redraws the old and new rows. Row backgrounds alternate between two gray drawables, which are
 * loaded when view holders are created.
 */
package com.valdanix.ibb.summary.lab_results.adapters

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.valdanix.iBlueButton.R
import com.valdanix.ibb.models.Analyte
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat

class AnalyteAdapter(
    val context: Context,
    private val items: List<Analyte>,
    val listener: Listener,
) : RecyclerView.Adapter<AnalyteAdapter.ViewHolder>() {

    /**
     * Receives the bind-time position of a tapped row, before the adapter redraws the highlighted
     * rows.
     */
    interface Listener {
        fun onRowClicked(row: Int)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Joda pattern giving abbreviated weekday, abbreviated month, day, four-digit year and 12-hour
     * time with AM/PM, with a comma placed directly before the day.
     */
    private val fmt = DateTimeFormat.forPattern("EE, MMM,d, yyyy h:mm a")

    /**
     * -1 means no row has been tapped; otherwise it holds the one position whose orange bar is
     * shown.
     */
    private var clickedPosition = -1
    /**
     * These drawables stay null until the first onCreateViewHolder; RecyclerView creates a holder
     * before binding one, so they are loaded by the time onBindViewHolder assigns them.
     */
    private var darkGray: Drawable? = null
    private var lightGray: Drawable? = null
    private var orange: Drawable? = null
    private var transparent: Drawable? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = inflater.inflate(R.layout.individual_analyte_row, parent, false)
        // Fetched again for every holder created, replacing the earlier instances; all rows share
        // whichever were loaded last.
        darkGray = ContextCompat.getDrawable(context, R.color.summary_button_list_odd_row_color_er_visits)
        lightGray = ContextCompat.getDrawable(context, R.color.summary_button_list_even_row_color_er_visits)
        orange = ContextCompat.getDrawable(context, R.color.orange)
        transparent = ContextCompat.getDrawable(context, android.R.color.transparent)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val currentPosition = holder.adapterPosition
        val item = items[currentPosition]
        val value1 = item.value1
        val value2 = item.value2
        val time = item.date
        val unit1 = item.unit1
        val unit2 = item.unit2
        val outOfRange = item.outOfRange
        val highRange = item.highRange
        val lowRange = item.lowRange
        val loincId = item.loincId

        val fTimeTv = holder.itemView.findViewById<TextView>(R.id.date_tv)
        val value1Tv = holder.itemView.findViewById<TextView>(R.id.value1_tv)
        val unit1Tv = holder.itemView.findViewById<TextView>(R.id.unit1_tv)
        val value2Tv = holder.itemView.findViewById<TextView>(R.id.value2_tv)
        val unit2Tv = holder.itemView.findViewById<TextView>(R.id.unit2_tv)
        val separator = holder.itemView.findViewById<View>(R.id.value12_separator)
        val rootView = holder.itemView.findViewById<View>(R.id.root)
        val orangeBar = holder.itemView.findViewById<View>(R.id.bar)

        // time is read as an instant in UTC and also printed in UTC, so the clock time shown is
        // not shifted to the device's zone.
        fTimeTv.text = fmt.print(DateTime(time, DateTimeZone.UTC))

        // Rows are recycled, so the value2 and unit2 styling is reset to black and normal first;
        // otherwise a red italic left by an earlier item would remain. value1 and unit1 are reset
        // in both branches below.
        value2Tv.setTextColor(ContextCompat.getColor(context, R.color.black_text))
        value2Tv.setTypeface(null, Typeface.NORMAL)
        unit2Tv.setTextColor(ContextCompat.getColor(context, R.color.black_text))
        unit2Tv.setTypeface(null, Typeface.NORMAL)
        if (outOfRange) {
            value1Tv.setTextColor(ContextCompat.getColor(context, R.color.solid_red))
            value1Tv.setTypeface(null, Typeface.ITALIC)
            unit1Tv.setTextColor(ContextCompat.getColor(context, R.color.solid_red))
            unit1Tv.setTypeface(null, Typeface.ITALIC)
        } else {
            value1Tv.setTextColor(ContextCompat.getColor(context, R.color.black_text))
            value1Tv.setTypeface(null, Typeface.NORMAL)
            unit1Tv.setTextColor(ContextCompat.getColor(context, R.color.black_text))
            unit1Tv.setTypeface(null, Typeface.NORMAL)
        }

        // Only for these two loincId values, the range strings can add red italic on top of the
        // outOfRange result; they never remove it.
        if (!loincId.isNullOrEmpty()) {
            if (loincId == "55284-4" || loincId == "85354-9") {
                // highlight if value is > upper threshold
                if (highRange != null && highRange.isNotEmpty()) {
                    // Both strings must parse as whole numbers, because toLong throws otherwise.
                    // The comparison is strict: with highRange "140", a value1 of "150" turns red
                    // but "140" does not.
                    if (value1.isNotEmpty() && value1.toLong() > highRange.toLong()) {
                        value1Tv.setTextColor(ContextCompat.getColor(context, R.color.solid_red))
                        value1Tv.setTypeface(null, Typeface.ITALIC)
                        unit1Tv.setTextColor(ContextCompat.getColor(context, R.color.solid_red))
                        unit1Tv.setTypeface(null, Typeface.ITALIC)
                    }
                }

                // highlight if value2 is > lower threshold
                if (lowRange != null && lowRange.isNotEmpty()) {
                    // value2 is compared against lowRange, again strictly: with lowRange "90", a
                    // value2 of "95" turns red and "90" stays black.
                    if (!value2.isNullOrEmpty() && value2.toLong() > lowRange.toLong()) {
                        value2Tv.setTextColor(ContextCompat.getColor(context, R.color.solid_red))
                        value2Tv.setTypeface(null, Typeface.ITALIC)
                        unit2Tv.setTextColor(ContextCompat.getColor(context, R.color.solid_red))
                        unit2Tv.setTypeface(null, Typeface.ITALIC)
                    }
                }
            }
        }

        // set valueOne value if we have it
        if (value1.isNotEmpty()) {
            // Hiding the separator here clears any recycled state; the value2 block below shows it
            // again only when value1 is also present.
            value1Tv.visibility = View.VISIBLE
            // remove our separator
            separator.visibility = View.GONE
            value1Tv.text = value1
            // A null or whitespace-only unit hides its TextView, so no empty gap is left beside
            // the value.
            if (unit1 != null && !unit1.isBlank()) {
                unit1Tv.visibility = View.VISIBLE
                unit1Tv.text = unit1
            } else {
                unit1Tv.visibility = View.GONE
            }
        } else {
            value1Tv.visibility = View.GONE
            unit1Tv.visibility = View.GONE
        }

        // set value 2 if we have it
        if (!value2.isNullOrEmpty()) {
            value2Tv.visibility = View.VISIBLE
            value2Tv.text = value2

            if (value1.isNotEmpty()) {
                // if we also had value1 show our separator
                separator.visibility = View.VISIBLE
            }
            if (unit2 != null && !unit2.isBlank()) {
                unit2Tv.visibility = View.VISIBLE
                unit2Tv.text = unit2
            } else {
                unit2Tv.visibility = View.GONE
            }
        } else {
            value2Tv.visibility = View.GONE
            unit2Tv.visibility = View.GONE
        }

        // The listener captures the bind-time position. Tapping row 5 after row 2 calls
        // onRowClicked(5), rebinds row 2 so its bar turns transparent, sets clickedPosition to 5
        // and rebinds row 5 so its bar turns orange.
        rootView.setOnClickListener {
            listener.onRowClicked(position)

            // redraw the previously clicked row and the newly clicked one
            if (clickedPosition != -1) {
                notifyItemChanged(clickedPosition);
            }
            clickedPosition = position;
            notifyItemChanged(position);
        }

        // Positions are never negative, so the equality alone decides; the orange bar appears only
        // on the last tapped row.
        if (clickedPosition != -1 && clickedPosition == position) {
            orangeBar.background = orange
        } else {
            orangeBar.background = transparent
        }

        // Stripes follow position parity: even positions get darkGray and odd positions get
        // lightGray, whatever the bar state.
        if (position % 2 == 0) {
            rootView.background = darkGray
        } else {
            rootView.background = lightGray
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

}
