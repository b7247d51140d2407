/*
 * Draws a horizontal pill-shaped bar for one lab value into an offscreen bitmap, then copies that
 * bitmap to the screen. Callers pass the bound labels, the value, its units and the out-of-range
 * flags through setData, which stores them and asks for a redraw. The first draw builds the
 * paints, dimensions and bitmap from the laid-out size; later draws reuse them and only clear the
 * bitmap. Each draw picks one of three layouts from the low and high flags and fills an inner
 * segment. It then reports label x positions to the listener so the enclosing view can place its
 * text.
 */
package com.valdanix.ibb.summary.lab_results

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.text.TextPaint
import android.util.AttributeSet
import android.util.Log
import android.widget.RelativeLayout
import com.valdanix.iBlueButton.R
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

/**
 * Summary: a rounded bar showing where a value lies relative to its range, or marking it as out of range.
 *
 */
class ValuesGraph @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0,
        defStyleRes: Int = 0
) : RelativeLayout(context, attrs, defStyle) {

    /**
     * Paints, geometry and the bitmap are built only once, from the size at the first onDraw, so
     * the bitmap keeps that first width and height.
     */
    private var firstTime = true // If this flag is true onDraw initializes the paints and the offscreen bitmap
    lateinit var mPaint: Paint
    private var offscreen: Canvas? = null
    private var bitmap: Bitmap? = null
    private var paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var paintHr: Paint? = null
    private var textPaint: TextPaint? = null
    private var textHeaderPaint: TextPaint? = null
    private var whitePaint: Paint? = null
    private var paintRec: Paint? = null
    private val formatter: DateTimeFormatter = DateTimeFormat.forPattern("mm:ss")
    private var mGridDashedLineColor = 0
    private var mGridColor = 0
    private var mGridBackground = Color.WHITE
    private var lineWidth = 0f
    private var theWidth = 0f
    private var theHeight = 0f
    var statusBarHeight = 0f
    private var mDashPathEffect: DashPathEffect? = null
    private var backgroundRect = RectF()
    private var intervalSeconds: Long = 0
    private var intervalPeriod: Long = 0

    private var intervalType: Int? = 0

    var topPadding = 0f
    var bottomPadding = 0f
    var leftPadding = 0f
    var rightPadding = 0f

    var metricsListener: MetricsListener? = null
    private var isDrawing = false

    private var mScrollValue = 0f
    private var isHrWorkout = true

    var leftText: String? = null
    var rightText: String? = null
    var units: String? = null
    var topText: String? = null

    var rangeHighValue = 0.0
    var rangeLowValue = 0.0
    /**
     * initData reloads this from resources on the first draw, so a value assigned before then is
     * replaced.
     */
    var inRangeBackgroundColor = 0
    var outerRectangleBoundaryColor = 0
    var outofLowRange = false
    var outofHighRange = false
    var inRange = true
    private var threeQuarterDp = 0f
    private var fiveDp = 0f
    private var oneHalfDp = 0f
    private var gridTextsize = 0f
    var yAxisStart = 0f
    var yAxisEnd = 0f
    var xAxisStart = 0f
    var xAxisEnd = 0f
    /**
     * Width of one twentieth of the view; each segment layout is measured in these units.
     */
    var sections = 0f
    /**
     * Corner radius of half the bar height, which makes both ends fully round.
     */
    var radius = 0f

    /**
     * Reads colours and dimensions from resources and derives the bar geometry from the current
     * width and height, so it only gives usable values after layout; onDraw calls it on the first
     * draw.
     */
    private fun initData() { // Get the start position of RelativeLayout
        val location = IntArray(2)
        getLocationOnScreen(location)

        // HR text paint and position
        paintHr = TextPaint(Paint.ANTI_ALIAS_FLAG)
        paintHr?.color = Color.RED
        textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        textPaint?.textSize = context.resources.getDimension(R.dimen.out_of_range_text_size)
        textPaint?.color = Color.RED
        textHeaderPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        textHeaderPaint?.color = Color.WHITE
        inRangeBackgroundColor = resources.getColor(R.color.value_graph_in_range_background_color)
        outerRectangleBoundaryColor = resources.getColor(R.color.value_graph_outer_rectangle_boundary_color)

        threeQuarterDp = context.resources.getDimension(R.dimen.threeQuarterDp)
        fiveDp = context.resources.getDimension(R.dimen.fiveDp)
        oneHalfDp = context.resources.getDimension(R.dimen.oneHalfDp)

        yAxisStart = "0".toFloat()
        yAxisEnd = height.toFloat()
        // For example, a width of 400 px gives sections = 20 px.
        sections = width / 20f
        xAxisStart = leftPadding
        // Both ends are inset by leftPadding, so a width of 400 and leftPadding 10 span x from 10
        // to 390.
        xAxisEnd = width.toFloat() - leftPadding
        // With yAxisStart at 0 and a height of 40 px, the radius is 20 px.
        radius = (yAxisEnd - yAxisStart) / 2
        Log.d("TEST", "width" + width + ", leftPadding=" + leftPadding)
        backgroundRect = RectF(0f, 0f, width.toFloat(), height.toFloat())

        gridTextsize = context.resources.getDimension(R.dimen.graph_text_size)
        isDrawing = false
        whitePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        paintRec = Paint(Paint.ANTI_ALIAS_FLAG)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // When drawing into the offscreen canvas, only the default drawing is done
        if (canvas === offscreen) {
            // The super.draw(offscreen) call below re-enters this method with the offscreen
            // canvas; returning here stops that nested call from drawing the bar again and
            // recursing.
            offscreen?.let { super.onDraw(it) }
            return
        }

        var rectF: RectF
        var rect: Rect
        if (firstTime) {
            initData()
            // Bitmap.createBitmap throws if width or height is zero, so this relies on the view
            // being laid out before its first draw.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            offscreen = Canvas(bitmap!!)
            firstTime = false
        } else {
            // Clears the previous frame so an old segment, marker or text does not show through
            // after setData changes the layout.
            bitmap!!.eraseColor(Color.TRANSPARENT)
        }

        // Define draw objects
        paintRec!!.strokeWidth = lineWidth
        paintRec!!.strokeMiter = lineWidth
        paintRec!!.style = Paint.Style.STROKE
        paintRec!!.color = resources.getColor(R.color.black_text)
        paint.strokeWidth = oneHalfDp
        paint.style = Paint.Style.STROKE
        paint.color = mGridColor
        whitePaint!!.strokeWidth = lineWidth
        whitePaint!!.style = Paint.Style.STROKE
        whitePaint!!.color = Color.WHITE

        // Draw on the bitmap, then move it to the actual screen
        offscreen?.also {
            // Renders the layout's own background and children into the bitmap first, so the bar
            // below is painted over them.
            super.draw(it)
        }


        paint.color = Color.BLACK
        paint.style = Paint.Style.FILL
        paint.style = Paint.Style.STROKE
        paint.color = Color.WHITE // Color Of rectangle
        val effects = paint.pathEffect
        paint.pathEffect = effects
        paint.strokeWidth = oneHalfDp // Border Thickness
        // Outer rounded outline, inset by threeQuarterDp on every side so the stroke is not
        // clipped at the view edge.
        rectF = RectF(xAxisStart + threeQuarterDp, yAxisStart + threeQuarterDp, xAxisEnd - threeQuarterDp, yAxisEnd - threeQuarterDp)
        paint.style = Paint.Style.STROKE
        paint.color = outerRectangleBoundaryColor
        offscreen?.drawRoundRect(rectF, radius, radius, paint)
        // White fill inset by twice that amount, so it sits inside the outline.
        rectF = RectF(xAxisStart + threeQuarterDp * 2, yAxisStart + threeQuarterDp * 2, xAxisEnd - threeQuarterDp * 2, yAxisEnd - threeQuarterDp * 2)
        paint.style = Paint.Style.FILL
        paint.color = Color.WHITE
        offscreen?.drawRoundRect(rectF, radius, radius, paint)
        // The low flag is tested first, so if both flags are set, the low layout wins.
        if (outofLowRange) {
            // Low layout: the segment starts one section in from the left and stops seven sections
            // before the right. With sections 20 and no padding it spans about 20 to 260 px.
            rectF = RectF(xAxisStart + threeQuarterDp + sections, yAxisStart + threeQuarterDp, xAxisEnd - threeQuarterDp - sections * 7, yAxisEnd - threeQuarterDp)
            paint.style = Paint.Style.FILL
            paint.color = inRangeBackgroundColor
            offscreen?.drawRoundRect(rectF, radius, radius, paint)
            rect = Rect()
            textPaint?.getTextBounds("OUT OF RANGE", 0, "OUT OF RANGE".length, rect)
            // Right-aligns the label so it ends radius plus 1.5 sections before the right end of
            // the bar.
            val textX = xAxisEnd - radius - 1.5f * sections - (rect.right - rect.left)
            offscreen?.drawText("OUT OF RANGE", textX, yAxisStart + (yAxisEnd - yAxisStart / 2.0f) - (rect.bottom - rect.top) / 2.0f, textPaint!!)
            // In this branch the listener is called twice per draw: first with topTextPos 0, then
            // again at the end with label offsets and the text x.
            metricsListener?.let { it.onMetrics(rectF.left.toInt(), rectF.right.toInt(), 0, outofLowRange, outofHighRange) }
            rect = Rect()
            // leftText must be non-null here; the !! throws otherwise.
            textPaint?.getTextBounds(leftText.toString(), 0, leftText!!.length, rect)
            // Half the label width in whole pixels, so the listener can centre the label under the
            // segment edge at rectF.left - cx1.
            val cx1 = ((rect.right - rect.left) / 2).toFloat()
            var cx2 = 0f
            if (rightText != null) {
                rect = Rect()
                textPaint?.getTextBounds(rightText.toString(), 0, rightText!!.length, rect)
                cx2 = ((rect.right - rect.left) / 2).toFloat()
            }

            metricsListener?.let { it.onMetrics(rectF.left.toInt() - cx1.toInt(), rectF.right.toInt() - cx2.toInt(), textX.toInt(), outofLowRange, outofHighRange) }
        } else if (outofHighRange) {
            // High layout mirrors the low one: the segment starts seven sections in and stops one
            // section before the right, and the label starts radius plus 1.5 sections from the
            // left end.
            rectF = RectF(xAxisStart + threeQuarterDp + sections * 7, yAxisStart + threeQuarterDp, xAxisEnd - threeQuarterDp - sections, yAxisEnd - threeQuarterDp)
            paint.style = Paint.Style.FILL
            paint.color = inRangeBackgroundColor
            offscreen?.drawRoundRect(rectF, radius, radius, paint)
            rect = Rect()
            textPaint?.getTextBounds("OUT OF RANGE", 0, "OUT OF RANGE".length, rect)
            offscreen?.drawText("OUT OF RANGE", xAxisStart + radius + 1.5f * sections, yAxisStart + (yAxisEnd - yAxisStart / 2.0f) - (rect.bottom - rect.top) / 2.0f, textPaint!!)
            rect = Rect()
            textPaint?.getTextBounds(leftText.toString(), 0, leftText!!.length, rect)
            val cx1 = ((rect.right - rect.left) / 2).toFloat()
            var cx2 = 0f
            if (rightText != null) {
                rect = Rect()
                textPaint?.getTextBounds(rightText.toString(), 0, rightText!!.length, rect)
                cx2 = ((rect.right - rect.left) / 2).toFloat()
            }
            metricsListener?.let { it.onMetrics(rectF.left.toInt() - cx1.toInt(), rectF.right.toInt() - cx2.toInt(), (xAxisStart + radius + 1.5f * sections).toInt(), outofLowRange, outofHighRange) }
        } else {
            // In-range layout: the segment keeps four sections clear at each end. With sections 20
            // and no padding it spans about 80 to 320 px.
            rectF = RectF(xAxisStart + threeQuarterDp + sections * 4, yAxisStart + threeQuarterDp, xAxisEnd - threeQuarterDp - sections * 4, yAxisEnd - threeQuarterDp)
            paint.style = Paint.Style.FILL
            paint.color = inRangeBackgroundColor
            offscreen?.drawRoundRect(rectF, radius, radius, paint)
            var cx1 = 0f
            var cx2 = 0f
            var cx3 = 0f
            if (leftText != null) {
                rect = Rect()
                textPaint?.getTextBounds(leftText.toString(), 0, leftText!!.length, rect)
                cx1 = ((rect.right - rect.left) / 2).toFloat()
            }
            if (rightText != null) {
                rect = Rect()
                textPaint?.getTextBounds(rightText.toString(), 0, rightText!!.length, rect)
                cx2 = ((rect.right - rect.left) / 2).toFloat()
            }
            // The marker and the listener call happen only when topText is set; with a null
            // topText this branch reports nothing.
            if (topText != null) {
                rect = Rect()
                // Measures the combined label, such as "5.2 mmol/L", whose half width centres the
                // value text over the marker.
                textPaint?.getTextBounds(topText.toString() + " " + units, 0, "$topText $units".length, rect)
                cx3 = (rect.right - rect.left) / 2f
                val c = topText!!.toDouble() - leftText!!.toDouble()
                val d = rightText!!.toDouble() - leftText!!.toDouble()
                // Position of the value between the left and right bounds, as a fraction
                val chartValueFract = c / d
                // On a 240 px segment starting at 80, fraction 0.5 puts the centre at 200, and cx3
                // is subtracted so the label is centred there.
                val cx = rectF.left + (rectF.right - rectF.left) * chartValueFract - cx3
                metricsListener?.let { it.onMetrics(rectF.left.toInt() - cx1.toInt(), rectF.right.toInt() - cx2.toInt(), cx.toInt(), outofLowRange, outofHighRange) }
                paint.color = Color.GRAY
                // The grey marker's diameter equals the segment height, so it fills the bar
                // vertically at the value's position.
                offscreen?.drawCircle((rectF.left + (rectF.right - rectF.left) * chartValueFract).toFloat(), (rectF.bottom - rectF.top) / 2, (rectF.bottom - rectF.top) / 2, paint)
            }
        }

        paint.pathEffect = effects
        paint.color = mGridColor
        paint.pathEffect = mDashPathEffect
        paint.color = mGridDashedLineColor
        paint.style = Paint.Style.STROKE
        paint.pathEffect = effects
        paint.color = mGridColor
        paint.getColor()
        // Each assignment above overwrites the one before it, so only this final state of paint
        // reaches drawBitmap.
        paint.color = -7727851
        // Draw the temporary bitmap to the screen and the top
        canvas.drawBitmap(bitmap!!, 0f, 0f, paint)
    }

    /**
     * Only stores the values and calls invalidate(); nothing is drawn until the next onDraw. Sizes
     * from the first draw are reused and not recomputed.
     */
    fun setData(leftText: String, rightText: String, topText: String, rangeLowValue: Double, rangeHighValue: Double, units: String?, outofHighRange: Boolean, outofLowRange: Boolean) {
        this.leftText = leftText
        this.rightText = rightText
        this.topText = topText
        this.rangeHighValue = rangeHighValue
        this.rangeLowValue = rangeLowValue
        this.outofHighRange = outofHighRange
        this.outofLowRange = outofLowRange
        this.units = units
        invalidate()
    }

    /**
     * Receives x positions in pixels, relative to this view, for the left bound label, the right
     * bound label and the value or out-of-range text, together with the two flags used for that
     * draw.
     */
    interface MetricsListener {
        fun onMetrics(bottomLeftTextPos: Int, bottomRightTextPos: Int, topTextPos: Int,
                      outOfLeftRange: Boolean, outOfRightRange: Boolean)
    }

    /**
     * Same effect as assigning metricsListener directly; the listener is called during onDraw.
     */
    fun setListener(listener: MetricsListener) {
        metricsListener = listener
    }
}
