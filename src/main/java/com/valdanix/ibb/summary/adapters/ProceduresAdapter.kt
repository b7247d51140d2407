/*
 * Shows a list of HxProcedure records in a RecyclerView, using one row layout for each health
 * record system that a procedure's source maps to. update() sets the list and rereads the sort
 * value, and getItemViewType looks up each item's source in the Api care-service map to choose a
 * ModelType ordinal. onCreateViewHolder inflates the layout and holder for that ordinal, and
 * onBindViewHolder casts the holder back and calls the matching bind method. All four bind methods
 * follow one pattern: flags switch between VISIBLE and INVISIBLE, empty fields hide their
 * containers, and rows alternate background colors by position. Filtering is handed to a
 * CustomProceduresFilter that is created on first request.
 */
package com.valdanix.ibb.summary.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.valdanix.iBlueButton.R
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.api.models.HxProcedure
import com.valdanix.ibb.summary.filters.CustomProceduresFilter
import com.valdanix.ibb.summary.listeners.ProceduresLayoutListener

/**
 * api supplies the sort value, the Gson instance and the source-to-care-service map, which is read
 * again for every view type and most binds. layoutListener receives row clicks from the Humana,
 * Epic and Medicare rows.
 */
class ProceduresAdapter(private val api: Api, private val context: Context, private val layoutListener: ProceduresLayoutListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {

    /**
     * Null until update is called with a list. While it is null, getItemCount reports 0 and
     * getItemViewType returns 0, but onBindViewHolder and getFilter use !! and throw if they are
     * reached.
     */
    private var items: MutableList<HxProcedure>? = null
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Read at construction and again on each update. It reaches the filter only once, when
     * getFilter first creates it.
     */
    private var globalSortValue: Int = api.getGlobaSortValue()
    /**
     * Created lazily by getFilter and reused after that.
     */
    private var customFilter: CustomProceduresFilter? = null
    private val gson: Gson = api.getGson()


    /**
     * Replaces the list reference and rereads the sort value. notifyDataSetChanged then makes the
     * RecyclerView ask again for the count, view types and bindings of every row. Passing null
     * leaves the list empty as far as getItemCount is concerned.
     */
    fun update(items: MutableList<HxProcedure>?) {
        this.items = items
        globalSortValue = api.getGlobaSortValue()
        notifyDataSetChanged()
    }

    /**
     * The first call builds the filter from the list and sort value current at that moment. Later
     * calls return that same instance, still holding those first values. A call before update has
     * set a non-null list throws, because items!! fails on null.
     */
    override fun getFilter(): Filter {
        if (customFilter == null) {
            customFilter = CustomProceduresFilter(items!!, this, globalSortValue)
        }
        return customFilter!!
    }


    /**
     * viewType is the value getItemViewType returned for the row. Each branch pairs a layout with
     * its holder class, and onBindViewHolder relies on that pairing when it casts.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        var holder: RecyclerView.ViewHolder


        if (viewType == Api.ModelType.VA_LIGHTHOUSE.ordinal) {
            val view = inflater.inflate(R.layout.summary_button_lighthouse_procedures_row, parent, false)
            holder = VaLighthouseViewHolder(view)
        } else if (viewType == Api.ModelType.EPIC.ordinal) {
            val view = inflater.inflate(R.layout.summary_button_epic_procedures_row, parent, false)
            holder = EpicViewHolder(view)
        } else if (viewType == Api.ModelType.MEDICARE.ordinal) {
            val view = inflater.inflate(R.layout.summary_button_medicare_procedures_row, parent, false)
            holder = MedicareViewHolder(view)
        } else if (viewType == Api.ModelType.HUMANA.ordinal) {
            val view = inflater.inflate(R.layout.summary_button_humana_procedures_row, parent, false)
            holder = HumanaViewHolder(view)
        } else {
            // Any value other than the four ordinals ends here. That includes the 0 that
            // getItemViewType returns for an unknown emrType or a null list, unless 0 happens to
            // be the ordinal of one of these four constants.
            throw IllegalArgumentException("Invalid view type")
        }

        return holder
    }

    /**
     * itemViewType holds the type the holder was created for, so each cast below matches the class
     * that onCreateViewHolder built. The position indexes items directly, so this throws if items
     * is null.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, rowPos: Int) {

        val currentProcedure = items!!.get(rowPos)
        val viewHolderType = holder.itemViewType

        if (viewHolderType == Api.ModelType.HUMANA.ordinal) {
            this.bindHumana(holder as HumanaViewHolder, rowPos, currentProcedure)
        } else if (viewHolderType == Api.ModelType.EPIC.ordinal) {
            this.bindEpic(holder as EpicViewHolder, rowPos, currentProcedure)
        } else if (viewHolderType == Api.ModelType.MEDICARE.ordinal) {
            this.bindMedicare(holder as MedicareViewHolder, rowPos, currentProcedure)
        } else if (viewHolderType == Api.ModelType.VA_LIGHTHOUSE.ordinal) {
            this.bindVaLighthouse(holder as VaLighthouseViewHolder, rowPos, currentProcedure)
        } else {
            throw IllegalArgumentException("Invalid view type")
        }

    }

    /**
     * Fills a VA_LIGHTHOUSE row. Unlike the other three bind methods, it shows the source text
     * exactly as stored and never sets the provider views.
     */
    private fun bindVaLighthouse(holder: VaLighthouseViewHolder, rowPos: Int, procedure: HxProcedure) {

        // Android makes a view clickable when any listener is set, even an empty one, so taps on
        // this row call no layoutListener method.
        holder.row.setOnClickListener { // clicks do nothing here
        }

        val privateItem = procedure.private
        val itemInError = procedure.inError
        // Both flags are set in each direction because holders are recycled; without the else
        // branches, a row could keep the icon from an earlier item. INVISIBLE, not GONE, keeps the
        // icon's space so the row's layout does not shift.
        if (privateItem) {
            holder.privateState.setVisibility(View.VISIBLE)
        } else {
            holder.privateState.setVisibility(View.INVISIBLE)
        }
        if (itemInError) {
            holder.inError.setVisibility(View.VISIBLE)
        } else {
            holder.inError.setVisibility(View.INVISIBLE)
        }

        val date = procedure.date
        val source = procedure.source
        val status = procedure.status
        val procedureName = procedure.name


        // A null or empty date shows "N/A". dataContainer's visibility is only forced to VISIBLE
        // when a date exists; otherwise it stays as the layout or an earlier bind left it.
        if (date == null || date.length == 0) {
            holder.dateTv.setText("N/A")
        } else {
            holder.dataContainer.setVisibility(View.VISIBLE)

            holder.dateTv.setText(date)
        }

        // source is read without a null check. An empty source hides the container, and so does
        // "none" in any case, such as "NONE" or "None". Any other value is shown as raw text.
        if (source.length > 0) {

            if (source.equals("none", ignoreCase = true)) {
                holder.sourceContainer.setVisibility(View.GONE)
            } else {
                holder.sourceContainer.setVisibility(View.VISIBLE)
                holder.sourceTv.setText(source)
            }
        } else {
            holder.sourceContainer.setVisibility(View.GONE)
        }

        // A null or empty status or name hides its whole container. This keeps a recycled row from
        // showing the previous item's value.
        if (status == null || status!!.length == 0) {
            holder.statusContainer.setVisibility(View.GONE)
        } else {
            holder.statusContainer.setVisibility(View.VISIBLE)
            holder.statusTv.setText(status)
        }

        if (procedureName == null || procedureName!!.length == 0) {
            holder.procedureContainer.setVisibility(View.GONE)
        } else {
            holder.procedureContainer.setVisibility(View.VISIBLE)
            holder.procedureTv.setText(procedureName)
        }

        // The color names count rows from one. Position 0, the first row, gets the odd_row color,
        // and position 1 gets the even_row color.
        if (rowPos % 2 == 0) {
            holder.row.setBackground(ContextCompat.getDrawable(context, R.color.summary_button_list_odd_row_color_procedures))
        } else {
            holder.row.setBackground(ContextCompat.getDrawable(context, R.color.summary_button_list_even_row_color_procedures))
        }

    }

    /**
     * Fills a Humana row. It shows the same fields as the VA Lighthouse row, plus a provider line,
     * and it replaces the source id with the care service's display name.
     */
    private fun bindHumana(holder: HumanaViewHolder, rowPos: Int, procedure: HxProcedure) {
        // rowPos is captured when the row is bound. If rows move without being rebound, the click
        // still reports the old position along with the procedure.
        holder.row.setOnClickListener { layoutListener.onRowClicked(procedure, rowPos) }

        val privateItem = procedure.private
        val itemInError = procedure.inError
        if (privateItem) {
            holder.privateState.setVisibility(View.VISIBLE)
        } else {
            holder.privateState.setVisibility(View.INVISIBLE)
        }
        if (itemInError) {
            holder.inError.setVisibility(View.VISIBLE)
        } else {
            holder.inError.setVisibility(View.INVISIBLE)
        }


        val date = procedure.date
        val source = procedure.source
        val status = procedure.status
        val procedureName = procedure.name

        if (date == null || date.length == 0) {
            holder.dateTv.setText("N/A")
        } else {
            holder.dataContainer.setVisibility(View.VISIBLE)
            holder.dateTv.setText(date)
        }

        if (source.length > 0) {
            if (source.equals("none", ignoreCase = true)) {
                holder.sourceContainer.setVisibility(View.GONE)
            } else {
                holder.sourceContainer.setVisibility(View.VISIBLE)
                // The source id is looked up in the care-service map again. If no service is
                // found, the container stays visible but sourceTv keeps whatever text it had
                // before, which may come from an earlier item on a recycled row.
                val service = api.getSourceIdCareServicesMap().get(source)
                if (service != null) {
                    holder.sourceTv.setText(service.displayName)
                }
            }
        } else {
            holder.sourceContainer.setVisibility(View.GONE)
        }

        val provider = procedure.provider

        // The identity check against null acts the same as == null here. A missing provider hides
        // the whole provider container.
        if (provider === null) {
            holder.providerContainer.setVisibility(View.GONE)
        } else {
            holder.providerContainer.setVisibility(View.VISIBLE)
            holder.providerTv.setText(provider.providerName)
        }

        if (status == null || status!!.length == 0) {
            holder.statusContainer.setVisibility(View.GONE)
        } else {
            holder.statusContainer.setVisibility(View.VISIBLE)
            holder.statusTv.setText(status)
        }

        if (procedureName == null || procedureName!!.length == 0) {
            holder.procedureContainer.setVisibility(View.GONE)
        } else {
            holder.procedureContainer.setVisibility(View.VISIBLE)
            holder.procedureTv.setText(procedureName)
        }

        // Same alternation as the other rows: even positions use the odd_row color and odd
        // positions use the even_row color.
        if (rowPos % 2 == 0) {
            holder.row.setBackground(ContextCompat.getDrawable(context, R.color.summary_button_list_odd_row_color_procedures))
        } else {
            holder.row.setBackground(ContextCompat.getDrawable(context, R.color.summary_button_list_even_row_color_procedures))
        }

    }

    /**
     * Same steps as bindHumana, applied to an EpicViewHolder: clicks go to layoutListener, the
     * source is shown by its service display name, and the provider line is shown when present.
     */
    private fun bindEpic(holder: EpicViewHolder, rowPos: Int, procedure: HxProcedure) {
        holder.row.setOnClickListener { layoutListener.onRowClicked(procedure, rowPos) }

        val privateItem = procedure.private
        val itemInError = procedure.inError
        if (privateItem) {
            holder.privateState.setVisibility(View.VISIBLE)
        } else {
            holder.privateState.setVisibility(View.INVISIBLE)
        }
        if (itemInError) {
            holder.inError.setVisibility(View.VISIBLE)
        } else {
            holder.inError.setVisibility(View.INVISIBLE)
        }

        val date = procedure.date
        val source = procedure.source
        val status = procedure.status
        val procedureName = procedure.name

        if (date == null || date.length == 0) {
            holder.dateTv.setText("N/A")
        } else {
            holder.dataContainer.setVisibility(View.VISIBLE)
            holder.dateTv.setText(date)
        }

        if (source.length > 0) {
            if (source.equals("none", ignoreCase = true)) {
                holder.sourceContainer.setVisibility(View.GONE)
            } else {
                holder.sourceContainer.setVisibility(View.VISIBLE)
                // If no service is registered for this source, the source text is left unchanged
                // while its container is shown.
                val service = api.getSourceIdCareServicesMap().get(source)
                if (service != null) {
                    holder.sourceTv.setText(service.displayName)
                }
            }
        } else {
            holder.sourceContainer.setVisibility(View.GONE)
        }

        val provider = procedure.provider
        if (provider == null) {
            holder.providerContainer.setVisibility(View.GONE)
        } else {
            holder.providerContainer.setVisibility(View.VISIBLE)
            holder.providerTv.setText(provider.providerName)
        }

        if (status == null || status!!.length == 0) {
            holder.statusContainer.setVisibility(View.GONE)
        } else {
            holder.statusContainer.setVisibility(View.VISIBLE)
            holder.statusTv.setText(status)
        }

        if (procedureName == null || procedureName!!.length == 0) {
            holder.procedureContainer.setVisibility(View.GONE)
        } else {
            holder.procedureContainer.setVisibility(View.VISIBLE)
            holder.procedureTv.setText(procedureName)
        }

        if (rowPos % 2 == 0) {
            holder.row.setBackground(ContextCompat.getDrawable(context, R.color.summary_button_list_odd_row_color_procedures))
        } else {
            holder.row.setBackground(ContextCompat.getDrawable(context, R.color.summary_button_list_even_row_color_procedures))
        }

    }

    /**
     * Same steps as bindHumana, applied to a MedicareViewHolder, including the click report, the
     * service-name lookup and the provider line.
     */
    private fun bindMedicare(holder: MedicareViewHolder, rowPos: Int, procedure: HxProcedure) {
        holder.row.setOnClickListener { layoutListener.onRowClicked(procedure, rowPos) }

        val privateItem = procedure.private
        val itemInError = procedure.inError
        if (privateItem) {
            holder.privateState.setVisibility(View.VISIBLE)
        } else {
            holder.privateState.setVisibility(View.INVISIBLE)
        }
        if (itemInError) {
            holder.inError.setVisibility(View.VISIBLE)
        } else {
            holder.inError.setVisibility(View.INVISIBLE)
        }

        val date = procedure.date
        val source = procedure.source
        val status = procedure.status
        val procedureName = procedure.name

        if (date == null || date.length == 0) {
            holder.dateTv.setText("N/A")
        } else {
            holder.dataContainer.setVisibility(View.VISIBLE)
            holder.dateTv.setText(date)
        }

        if (source.length > 0) {
            if (source.equals("none", ignoreCase = true)) {
                holder.sourceContainer.setVisibility(View.GONE)
            } else {
                holder.sourceContainer.setVisibility(View.VISIBLE)
                // Same lookup as the other rows. A source id missing from the map leaves
                // sourceTv's earlier text in a visible container.
                val service = api.getSourceIdCareServicesMap().get(source)
                if (service != null) {
                    holder.sourceTv.setText(service.displayName)
                }
            }
        } else {
            holder.sourceContainer.setVisibility(View.GONE)
        }

        val provider = procedure.provider
        if (provider == null) {
            holder.providerContainer.setVisibility(View.GONE)
        } else {
            holder.providerContainer.setVisibility(View.VISIBLE)
            holder.providerTv.setText(provider.providerName)
        }

        if (status == null || status!!.length == 0) {
            holder.statusContainer.setVisibility(View.GONE)
        } else {
            holder.statusContainer.setVisibility(View.VISIBLE)
            holder.statusTv.setText(status)
        }

        if (procedureName == null || procedureName!!.length == 0) {
            holder.procedureContainer.setVisibility(View.GONE)
        } else {
            holder.procedureContainer.setVisibility(View.VISIBLE)
            holder.procedureTv.setText(procedureName)
        }


        if (rowPos % 2 == 0) { // even row
            holder.row.setBackground(ContextCompat.getDrawable(context, R.color.summary_button_list_odd_row_color_procedures))
        } else { // odd row
            holder.row.setBackground(ContextCompat.getDrawable(context, R.color.summary_button_list_even_row_color_procedures))
        }
    }

    /**
     * Picks the view type from the emrType of the care service registered for the procedure's
     * source. A source that is not in the map, or whose service is null, uses the VA_LIGHTHOUSE
     * row, which shows the raw source text. VA services also use that row. A known service whose
     * emrType matches no branch returns 0, the ordinal of the first ModelType constant. With no
     * items this also returns 0.
     */
    override fun getItemViewType(whichRow: Int): Int {

        // With no list there is no row to inspect, so the method falls through to 0.
        if (items != null) {

            if (api.getSourceIdCareServicesMap()!!.containsKey(items!!.get(whichRow).source)) {
                val service = api.getSourceIdCareServicesMap().get(items!!.get(whichRow).source)

                if (service != null) {
                    val type = service.emrType // can be VA_LIGHTHOUSE, EPIC, HUMANA, VA, MEDICARE
                    // The comparisons are case-sensitive. "VA" and "VA_LIGHTHOUSE" share one row
                    // type, so a lowercase "va" matches no branch and returns 0.
                    if ("MEDICARE" == type) {
                        return Api.ModelType.MEDICARE.ordinal
                    } else if ("VA" == type) {
                        return Api.ModelType.VA_LIGHTHOUSE.ordinal
                    } else if ("EPIC" == type) {
                        return Api.ModelType.EPIC.ordinal
                    } else if ("VA_LIGHTHOUSE" == type) {
                        return Api.ModelType.VA_LIGHTHOUSE.ordinal
                    } else if ("HUMANA" == type) {
                        return Api.ModelType.HUMANA.ordinal
                    }
                    return 0
                }
            }

            return Api.ModelType.VA_LIGHTHOUSE.ordinal
        }

        return 0

    }

    /**
     * A null list counts as zero rows, so the RecyclerView binds nothing before update supplies a
     * list.
     */
    override fun getItemCount(): Int {
        return if (items != null) {
            items!!.size
        } else 0
    }

    /**
     * Open so that all four holders share the three views every row layout must provide:
     * data_container, procedure_container and row.
     */
    open class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var dataContainer: View
        var procedureContainer: View
        var row: View

        init {
            dataContainer = view.findViewById(R.id.data_container)
            procedureContainer = view.findViewById(R.id.procedure_container)
            row = view.findViewById(R.id.row)
        }
    }

    /**
     * Each of the four holders looks up the same ten ids, so every row layout is reached through
     * the same names. bindVaLighthouse uses all of them except providerContainer and providerTv.
     */
    class VaLighthouseViewHolder(view: View) : BaseViewHolder(view) {

        val sourceTv: TextView
        val statusTv: TextView
        val dateTv: TextView
        val procedureTv: TextView
        val privateState: View
        val inError: View
        val sourceContainer: View
        val statusContainer: View
        val providerContainer: View
        val providerTv: TextView

        init {
            sourceTv = view.findViewById(R.id.source_tv)
            statusTv = view.findViewById(R.id.status_tv)
            dateTv = view.findViewById(R.id.date_tv)
            procedureTv = view.findViewById(R.id.procedure_tv)
            privateState = view.findViewById(R.id.entry_private)
            inError = view.findViewById(R.id.alert)
            sourceContainer = view.findViewById(R.id.source_container)
            statusContainer = view.findViewById(R.id.status_container)
            providerContainer = view.findViewById<View>(R.id.provider_container)
            providerTv = view.findViewById(R.id.provider_tv)
        }
    }

    /**
     * Same lookups as the other holders. bindHumana fills every view here, including the provider
     * views.
     */
    class HumanaViewHolder(view: View) : BaseViewHolder(view) {

        val sourceTv: TextView
        val statusTv: TextView
        val dateTv: TextView
        val procedureTv: TextView
        val privateState: View
        val inError: View
        val sourceContainer: View
        val statusContainer: View
        val providerContainer: View
        val providerTv: TextView

        init {
            sourceTv = view.findViewById(R.id.source_tv)
            statusTv = view.findViewById(R.id.status_tv)
            dateTv = view.findViewById(R.id.date_tv)
            procedureTv = view.findViewById(R.id.procedure_tv)
            privateState = view.findViewById(R.id.entry_private)
            inError = view.findViewById(R.id.alert)
            sourceContainer = view.findViewById(R.id.source_container)
            statusContainer = view.findViewById(R.id.status_container)
            providerContainer = view.findViewById<View>(R.id.provider_container)
            providerTv = view.findViewById(R.id.provider_tv)
        }
    }

    /**
     * Same lookups as the other holders. bindEpic fills every view here, including the provider
     * views.
     */
    class EpicViewHolder(view: View) : BaseViewHolder(view) {

        val sourceTv: TextView
        val statusTv: TextView
        val dateTv: TextView
        val procedureTv: TextView
        val privateState: View
        val inError: View
        val sourceContainer: View
        val statusContainer: View
        val providerContainer: View
        val providerTv: TextView

        init {
            sourceTv = view.findViewById(R.id.source_tv)
            statusTv = view.findViewById(R.id.status_tv)
            dateTv = view.findViewById(R.id.date_tv)
            procedureTv = view.findViewById(R.id.procedure_tv)
            privateState = view.findViewById(R.id.entry_private)
            inError = view.findViewById(R.id.alert)
            sourceContainer = view.findViewById(R.id.source_container)
            statusContainer = view.findViewById(R.id.status_container)
            providerContainer = view.findViewById<View>(R.id.provider_container)
            providerTv = view.findViewById(R.id.provider_tv)
        }
    }

    /**
     * Same lookups as the other holders. bindMedicare fills every view here, including the
     * provider views.
     */
    class MedicareViewHolder(view: View) : BaseViewHolder(view) {

        val sourceTv: TextView
        val statusTv: TextView
        val dateTv: TextView
        val procedureTv: TextView
        val privateState: View
        val inError: View
        val sourceContainer: View
        val statusContainer: View
        val providerContainer: View
        val providerTv: TextView

        init {
            sourceTv = view.findViewById(R.id.source_tv)
            statusTv = view.findViewById(R.id.status_tv)
            dateTv = view.findViewById(R.id.date_tv)
            procedureTv = view.findViewById(R.id.procedure_tv)
            privateState = view.findViewById(R.id.entry_private)
            inError = view.findViewById(R.id.alert)
            sourceContainer = view.findViewById(R.id.source_container)
            statusContainer = view.findViewById(R.id.status_container)
            providerContainer = view.findViewById<View>(R.id.provider_container)
            providerTv = view.findViewById(R.id.provider_tv)
        }
    }
}
