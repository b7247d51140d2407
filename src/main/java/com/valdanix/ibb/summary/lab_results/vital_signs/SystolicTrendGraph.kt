/*
 * Draws a line chart of blood-pressure entries as an Android view, plotting for each entry the
 * value tagged with code "8480-6". setData sorts the entries by date and works out the value axis:
 * from the first entry's normal range in steps of one third of that range, or else from the data's
 * min and max. It also widens the date span to whole years, months or days, then calls invalidate.
 * The first onDraw after layout reads colors and sizes and creates an offscreen bitmap the size of
 * the view. Each draw then paints grid lines with value labels, date ticks, dots joined by lines
 * and a target label into that bitmap, and copies it to the screen. onRowClicked picks one plotted
 * entry, which the next draw paints in orange on top of the others.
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

import kotlin.math.absoluteValue
import kotlin.math.truncate

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Days
import org.joda.time.Interval
import org.joda.time.Months
import org.joda.time.Years
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

class SystolicTrendGraph @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    defStyleRes: Int = 0
) : RelativeLayout(context, attrs, defStyle) {

    /**
     * These start from resource values; initData later replaces leftPadding with a tenth of the
     * view width.
     */
    private var leftPadding = 0f
    private var rightPadding = 0f
    private var topPadding = 0f
    private var bottomPadding = 0f
    private var textPaddingLeft = 0f
    private var textPaddingBottom = 0f
    private var tickLength = 0f
    /**
     * Pixel bounds of the plot area, set in initData: ticks and dots run from xAxisStart to
     * xAxisEnd, and values run from yAxisEnd at the bottom up to yAxisStart at the top.
     */
    private var xAxisEnd = 0f
    private var xAxisStart = 0f
    private var yAxisStart = 0f
    private var yAxisEnd = 0f
    /**
     * Value range mapped onto the plot height, set in setData; yAxisMax lands on yAxisStart,
     * yAxisMin lands on yAxisEnd, and their difference is deltaYRange.
     */
    private var yAxisMin = 0.0
    private var yAxisMax = 0.0
    /**
     * Value step between grid lines: one third of the normal range, or of maxValue minus minValue
     * when there is no range.
     */
    private var yTick = 0.0
    private var startText = 0f

    /**
     * Every part of the chart is drawn into this canvas, which is backed by bitmap, and then
     * copied to the real canvas with a single drawBitmap call.
     */
    private var offscreen: Canvas? = null
    private var bitmap: Bitmap? = null

    private var lineWidth = 0f
    private var halfDp = 0f
    private var oneDp = 0f
    private var oneHalfDp = 0f
    private var threeQuarterDp = 0f
    private var oneThreeQuarterDp = 0f
    private var twoHalf = 0f
    private var threeDp = 0f
    private var fiveDp = 0f
    private var eightDp = 0f
    private var nineDp = 0f
    private var tenDp = 0f

    private var isDrawing = false

    /**
     * Ten days on each side, turned into milliseconds in setData.
     */
    private var paddingDaysLeft = 10
    private var paddingDaysRight = 10
    private var paddingDateLeft: Long = 0
    private var paddingDateRight: Long = 0

    private var daySeparatorCount = 0
    private var xSections = 0.0
    private var deltaXRange: Long = 0
    private var deltaYRange = 0.0

    /**
     * Defers initData and bitmap creation to the first onDraw, when width and height are known.
     */
    private var firstTime = true

    /**
     * Labels below 100 get at most one decimal and larger ones none; setData makes both round up,
     * so 74.625 prints as 74.7 and 165.825 as 166.
     */
    private val df = DecimalFormat("#.#")
    private val df2 = DecimalFormat("#")

    private var radius = 0f

    private var paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var paintRec: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var whitePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var dotPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var dashPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var textPaint: TextPaint? = null
    private var textHeaderPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Dash pattern of 6 px drawn, 4 px gap, used for the line marking normalRangeHi.
     */
    private val dashPathEffect = DashPathEffect(floatArrayOf(6f, 4f), 0F)

    private var green = 0
    private var gray = 0
    private var orange = 0
    private var black = 0
    private var white = 0
    private var red = 0
    private var blue = 0
    private var lightBlue = 0
    private var blackText = 0
    private var lightGrey = 0
    private var royalBlue = 0
    private var outerCylinderColor = 0
    private var inRangeBackgroundColor = 0
    private var outerRectangleBoundaryColor = 0

    /**
     * Set in setData: outOfRangeHigh when maxValue is above normalRangeHi, and outOfRangeLow when
     * minValue is below normalRangeHi.
     */
    private var outOfRangeHigh = false
    private var outOfRangeLow = false
    private var outOfRange = false

    /**
     * setData clears these, then sets exactly one of them whenever there is a range; it decides
     * how many grid lines onDraw draws above normalRangeHi. The ymin flags below do the same for
     * lines under it.
     */
    private var ymaxOneTick = false
    private var ymaxTwoTick = false
    private var ymaxThreeTick = false
    private var ymaxGreateThanThreeTicks = false

    private var yminOneTick = false
    private var yminTwoTick = false
    private var yminThreeTick = false
    private var yminGreateThanThreeTicks = false

    /**
     * onDraw returns at once while this is false.
     */
    private var draw = true

    /**
     * Reads width and height, so it only gives useful bounds after layout, which is why onDraw
     * calls it on the first frame. Example: with width 1000, leftPadding becomes 100, xAxisStart
     * 100 and xAxisEnd 800, and grid lines end at 900.
     */
    private fun initData() {

        val location = IntArray(2)
        getLocationOnScreen(location)

        textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = context.resources.getDimension(R.dimen.out_of_range_text_size)
        }
        textPaint?.color = ContextCompat.getColor(context, R.color.value_graph_red_dot_color)
        textHeaderPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        textHeaderPaint.color = Color.WHITE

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
        lightBlue = ContextCompat.getColor(context, R.color.light_blue_bp_graph)
        royalBlue = ContextCompat.getColor(context, R.color.royal_blue)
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

        yAxisStart = "0".toFloat() + topPadding
        // The plot height is yAxisEnd - yAxisStart; every value-to-pixel mapping scales by it.
        yAxisEnd = height - bottomPadding
        startText = textPaddingLeft
        // This overrides the resource value read above. Grid lines end at leftPadding + xAxisEnd,
        // which is width minus leftPadding, while ticks and dots stop at xAxisEnd.
        leftPadding = width / 10f
        xAxisEnd = width - (2 * leftPadding)
        xAxisStart = leftPadding
        radius = (yAxisEnd - yAxisStart) / 2
        gridTextsize = context.resources.getDimension(R.dimen.trend_graph_text_size)
        isDrawing = false
        whitePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        paintRec = Paint(Paint.ANTI_ALIAS_FLAG)
    }

    private var gridTextsize = 0f
    /**
     * hasRange starts out true and onDraw reads analytes[0], so setData has to supply a non-empty
     * list before the first draw.
     */
    override fun onDraw(canvas: Canvas) {
        if(!draw){
            return
        }
        super.onDraw(canvas)
        // super.draw(offscreen) below runs View.draw, which calls this onDraw again with the
        // offscreen canvas. This check ends that nested call before it redraws the chart into its
        // own bitmap.
        if (offscreen === canvas) {
            offscreen?.let { super.onDraw(it) }
            return
        }

        if (firstTime) {
            initData()
            theRowClicked = -1
            // The bitmap takes the view's size at the first draw and is reused after that; later
            // draws clear it to transparent instead of allocating a new one.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            offscreen = Canvas(bitmap!!)
            firstTime = false
        } else {
            bitmap!!.eraseColor(0)
        }

        paintRec.strokeWidth = lineWidth
        paintRec.strokeMiter = lineWidth
        paintRec.style = Paint.Style.STROKE
        paintRec.color = resources.getColor(R.color.black_text, null)

        dotPaint.strokeWidth = threeDp
        dotPaint.style = Paint.Style.FILL
        dotPaint.color = orange

        whitePaint.strokeWidth = lineWidth
        whitePaint.style = Paint.Style.STROKE
        whitePaint.color = Color.WHITE

        dashPaint.pathEffect = dashPathEffect
        dashPaint.strokeWidth = threeQuarterDp

        // Draws the layout's own background and children into the bitmap first, so the chart is
        // painted over them.
        offscreen?.let { super.draw(it) }


        paint.pathEffect = paint.pathEffect
        paint.strokeWidth = threeQuarterDp
        paint.style = Paint.Style.STROKE
        paint.color = outerCylinderColor
        paint.textSize = gridTextsize

        // Range grid: lines step by yTick up and down from normalRangeHi, and the flags set in
        // setData choose how many.
        if (hasRange) {
            // The +2 turns the truncated section count into the index of the last line. Example:
            // normalRangeHi 120, yTick 10 and maxValue 155 give a section count of 2, so this is 4
            // and the loop below adds a line at 160 after the ones at 130, 140 and 150.
            val sectionsAboveNormalPlus = sectionsAboveNormalPlusDivison + 2
            val sectionsBelowNormalPlus = sectionsBelowNormalPlusDivison + 2

            // Only when the first entry has one of these two codes is normalRangeHi also marked
            // with a blue dashed line.
            if (analytes[0].loincId == "55284-4" || analytes[0].loincId == "85354-9"
            ) {
                drawDashLineWithLabel(normalRangeHi, blue, black, dashPaint, paint)
            }

            if (outOfRangeHigh) {
                if (ymaxOneTick) {
                    drawHorizontalGridLineWithLabel(
                        normalRangeHi + (1 * yTick),
                        gray,
                        black, paint
                    )
                } else if (ymaxTwoTick) {
                    drawHorizontalGridLineWithLabel(
                        normalRangeHi + (1 * yTick),
                        gray,
                        black, paint
                    )
                    drawHorizontalGridLineWithLabel(
                        normalRangeHi + (2 * yTick),
                        gray,
                        black, paint
                    )
                } else if (ymaxThreeTick) {
                    drawHorizontalGridLineWithLabel(
                        normalRangeHi + (1 * yTick),
                        gray,
                        black, paint
                    )
                    drawHorizontalGridLineWithLabel(
                        normalRangeHi + (2 * yTick),
                        gray,
                        black, paint
                    )
                    drawHorizontalGridLineWithLabel(
                        normalRangeHi + (3 * yTick),
                        gray,
                        black, paint
                    )
                } else if (ymaxGreateThanThreeTicks) {
                    drawHorizontalGridLineWithLabel(
                        normalRangeHi + (1 * yTick),
                        gray,
                        black, paint
                    )
                    drawHorizontalGridLineWithLabel(
                        normalRangeHi + (2 * yTick),
                        gray,
                        black, paint
                    )
                    drawHorizontalGridLineWithLabel(
                        normalRangeHi + (3 * yTick),
                        gray,
                        black, paint
                    )

                    for (i in 4..sectionsAboveNormalPlus) {
                        drawHorizontalGridLineWithLabel(
                            normalRangeHi + (i * yTick),
                            gray,
                            black, paint
                        )
                    }
                }
            } else {
                // When maxValue is not above normalRangeHi, a single line at normalRangeHi + yTick
                // tops the grid, matching a yAxisMax of (normalRangeHi + yTick) * 1.005.
                drawHorizontalGridLineWithLabel(normalRangeHi + (1 * yTick), gray, black, paint)
            }


            // The lower lines are counted down from normalRangeHi as well, the same anchor setData
            // uses for yAxisMin.
            if (outOfRangeLow) {
                if (yminOneTick) {
                    drawHorizontalGridLineWithLabel(
                        normalRangeHi - (1 * yTick),
                        gray,
                        black, paint
                    )
                } else if (yminTwoTick) {
                    drawHorizontalGridLineWithLabel(
                        normalRangeHi - (1 * yTick),
                        gray,
                        black, paint
                    )
                    drawHorizontalGridLineWithLabel(
                        normalRangeHi - (2 * yTick),
                        gray,
                        black, paint
                    )
                } else if (yminThreeTick) {
                    drawHorizontalGridLineWithLabel(
                        normalRangeHi - (1 * yTick),
                        gray,
                        black, paint
                    )
                    drawHorizontalGridLineWithLabel(
                        normalRangeHi - (2 * yTick),
                        gray,
                        black, paint
                    )
                    drawHorizontalGridLineWithLabel(
                        normalRangeHi - (3 * yTick),
                        gray,
                        black, paint
                    )
                } else if (yminGreateThanThreeTicks) {
                    drawHorizontalGridLineWithLabel(
                        normalRangeHi - (1 * yTick),
                        gray,
                        black, paint
                    )
                    drawHorizontalGridLineWithLabel(
                        normalRangeHi - (2 * yTick),
                        gray,
                        black, paint
                    )
                    drawHorizontalGridLineWithLabel(
                        normalRangeHi - (3 * yTick),
                        gray,
                        black, paint
                    )

                    // No line goes below zero: the first step that would reach zero or less draws
                    // a line at 0.0 and ends the loop, the same floor setData puts on yAxisMin.
                    for (i in 4..sectionsBelowNormalPlus) {
                        if (normalRangeHi - (i * yTick) > 0.0) {
                            drawHorizontalGridLineWithLabel(
                                normalRangeHi - (i * yTick),
                                gray,
                                black, paint
                            )
                        } else {
                            drawHorizontalGridLineWithLabel(0.0, gray, black, paint)
                            break
                        }
                    }
                }

            } else {
                drawHorizontalGridLineWithLabel(
                    normalRangeHi - (1 * yTick),
                    gray,
                    black, paint
                )
            }


        } else {
            // No range: six labelled lines at yAxisMin, yAxisMax, and one and two ticks in from
            // each end. Example: minValue 120 and maxValue 150 give yTick 10, yAxisMin 110 and
            // yAxisMax 160, so lines at 110, 120, 130, 140, 150 and 160.
            drawHorizontalGridLineWithLabel(yAxisMax, gray, black, paint)
            drawHorizontalGridLineWithLabel(yAxisMin, gray, black, paint)
            drawHorizontalGridLineWithLabel(yAxisMin + (1 * yTick), gray, black, paint)
            drawHorizontalGridLineWithLabel(yAxisMin + (2 * yTick), gray, black, paint)
            drawHorizontalGridLineWithLabel(yAxisMax - (1 * yTick), gray, black, paint)
            drawHorizontalGridLineWithLabel(yAxisMax - (2 * yTick), gray, black, paint)
            // When all values are equal, yTick is zero and the six lines fall onto two, so the
            // shared value gets a line of its own.
            if (yTick == 0.0) {
                drawHorizontalGridLineWithLabel(maxValue, gray, black, paint)
            }
        }

        // Dates map onto xAxisStart..xAxisEnd by their share of dateRange.
        val deltaX = xAxisEnd - xAxisStart
        var xFirstMark = 0f
        // One tick per year, month or day counted from earliestDate, in the same unit setData used
        // to pad the span; loopCounter counts both ends.
        for (i in 0 until loopCounter) {
            // past six years only every other date tick is drawn
            if (years <= 6 || i % 2 == 0) {
                val sameDateTime = if (years > 0) {
                    DateTime(earliestDate.millis, DateTimeZone.UTC).plusYears(i)
                } else if (months > 0) {
                    DateTime(earliestDate.millis, DateTimeZone.UTC).plusMonths(i)
                } else {
                    DateTime(earliestDate.millis, DateTimeZone.UTC).plusDays(i)
                }
                val deltaDayOffset = sameDateTime.millis.toFloat() - earliestDate.millis.toFloat()
                // Each tick sits at its share of the padded span. Example: a three-year span with
                // loopCounter 4 puts tick 1 about a third of the way across deltaX. A zero
                // dateRange puts the tick at the far end instead of dividing by zero.
                val percentage = if (dateRange != 0f) {
                    deltaDayOffset / dateRange
                } else {
                    1f
                }

                val realX = percentage * deltaX + xAxisStart
                // Tick 0 always passes the thinning test above, so xFirstMark is set whenever
                // loopCounter is positive; with a non-zero dateRange it equals xAxisStart.
                if (i == 0)
                    xFirstMark = realX

                val day = dateFormat.print(sameDateTime)
                // The label pattern is chosen in setData from the span and the entry count.
                drawTick2(realX, black, black, paint, day)
            }
        }

        // rowCount counts only entries that get a dot, which is the same numbering onRowClicked
        // produces through isPlotted.
        var rowCount = 0;
        // -1 means no point has been placed yet, so no line is drawn into the first dot.
        var previousDataY = -1f
        var previousDataX = -1f
        // an entry with an empty value1 reuses the previous normalized value
        var normalizedSystolic = 0f
        for (analyte in analytes) {
            val date = analyte.date
            val value1 = analyte.value1
            val value2 = analyte.value2
            // Picks the value tagged "8480-6": loinc1 first, then loinc2 if value2 is non-empty.
            // An entry with neither is skipped with no dot, no line and no rowCount step.
            if (value1.isNotEmpty()) {
                if (value2 != null) {
                    if (value2.isNotEmpty()) {
                        if (analyte.loinc1 == "8480-6") {
                            // Example: yAxisMin 74.625 and deltaYRange 91.2 turn a value of 120
                            // into about 0.4975, just under halfway up.
                            normalizedSystolic =
                                (value1.toFloat() - yAxisMin.toFloat()) / deltaYRange.toFloat()
                        } else if (analyte.loinc2 == "8480-6") {
                            normalizedSystolic =
                                (value2.toFloat() - yAxisMin.toFloat()) / deltaYRange.toFloat()
                        } else {
                            continue
                        }
                    } else {
                        if (analyte.loinc1 == "8480-6") {
                            normalizedSystolic =
                                (value1.toFloat() - yAxisMin.toFloat()) / deltaYRange.toFloat()
                        } else {
                            continue
                        }
                    }
                } else {
                    if (analyte.loinc1 == "8480-6") {
                        normalizedSystolic =
                            (value1.toFloat() - yAxisMin.toFloat()) / deltaYRange.toFloat()
                    } else {
                        continue
                    }
                }

            }
            // date is in epoch milliseconds and is measured from the padded earliestDate, so each
            // dot lands between the ticks of its year, month or day.
            val deltaDayOffset = date.toFloat() - earliestDate.millis.toFloat()
            val percentage = if (dateRange == 0f) {
                1f
            } else {
                deltaDayOffset / dateRange
            }

            // The x position is offset from xFirstMark, the x of the first tick, so dots and ticks
            // share one scale.
            val dotX = percentage * deltaX + xFirstMark
            // Screen y grows downward, so the value is measured up from yAxisEnd. Example: 0.4975
            // in a 200 px plot gives yAxisEnd - 99.5.
            val dotY = yAxisEnd - normalizedSystolic * (yAxisEnd - yAxisStart)


            // Colors are set again on every pass because the grid and tick helpers leave other
            // colors in paint.
            paint.color = blue
            paint.strokeWidth = threeQuarterDp
            dotPaint.color = blue

            // The selected point is not drawn here; its position is saved so it can be drawn last,
            // in orange, over the lines joining the dots.
            if (theRowClicked == rowCount) {
                xClicked = dotX
                yClicked = dotY
            } else {
                this.offscreen!!.drawCircle(dotX, dotY, threeDp, dotPaint)
            }
            paint.strokeWidth = threeQuarterDp

            // Lines join consecutive plotted points in date order; a skipped entry does not break
            // the line.
            if (previousDataX != -1f && previousDataY != -1f) {
                this.offscreen!!.drawLine(previousDataX, previousDataY, dotX, dotY, paint)
            }
            previousDataY = dotY
            previousDataX = dotX
            rowCount++
        }

        if(theRowClicked!=-1) {
            dotPaint.color = orange
            this.offscreen!!.drawCircle(xClicked,yClicked,threeDp,dotPaint)
        }

        // The target text is drawn after the dots, right-aligned just above the normalRangeHi
        // line.
        if(hasRange) {
            val targetText = resources.getString(R.string.bp_target)
            drawDashedLineTextLabel(normalRangeHi, targetText, black, paint)
        }

        // Copies the finished bitmap onto the real canvas in one call.
        canvas.drawBitmap(bitmap!!, 0f, 0f, paint)
    }

    /**
     * Position of the selected dot, filled in during the point loop of onDraw.
     */
    private var xClicked:Float = 0f
    private var yClicked:Float = 0f
    /**
     * Index among plotted entries, or -1 for none; set by onRowClicked and reset on the first
     * draw.
     */
    private var theRowClicked = -1

    /**
     * Taken from the first entry in setData; normalRangeHi anchors both the upper and the lower
     * grid lines.
     */
    private var normalRangeHi = 0.0
    private var normalRangeLo = 1000000.0
    /**
     * setData replaces both with UTC start-of-day values widened to whole ticks.
     */
    private var latestDate: DateTime = DateTime.now()
    private var earliestDate: DateTime = DateTime.now()
    private var hasRange = true
    /**
     * Full months and years between earliestDate and latestDate; onDraw uses them to pick the tick
     * unit and to thin ticks when the span is longer than six years.
     */
    private var months = 0
    private var years = 0
    /**
     * Kept sorted by date, oldest first.
     */
    private var analytes = ArrayList<Analyte>()
    private var dateFormat: DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd")
    private var analyteName: String? = null
    private var maxValue:Double = 0.0
    private var minValue:Double = 0.0


    /**
     * list must not be empty, since analytes[0] is read right away; entries are sorted by date so
     * the lines join points in time order.
     */
    fun setData(list: ArrayList<Analyte>, maxValue:Double, minValue:Double, analyteName: String?) {
        // sortedBy is stable, so entries with the same date keep their input order.
        val sortedList = list.sortedBy { it.date }
        analytes = ArrayList()
        analytes.addAll(sortedList)
        this.analyteName = analyteName
        // Whether there is a range is read from the first entry only, and the range bounds below
        // come from that entry too.
        hasRange = analytes[0].hasRange

        // Lengths of calendar periods ending now, recomputed on every call; months differ in
        // length, so these values depend on the current date.
        twoYearMillis = DateTime.now().millis - DateTime.now().minusMonths(24).millis
        oneYearMillis = DateTime.now().millis - DateTime.now().minusMonths(12).millis
        sixMonthsMillis = DateTime.now().millis - DateTime.now().minusMonths(6).millis
        fourMonthsMillis = DateTime.now().millis - DateTime.now().minusMonths(4).millis
        threeMonthsMillis = DateTime.now().millis - DateTime.now().minusMonths(3).millis
        oneMonthMillis = DateTime.now().millis - DateTime.now().minusMonths(1).millis
        oneWeekMillis = DateTime.now().millis - DateTime.now().minusDays(7).millis
        oneDayMillis = DateTime.now().millis - DateTime.now().minusDays(1).millis

        val dataSize = analytes.size

        this.maxValue = maxValue
        this.minValue = minValue

        if (hasRange) {
            try {
                normalRangeLo = analytes[0].lowRange!!.toDouble()
            } catch (ex: Exception) {
                normalRangeLo = analytes[0].lowRange!!.toDouble()
            }

            normalRangeHi = analytes[0].highRange!!.toDouble()
            // Example: lowRange 90 and highRange 120 give yTick 10.
            yTick = (normalRangeHi - normalRangeLo) / 3

            outOfRange = analytes[0].outOfRange

            outOfRangeHigh = false; outOfRangeLow = false
            ymaxOneTick = false; ymaxTwoTick = false; ymaxThreeTick = false; ymaxGreateThanThreeTicks = false
            yminOneTick = false; yminTwoTick = false; yminThreeTick = false; yminGreateThanThreeTicks = false
            // yAxisMax is the first tick line at or above maxValue, counted up from normalRangeHi,
            // plus 0.5% headroom. Example: with highRange 120 and yTick 10, maxValue 135 sets
            // ymaxTwoTick and yAxisMax 140 * 1.005 = 140.7. maxValue 155 lies past three ticks, so
            // yAxisMax is (155 + 10) * 1.005 = 165.825.
            if (maxValue > normalRangeHi) {
                outOfRangeHigh = true

                if (maxValue > normalRangeHi + yTick) {
                    if (maxValue <= normalRangeHi + (2 * yTick)) {
                        ymaxTwoTick = true
                        yAxisMax = (normalRangeHi + (2 * yTick)) * 1.005
                    } else if (maxValue <= normalRangeHi + (3 * yTick) &&
                        maxValue > normalRangeHi + (2 * yTick)
                    ) {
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

            // The lower edge works the same way, counted down from normalRangeHi with a 0.5%
            // margin below. Example: minValue 105 sets yminTwoTick and yAxisMin 100 * 0.995 =
            // 99.5; minValue 85 gives (85 - 10) * 0.995 = 74.625.
            if (minValue < normalRangeHi) {
                outOfRangeLow = true

                if (minValue < normalRangeHi - yTick) {
                    if (minValue >= normalRangeHi - (2 * yTick)) {
                        yminTwoTick = true
                        yAxisMin = (normalRangeHi - (2 * yTick)) * 0.995
                    } else if (minValue >= normalRangeHi - (3 * yTick) &&
                        minValue < normalRangeHi - (2 * yTick)
                    ) {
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

            // The axis floor is zero, and the lower grid loop in onDraw stops there too.
            if (yAxisMin < 0.0) {
                yAxisMin = 0.0
            }

            // Counts whole yTick steps from the first grid line outside normalRangeHi to the
            // extreme value, dropping the fraction. Example: (155 - 130) / 10 = 2.5 gives 2. On
            // the lower side the difference is negative, so absoluteValue turns it into a count:
            // (85 - 110) / 10 = -2.5 gives 2.
            sectionsAboveNormalPlusDivison =
                truncate((maxValue - (normalRangeHi + yTick)) / yTick).toInt()
            sectionsBelowNormalPlusDivison =
                truncate((minValue - (normalRangeHi - yTick)) / yTick).toInt().absoluteValue
        } else {
            // No range: three ticks between minValue and maxValue, with one tick of margin on each
            // side. If that margin would go below zero, the axis starts at zero and yTick becomes
            // maxValue / 3.
            yTick = (maxValue - minValue) / 3
            if (yTick > 0.0) {
                yAxisMin = (minValue - yTick)
                if (yAxisMin < 0.0) {
                    yAxisMin = 0.0
                    yTick = maxValue / 3
                }

                yAxisMax = (maxValue + yTick)

            } else {
                // All values equal: yTick stays 0 and the axis runs from 0.04 * minValue to 2.05 *
                // maxValue, so 120 gives 4.8 to 246.
                yAxisMax = (maxValue + (maxValue * 1.05))
                yAxisMin = (minValue - (0.96 * minValue))
            }
        }

        // Two or more entries: dates are moved to UTC midnight and the span is widened to whole
        // years, months or days, so the first and last ticks fall on its ends.
        if (dataSize > 1) {
            latestDate =
                DateTime(analytes[dataSize - 1].date, DateTimeZone.UTC).withTimeAtStartOfDay()
            earliestDate = DateTime(analytes[0].date, DateTimeZone.UTC).withTimeAtStartOfDay()
            months = Months.monthsIn(Interval(earliestDate, latestDate)).months
            years = Years.yearsIn(Interval(earliestDate, latestDate)).years

            dateRange = latestDate.millis.toFloat() - earliestDate.millis

            loopCounter = 0
            // Example: a first entry in year Y and a last in year Y + 2 become January 1 of Y and
            // January 1 of Y + 3, so years is 3 and loopCounter is 4.
            if (years > 0) {
                latestDate = DateTime(latestDate, DateTimeZone.UTC).plusYears(1)
                latestDate =
                    DateTime(latestDate.year, 1, 1, 0, 0, DateTimeZone.UTC)
                earliestDate =
                    DateTime(earliestDate.year, 1, 1, 0, 0, DateTimeZone.UTC)
                years =
                    Years.yearsIn(Interval(earliestDate, latestDate)).years
                loopCounter = years + 1

                numberOfDaysBetweenEarliestLatestDate =
                    Days.daysBetween(earliestDate, latestDate).days

                dateRange = DateTime(latestDate, DateTimeZone.UTC).millis.toFloat() -
                        earliestDate.millis

            } else if (months > 0) {
                // Example: entries in month M and month M + 2, at least a full month apart, become
                // the first of M and the first of M + 3, so months is 3 and loopCounter is 4.
                latestDate = DateTime(latestDate, DateTimeZone.UTC).withDayOfMonth(1)
                latestDate = DateTime(latestDate, DateTimeZone.UTC).plusMonths(1)
                latestDate =
                    DateTime(latestDate, DateTimeZone.UTC).withDayOfMonth(1)

                earliestDate =
                    DateTime(earliestDate, DateTimeZone.UTC).withDayOfMonth(1)
                months =
                    Months.monthsIn(Interval(earliestDate, latestDate)).months
                loopCounter = months + 1

                numberOfDaysBetweenEarliestLatestDate =
                    Days.daysBetween(earliestDate, latestDate).days
                dateRange = latestDate.millis.toFloat() - earliestDate.millis

            } else {
                // Under a month: the end moves to the start of the next day, and there is one tick
                // per day, both ends included. Example: entries three days apart give 4 days and
                // loopCounter 5.
                latestDate =
                    DateTime(latestDate).plusDays(1).withTimeAtStartOfDay()

                numberOfDaysBetweenEarliestLatestDate =
                    Days.daysBetween(earliestDate, latestDate).days
                loopCounter = numberOfDaysBetweenEarliestLatestDate + 1

                dateRange = DateTime(latestDate, DateTimeZone.UTC).millis.toFloat() -
                        earliestDate.millis


            }
            // A quarter of the day count, rounded down.
            daySeparatorCount = (numberOfDaysBetweenEarliestLatestDate / 4.0f).toInt()

            val forYears = DateTimeFormat.forPattern("Y")
            val forMonthYear = DateTimeFormat.forPattern("MMM, Y")
            val forMonth = DateTimeFormat.forPattern("MMM")
            val forMonthDay = DateTimeFormat.forPattern("MMM dd")

            // Labels get coarser as the span grows, but with fewer than four entries they keep the
            // extra part: the year with the month, or the day with the month.
            dateFormat = if (years > 1) {
                if (dataSize < 4) forMonthYear else forYears
            } else if (months in 2..11) {
                if (dataSize < 4) forMonthDay else forMonth
            } else {
                forMonthDay
            }
        } else {
            latestDate = DateTime(latestDate).plusDays(1).withTimeAtStartOfDay()
            // A single entry: earliestDate is that entry's UTC day, the day count is fixed at 1,
            // and labels use a full date-time pattern.
            earliestDate = DateTime(analytes[0].date, DateTimeZone.UTC).withTimeAtStartOfDay()
            numberOfDaysBetweenEarliestLatestDate = 1
            daySeparatorCount = 0
            dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS")
        }

        // Ten days in milliseconds, measured across the next ten calendar days from now.
        paddingDateLeft =
            DateTime.now().plusDays(paddingDaysLeft).millis - DateTime.now().millis
        paddingDateRight =
            DateTime.now().plusDays(paddingDaysRight).millis - DateTime.now().millis

        // A half of the padded span in milliseconds for three entries, or a quarter for more.
        if (dataSize == 3) {
            xSections =
                if (latestDate.millis < 0) {
                    ((latestDate.millis.toDouble().absoluteValue) - (earliestDate.millis.toDouble().absoluteValue)).absoluteValue / 2
                } else {
                    (latestDate.millis.toDouble() - earliestDate.millis.toDouble()) / 2
                }
        } else if (dataSize > 3) {
            xSections =
                if (latestDate.millis < 0) {
                    ((latestDate.millis.toDouble().absoluteValue) - (earliestDate.millis.toDouble().absoluteValue)).absoluteValue / 4
                } else {
                    (latestDate.millis.toDouble() - earliestDate.millis.toDouble()) / 4
                }
        } else if (dataSize == 1 && latestDate.millis < 0) {
            xSections =
                ((latestDate.millis.toDouble().absoluteValue) - (earliestDate.millis.toDouble().absoluteValue)).absoluteValue / 2
        }

        // The padded span widened by paddingDateLeft before it and paddingDateRight after it; when
        // both ends are before the epoch, the difference is taken on absolute values.
        deltaXRange =
            if (earliestDate.millis < 0 && latestDate.millis < 0) {
                if(dataSize > 1){
                    ((latestDate.millis + (paddingDateRight)).absoluteValue -
                            (earliestDate.millis - (paddingDateLeft)).absoluteValue).absoluteValue
                }else{
                    ((latestDate.millis + (paddingDateRight)).absoluteValue -
                            (earliestDate.millis - (paddingDateLeft)).absoluteValue).absoluteValue
                }
            } else {
                (latestDate.millis + (paddingDateRight)) -
                        (earliestDate.millis - (paddingDateLeft))
            }


        // Every value-to-pixel mapping in onDraw and the draw helpers divides by this.
        deltaYRange = yAxisMax - yAxisMin

        df.roundingMode = RoundingMode.CEILING
        df2.roundingMode = RoundingMode.CEILING




        // Triggers onDraw, which builds the chart from the values set here.
        invalidate()
    }

    /**
     * Padded span in days, the same span in milliseconds as a float, and the number of date ticks;
     * setData sets all three when there are two or more entries.
     */
    private var numberOfDaysBetweenEarliestLatestDate = 0
    private var dateRange = 0f
    private var loopCounter = 0

    private fun drawHorizontalGridLineWithLabel(
        value: Double, color: Int, textColor: Int,
        paint: Paint
    ) {
        val normalizedValue = (value - yAxisMin).toFloat()
        val normalizedPoint = normalizedValue / deltaYRange.toFloat()
        val deltaY = normalizedPoint * (yAxisEnd - yAxisStart)

        paint.color = color
        paint.strokeWidth = threeQuarterDp

        this.offscreen!!.drawLine(
            xAxisStart, yAxisEnd - deltaY, leftPadding + xAxisEnd,
            yAxisEnd - deltaY, paint
        )

        paint.strokeWidth = threeQuarterDp
        paint.style = Paint.Style.STROKE
        paint.color = textColor
        paint.textSize = tenDp

        if (value < 100.0)
            this.offscreen!!.drawText(
                df.format(value).toString(),
                startText,
                yAxisEnd - deltaY, paint
            )
        else
            this.offscreen!!.drawText(
                df2.format(value).toString(),
                startText,
                yAxisEnd - deltaY, paint
            )

        paint.style = Paint.Style.STROKE

    }

    /**
     * Uses the same mapping as drawHorizontalGridLineWithLabel, but the line is drawn with
     * dashPaint, its 6-on, 4-off dash and a thicker oneThreeQuarterDp stroke.
     */
    private fun drawDashLineWithLabel(
        value: Double, color: Int, textColor: Int, dashPaint: Paint,
        paint: Paint
    ) {
        val normalizedValue = (value - yAxisMin).toFloat()
        val normalizedPoint = normalizedValue / deltaYRange.toFloat()
        val deltaY = normalizedPoint * (yAxisEnd - yAxisStart)

        dashPaint.color = color
        dashPaint.strokeWidth = oneThreeQuarterDp

        this.offscreen!!.drawLine(
            xAxisStart,
            yAxisEnd - deltaY, leftPadding + xAxisEnd,
            yAxisEnd - deltaY, dashPaint
        )

        paint.strokeWidth = threeQuarterDp
        paint.style = Paint.Style.STROKE
        paint.color = textColor
        paint.textSize = tenDp

        if (value < 100.0)
            this.offscreen!!.drawText(
                df.format(value).toString(),
                startText,
                yAxisEnd - deltaY, paint
            )
        else
            this.offscreen!!.drawText(
                df2.format(value).toString(),
                startText,
                yAxisEnd - deltaY, paint
            )

        paint.style = Paint.Style.STROKE
    }

    /**
     * Draws the label only, right-aligned so it ends where grid lines end (leftPadding +
     * xAxisEnd), with its baseline 10 px above the line for value.
     */
    private fun drawDashedLineTextLabel(
        value: Double,
        label: String,
        textColor: Int,
        paint: Paint
    ) {
        val normalizedValue = (value - yAxisMin).toFloat()
        val normalizedPoint = normalizedValue / deltaYRange.toFloat()
        val deltaY = normalizedPoint * (yAxisEnd - yAxisStart)

        paint.strokeWidth = threeQuarterDp
        paint.style = Paint.Style.STROKE
        paint.color = textColor
        paint.textSize = tenDp
        val bounds = Rect()
        paint.getTextBounds(label, 0, label.length, bounds)
        val widthText = bounds.right - bounds.left
        this.offscreen!!.drawText(
            label,
            (leftPadding + xAxisEnd) - widthText.toFloat(),
            (yAxisEnd - deltaY) - 10f, paint
        )
        paint.style = Paint.Style.STROKE

    }

    /**
     * Whole yTick steps beyond the first grid line on each side, set in setData when there is a
     * range; onDraw adds 2 to get the index of its last line.
     */
    private var sectionsAboveNormalPlusDivison = 0
    private var sectionsBelowNormalPlusDivison = 0

    private var twoYearMillis: Long = 0
    private var oneYearMillis: Long = 0
    private var sixMonthsMillis: Long = 0
    private var fourMonthsMillis: Long = 0
    private var threeMonthsMillis: Long = 0
    private var oneMonthMillis: Long = 0
    private var oneWeekMillis: Long = 0
    private var oneDayMillis: Long = 0

    /**
     * Draws a filled dot of radius threeDp, fiveDp below the plot bottom, and centers graphDate
     * under it by subtracting half the text's measured width, with the baseline three tick lengths
     * below yAxisEnd.
     */
    private fun drawTick2(
        value: Float,
        color: Int,
        textColor: Int,
        paint: Paint,
        graphDate: String
    ) {

        paint.color = color
        paint.strokeWidth = threeDp
        paint.style = Paint.Style.FILL

        this.offscreen!!.drawCircle(value, yAxisEnd + fiveDp, threeDp, paint)

        // text
        paint.strokeWidth = threeQuarterDp
        paint.style = Paint.Style.STROKE
        paint.color = textColor
        paint.textSize = nineDp
        val bounds = Rect()
        paint.getTextBounds(graphDate, 0, graphDate.length, bounds)
        val widthText = (bounds.right - bounds.left).toFloat()
        this.offscreen!!.drawText(
            graphDate,
            value - widthText / 2f,
            yAxisEnd + (3 * tickLength), paint
        )
    }

    fun onRowClicked(position: Int) {

        // position counts from the newest entry while analytes is sorted oldest first, so the index
        // is flipped. Example: with 5 entries, position 0 maps to row 4.
        val index = analytes.size-1-position
        // theRowClicked counts the plotted entries before index, the same count onDraw keeps in
        // rowCount; a position out of bounds or on a skipped entry clears the selection. Example:
        // if entry 1 of rows 0 to 4 has no "8480-6" value, index 3 becomes 2.
        theRowClicked = if (index in analytes.indices && isPlotted(analytes[index])) {
            analytes.take(index).count { isPlotted(it) }
        } else {
            -1
        }
        // Redraws so the selected dot turns orange.
        invalidate()
    }

    // Mirrors the skip rule in onDraw, so the index counts plotted entries only.
    private fun isPlotted(a: Analyte): Boolean =
        a.value1.isEmpty() || a.loinc1 == "8480-6" || (!a.value2.isNullOrEmpty() && a.loinc2 == "8480-6")
}
