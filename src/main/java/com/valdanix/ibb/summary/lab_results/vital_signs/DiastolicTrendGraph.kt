/*
 * Plots one series of readings over time into an offscreen bitmap and then copies that bitmap to
 * the view. setData sorts the readings by date and derives the values onDraw needs: y-axis limits
 * and grid spacing from the min, the max and the optional normal range; a date span snapped to
 * whole years, months or days; and a label format. onDraw computes the plot area from the view
 * size on its first call, then draws grid lines, date ticks, the dots joined by lines, and a
 * target label. A reading is plotted only if its value1 is empty or one of its codes matches one
 * fixed code. onRowClicked highlights one dot in orange by counting plotted readings the same way
 * onDraw does.
 */
package com.valdanix.ibb.summary.lab_results.vital_signs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import android.util.AttributeSet
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.valdanix.iBlueButton.R
import com.valdanix.ibb.models.Analyte
import java.math.RoundingMode
import java.text.DecimalFormat
import kotlin.math.truncate
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Days
import org.joda.time.Interval
import org.joda.time.Months
import org.joda.time.Years
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

/**
 * A RelativeLayout subclass, so super.draw also renders any background or child views into the
 * offscreen bitmap before the graph is drawn over them.
 */
class DiastolicTrendGraph @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    defStyleRes: Int = 0
) :
    RelativeLayout(context, attrs, defStyle) {

    private var analyteName: String? = null
    /**
     * Number of date ticks onDraw tries to draw. setData sets it to the snapped year, month or day
     * count plus one, so both ends of the span get a tick.
     */
    private var loopCounter: Int = 0
    /**
     * Whole months and years between the span ends, recomputed after the span is snapped. A years
     * value above 6 makes onDraw label only every second offset.
     */
    private var months: Int = 0
    private var years: Int = 0
    /**
     * Both start as now and are replaced in setData by the snapped span ends.
     */
    private var latestDate: DateTime = DateTime.now()
    private var earliestDate: DateTime = DateTime.now()

    /**
     * Padded span in millis, with ten days added on each side; computed in setData.
     */
    private var deltaXRange: Long = 0
    /**
     * yAxisMax minus yAxisMin. Every y mapping divides by it, so setData must set it before onDraw
     * uses it.
     */
    private var deltaYRange: Double = 0.0
    private var yAxisMax: Double = 0.0
    private var yAxisMin: Double = 0.0
    private var paddingDateLeft: Long = 0
    private var paddingDateRight: Long = 0
    /**
     * When a normal range exists, setData sets exactly one ymax flag and one ymin flag. They pick
     * how many grid lines onDraw draws above and below normalRangeHi.
     */
    private var yminOneTick: Boolean = false
    private var ymaxOneTick: Boolean = false
    private var yminTwoTick: Boolean = false
    private var ymaxTwoTick: Boolean = false
    private var yminThreeTick: Boolean = false
    private var ymaxThreeTick: Boolean = false
    private var yminGreateThanThreeTicks: Boolean = false
    private var ymaxGreateThanThreeTicks: Boolean = false
    /**
     * Millis from earliestDate to latestDate as a Float. A value of 0 puts every x position at
     * fraction 1, the right end of the axis.
     */
    private var dateRange: Float = 0.0f
    private var daySeparatorCount: Int = 0
    private var numberOfDaysBetweenEarliestLatestDate: Int = 0
    /**
     * Whole yTick steps that the max lies beyond the first step above normalRangeHi, and that the
     * min lies below the first step under it. Truncation toward zero turns a partial or negative
     * count into 0. onDraw adds 2 to get the last grid index.
     */
    private var sectionsAboveNormalPlusDivison: Int = 0
    private var sectionsBelowNormalPlusDivison: Int = 0

    /**
     * Spacing between grid lines: a third of the normal range, or a third of the data span when
     * there is no range.
     */
    private var yTick: Double = 0.0
    private var maxValue: Double = 0.0
    private var minValue: Double = 0.0
    private var PADDING_DAYS_LEFT: Int = 10
    private var PADDING_DAYS_RIGHT: Int = 10
    /**
     * Placeholder bounds until setData reads the first reading's range.
     */
    private var normalRangeLo: Double = 1000000.0
    private var normalRangeHi: Double = 0.0
    private var outOfRangeLow: Boolean = false
    private var outOfRangeHigh: Boolean = false
    private var outOfRange: Boolean = false
    /**
     * Taken from the first reading and true by default. onDraw reads list[0] under this flag, so
     * setData with a non-empty list must run before the first draw.
     */
    private var hasRange: Boolean = true
    private var xSections: Double = 0.0

    /**
     * Readings sorted oldest first, held in a new ArrayList. Adding or removing items in the
     * caller's list does not change the graph.
     */
    private var list = ArrayList<Analyte>()
    /**
     * True until the first draw, which builds the layout values and the bitmap. After that the
     * bitmap is only erased, so it keeps the size it had on the first draw.
     */
    private var firstTime = true
    /**
     * Index among plotted readings, not among all readings, of the dot to highlight, or -1 for
     * none; set by onRowClicked.
     */
    private var theRowClicked = -1
    private var bitmap: Bitmap? = null
    /**
     * Canvas over bitmap. All draw helpers paint into it with !!, so they work only after the
     * first onDraw has created it.
     */
    private var offscreen: Canvas? = null
    private var isDrawing: Boolean = false
    private var paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var dotPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var dashPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var paintHr: Paint? = null
    private var draw = true
    private var whitePaint: Paint? = null
    private var paintRec: Paint? = null
    private var threeMonthsMillis: Long = 0
    private var fourMonthsMillis: Long = 0
    private var oneMonthMillis: Long = 0
    private var oneWeekMillis: Long = 0
    private var sixMonthsMillis: Long = 0
    private var oneYearMillis: Long = 0
    private var oneDayMillis: Long = 0
    private var twoYearMillis: Long = 0

    /**
     * Pattern for the date tick labels; setData replaces it based on the span and the number of
     * readings.
     */
    private var dateFormat: DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd")

    //Dimensions
    private var startText: Float = 0.0f
    private lateinit var textHeaderPaint: TextPaint
    private var textPaint: TextPaint? = null
    private var rightPadding: Float = 0.0f // horizontal margins outside rectangle
    private var leftPadding: Float = 0.0f // horizontal margins outside rectangle
    private var topPadding: Float = 0.0f // top margin outside rectangle
    private var bottomPadding: Float = 0.0f // bottom margin outside rectangle
    private var textPaddingLeft: Float = 0.0f // horizontal margin inside rectangle
    private var textPaddingBottom: Float = 0.0f // vertical margin inside rectangle

    private var radius: Float = 0.0f
    private var lineWidth: Float = 0.0f
    /**
     * Pixel bounds of the plot area, set in initData from the view size. Screen y grows downward,
     * so yAxisEnd is the bottom edge and maps to yAxisMin.
     */
    private var yAxisStart: Float = 0.0f
    private var yAxisEnd: Float = 0.0f
    private var xAxisStart: Float = 0.0f
    private var xAxisEnd: Float = 0.0f
    /**
     * Screen position of the highlighted dot. It is saved during the point loop and drawn after
     * it, so the orange dot sits on top of the connecting lines.
     */
    private var xClicked: Float = 0f
    private var yClicked: Float = 0f
    private var gridTextsize: Float = 0.0f
    private var tickLength: Float = 0.0f
    private var zeroDp: Float = 0.0f
    private var halfDp: Float = 0.0f
    private var oneDp: Float = 0.0f
    private var threeDp: Float = 0.0f
    private var eightDp: Float = 0.0f
    private var nineDp: Float = 0.0f
    private var tenDp: Float = 0.0f
    private var green: Int = 0
    private var gray: Int = 0
    private var red: Int = 0
    private var orange: Int = 0
    private var black: Int = 0
    private var blue: Int = 0
    private var light_blue: Int = 0
    private var royal_blue: Int = 0
    private var white: Int = 0
    private var lightGrey: Int = 0

    private var blackText: Int = 0
    private var inRangeBackgroundColor: Int = 0
    private var outerRectangleBoundaryColor: Int = 0
    private var outerCylinderColor: Int = 0
    private var threeQuarterDp: Float = 0.0f
    private var oneThreeQuarterDp: Float = 0.0f
    private var fiveDp: Float = 0.0f
    private var twoHalf: Float = 0.0f
    private var oneHalfDp: Float = 0.0f

    /**
     * One-decimal and whole-number label formats. setData sets both to round up, so 86.61 shows as
     * 86.7 and 116.2 as 117.
     */
    private val df = DecimalFormat("#.#")
    private val df2 = DecimalFormat("#")

    /**
     * Dashes of 6 px separated by gaps of 4 px.
     */
    private val dashPathEffect = DashPathEffect(floatArrayOf(6f, 4f), 0f)


    /**
     * Reads colors and dimensions and computes the plot area from width and height, so it must run
     * after layout. onDraw calls it once, on the first draw.
     */
    private fun initData() {

        val location: IntArray = IntArray(2)
        getLocationOnScreen(location)

        textPaint = TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply {
            textSize = context.resources.getDimension(R.dimen.out_of_range_text_size)
        }
        textPaint?.color = ContextCompat.getColor(context, R.color.value_graph_red_dot_color)
        textHeaderPaint = TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
        }
        green = ContextCompat.getColor(context, R.color.value_graph_green_dot_color)
        gray = ContextCompat.getColor(context, R.color.value_graph_gray_inner_scale_fill_color)
        lightGrey = ContextCompat.getColor(context, R.color.summary_button_list_even_row_color_er_visits)
        outerCylinderColor = ContextCompat.getColor(context, R.color.value_graph_outer_cyclinder_color)
        red = ContextCompat.getColor(context, R.color.value_graph_red_dot_color)
        orange = ContextCompat.getColor(context, R.color.summary_profile_button_lab_results_background)
        black = ContextCompat.getColor(context, R.color.black_text)

        blackText = ContextCompat.getColor(context, R.color.black_text)
        white = ContextCompat.getColor(context, R.color.white)
        blue = ContextCompat.getColor(context, R.color.blue_bp_graph)
        light_blue = ContextCompat.getColor(context, R.color.light_blue_bp_graph)
        royal_blue = ContextCompat.getColor(context, R.color.royal_blue)
        inRangeBackgroundColor = ContextCompat.getColor(context, R.color.value_graph_in_range_background_color)
        outerRectangleBoundaryColor = ContextCompat.getColor(context, R.color.value_graph_outer_rectangle_boundary_color)

        leftPadding = context.resources.getDimension(R.dimen.trend_graph_left_margin)
        rightPadding = context.resources.getDimension(R.dimen.trend_graph_right_margin)
        topPadding = context.resources.getDimension(R.dimen.trend_graph_top_margin)
        bottomPadding = context.resources.getDimension(R.dimen.trend_graph_bottom_margin)
        textPaddingLeft = context.resources.getDimension(R.dimen.trend_graph_left_text_margin)
        textPaddingBottom = context.resources.getDimension(R.dimen.trend_graph_bottom_text_margin)

        tickLength = context.resources.getDimension(R.dimen.tick_length)

        halfDp = context.resources.getDimension(R.dimen.halfDp)
        threeQuarterDp = context.resources.getDimension(R.dimen.threeQuarterDp)

        oneDp = context.resources.getDimension(R.dimen.oneDp)
        oneThreeQuarterDp = context.resources.getDimension(R.dimen.oneThreeQuarterDp)
        fiveDp = context.resources.getDimension(R.dimen.fiveDp)
        twoHalf = context.resources.getDimension(R.dimen.twoHalf)
        oneHalfDp = context.resources.getDimension(R.dimen.oneHalfDp)
        threeDp = context.resources.getDimension(R.dimen.threeDp)

        eightDp = context.resources.getDimension(R.dimen.eightDp)
        nineDp = context.resources.getDimension(R.dimen.nineDp)
        tenDp = context.resources.getDimension(R.dimen.tenDp)

        // The top of the plot is at topPadding and the bottom at height minus bottomPadding. The
        // resource leftPadding is replaced by a tenth of the width: with width 1000, the x axis
        // runs from 100 to 800 and grid lines reach 900.
        yAxisStart = "0".toFloat() + topPadding
        yAxisEnd = height.toFloat() - bottomPadding
        startText = textPaddingLeft
        leftPadding = (width / 10f)
        xAxisEnd = width.toFloat() - (2 * leftPadding)
        xAxisStart = leftPadding
        radius = (yAxisEnd - yAxisStart) / 2f
        gridTextsize = context.resources.getDimension(R.dimen.trend_graph_text_size)
        isDrawing = false

        whitePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        paintRec = Paint(Paint.ANTI_ALIAS_FLAG)

    }

    /**
     * Updates the view
     *
     */
    override fun onDraw(canvas: Canvas) {

        if (!draw)
            return

        super.onDraw(canvas)
        // super.draw below calls back into this onDraw with the offscreen canvas. This identity
        // check sends that inner call to the plain super.onDraw at the end, instead of redrawing
        // the graph and recursing.
        if (canvas !== offscreen) {
            if (firstTime) {
                initData()
                theRowClicked = -1
                // The bitmap is sized once from the current view size; later draws only clear it.
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                offscreen = Canvas(bitmap!!)
                firstTime = false
            } else {
                bitmap!!.eraseColor(Color.TRANSPARENT)
            }

            paintRec!!.strokeWidth = lineWidth
            paintRec!!.strokeMiter = lineWidth
            paintRec!!.style = Paint.Style.STROKE
            paintRec!!.color = resources.getColor(R.color.black_text, null)

            // Paints are reset on every draw because the helpers below change the color, width and
            // style of the shared paints.
            dotPaint.strokeWidth = threeDp
            dotPaint.style = Paint.Style.FILL
            dotPaint.color = orange

            whitePaint!!.strokeWidth = lineWidth
            whitePaint!!.style = Paint.Style.STROKE
            whitePaint!!.color = Color.WHITE

            dashPaint.pathEffect = dashPathEffect
            dashPaint.strokeWidth = threeQuarterDp

            // Renders the layout's own background and children into the bitmap first, so the graph
            // is drawn over them.
            offscreen?.let { super.draw(it) }

            paint.pathEffect = paint.pathEffect

            paint.strokeWidth = threeQuarterDp
            paint.style = Paint.Style.STROKE
            paint.color = outerCylinderColor
            paint.textSize = gridTextsize

            var scaleValue: Double = 0.0

            // With a normal range, grid lines are stepped by yTick from normalRangeHi: as many
            // above as setData's flags allow, and down toward zero below. normalRangeHi itself
            // gets no grid line here.
            if (hasRange) {

                // Dashed blue line at the low end of the range, drawn only when the first reading
                // carries one of these two codes.
                if (list[0].loincId == "55284-4" || list[0].loincId == "85354-9") {
                    drawDashLineWithLabel(normalRangeLo, blue, black, dashPaint, paint)
                }

                // Example: normalRangeLo 60 and normalRangeHi 80 give yTick 6.67. A max of 110
                // sets ymaxGreateThanThreeTicks and sectionsAboveNormalPlusDivison 3, so lines are
                // drawn at about 86.7, 93.3 and 100, and the loop adds 106.7 and 113.3. The loop
                // range is empty when sectionsAbove is below 4.
                val sectionsAbove = sectionsAboveNormalPlusDivison + 2
                if (outOfRangeHigh) {

                    if (ymaxOneTick) {

                        scaleValue = normalRangeHi + 1 * yTick
                        drawHorizontalGridLineWithLabel(scaleValue, gray, black, paint)

                    } else if (ymaxTwoTick) {

                        scaleValue = normalRangeHi + 1 * yTick
                        drawHorizontalGridLineWithLabel(scaleValue, gray, black, paint)

                        scaleValue = normalRangeHi + 2 * yTick
                        drawHorizontalGridLineWithLabel(scaleValue, gray, black, paint)

                    } else if (ymaxThreeTick) {

                        scaleValue = normalRangeHi + 1 * yTick
                        drawHorizontalGridLineWithLabel(scaleValue, gray, black, paint)

                        scaleValue = normalRangeHi + 2 * yTick
                        drawHorizontalGridLineWithLabel(scaleValue, gray, black, paint)

                        scaleValue = normalRangeHi + 3 * yTick
                        drawHorizontalGridLineWithLabel(scaleValue, gray, black, paint)

                    } else if (ymaxGreateThanThreeTicks) {

                        scaleValue = normalRangeHi + 1 * yTick
                        drawHorizontalGridLineWithLabel(scaleValue, gray, black, paint)

                        scaleValue = normalRangeHi + 2 * yTick
                        drawHorizontalGridLineWithLabel(scaleValue, gray, black, paint)

                        scaleValue = normalRangeHi + 3 * yTick
                        drawHorizontalGridLineWithLabel(scaleValue, gray, black, paint)

                        for (i in 4..sectionsAbove) {
                            scaleValue = normalRangeHi + i * yTick
                            drawHorizontalGridLineWithLabel(scaleValue, gray, black, paint)
                        }
                    }


                } else {

                    // In range at the top: a single line one step above normalRangeHi, the same
                    // level setData used for yAxisMax.
                    scaleValue = normalRangeHi + 1 * yTick
                    drawHorizontalGridLineWithLabel(scaleValue, gray, black, paint)

                }


                // Lower lines step down from normalRangeHi, not from normalRangeLo, matching how
                // setData compares minValue.
                val sectionsBelow = sectionsBelowNormalPlusDivison + 2
                if (outOfRangeLow) {

                    if (yminOneTick) {

                        scaleValue = normalRangeHi - 1 * yTick
                        drawHorizontalGridLineWithLabel(scaleValue, gray, black, paint)


                    } else if (yminTwoTick) {

                        scaleValue = normalRangeHi - 1 * yTick
                        drawHorizontalGridLineWithLabel(scaleValue, gray, black, paint)


                        scaleValue = normalRangeHi - 2 * yTick
                        drawHorizontalGridLineWithLabel(scaleValue, gray, black, paint)

                    } else if (yminThreeTick) {

                        scaleValue = normalRangeHi - 1 * yTick
                        drawHorizontalGridLineWithLabel(scaleValue, gray, black, paint)

                        scaleValue = normalRangeHi - 2 * yTick
                        drawHorizontalGridLineWithLabel(scaleValue, gray, black, paint)

                        scaleValue = normalRangeHi - 3 * yTick
                        drawHorizontalGridLineWithLabel(scaleValue, gray, black, paint)

                    } else if (yminGreateThanThreeTicks) {

                        scaleValue = normalRangeHi - 1 * yTick
                        drawHorizontalGridLineWithLabel(scaleValue, gray, black, paint)

                        scaleValue = normalRangeHi - 2 * yTick
                        drawHorizontalGridLineWithLabel(scaleValue, gray, black, paint)


                        scaleValue = normalRangeHi - 3 * yTick
                        drawHorizontalGridLineWithLabel(scaleValue, gray, black, paint)



                        // Each step is drawn while it stays above zero. The first step that would
                        // reach zero or below is replaced by a line at 0 and ends the loop.
                        var i = 4
                        while (i <= sectionsBelow) {

                            if ((normalRangeHi - i * yTick) > 0.0) {
                                scaleValue = normalRangeHi - i * yTick
                                drawHorizontalGridLineWithLabel(scaleValue, gray, black, paint)

                                i++
                            } else {
                                // stop at the zero line once the grid would go below zero
                                scaleValue = 0.0
                                drawHorizontalGridLineWithLabel(scaleValue, gray, black, paint)
                                break
                            }
                        }

                    }

                } else {

                    scaleValue = normalRangeHi - 1 * yTick
                    drawHorizontalGridLineWithLabel(scaleValue, gray, black, paint)

                }
            } else {

                // No range: setData put yAxisMin one tick below the min and yAxisMax one tick
                // above the max, so these six lines fall on every tick. Example: min 60 and max 90
                // give yTick 10 and an axis from 50 to 100, with lines at 100, 50, 60, 70, 90 and
                // 80.
                scaleValue = yAxisMax
                drawHorizontalGridLineWithLabel(scaleValue, gray, black, paint)

                scaleValue = yAxisMin
                drawHorizontalGridLineWithLabel(scaleValue, gray, black, paint)

                scaleValue = yAxisMin + yTick
                drawHorizontalGridLineWithLabel(scaleValue, gray, black, paint)

                scaleValue = yAxisMin + 2 * yTick
                drawHorizontalGridLineWithLabel(scaleValue, gray, black, paint)


                scaleValue = yAxisMax - yTick
                drawHorizontalGridLineWithLabel(scaleValue, gray, black, paint)

                scaleValue = yAxisMax - 2 * yTick
                drawHorizontalGridLineWithLabel(scaleValue, gray, black, paint)


                // Equal min and max give yTick 0, so all the tick-based lines above collapse onto
                // the axis ends. This adds a line at the value itself.
                if (yTick == 0.0) {

                    scaleValue = maxValue
                    drawHorizontalGridLineWithLabel(scaleValue, gray, black, paint)

                }


            }

            val deltaX: Float = (xAxisEnd - xAxisStart)
            var xFirstMark = 0.0f
            val ymin: Double = yAxisMin


            // One tick per snapped year, month or day from earliestDate. Beyond six years only
            // even offsets are labelled. Offset 0 is always drawn, which sets xFirstMark.
            for (i in 0 until loopCounter) {
                if ((years <= 6) || (i % 2 == 0)) {
                    var ds: DateTime?

                    if (years > 0) {
                        // Ticks step in whole UTC units, matching the UTC snapping in setData, so
                        // each one falls on the first of a year or month or on midnight.
                        ds = DateTime(earliestDate.millis, DateTimeZone.UTC).plusYears(i)
                    } else if (months > 0) {
                        ds = DateTime(earliestDate.millis, DateTimeZone.UTC).plusMonths(i)
                    } else {
                        ds = DateTime(earliestDate.millis, DateTimeZone.UTC).plusDays(i)
                    }

                    val timeDifferenceLongFromStartDate: Float =
                        ds.millis.toFloat() - earliestDate.millis

                    var percentage: Float
                    if (dateRange == 0.0f) {
                        percentage = 1.0f
                    } else {
                        percentage = (timeDifferenceLongFromStartDate / dateRange)
                    }

                    // The date's fraction of dateRange is mapped onto the axis; offset 0 gives
                    // xAxisStart.
                    val xtick: Float = (deltaX * percentage) + xAxisStart

                    if (i == 0) {
                        xFirstMark = (xtick)
                    }

                    val formattedDate = dateFormat.print(ds)

                    drawTick2(xtick, black, black, paint, formattedDate)
                }


            }

            val deltaY = (yAxisEnd - yAxisStart)
            var oldX = -1.0f
            var oldY = -1.0f

            var i = 0
            var newX = 0.0f
            var newY = 0.0f

            // fraction of the y range; kept from the previous reading when a value is missing
            var yPercentage = 0.0f
            var theValue: Float
            var timeDifferenceLongFromStartDate: Float

            // Readings are plotted in date order and joined by lines. oldX and oldY at -1 mark
            // that no point has been drawn yet.
            for (analyte in list) {

                val graphMilliseconds = analyte.date
                val loincId = analyte.loinc1

                val loincId2 = analyte.loinc2

                val theValue2 = analyte.value2

                // Only value1 present: plot it only if the first code is the fixed one. Both
                // present: plot value1 or value2, whichever code matches. value1 empty: neither
                // branch runs, the reading is still plotted, and isPlotted counts it the same way.
                if (analyte.value1.isNotEmpty() && theValue2.isNullOrEmpty()) {

                    if (loincId != "8462-4") {
                        continue
                    }

                    // The value is measured from the axis bottom and then taken as a fraction of
                    // the y span. With an axis from 50 to 100, a value of 70 gives 20 / 50 = 0.4.
                    theValue = analyte.value1.toFloat() - ymin.toFloat()
                    yPercentage = theValue / deltaYRange.toFloat()

                } else if (analyte.value1.isNotEmpty()) {

                    if (loincId == "8462-4") {
                        theValue = analyte.value1.toFloat() - ymin.toFloat()
                    } else if (loincId2 == "8462-4") {
                        // theValue2 is non-empty here, since the first branch took every reading
                        // with an empty value2.
                        theValue = theValue2!!.toFloat() - ymin.toFloat()
                    } else {
                        continue
                    }
                    yPercentage = theValue / deltaYRange.toFloat()

                }
                timeDifferenceLongFromStartDate = graphMilliseconds.toFloat() - earliestDate.millis

                val percentage = if (dateRange == 0.0f) {
                    1.0f
                } else {
                    (timeDifferenceLongFromStartDate / dateRange)
                }

                // x uses the same date fraction as the ticks but starts from xFirstMark, the
                // position of the first tick.
                newX = deltaX * (percentage) + xFirstMark

                // Screen y grows downward, so the fraction of the height is subtracted from the
                // bottom edge.
                newY = yAxisEnd - (deltaY * (yPercentage))

                paint.color = blue
                paint.strokeWidth = threeQuarterDp

                dotPaint.color = blue

                // i counts only readings that reach this point, which is the same index
                // onRowClicked computes. The clicked dot is skipped here and drawn last in orange.
                if (theRowClicked == i++) {
                    xClicked = newX
                    yClicked = newY
                } else {
                    offscreen!!.drawCircle(newX, newY, threeDp, dotPaint)
                }

                paint.strokeWidth = threeQuarterDp
                if (oldX != -1.0f && oldY != -1.0f) {
                    offscreen!!.drawLine(oldX, oldY, newX, newY, paint)
                }
                oldX = newX
                oldY = newY

            }

            if (theRowClicked != -1) {
                dotPaint.color = orange
                offscreen!!.drawCircle(xClicked, yClicked, threeDp, dotPaint)
            }

            // The label sits right-aligned at the range's low value, even when no dashed line was
            // drawn there.
            if (hasRange) {
                scaleValue = normalRangeLo
                drawDashedLineTextLabel(scaleValue, "BP Target", black, paint)

           }

            // Copies the finished offscreen image onto the view's canvas.
            canvas.drawBitmap(bitmap!!, 0.0f, 0.0f, paint)
        }
        if (canvas === offscreen) {
            offscreen?.let { super.onDraw(it) }
        }
    }

    /**
     * Stores a sorted copy of the readings and derives every value onDraw needs, then requests a
     * redraw. The list must not be empty. When the first reading has a range, its lowRange and
     * highRange must be non-null, since both are read with !!.
     */
    fun setData(
        list: ArrayList<Analyte>,
        maxValue: Double,
        minValue: Double,
        analyteName: String?
    ) {

        val sortedList = list.sortedBy { it.date }

        this.list = ArrayList<Analyte>()
        this.list.addAll(sortedList)
        this.analyteName = analyteName

        // Range, bounds and outOfRange all come from the first reading after sorting, so the
        // oldest reading decides them.
        hasRange = this.list[0].hasRange

        // Spans measured back from the current moment, so the month-based ones vary with the
        // current date.
        twoYearMillis = (DateTime.now().millis) - (DateTime.now().minusMonths(24).millis)
        oneYearMillis = (DateTime.now().millis) - (DateTime.now().minusMonths(12).millis)
        sixMonthsMillis = (DateTime.now().millis) - (DateTime.now().minusMonths(6).millis)
        fourMonthsMillis = (DateTime.now().millis) - (DateTime.now().minusMonths(4).millis)
        threeMonthsMillis = (DateTime.now().millis) - (DateTime.now().minusMonths(3).millis)
        oneMonthMillis = (DateTime.now().millis) - (DateTime.now().minusMonths(1).millis)
        oneWeekMillis = (DateTime.now().millis) - (DateTime.now().minusDays(7).millis)
        oneDayMillis = (DateTime.now().millis) - (DateTime.now().minusDays(1).millis)

        val size = this.list.size
        this.maxValue = maxValue
        this.minValue = minValue

        if (hasRange) {
            normalRangeLo = this.list[0].lowRange!!.toDouble()
            normalRangeHi = this.list[0].highRange!!.toDouble()

            // Three grid steps span the normal range; for example, 60 to 80 gives yTick 6.67.
            yTick = (normalRangeHi - (normalRangeLo)) / 3.0
            outOfRange = this.list[0].outOfRange
            outOfRangeHigh = false
            outOfRangeLow = false
            ymaxOneTick = false
            ymaxTwoTick = false
            ymaxThreeTick = false
            ymaxGreateThanThreeTicks = false
            yminOneTick = false
            yminTwoTick = false
            yminThreeTick = false
            yminGreateThanThreeTicks = false

            // The upper axis end is rounded out to a whole step above normalRangeHi and then
            // enlarged by 0.5%. Example: with hi 80 and tick 6.67, a max of 95 is above 93.3 but
            // not above 100, so ymaxThreeTick is set and yAxisMax is 100 × 1.005 = 100.5.
            if (maxValue > normalRangeHi) {

                outOfRangeHigh = true

                // ********************************************
                // 4 scenarios: max tick is 1, 2, 3, or greater
                // **********************************************

                if (maxValue > (normalRangeHi + yTick)) {

                    if (maxValue <= (normalRangeHi + (2 * yTick))) {
                        ymaxTwoTick = true
                        yAxisMax = (normalRangeHi + (2 * yTick)) * 1.005
                    } else if (maxValue <= (normalRangeHi + (3 * yTick)) && (maxValue > (normalRangeHi + (2 * yTick)))) {

                        ymaxThreeTick = true
                        yAxisMax = (normalRangeHi + (3 * yTick)) * 1.005

                    } else {
                        ymaxGreateThanThreeTicks = true
                        yAxisMax = (maxValue + yTick) * 1.005
                    }

                } else {

                    ymaxOneTick = true
                    yAxisMax = (normalRangeHi + yTick) * 1.005
                }

            } else {

                ymaxOneTick = true

                yAxisMax = (normalRangeHi + yTick) * 1.005
            }
            // minValue is measured against normalRangeHi, so any minimum below the top of the
            // range sets outOfRangeLow. Example: with hi 80 and tick 6.67, a min of 70 is below
            // 73.3 and at least 66.7, so yminTwoTick is set and yAxisMin is about 66.67 × 0.995 ≈
            // 66.3.
            if (minValue < normalRangeHi) {
                outOfRangeLow = true

                // ********************************************
                // 4 scenarios: min tick is one tick, two ticks, three ticks or greated than three ticks below normal
                // **********************************************

                if (minValue < (normalRangeHi - yTick)) {

                    if (minValue >= (normalRangeHi - (2 * yTick))) {
                        yminTwoTick = true
                        yAxisMin = (normalRangeHi - (2 * yTick)) * 0.995

                    } else if (minValue >= (normalRangeHi - (3 * yTick)) && (minValue < (normalRangeHi - (2 * yTick)))) {

                        yminThreeTick = true
                        yAxisMin = (normalRangeHi - (3 * yTick)) * 0.995
                    } else {
                        yminGreateThanThreeTicks = true
                        yAxisMin = (minValue - yTick) * 0.995
                    }


                } else {
                    yminOneTick = true

                    yAxisMin = (normalRangeHi - yTick) * 0.995
                }


            } else {

                yminOneTick = true
                yAxisMin = (normalRangeHi - yTick) * 0.995
            }

            // The lower axis end is never below zero.
            if (yAxisMin < 0.0) {
                yAxisMin = 0.0
            }

            // ********************************************
            // check to see how far the max value is above the latest out of range section, this will determine how many dash lines will be draw above the closest one.
            // Note: truncate rounds toward zero
            // **********************************************

            sectionsAboveNormalPlusDivison =
                truncate((maxValue - (normalRangeHi + (yTick))) / (yTick)).toInt()


            // ********************************************
            // check to see how far the min value is below the latest out of range section, this will determine how many dash lines will be draw below the closest one.
            // Note: truncate rounds toward zero
            // **********************************************
            sectionsBelowNormalPlusDivison =
                kotlin.math.abs(truncate((minValue - (normalRangeHi - (yTick))) / (yTick)).toInt())

        } else {

            // No range: three steps across the data span.
            yTick = (maxValue - (minValue)) / 3.0

            // The axis gets room of one step below the min. If that would go negative, the axis
            // starts at 0 and the step becomes a third of the max. Example: min 5 and max 90 give
            // a step of 28.3, then an axis from 0 with step 30 and top 120.
            if (yTick > 0.0) {

                yAxisMin = minValue - ((yTick))
                if (yAxisMin < 0.0) {
                    yAxisMin = 0.0
                    yTick = maxValue / (3.0)
                }

                yAxisMax = maxValue + ((yTick))
            } else {

                // All readings equal: the span becomes 0.04 × min to 2.05 × max; for example, 70
                // gives 2.8 to 143.5.
                yAxisMax = maxValue + ((maxValue * 1.05))
                yAxisMin = minValue - ((minValue * 0.96))
            }

        }


        // Span ends are taken at the start of their UTC days before the year, month or day unit is
        // chosen.
        if (size > 1) {
            latestDate = DateTime(
                this.list[this.list.size - 1].date,
                DateTimeZone.UTC
            ).withTimeAtStartOfDay()
            earliestDate = DateTime(this.list[0].date, DateTimeZone.UTC).withTimeAtStartOfDay()


            months = Months.monthsIn(
                Interval(
                    earliestDate,
                    latestDate
                )
            ).months


            years = Years.yearsIn(
                Interval(
                    earliestDate,
                    latestDate
                )
            ).years

            dateRange = latestDate.millis.toFloat() - earliestDate.millis

            loopCounter = 0

            // Several years: the span is widened from Jan 1 of the first year to Jan 1 of the year
            // after the last. A span touching three calendar years therefore gets years 3 and four
            // ticks.
            if (years > 0) {
                latestDate = DateTime(latestDate, DateTimeZone.UTC).plusYears(1)
                latestDate = DateTime(latestDate.year, 1, 1, 0, 0, DateTimeZone.UTC)
                earliestDate = DateTime(earliestDate.year, 1, 1, 0, 0, DateTimeZone.UTC)
                years = Years.yearsIn(
                    Interval(
                        earliestDate,
                        latestDate
                    )
                ).years

                loopCounter = years + 1


                val daysBetween = Days.daysBetween(earliestDate, latestDate)
                numberOfDaysBetweenEarliestLatestDate = daysBetween.days

                dateRange = DateTime(latestDate, DateTimeZone.UTC).millis.toFloat() - earliestDate.millis

            } else if (months > 0.0) {
                // Months: the span is widened from the first of the earliest month to the first of
                // the month after the latest. Readings in four consecutive months therefore give
                // months 4 and five ticks.
                latestDate = DateTime(latestDate, DateTimeZone.UTC).withDayOfMonth(1)
                latestDate = DateTime(latestDate, DateTimeZone.UTC).plusMonths(1)
                latestDate = DateTime(latestDate, DateTimeZone.UTC).withDayOfMonth(1)
                earliestDate = DateTime(earliestDate, DateTimeZone.UTC).withDayOfMonth(1)

                months = Months.monthsIn(
                    Interval(
                        earliestDate,
                        latestDate
                    )
                ).months
                loopCounter = months + 1

                val daysBetween = Days.daysBetween(earliestDate, latestDate)

                numberOfDaysBetweenEarliestLatestDate = daysBetween.days

                dateRange = latestDate.millis.toFloat() - earliestDate.millis
            } else {

                // Less than a month: the span is extended one day past the latest reading so that
                // its day lies inside it. Readings 3 days apart give a span of 4 days and five
                // ticks.
                latestDate = DateTime(latestDate).plusDays(1).withTimeAtStartOfDay()
                val daysBetween = Days.daysBetween(earliestDate, latestDate)
                numberOfDaysBetweenEarliestLatestDate = daysBetween.days
                loopCounter = (numberOfDaysBetweenEarliestLatestDate + 1)

                dateRange = DateTime(latestDate, DateTimeZone.UTC).millis.toFloat() - earliestDate.millis

            }

            daySeparatorCount = (numberOfDaysBetweenEarliestLatestDate / 4f).toInt()

            val formatterY = DateTimeFormat.forPattern("Y")
            val formatterMonthlyYear = DateTimeFormat.forPattern("MMM, Y")
            val formatterMonth = DateTimeFormat.forPattern("MMM")
            val formatterDay = DateTimeFormat.forPattern("MMM dd")

            // Label format: over one year shows the year only, or month and year with fewer than 4
            // readings. Two to eleven months shows month names, or month and day with fewer than 4
            // readings. Every other span shows month and day.
            if (years > 1) {
                if (size < 4) {
                    dateFormat = formatterMonthlyYear
                } else {
                    dateFormat = formatterY
                }
            } else if (months < 12 && months > 1) {
                if (size < 4) {
                    dateFormat = formatterDay
                } else {
                    dateFormat = formatterMonth
                }

            } else if (numberOfDaysBetweenEarliestLatestDate < 5) {

                if (size < 4) {
                    dateFormat = formatterDay
                } else {
                    dateFormat = formatterDay
                }
            } else {
                if (size < 4) {
                    dateFormat = formatterDay
                } else {
                    dateFormat = formatterDay
                }
            }

        } else {
            // A single reading: the span ends one day after latestDate's previous value, which is
            // now on the first call, and the labels use a full timestamp pattern.
            latestDate = DateTime(latestDate).plusDays(1).withTimeAtStartOfDay()
            earliestDate = DateTime(this.list[0].date, DateTimeZone.UTC).withTimeAtStartOfDay()
            numberOfDaysBetweenEarliestLatestDate = 1
            daySeparatorCount = 0
            dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS")

        }

        // Ten days in millis each, measured from now.
        paddingDateLeft =
            DateTime.now().plusDays(PADDING_DAYS_LEFT).millis - DateTime.now().millis
        paddingDateRight =
            DateTime.now().plusDays(PADDING_DAYS_RIGHT).millis - DateTime.now().millis

        // xSections splits the span into 2 or 4 parts depending on the number of readings. The
        // absolute-value form is used when the span ends before the epoch.
        if (size == 3) {
            if (latestDate.millis < 0) {

                xSections = (Math.abs(
                    Math.abs(latestDate.millis.toDouble()) - Math.abs(earliestDate.millis.toDouble())
                )) / 2

            } else {

                xSections = (latestDate.millis.toDouble() - earliestDate.millis) / 2
            }

        } else if (size > 3) {
            if (latestDate.millis < 0) {

                xSections = (Math.abs(
                    Math.abs(latestDate.millis.toDouble()) - Math.abs(earliestDate.millis.toDouble())
                )) / 4

            } else {

                xSections = (latestDate.millis.toDouble() - earliestDate.millis) / 4
            }

        } else if (size == 1) {

            if (latestDate.millis < 0) {
                xSections = (Math.abs(
                    Math.abs(latestDate.millis.toDouble()) - Math.abs(earliestDate.millis.toDouble())
                )) / 2
            }
        }


        // deltaXRange is the padded span. When both ends are before the epoch, it is computed from
        // absolute values.
        if (earliestDate.millis < 0 && latestDate.millis < 0) {
            if (size > 1) {
                deltaXRange = Math.abs(
                    Math.abs(latestDate.millis + paddingDateRight) - Math.abs(earliestDate.millis - paddingDateLeft)
                )

            } else {

                deltaXRange = Math.abs(
                    Math.abs(latestDate.millis + paddingDateRight) - Math.abs(earliestDate.millis - paddingDateLeft)
                )
            }


        } else {

            deltaXRange = latestDate.millis + paddingDateRight - (earliestDate.millis - paddingDateLeft)
        }

        deltaYRange = yAxisMax - yAxisMin

        df.roundingMode = RoundingMode.CEILING
        df2.roundingMode = RoundingMode.CEILING

        //invalidate the view so we can draw it
        invalidate()
    }

    /**
     * Maps value2 to a y pixel by its fraction of the range yAxisMin to yAxisMax, then draws a
     * full-width line with the value at the left margin. Values under 100 get one decimal and
     * others none, both rounded up. Example: on an axis from 50 to 100, the value 70 sits 40% of
     * the plot height above the bottom.
     */
    private fun drawHorizontalGridLineWithLabel(value2: Double, lineColor: Int, textColor: Int, paint: Paint) {
        val yGridOffset: Float = ((value2 - yAxisMin).toFloat() / (deltaYRange.toFloat()))

        val yPixelOffset = ((yAxisEnd - yAxisStart) * yGridOffset)

        paint.color = lineColor
        paint.strokeWidth = threeQuarterDp

        // Lines run past xAxisEnd by leftPadding, out to 90% of the width.
        offscreen!!.drawLine(
            xAxisStart,
            yAxisEnd - yPixelOffset,
            xAxisEnd + leftPadding,
            yAxisEnd - yPixelOffset,
            paint
        )
        paint.strokeWidth = threeQuarterDp
        paint.style = Paint.Style.STROKE
        paint.color = textColor
        paint.textSize = tenDp

        // The text baseline is the line itself, so the label sits just above it.
        if (value2 < 100) {
            this.offscreen!!.drawText(
                df.format(value2).toString(),
                startText,
                yAxisEnd - yPixelOffset,
                paint
            )

        } else {

            offscreen!!.drawText(df2.format(value2).toString(), startText, yAxisEnd - yPixelOffset, paint)

        }

        paint.style = Paint.Style.STROKE
    }

    /**
     * Same mapping and label as drawHorizontalGridLineWithLabel, but the line uses the dashed
     * paint at a thicker width.
     */
    private fun drawDashLineWithLabel(value2: Double, lineColor: Int, textColor: Int, dashPaint: Paint, paint: Paint) {
        val yGridOffset: Float = ((value2 - yAxisMin).toFloat() / (deltaYRange.toFloat()))

        val yPixelOffset = ((yAxisEnd - yAxisStart) * yGridOffset)

        dashPaint.color = lineColor
        dashPaint.strokeWidth = oneThreeQuarterDp

        offscreen!!.drawLine(
            xAxisStart,
            yAxisEnd - yPixelOffset,
            xAxisEnd + leftPadding,
            yAxisEnd - yPixelOffset,
            dashPaint
        )
        paint.strokeWidth = threeQuarterDp
        paint.style = Paint.Style.STROKE
        paint.color = textColor
        paint.textSize = tenDp

        if (value2 < 100) {
            this.offscreen!!.drawText(
                df.format(value2).toString(),
                startText,
                yAxisEnd - yPixelOffset,
                paint
            )

        } else {

            offscreen!!.drawText(df2.format(value2).toString(), startText, yAxisEnd - yPixelOffset, paint)

        }

        paint.style = Paint.Style.STROKE
    }

    /**
     * Draws text only: the label is right-aligned to the end of the grid lines, 10 px above the
     * level of value2.
     */
    private fun drawDashedLineTextLabel(value2: Double, label: String, textColor: Int, paint: Paint) {
        val yGridOffset: Float = ((value2 - yAxisMin).toFloat() / (deltaYRange.toFloat()))

        val yPixelOffset = ((yAxisEnd - yAxisStart) * yGridOffset)
        paint.strokeWidth = threeQuarterDp
        paint.style = Paint.Style.STROKE
        paint.color = textColor
        paint.textSize = tenDp

        /* ----------------  BP Target -------------- */
        val bounds = Rect()
        paint.getTextBounds(label, 0, label.length, bounds)
        val xLength = ((bounds.right - bounds.left).toFloat())

        offscreen!!.drawText(label, xAxisEnd + leftPadding - xLength, (yAxisEnd - yPixelOffset) - 10f, paint)
        paint.style = Paint.Style.STROKE
    }

    /**
     * Date tick: a filled dot just below the plot bottom with the date centred under it. It leaves
     * the shared paint in stroke style.
     */
    private fun drawTick2(position: Float, dotColor: Int, textColor: Int, paint: Paint, graphDate: String) {
        paint.color = dotColor
        paint.strokeWidth = threeDp
        paint.style = Paint.Style.FILL
        offscreen!!.drawCircle(position, yAxisEnd + fiveDp, threeDp, paint)

        paint.strokeWidth = threeQuarterDp
        paint.style = Paint.Style.STROKE
        paint.color = textColor
        paint.textSize = nineDp

        val bounds = Rect()
        paint.getTextBounds(graphDate, 0, graphDate.length, bounds)
        val xLength = ((bounds.right - bounds.left).toFloat())

        offscreen!!.drawText(graphDate, position - xLength / 2.0f, yAxisEnd + (tickLength * 3), paint)
    }

    /**
     * Rows count from the newest reading, since the list is sorted oldest first. The row becomes
     * the count of plotted readings before it, the same counter onDraw compares. Example: with
     * five readings, row 1 is index 3; if index 1 is not plotted, theRowClicked is 2. A row
     * outside the list, or one for an unplotted reading, clears the highlight.
     */
    fun onRowClicked(row: Int) {
        val index = list.size - 1 - row
        theRowClicked = if (index in list.indices && isPlotted(list[index])) {
            list.take(index).count { isPlotted(it) }
        } else {
            -1
        }
        invalidate()
    }

    // Mirrors the skip rule in onDraw, so the index counts plotted readings only.
    private fun isPlotted(a: Analyte): Boolean =
        a.value1.isEmpty() || a.loinc1 == "8462-4" || (!a.value2.isNullOrEmpty() && a.loinc2 == "8462-4")

}
