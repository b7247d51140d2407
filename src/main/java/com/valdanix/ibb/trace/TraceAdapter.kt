/*
 * Binds a list of IBBTrace records to rows that each show a date, a time, an origin and a message.
 * The adapter owns its list, and only update changes it, by copying the given elements and
 * redrawing every row. All rows share one layout and view holder, and the text views are looked up
 * by id on each bind.
 */
package com.valdanix.ibb.trace

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valdanix.iBlueButton.R
import com.valdanix.ibb.models.IBBTrace
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

class TraceAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface Listener {
        fun onRowClicked(trace: IBBTrace)
    }

    private var items: MutableList<IBBTrace> = mutableListOf()
    /**
     * For example, a time of 14:05 prints as "2:05 PM" in an English locale.
     */
    private val fmttime = DateTimeFormat.forPattern("h:mm a")
    private val fmtdate: DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MMM-dd")

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.trace_list_row, parent, false)

        return TraceViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(vh: RecyclerView.ViewHolder, position: Int) {
        val trace = items[position]

        // The cast holds because onCreateViewHolder creates only TraceViewHolder instances; any
        // other holder would throw ClassCastException.
        vh as TraceViewHolder

        val dateview = vh.view.findViewById<TextView>(R.id.date1_tv)
        val timeview = vh.view.findViewById<TextView>(R.id.date2_tv)
        val originview = vh.view.findViewById<TextView>(R.id.message1)
        val msgview = vh.view.findViewById<TextView>(R.id.message2_tv)

        // The date and time columns come from the same trace.time value, printed with the two
        // formatters.
        dateview.text = fmtdate.print(trace.time)
        timeview.text = fmttime.print(trace.time)
        originview.text = trace.origin
        msgview.text = trace.message
    }

    class TraceViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val view = v
    }

    /**
     * The elements are copied, so later changes to the caller's list do not reach the adapter. An
     * empty list clears the display, and notifyDataSetChanged rebinds every visible row without
     * item animations.
     */
    fun update(data: List<IBBTrace>) {
        items.clear()
        items.addAll(data)
        notifyDataSetChanged()
    }

}
