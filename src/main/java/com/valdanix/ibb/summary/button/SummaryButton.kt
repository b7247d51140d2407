/*
 * Draws a coloured rounded-rectangle record button that switches between closed and open when
 * tapped. When open, it shows filters, an item list and, for some record types, an add button.
 * setButtonData must run after construction and before any tap, because it inflates the layout
 * into this view, installs the tap toggle and stores the colour, title, record type and data. The
 * first open builds the item list through the subclass's createLayout and fills it from the stored
 * data, and later opens call updateItems on that layout. Each open reports the button's top to the
 * listener.
 */
package com.valdanix.ibb.summary.button

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.valdanix.iBlueButton.R
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.api.medicare.MedicareDataManager
import com.valdanix.ibb.summary.BaseButtonLayout

abstract class SummaryButton : RelativeLayout, PlusButtonProvider {

    enum class Filter1 {
        All_Records,
        Twelve_Months,
        Six_Months
    }

    enum class Filter2 {
        All,
        Current,
        Past
    }

    interface SummaryButtonListener {
        fun showMessage(message: Int)
        fun onDataChanged()
        fun onOpenButton(y: Int)
        fun onMedlinePlusClicked(
            medlineTitle: String,
            code: String,
            standard: Api.Standard,
            codeStandardString: String,
            altCode: String?,
            altCodeStandard: Api.Standard?
        )

        fun onRowClicked(
            recordType: RecordType,
            parent: AdapterView<*>, view: View, position: Int, id: Long,
            payload: Map<String, *>
        )

        fun onLaunchActivity(intent: Intent)
    }

    enum class RecordType {
        Conditions,
        Medications,
        Immunizations,
        Allergies,
        DiagnosticTests,
        ImagingStudies,
        OutpatientVisits,
        ErAndUrgentCare,
        Hospitalizations,
        HomeHealthCare,
        NursingHomeRehabHospice,
        Providers,
        PreventativeServices,
        MedicalEquipment,
        LabResults,
        Procedures
    }

    enum class SummaryButtonState {
        OPEN,
        CLOSED
    }

    private var state = SummaryButtonState.CLOSED

    protected lateinit var view: View

    protected lateinit var api: Api

    var recordType: RecordType? = null
        private set

    private var titleTv: TextView? = null

    private var itemsContainer: ViewGroup? = null

    // May be absent from the inflated layout
    private var noRecordsView: View? = null

    private var layoutManagerClassName: String? = null

    // Lock object for refreshData
    private var syncObject: Any? = null

    /**
     * Requires setButtonData to have run, since view is assigned there.
     */
    override fun providePlusButton(): Button = view.findViewById(R.id.add)

    private val path = Path()
    private val rect = RectF()
    private lateinit var paint: Paint
    private var radius: Int = 0

    /**
     * Only this constructor sets api and the listener; the attribute-based constructors leave both
     * unset.
     */
    constructor(context: Context, api: Api, summaryButtonListener: SummaryButtonListener) : super(
        context
    ) {
        this.summaryButtonListener = summaryButtonListener
        this.api = api
        inflater = LayoutInflater.from(context)
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        inflater = LayoutInflater.from(context)
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflater = LayoutInflater.from(context)
        init(context)
    }

    private var paintColor: Int = 0

    /**
     * Approximates a pill with two circles of radius half the height, one at each upper end, plus
     * a rect between them. For example, height 40 and width 200 give circles centred at (20, 20)
     * and (180, 20) and a rect from x 20 to 180. The left circle is placed from x 0, not from
     * rect.left.
     */
    private fun drawRoundedRect(canvas: Canvas, rect: RectF, bottom: Float) {
        val halfHeight = height / 2.0f

        // Top left
        canvas.drawCircle(halfHeight, halfHeight, halfHeight, paint)

        // top right
        canvas.drawCircle(rect.right - halfHeight, halfHeight, halfHeight, paint)

        // Center
        canvas.drawRect(rect.left + halfHeight, rect.top, rect.right - halfHeight, bottom, paint)
    }

    /**
     * Fills the whole view as a rounded rect using the summary_button_radius radius, then lets the
     * children draw. save and restoreToCount undo any canvas state left by super.onDraw.
     */
    override fun onDraw(canvas: Canvas) {
        val save = canvas.save()
        val width = width.toFloat()
        val height = height.toFloat()
        path.reset()
        rect.set(0f, 0f, width, height)
        path.addRoundRect(rect, radius.toFloat(), radius.toFloat(), Path.Direction.CCW)
        path.close()

        // paintColor is the resolved colour from setButtonData and replaces whatever paint.color
        // held. Until then it stays 0, which is transparent.
        paint.color = paintColor

        canvas.drawRoundRect(rect, radius.toFloat(), radius.toFloat(), paint)
        super.onDraw(canvas)
        canvas.restoreToCount(save)
    }

    protected var inflater: LayoutInflater
    private var mMedicareDataManager: MedicareDataManager? = null
    private var summaryButtonData: SummaryButtonData? = null

    /**
     * Every constructor calls this. It creates the refreshData lock, keeps the context for later
     * resource lookups, and converts the corner radius dimension to whole pixels.
     */
    fun init(context: Context) {
        syncObject = Any()
        myContext = context
        paint = Paint()
        radius = resources.getDimension(R.dimen.summary_button_radius).toInt()
    }

    private var userid: String? = null

    private lateinit var summaryButtonListener: SummaryButtonListener
    private lateinit var myContext: Context

    private fun setupClickHandlers(v: View, context: Context) {
        // A tap anywhere on the button switches the state. open and close both use the context
        // passed in from setButtonData.
        this.setOnClickListener { view ->
            if (state == SummaryButtonState.OPEN) {
                close(context)
            } else {
                open(context)
            }
        }
    }

    open fun setButtonData(
        userid: String,
        data: SummaryButtonData,
        cmsDataManager: MedicareDataManager
    ) {
        // With attachToRoot set to true, inflate returns this button itself, so view and this are
        // the same view.
        view = inflater.inflate(data.viewResourceId, this, true)
        view.background =
            ContextCompat.getDrawable(
                myContext, R.drawable.summary_record_button_background_closed
            )

        this.userid = userid
        setupClickHandlers(view, myContext)
        mMedicareDataManager = cmsDataManager
        // This is the resolved colour int used by onDraw; data.buttonColor itself is a colour
        // resource id.
        paintColor = ContextCompat.getColor(myContext, data.buttonColor)
        recordType = data.recordType
        paint.color = data.buttonColor
        titleTv = view.findViewById(R.id.title_tv)
        // Throws if the inflated layout has no title_tv.
        titleTv!!.text = resources.getString(data.titleTextResource)
        itemsContainer = view.findViewById(R.id.items_container)
        noRecordsView = view.findViewById(R.id.norecords)
        layoutManagerClassName = data.layoutManagerClassName
        summaryButtonData = data
    }

    abstract fun getLayout(): BaseButtonLayout?
    abstract fun createLayout(context: Context, layoutManagerClassName: String?): BaseButtonLayout
    /**
     * State becomes OPEN before any view work, so it stays OPEN even when the try block below
     * fails and only logs.
     */
    private fun open(context: Context) {
        state = SummaryButtonState.OPEN
        Log.d(TAG, "state=" + state.name)

        background =
            ContextCompat.getDrawable(context, R.drawable.summary_record_button_background_open)
        findViewById<View>(R.id.filters).visibility = VISIBLE

        try {
            var layout = getLayout()
            // A null layout means this is the first open, so the item layout is built once, added
            // to itemsContainer and filled with the stored data and listener.
            if (layout == null) {
                val data = summaryButtonData
                layout =
                    createLayout(context, data!!.layoutManagerClassName)
                itemsContainer?.addView(layout)
                layout.setItems(data, summaryButtonListener)
                // noRecordsView ends up hidden on this path.
                noRecordsView?.visibility = View.VISIBLE
                itemsContainer?.visibility = View.VISIBLE
                noRecordsView?.visibility = View.GONE
                showPlusButton()
            } else {
                findViewById<View>(R.id.items_container).visibility = VISIBLE
                noRecordsView?.visibility = GONE
                findViewById<View>(R.id.filters).visibility = VISIBLE
                showPlusButton()
                // Later opens reuse the existing layout and only ask it to refresh its items.
                val currentLayout = getLayout()
                if (currentLayout != null) {
                    currentLayout.updateItems()
                }
            }

            val loc = IntArray(2)
            getLocationInWindow(loc)
            top
            // top is the offset within the parent, not the position in the window.
            summaryButtonListener.onOpenButton(
                top
            )
        } catch (e: Exception) {
            Log.d(TAG, "Exception e=" + e.message)
        }
    }

    /**
     * Always marks the button CLOSED and hides the list, the no-records view and the filters.
     */
    fun close(context: Context) {
        state = SummaryButtonState.CLOSED

        background =
            ContextCompat.getDrawable(context, R.drawable.summary_record_button_background_closed)
        findViewById<View>(R.id.items_container).visibility =
            GONE
        noRecordsView?.visibility = GONE
        findViewById<View>(R.id.filters).visibility = GONE

        hidePlusButton()
    }

    private fun showPlusButton() {
        // Only Conditions, Medications, Allergies and Immunizations change the add button's
        // visibility; other record types leave it untouched.
        if (recordType == RecordType.Conditions || recordType == RecordType.Medications || recordType == RecordType.Allergies || recordType == RecordType.Immunizations) {
            findViewById<View>(R.id.add).visibility =
                VISIBLE
        }
    }

    private fun hidePlusButton() {
        // INVISIBLE keeps the button's space in the layout, unlike the GONE used for the list.
        if (recordType == RecordType.Conditions || recordType == RecordType.Medications || recordType == RecordType.Allergies || recordType == RecordType.Immunizations) {
            findViewById<View>(R.id.add).visibility =
                INVISIBLE
        }
    }

    val isOpen: Boolean
        get() {
            return state == SummaryButtonState.OPEN
        }

    private fun refreshData() {
        // Locks on the object created in init, which every constructor calls.
        synchronized(syncObject!!) {

        }
    }

    companion object {
        private const val TAG = "SummaryButton"
    }
}
