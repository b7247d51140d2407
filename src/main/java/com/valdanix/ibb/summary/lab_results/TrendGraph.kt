/*
 * Draws a date-versus-value line chart of analyte results as a custom RelativeLayout. setData
 * sorts the entries by date and works out the y-axis bounds and grid spacing, either from the
 * first entry's normal range or from the caller's min and max. It also snaps the x axis to whole
 * years, months or days, then invalidates. onDraw loads colours and sizes on its first pass and
 * renders into an offscreen bitmap: the normal-range band, the labelled horizontal grid lines, the
 * date ticks, and then the points joined by lines, with a clicked point drawn last in orange.
 * onRowClicked turns a row index into a list index and triggers a redraw; all of these methods
 * talk to each other through the shared fields.
 */
package com.valdanix.ibb.summary.lab_results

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

import kotlin.math.abs

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Days
import org.joda.time.Interval
import org.joda.time.Months
import org.joda.time.Years
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

class TrendGraph @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0, defStyleRes: Int = 0) :
        RelativeLayout(context, attrs, defStyle) {
    private var lineWidth: Float = 0f
    private var textPaint: TextPaint? = null
    private var textHeaderPaint: TextPaint? = null
    private var paintRec: Paint? = null
    private var gridTextsize: Float = 0f
    private var whitePaint: Paint? = null
    /**
     * Canvas over the bitmap below. It is created on the first onDraw at the view's size and
     * erased on later passes. The drawing helpers write to it through offscreen!!, so they may
     * only run from onDraw after it exists.
     */
    private var offscreen: Canvas? = null
    private var bitmap: Bitmap? = null
    private var isDrawing = false
    /**
     * Stays true until the first onDraw outside the offscreen canvas. That pass runs initData, so
     * the plot box and bitmap take the view's size at that moment.
     */
    private var firstTime = true
    /**
     * When false, onDraw returns before drawing anything, including the base layout.
     */
    private var draw: Boolean = true
    private var paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var dotPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Replaced in setData with a pattern that suits the span of dates. The x-axis tick labels are
     * printed with it.
     */
    private var dateFormat: DateTimeFormatter = org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd")
    /**
     * Used for labels below 100 (one decimal place); df2 is used for labels of 100 and above (no
     * decimals). setData sets both to CEILING, so 2.51 shows as 2.6 and 150.2 shows as 151.
     */
    private val df = DecimalFormat("#.#")
    private val df2 = DecimalFormat("#")
    /**
     * Dash pattern of 6 px on and 4 px off, starting at phase 0.
     */
    private val dashPathEffect = DashPathEffect(floatArrayOf(6f, 4f), 0f)
    private var dashPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var xSections: Double = 0.0
    private var yAxisStart: Float = 0f        // y-axis starting location
    private var yAxisEnd: Float = 0f       // y-axis ending location
    /**
     * Data values at the bottom and top of the plot. Every vertical position is (value - yAxisMin)
     * / deltaYRange of the plot height, measured up from yAxisEnd.
     */
    private var yAxisMin: Double = 0.0           // min value of y axis
    private var yAxisMax: Double = 0.0           // max value of y axis
    private var xAxisStart: Float = 0f            // x-axis starting location
    private var xAxisEnd: Float = 0f             // x-axis ending location
    private var rightPadding: Float = 0f
    private var leftPadding: Float = 0f
    private var topPadding: Float = 0f
    private var bottomPadding: Float = 0f
    private var textPaddingLeft: Float = 0f
    private var textPaddingBottom: Float = 0f
    private var maxValue: Double = 0.0
    private var minValue: Double = 0.0
    /**
     * Normal-range bounds, read from the first entry in setData when hasRange is true.
     */
    private var normalRangeHi: Double = 0.0
    private var normalRangeLo: Double = 1000000.0
    /**
     * Grid spacing in data units: a third of the normal range, or a third of max minus min when
     * there is no range.
     */
    private var yTick: Double = 0.0
    /**
     * At most one of these is set by setData. It records how many ticks below normalRangeLo the
     * axis reaches, and onDraw draws the matching grid lines.
     */
    private var yminOneTick: Boolean = false
    private var yminTwoTick: Boolean = false
    private var yminThreeTick: Boolean = false
    private var yminGreateThanThreeTicks: Boolean = false
    /**
     * Same as the ymin flags, for ticks above normalRangeHi.
     */
    private var ymaxOneTick: Boolean = false
    private var ymaxTwoTick: Boolean = false
    private var ymaxThreeTick: Boolean = false
    private var ymaxGreateThanThreeTicks: Boolean = false
    /**
     * Whole yTicks from one tick beyond the normal bound out to the extreme value, truncated
     * toward zero. The loops in onDraw use them.
     */
    private var sectionsAboveNormalPlusDivison: Int = 0
    private var sectionsBelowNormalPlusDivison: Int = 0
    private var outOfRangeHigh: Boolean = false
    private var outOfRangeLow: Boolean = false
    /**
     * yAxisMax - yAxisMin, the divisor for every vertical position. When it is zero, the float
     * division gives infinite or NaN coordinates.
     */
    private var deltaYRange: Double = 0.0
    private var deltaXRange: Long = 0L
    /**
     * Width of the x axis in milliseconds, as a Float, from earliestDate to the snapped
     * latestDate. Both ticks and points divide by it.
     */
    private var dateRange: Float = 0f
    /**
     * Snapped in setData to the start of a day, month or year. Tick i is earliestDate plus i of
     * the chosen unit.
     */
    private var latestDate: DateTime = DateTime.now()
    private var earliestDate: DateTime = DateTime.now()
    /**
     * True only if the first entry flags a range and both of its bounds parse as numbers.
     */
    private var hasRange: Boolean = true
    private var xClicked: Float = 0f
    private var yClicked: Float = 0f
    /**
     * List index of the highlighted point, or -1 for none. onDraw stores that point's position in
     * xClicked and yClicked, then draws it after everything else so it sits on top of the lines.
     */
    private var theRowClicked: Int = -1
    private var analyteName: String? = null
    /**
     * Sorted ascending by date in setData; onRowClicked relies on this order.
     */
    private var list: ArrayList<Analyte> = ArrayList()
    /**
     * Ten days each side, turned into milliseconds in setData to widen deltaXRange.
     */
    private var paddingDaysLeft: Int = 10
    private var paddingDaysRight: Int = 10
    private var paddingDateLeft: Long = 0L
    private var paddingDateRight: Long = 0L
    /**
     * Number of x-axis ticks, counted in years, months or days, that onDraw steps through.
     */
    private var loopCounter: Int = 0
    private var numberOfDaysBetweenEarliestLatestDate: Int = 0
    private var outOfRange = false
    private var black: Int = 0
    private var green: Int = 0
    private var red: Int = 0
    private var inRangeBackgroundColor: Int = 0
    private var gray: Int = 0
    private var lightGrey: Int = 0
    private var outerCylinderColor: Int = 0
    private var outerRectangleBoundaryColor: Int = 0
    private var orange: Int = 0
    /**
     * Date labels sit with their baseline three tick lengths below yAxisEnd.
     */
    private var tickLength: Float = 0f
    private var daySeparatorCount: Int = 0
    /**
     * Pixel sizes read from dimension resources in initData; they stay 0 until the first draw.
     */
    private var halfDp: Float = 0f
    private var threeQuarterDp: Float = 0F
    private var oneDp: Float = 0F
    private var oneThreeQuarterDp: Float = 0F
    private var fiveDp: Float = 0F
    private var threeDp: Float = 0F
    private var twoHalf: Float = 0F
    private var oneHalfDp: Float = 0F
    private var nineDp: Float = 0F
    private var tenDp: Float = 0F
    private var eightDp: Float = 0F
    private var blackText: Int = 0
    private var blue: Int = 0
    private var lightBlue: Int = 0
    private var royalBlue: Int = 0
    private var startText: Float = 0f
    private var white: Int = 0
    private var radius: Float = 0f
    private var oneWeekMillis = 0L
    private var oneMonthMillis = 0L
    private var threeMonthsMillis = 0L
    private var fourMonthsMillis = 0L
    private var sixMonthsMillis = 0L
    private var oneYearMillis = 0L
    private var twoYearMillis = 0L
    private var oneDayMillis = 0L
    /**
     * Whole months and years between the first and last dates, recomputed after snapping. onDraw
     * picks its tick unit from them, checking years first, then months, and otherwise using days.
     */
    private var months: Int = 0
    private var years: Int = 0

    /**
     * Runs only on the first onDraw, because width and height are set only after layout. It loads
     * colours and dimensions and fixes the plot box in pixels.
     */
    private fun initData() {
        val location = IntArray(2)
        this.getLocationOnScreen(location)

        textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = resources.getDimension(R.dimen.out_of_range_text_size)
        }
        textPaint?.color = ContextCompat.getColor(context, R.color.value_graph_red_dot_color)
        textHeaderPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
        }
        green = ContextCompat.getColor(context, R.color.value_graph_green_dot_color)
        gray = ContextCompat.getColor(context, R.color.value_graph_gray_inner_scale_fill_color)
        lightGrey =
                ContextCompat.getColor(context, R.color.summary_button_list_even_row_color_er_visits)
        outerCylinderColor =
                ContextCompat.getColor(context, R.color.value_graph_outer_cyclinder_color)
        red = ContextCompat.getColor(context, R.color.value_graph_red_dot_color)
        orange = ContextCompat.getColor(context, R.color.summary_profile_button_lab_results_background)
        black = ContextCompat.getColor(context, R.color.black_text)
        blackText = ContextCompat.getColor(context, R.color.black_text)
        white = ContextCompat.getColor(context, R.color.white)
        blue = ContextCompat.getColor(context, R.color.blue_bp_graph)
        lightBlue = ContextCompat.getColor(context, R.color.light_blue_bp_graph)
        royalBlue = ContextCompat.getColor(context, R.color.royal_blue)
        inRangeBackgroundColor =
                ContextCompat.getColor(context, R.color.value_graph_in_range_background_color)
        outerRectangleBoundaryColor =
                ContextCompat.getColor(context, R.color.value_graph_outer_rectangle_boundary_color)

        leftPadding = resources.getDimension(R.dimen.trend_graph_left_margin)
        rightPadding = resources.getDimension(R.dimen.trend_graph_right_margin)
        topPadding = resources.getDimension(R.dimen.trend_graph_top_margin)
        bottomPadding = resources.getDimension(R.dimen.trend_graph_bottom_margin)
        textPaddingLeft = resources.getDimension(R.dimen.trend_graph_left_text_margin)
        textPaddingBottom = resources.getDimension(R.dimen.trend_graph_bottom_text_margin)
        tickLength = resources.getDimension(R.dimen.tick_length)
        halfDp = resources.getDimension(R.dimen.halfDp)
        threeQuarterDp = resources.getDimension(R.dimen.threeQuarterDp)
        oneDp = resources.getDimension(R.dimen.oneDp)
        oneThreeQuarterDp = resources.getDimension(R.dimen.oneThreeQuarterDp)
        fiveDp = resources.getDimension(R.dimen.fiveDp)
        twoHalf = resources.getDimension(R.dimen.twoHalf)
        oneHalfDp = resources.getDimension(R.dimen.oneHalfDp)
        threeDp = resources.getDimension(R.dimen.threeDp)
        eightDp = resources.getDimension(R.dimen.eightDp)
        nineDp = resources.getDimension(R.dimen.nineDp)
        tenDp = resources.getDimension(R.dimen.tenDp)

        // The plot runs from topPadding down to bottomPadding above the bottom edge. Screen y
        // grows downward, so values are plotted as yAxisEnd minus their share of this height.
        yAxisStart = 0.toDouble().toFloat() + topPadding
        yAxisEnd = height - bottomPadding
        startText = textPaddingLeft

        // Overrides the resource value read above: the left margin becomes a tenth of the width.
        // xAxisEnd leaves two margins on the right, because grid lines extend one margin past it.
        // For a width of 1000, the axis runs from 100 to 800 and grid lines reach 900.
        leftPadding = width.toFloat() / 10
        xAxisEnd = width.toFloat() - 2 * leftPadding
        xAxisStart = 0.toDouble().toFloat() + leftPadding
        radius = (yAxisEnd - yAxisStart) / 2
        gridTextsize = resources.getDimension(R.dimen.trend_graph_text_size)

        isDrawing = false
        whitePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        paintRec = Paint(Paint.ANTI_ALIAS_FLAG)
    }

    override fun onDraw(canvas: Canvas) {
        if (!draw) {
            return
        }
        super.onDraw(canvas)

        // super.draw(offscreen) further down calls back into onDraw with this same canvas. In that
        // case only the base layout is drawn, which keeps the recursion to one level.
        if (canvas === offscreen) {
            offscreen?.let { super.onDraw(it) }
        } else {
            // On the first pass the bitmap is sized to the laid-out view. Later passes clear it to
            // transparent so the previous frame does not show through.
            if (firstTime) {
                initData()
                theRowClicked = -1
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                offscreen = Canvas(bitmap!!)
                firstTime = false
            } else {
                bitmap!!.eraseColor(Color.TRANSPARENT)
            }

            paintRec?.apply {
                strokeWidth = lineWidth
                strokeMiter = lineWidth
                style = Paint.Style.STROKE
                color = resources.getColor(R.color.black_text, null)
            }


            dotPaint.apply {
                strokeWidth = threeDp
                style = Paint.Style.FILL
                color = orange
            }
            whitePaint?.apply {
                strokeWidth = lineWidth
                style = Paint.Style.STROKE
                color = Color.WHITE
            }
            dashPaint.pathEffect = dashPathEffect
            dashPaint.strokeWidth = threeQuarterDp
            // Puts the layout's own drawing into the bitmap first, so the chart is drawn over it.
            offscreen?.let { super.draw(it) }
            paint.pathEffect = paint.pathEffect
            // The helpers leave this shared paint with another colour, width or text size, so it
            // is reset on every frame.
            paint.let {
                it.strokeWidth = threeQuarterDp
                it.style = Paint.Style.STROKE
                it.color = outerCylinderColor
                it.textSize = gridTextsize
            }
            // With a range, grid lines follow the normal bounds: both bounds, two lines inside
            // them, one tick above high and one below low. For a range of 70 to 100 (yTick 10),
            // lines fall at 60, 70, 80, 90, 100 and 110.
            if (hasRange) {
                drawNormalRangeRectangle(normalRangeHi, normalRangeLo, lightGrey, paint)
                drawHorizontalGridLineWithLabel(normalRangeHi, gray, black, paint)
                drawHorizontalGridLineWithLabel(normalRangeLo, gray, black, paint)
                drawHorizontalGridLineWithLabel(normalRangeLo + yTick, gray, black, paint)
                drawHorizontalGridLineWithLabel(normalRangeHi - yTick, gray, black, paint)
                drawHorizontalGridLineWithLabel(normalRangeHi + yTick, gray, black, paint)
                // Grid lines never go below zero. If low minus one tick is zero or less, a zero
                // line is drawn only when low is more than half a tick: lo 4 with tick 5 draws 0,
                // while lo 2 draws nothing.
                if (normalRangeLo - yTick > 0) {
                    drawHorizontalGridLineWithLabel(normalRangeLo - yTick, gray, black, paint)
                } else if (normalRangeLo > (yTick / 2)) {
                    drawHorizontalGridLineWithLabel(0.0, gray, black, paint)
                }
                // Extra lines above high follow the flags set in setData. For hi 100, tick 10 and
                // max 155, sectionsAboveNormalPlusDivison is (155 - 110) / 10, truncated to 4, so
                // the loop draws 120, 130, 140, 150 and 160, all under yAxisMax 165.825.
                if (outOfRangeHigh) {
                    if (sectionsAboveNormalPlusDivison > 1 && ymaxGreateThanThreeTicks) {
                        for (i in 2..(sectionsAboveNormalPlusDivison + 2)) {
                            drawHorizontalGridLineWithLabel(normalRangeHi + (i * yTick), gray, black, paint)
                        }
                    }
                    if (ymaxTwoTick) {
                        drawHorizontalGridLineWithLabel(normalRangeHi + (2 * yTick), gray, black, paint)
                    }
                    if (ymaxThreeTick) {
                        drawHorizontalGridLineWithLabel(normalRangeHi + (2 * yTick), gray, black, paint)
                        drawHorizontalGridLineWithLabel(normalRangeHi + (3 * yTick), gray, black, paint)
                    }
                }
                // For lo 70, tick 10 and min 25, sectionsBelowNormalPlusDivison is |(25 - 60) /
                // 10| truncated to 3, so the loop draws 50, 40 and 30. The first line that would
                // fall at or below zero becomes a zero line and ends the loop.
                if (outOfRangeLow) {
                    if (sectionsBelowNormalPlusDivison > 1 && yminGreateThanThreeTicks) {
                        for (i in 2..(sectionsBelowNormalPlusDivison + 1)) {
                            if (normalRangeLo - (i * yTick) > 0) {
                                drawHorizontalGridLineWithLabel(normalRangeLo - (i * yTick), gray, black, paint)
                            } else {
                                drawHorizontalGridLineWithLabel(0.0, gray, black, paint)
                                break
                            }
                        }
                    }
                    // When two ticks below low is not positive, the line goes at yAxisMin instead;
                    // setData has clamped yAxisMin to at least 0.
                    if (yminTwoTick) {
                        if (normalRangeLo - (2 * yTick) > 0) {
                            drawHorizontalGridLineWithLabel(normalRangeLo - (2 * yTick), gray, black, paint)
                        } else {
                            drawHorizontalGridLineWithLabel(yAxisMin, gray, black, paint)
                        }
                    }
                    if (yminThreeTick) {
                        if (normalRangeLo - (2 * yTick) > 0) {
                            drawHorizontalGridLineWithLabel(normalRangeLo - (2 * yTick), gray, black, paint)
                        } else {
                            drawHorizontalGridLineWithLabel(yAxisMin, gray, black, paint)
                        }
                        if (normalRangeLo - (3 * yTick) > 0) {
                            drawHorizontalGridLineWithLabel(normalRangeLo - (3 * yTick), gray, black, paint)
                        } else {
                            drawHorizontalGridLineWithLabel(yAxisMin, gray, black, paint)
                        }
                    }
                }
            } else {
                drawHorizontalGridLineWithLabel(yAxisMax, gray, black, paint)
                drawHorizontalGridLineWithLabel(yAxisMin, gray, black, paint)
                drawHorizontalGridLineWithLabel(yAxisMin + yTick, gray, black, paint)
                drawHorizontalGridLineWithLabel(yAxisMin + (2 * yTick), gray, black, paint)
                drawHorizontalGridLineWithLabel(yAxisMax - yTick, gray, black, paint)
                drawHorizontalGridLineWithLabel(yAxisMax - (2 * yTick), gray, black, paint)
                // When all values are equal yTick is 0, and the six lines above collapse onto the
                // two axis ends, so maxValue gets a line of its own.
                if (yTick == 0.0) {
                    drawHorizontalGridLineWithLabel(maxValue, gray, black, paint)
                }
            }

            val deltaX = xAxisEnd - xAxisStart

            var xAxisFirst = 0.0F

            // One tick per year, month or day from earliestDate. Beyond six years, only even
            // indices are drawn. With days, two dates three days apart give a four-day axis and
            // five ticks, with tick 2 at the middle of deltaX and tick 4 at xAxisEnd.
            for (i in 0 until loopCounter) {
                if ((years <= 6) || (i % 2 == 0)) {
                    val xValue = when {
                        years > 0 -> {
                            DateTime(
                                earliestDate.millis,
                                DateTimeZone.UTC
                            ).plusYears(i)
                        }
                        months > 0 -> {
                            DateTime(
                                earliestDate.millis,
                                DateTimeZone.UTC
                            ).plusMonths(i)
                        }
                        else -> {
                            DateTime(
                                earliestDate.millis,
                                DateTimeZone.UTC
                            ).plusDays(i)
                        }
                    }
                    val x = ((xValue.millis.toFloat() - earliestDate.millis) / dateRange) * deltaX + xAxisStart

                    // Tick 0 is earliestDate itself, so its x is xAxisStart. The points are offset
                    // from this value.
                    if (i == 0) {
                        xAxisFirst = x
                    }
                    drawTick2(
                        x, black, black, paint,
                        dateFormat.print(xValue)
                    )
                }
            }

            // A single entry is drawn as one dot at the left edge at its value's height, with no
            // connecting line.
            if (list.size == 1) {
                val dateX = list[0].date
                val valuePercentY =
                    (list[0].value1.toFloat() - yAxisMin.toFloat()) / deltaYRange.toFloat()
                val x = xAxisStart
                val y = yAxisEnd - (yAxisEnd - yAxisStart) * valuePercentY
                paint.color = blue
                paint.strokeWidth = threeQuarterDp
                dotPaint.color = blue
                offscreen!!.drawCircle(x, y, threeDp, dotPaint)
                paint.strokeWidth = threeQuarterDp
            } else {
                // -1 means there is no previous point, so the first entry draws no segment.
                var lastX = -1f
                var lastY = -1f
                list.forEachIndexed { index, analyte ->
                    val dateX = analyte.date
                    val valuePercentY =
                        (analyte.value1.toFloat() - yAxisMin.toFloat()) / deltaYRange.toFloat()

                    // The offset is from the snapped earliestDate, so points are spaced by real
                    // time within the year, month or day grid.
                    val percentInRange = (dateX - earliestDate.millis) / dateRange
                    val x = xAxisFirst + percentInRange * (xAxisEnd - xAxisStart)
                    val y = yAxisEnd - (yAxisEnd - yAxisStart) * valuePercentY
                    paint.color = blue
                    paint.strokeWidth = threeQuarterDp
                    dotPaint.color = blue
                    // The clicked point is skipped here and drawn after the loop, so the lines
                    // drawn later do not cover it.
                    if (theRowClicked == index) {
                        xClicked = x
                        yClicked = y
                    } else {
                        offscreen!!.drawCircle(x, y, threeDp, dotPaint)
                    }

                    paint.strokeWidth = threeQuarterDp
                    if (lastX != -1f && lastY != -1f) {
                        offscreen!!.drawLine(lastX, lastY, x, y, paint)
                    }
                    lastX = x
                    lastY = y
                }
            }
            // Drawn last in orange, on top of every line.
            if (theRowClicked != -1) {
                dotPaint.color = orange
                offscreen!!.drawCircle(xClicked, yClicked, threeDp, dotPaint)
            }

            canvas.drawBitmap(bitmap!!, 0f, 0f, paint)
        }
    }

    /**
     * Outlines hiValue and loValue with fillColor and fills the band between them, using the same
     * mapping as the points. The paint is left back at STROKE because onDraw carries on with
     * stroked grid lines.
     */
    private fun drawNormalRangeRectangle(hiValue: Double, loValue: Double, fillColor: Int, paint: Paint) {
        paint.color = fillColor
        var valuePercentY = (hiValue - yAxisMin).toFloat() / deltaYRange.toFloat()
        val yPosHigh = (yAxisEnd - yAxisStart) * valuePercentY
        offscreen!!.drawLine(xAxisStart, yAxisEnd - yPosHigh, xAxisEnd, yAxisEnd - yPosHigh, paint)
        valuePercentY = (loValue - yAxisMin).toFloat() / deltaYRange.toFloat()
        val yPosLow = (yAxisEnd - yAxisStart) * valuePercentY
        offscreen!!.drawLine(xAxisStart, yAxisEnd - yPosLow, xAxisEnd, yAxisEnd - yPosLow, paint)

        paint.style = Paint.Style.FILL
        offscreen!!.drawRect(xAxisStart, yAxisEnd - yPosHigh, xAxisEnd, yAxisEnd - yPosLow, paint)
        paint.style = Paint.Style.STROKE
    }

    /**
     * Entry 0 is read without a check, so the list must not be empty. maxValue and minValue come
     * from the caller and are not recomputed from the list; the method ends by invalidating so
     * onDraw uses the new state.
     */
    fun setData(list: ArrayList<Analyte>, maxValue: Double, minValue: Double, analyteName: String?) {
        val sortedList = list.sortedBy { it.date }
        this.list = ArrayList()
        this.list.addAll(sortedList)
        this.analyteName = analyteName
        // Only the first entry's flag and bounds count; the ranges of every other entry are
        // ignored.
        hasRange = this.list.get(0).hasRange && this.list.get(0).highRange?.toDoubleOrNull() != null &&
                this.list.get(0).lowRange?.toDoubleOrNull() != null
        twoYearMillis = DateTime.now().millis - DateTime.now().minusMonths(24).millis
        oneYearMillis = DateTime.now().millis - DateTime.now().minusMonths(12).millis
        sixMonthsMillis = DateTime.now().millis - DateTime.now().minusMonths(6).millis
        fourMonthsMillis = DateTime.now().millis - DateTime.now().minusMonths(4).millis
        threeMonthsMillis = DateTime.now().millis - DateTime.now().minusMonths(3).millis
        oneMonthMillis = DateTime.now().millis - DateTime.now().minusMonths(1).millis
        oneWeekMillis = DateTime.now().millis - DateTime.now().minusDays(7).millis
        oneDayMillis = DateTime.now().millis - DateTime.now().minusDays(1).millis
        val length = this.list.size
        this.maxValue = maxValue
        this.minValue = minValue
        // The flags are cleared so that a second call does not keep the previous data's tick
        // layout.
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
        if (hasRange) {
            // When hasRange is set, both bounds are present and numeric.
            normalRangeLo = this.list.get(0).lowRange!!.toDouble()
            normalRangeHi = if (this.list.get(0).highRange != null) {
                this.list.get(0).highRange!!.toDouble()
            } else 0.0
            yTick = (normalRangeHi - normalRangeLo) / 3
            outOfRange = this.list.get(0).outOfRange
            // With hi 100, lo 70 and tick 10: max 105 gives one tick and yAxisMax 110.55 (1.005 ×
            // 110); max 118 gives 120.6; max 125 gives 130.65; max 155 gives 165.825. The 0.5%
            // margin puts the top grid line just inside the plot.
            if (maxValue > normalRangeHi) {
                outOfRangeHigh = true
                if (maxValue > normalRangeHi + yTick) {
                    if (maxValue <= normalRangeHi + (2 * yTick)) {
                        ymaxTwoTick = true
                        yAxisMax = 1.005 * (normalRangeHi + (2 * yTick))
                    } else if (maxValue <= normalRangeHi + (3 * yTick) && maxValue > normalRangeHi + (2 * yTick)) {
                        ymaxThreeTick = true
                        yAxisMax = 1.005 * (normalRangeHi + (3 * yTick))
                    } else {
                        ymaxGreateThanThreeTicks = true
                        yAxisMax = 1.005 * (maxValue + yTick)
                    }
                } else {
                    ymaxOneTick = true
                    yAxisMax = 1.005 * (normalRangeHi + yTick)
                }
            } else {
                ymaxOneTick = true
                yAxisMax = 1.005 * (normalRangeHi + yTick)
            }

            // With lo 70 and tick 10: min 65 gives yAxisMin 59.7 (0.995 × 60); min 55 gives 49.75;
            // min 45 gives 39.8; min 25 gives 14.925.
            if (minValue < normalRangeLo) {
                outOfRangeLow = true
                if (minValue < normalRangeLo - yTick) {
                    if (minValue >= normalRangeLo - (2 * yTick)) {
                        yminTwoTick = true
                        yAxisMin = 0.995 * (normalRangeLo - (2 * yTick))
                    } else if (minValue >= normalRangeLo - (3 * yTick) && minValue < normalRangeLo - (2 * yTick)) {
                        yminThreeTick = true
                        yAxisMin = 0.995 * (normalRangeLo - (3 * yTick))
                    } else {
                        yminGreateThanThreeTicks = true
                        yAxisMin = 0.995 * (minValue - yTick)
                    }
                } else {
                    yminOneTick = true
                    yAxisMin = 0.995 * (normalRangeLo - yTick)
                }
            } else {
                yminOneTick = true
                yAxisMin = 0.995 * (normalRangeLo - yTick)
            }
            // The axis never starts below zero; the grid-line code in onDraw relies on this.
            if (yAxisMin < 0) {
                yAxisMin = 0.toDouble()
            }
            // Used only by the loops for the greater-than-three-ticks cases. A negative quotient
            // is truncated toward zero before abs.
            sectionsAboveNormalPlusDivison = ((maxValue - (normalRangeHi + yTick)) / yTick).toInt()
            sectionsBelowNormalPlusDivison = abs(((minValue - (normalRangeLo - yTick)) / yTick).toInt())
        } else {
            // Min 20 and max 50 give tick 10 and an axis from 10 to 60. Min 2 and max 32 would
            // start at -8, so the axis starts at 0 with tick 32/3 and tops out near 42.67. When
            // tick is 0 or less, min 50 and max 50 give an axis from 2 to 102.5.
            yTick = (maxValue - minValue) / 3
            if (yTick > 0) {
                yAxisMin = minValue - yTick
                if (yAxisMin < 0) {
                    yAxisMin = 0.0
                    yTick = maxValue / 3
                }
                yAxisMax = maxValue + yTick
            } else {
                yAxisMax = maxValue + (1.05 * maxValue)
                yAxisMin = minValue - (0.96 * minValue)
            }
        }

        // Each entry's date is treated as epoch milliseconds in UTC, and both ends are moved to
        // the start of their day.
        if (length > 1) {
            latestDate = DateTime(this.list.get(this.list.size - 1).date, DateTimeZone.UTC).withTimeAtStartOfDay()

            earliestDate = DateTime(this.list.get(0).date, DateTimeZone.UTC).withTimeAtStartOfDay()

            // yearsIn counts only full years, so dates less than a year apart in different
            // calendar years use the months branch.
            months = Months.monthsIn(Interval(earliestDate, latestDate)).months
            years = Years.yearsIn(Interval(earliestDate, latestDate)).years
            dateRange = (latestDate.millis.toFloat()) - earliestDate.millis
            loopCounter = 0
            when {
                // The axis runs from 1 January of the first year to 1 January of the year after
                // the last. With the last date in year Y + 2, years becomes 3, giving four ticks
                // with the last one at the right edge.
                years > 0 -> {
                    latestDate = DateTime(latestDate, DateTimeZone.UTC).plusYears(1)
                    latestDate = DateTime(latestDate.year, 1, 1, 0, 0, DateTimeZone.UTC)
                    earliestDate = DateTime(earliestDate.year, 1, 1, 0, 0, DateTimeZone.UTC)
                    years = Years.yearsIn(Interval(earliestDate, latestDate)).years
                    loopCounter = years + 1
                    numberOfDaysBetweenEarliestLatestDate = Days.daysBetween(earliestDate, latestDate).days
                    dateRange = (
                            DateTime(
                                latestDate,
                                DateTimeZone.UTC
                            ).millis.toFloat()
                            ) - earliestDate.millis
                }
                // The axis runs from day 1 of the first month to day 1 of the month after the
                // last. With the first date mid-month M and the last in M + 2, months becomes 3,
                // giving four ticks.
                months > 0 -> {
                    latestDate = DateTime(latestDate, DateTimeZone.UTC).withDayOfMonth(1)
                    latestDate = DateTime(latestDate, DateTimeZone.UTC).plusMonths(1)
                    latestDate = DateTime(latestDate, DateTimeZone.UTC).withDayOfMonth(1)
                    earliestDate = DateTime(earliestDate, DateTimeZone.UTC).withDayOfMonth(1)
                    months = Months.monthsIn(Interval(earliestDate, latestDate)).months
                    loopCounter = months + 1
                    numberOfDaysBetweenEarliestLatestDate = Days.daysBetween(earliestDate, latestDate).days
                    dateRange = (latestDate.millis.toFloat()) - earliestDate.millis
                }
                else -> {
                    latestDate = DateTime(latestDate).plusDays(1).withTimeAtStartOfDay()
                    numberOfDaysBetweenEarliestLatestDate = Days.daysBetween(earliestDate, latestDate).days + 1
                    loopCounter = numberOfDaysBetweenEarliestLatestDate
                    dateRange = (
                            DateTime(
                                latestDate,
                                DateTimeZone.UTC
                            ).millis.toFloat()
                            ) - earliestDate.millis
                }
            }
            daySeparatorCount = (numberOfDaysBetweenEarliestLatestDate.toFloat() / 4).toInt()
            val dateFormatYear = DateTimeFormat.forPattern("Y")
            val dateFormatMonth = DateTimeFormat.forPattern("MMM, Y")
            val dateFormatMonth1 = DateTimeFormat.forPattern("MMM")
            val dateFormatDay = DateTimeFormat.forPattern("MMM dd")
            // years here is the count after snapping, so it is above 1 whenever the years branch
            // ran. Spans with fewer than four points get the finer label pattern.
            when {
                years > 1 -> {
                    dateFormat = if (length < 4) {
                        dateFormatMonth
                    } else {
                        dateFormatYear
                    }
                }
                months in 2..11 -> {
                    dateFormat = if (length < 4) {
                        dateFormatDay
                    } else {
                        dateFormatMonth1
                    }
                }
                numberOfDaysBetweenEarliestLatestDate < 5 -> {
                    dateFormat = dateFormatDay
                }
                else -> {
                    dateFormat = dateFormatDay
                }
            }
        } else {
            latestDate = DateTime(latestDate).plusDays(1).withTimeAtStartOfDay()
            earliestDate = DateTime(list[0].date, DateTimeZone.UTC).withTimeAtStartOfDay()
            numberOfDaysBetweenEarliestLatestDate = 1
            daySeparatorCount = 0
            dateFormat =
                    org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS")
        }
        // Ten days in milliseconds, measured forward from now.
        paddingDateLeft = DateTime.now().plusDays(paddingDaysLeft).millis - DateTime.now().millis
        paddingDateRight = DateTime.now().plusDays(paddingDaysRight).millis - DateTime.now().millis
        if (length == 3) {
            xSections = if (latestDate.millis < 0) {
                abs(
                    abs(latestDate.millis.toDouble()) - abs(earliestDate.millis.toDouble())
                ) / 2
            } else {
                (latestDate.millis.toDouble() - earliestDate.millis) / 2
            }
        } else if (length > 3) {
            xSections = if (latestDate.millis < 0) {
                abs(
                    abs(latestDate.millis.toDouble()) - abs(earliestDate.millis.toDouble())
                ) / 4
            } else {
                (latestDate.millis.toDouble() - earliestDate.millis) / 4
            }
        } else if (length == 1) {
            if (latestDate.millis < 0) {
                xSections = abs(
                    abs(latestDate.millis.toDouble()) - abs(
                        earliestDate.millis.toDouble()
                    )
                ) / 2
            }
        }
        deltaXRange =
                if (earliestDate.millis < 0 && latestDate.millis < 0) {
                    if (length > 1) {
                        abs(
                            abs(
                                latestDate.millis + paddingDateRight
                            ) - abs(
                                earliestDate.millis - paddingDateLeft
                            )
                        )
                    } else {
                        abs(
                            abs(
                                latestDate.millis + paddingDateRight
                            ) - abs(
                                earliestDate.millis - paddingDateLeft
                            )
                        )
                    }
                } else {
                    (latestDate.millis + paddingDateRight) - (earliestDate.millis - paddingDateLeft)
                }
        // Must be set after both axis ends are final; every vertical mapping divides by it.
        deltaYRange = yAxisMax - yAxisMin
        // Grid labels always round up, for example 59.71 becomes 59.8.
        df.roundingMode = RoundingMode.CEILING
        df2.roundingMode = RoundingMode.CEILING
        invalidate()
    }

    /**
     * Maps value to y in the same way as the points. For yAxisMin 0, deltaYRange 100 and a plot
     * from 20 to 220, value 25 sits 50 px up, at y 170. The label's baseline lies on the line at
     * the left text margin.
     */
    private fun drawHorizontalGridLineWithLabel(value: Double, lineColor: Int, textColor: Int, paint: Paint) {
        val vPercent = (value - yAxisMin).toFloat() / deltaYRange.toFloat()
        val y = (yAxisEnd - yAxisStart) * vPercent

        paint.color = lineColor
        paint.strokeWidth = threeQuarterDp
        offscreen!!.drawLine(xAxisStart, yAxisEnd - y, xAxisEnd + leftPadding, yAxisEnd - y, paint)
        paint.strokeWidth = threeQuarterDp
        paint.style = Paint.Style.STROKE
        paint.color = textColor
        paint.textSize = tenDp
        // Below 100 the label keeps one decimal place; from 100 upward it is a whole number.
        if (value < 100) {
            offscreen!!.drawText(df.format(value).toString(), startText, yAxisEnd - y, paint)
        } else {
            offscreen!!.drawText(df2.format(value).toString(), startText, yAxisEnd - y, paint)
        }
        paint.style = Paint.Style.STROKE
    }

    /**
     * Draws a dot fiveDp below the axis at position. The date label is centred on the dot using
     * the width from getTextBounds at the nine-dp text size.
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
        val rect = Rect()
        paint.getTextBounds(graphDate, 0, graphDate.length, rect)
        val textWidth: Float = (rect.right - rect.left).toFloat()
        offscreen!!.drawText(graphDate, (position - textWidth / 2), yAxisEnd + (3 * tickLength), paint)
    }

    /**
     * Rows count from the newest entry while the list is ascending, so with 5 entries row 0 maps
     * to index 4 and row 1 to index 3. A row equal to the list size gives -1, which clears the
     * highlight.
     */
    public fun onRowClicked(row: Int) {
        theRowClicked = this.list.size-1 - row
        invalidate()
    }

}
