/*
 * Lists the procedures from api.procedures in a RecyclerView and lets the user switch between all
 * items and a date-filtered view, with that choice kept in shared preferences. Each constructor
 * runs init, which adds the recycler. After that, updateItems rebuilds the adapter, sorts the list
 * and applies the filter whenever items are set, the filter changes or a re-sort is requested.
 * createDefaultFilter reads the saved choice back. Clicking a row opens a ProceduresDialog
 * carrying that row and its procedure, and the dialog's change callback refreshes just that row.
 */
package com.valdanix.ibb.summary.layout_manager

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valdanix.iBlueButton.R
import com.valdanix.ibb.api.models.HxProcedure
import com.valdanix.ibb.medicare.parsers.MedicareParserUtils
import com.valdanix.ibb.summary.adapters.ProceduresAdapter
import com.valdanix.ibb.summary.button.SummaryButton
import com.valdanix.ibb.summary.button.SummaryButtonData
import com.valdanix.ibb.summary.dialogs.ProceduresDialog
import com.valdanix.ibb.summary.listeners.ProceduresLayoutListener
import com.valdanix.ibb.util.Constants
import com.valdanix.ibb.widgets.Decorator

import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

class ProceduresLayout : BaseAllItemsDateFilteredLayout, ProceduresLayoutListener {

    private lateinit var recyclerView: RecyclerView
    private lateinit var parserUtils: MedicareParserUtils
    private lateinit var proceduresAdapter: ProceduresAdapter
    private var summaryButtonListener: SummaryButton.SummaryButtonListener? = null
    /**
     * Starts as All until createDefaultFilter, filterAll or filterByDate replaces it; updateItems
     * passes its name to the adapter's filter.
     */
    private var filter = Constants.Filter.All

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context)
    }

    /**
     * Notifies whichever adapter is current; each updateItems call replaces it, so row numbers
     * refer to the latest list.
     */
    override fun refreshAdapter(row: Int) {
        proceduresAdapter.notifyItemChanged(row)
    }

    /**
     * The sortType argument is ignored; every re-sort runs the same sortProcedures call through
     * updateItems.
     */
    override fun reSort(sortType: Constants.GlobalSortType) {
        updateItems()
    }

    override fun filterAll() {
        filter = Constants.Filter.All
        api.sharedPreferencesUtils.saveProceduresDateFilter(filter)
        updateItems()
    }

    override fun createDefaultFilter(): Constants.Filter {
        filter = api.sharedPreferencesUtils.proceduresDateFilter
        return filter
    }

    override fun filterByDate() {
        filter = Constants.Filter.DateFiltered
        api.sharedPreferencesUtils.saveProceduresDateFilter(filter)
        updateItems()
    }

    private val formatter: DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd")

    /**
     * Runs from each constructor after the superclass constructor, using the inherited inflater;
     * the recycler is inflated without a parent and then added as this layout's child.
     */
    override fun init(context: Context) {
        super.init(context)
        parserUtils = MedicareParserUtils()
        val layoutManager = LinearLayoutManager(context)
        recyclerView = inflater.inflate(R.layout.procedures_recycler, null) as RecyclerView
        recyclerView.layoutManager = layoutManager
        addView(recyclerView)
    }

    override fun onRowClicked(procedure: HxProcedure, row: Int) {
        Log.d(TAG, "onClick: Row has been clicked")
        val dialog = ProceduresDialog().newInstance()
        dialog.setListener(object : ProceduresDialog.Listener {
            override fun onDataChanged(row: Int) {
                updateRow(row)
            }
        })
        setFragmentDialog(row, dialog, procedure)
    }

    /**
     * The view's context must be an AppCompatActivity or the cast throws. Any fragment already
     * under the tag is removed before the new dialog is shown.
     */
    private fun setFragmentDialog(row: Int, dialog: ProceduresDialog, hxProcedure: HxProcedure) {
        val fragmentManager = (context as AppCompatActivity).supportFragmentManager
        val tag = "procedures_dialog"
        api.util.removeFragment(fragmentManager, tag)
        val bundle = Bundle()
        bundle.putInt("key_row", row)
        bundle.putParcelable("key_data", hxProcedure)
        dialog.arguments = bundle
        dialog.show(fragmentManager, tag)
    }

    /**
     * summaryButtonData is not read; only the listener is kept before the list is rebuilt.
     */
    override fun setItems(summaryButtonData: SummaryButtonData, summaryButtonListener: SummaryButton.SummaryButtonListener) {
        this.summaryButtonListener = summaryButtonListener
        updateItems()
    }

    /**
     * A new adapter is built on each call, but the separator decoration is added only while none
     * is present, so repeated calls do not stack separators.
     */
    override fun updateItems() {
        proceduresAdapter = ProceduresAdapter(api, context, this)
        val decorator = Decorator(context, R.drawable.decorator_separator_procedures)
        if (recyclerView.itemDecorationCount == 0) {
            recyclerView.addItemDecoration(decorator)
        }
        recyclerView.adapter = proceduresAdapter
        val procedures = api.procedures
        sortDescending(procedures)
        proceduresAdapter.update(procedures)
        // Android's Filter runs asynchronously, so the filtered rows can appear after this method
        // returns.
        proceduresAdapter.filter.filter(filter.name)
    }

    private fun updateRow(row: Int) {
        proceduresAdapter.notifyItemChanged(row)
    }

    /**
     * A null list is skipped, and any value returned by sortProcedures is ignored, so the adapter
     * gets the same list object.
     */
    private fun sortDescending(hxProcedures: List<HxProcedure>?) {
        hxProcedures?.let { parserUtils.sortProcedures(it) }
    }

    companion object {
        private const val TAG = "ProceduresLayout"
    }
}
