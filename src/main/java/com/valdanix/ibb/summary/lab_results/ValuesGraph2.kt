/*
 * Draws a horizontal pill-shaped scale inside a RelativeLayout and marks where a numeric value
 * falls between a low and a high bound. setData stores the bound and value strings, the units and
 * the out-of-range flags, then requests a redraw. On the first onDraw, initData reads colors and
 * dimensions and fixes the geometry from the current size. Each draw paints the children, an outer
 * outline, a white inner fill, a gray scale band and a circular marker into an offscreen bitmap,
 * then copies that bitmap to the screen canvas. When a value is set, each draw also reports
 * computed horizontal positions to an optional MetricsListener.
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
import android.widget.RelativeLayout

import com.valdanix.iBlueButton.R

class ValuesGraph2 @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0,
        defStyleRes: Int = 0
) : RelativeLayout(context, attrs, defStyle) {

    /**
     * Receives pixel x positions computed in onDraw: the two bound-text positions, the left edge
     * of the value text, and the two out-of-range flags as given to setData.
     */
    interface MetricsListener {
        fun onMetrics(bottomLeftTextPos: Int, bottomRightTextPos: Int,
                      topTextPos: Int, outOfLeftRange: Boolean, outOfRightRange: Boolean)
    }

    private var xAxisStart = 0f
    private var xAxisEnd = 0f
    private var yAxisStart = 0f
    private var yAxisEnd = 0f
    private var leftText: String? = null
    private var rightText: String? = null
    private var rangeLowValue = 0f
    private var rangeHighValue = 0f
    private var paintRec: Paint? = null
    private var whitePaint: Paint? = null
    private var textPaint: TextPaint? = null
    private var paintHr: Paint? = null
    private var textHeaderPaint: TextPaint? = null
    /**
     * Stays true until the first onDraw has run initData and created the bitmap; the else branch
     * in onDraw relies on the bitmap already existing.
     */
    private var firstTime = true
    private var topText: String? = null
    private var metricsListener: MetricsListener? = null

    /**
     * Geometry is computed once, from width and height at the time of the first draw. A later size
     * change keeps the first values and the bitmap made from them.
     */
    private fun initData() {
        val loc = IntArray(2)
        getLocationOnScreen(loc)

        paintHr = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.RED
        }

        textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        textPaint!!.textSize = context.resources.getDimension(R.dimen.out_of_range_text_size)
        textPaint!!.color = resources.getColor(R.color.value_graph_red_dot_color, null)

        textHeaderPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
        }

        green = resources.getColor(R.color.value_graph_green_dot_color, null)
        gray = resources.getColor(R.color.value_graph_gray_inner_scale_fill_color, null)
        outerCylinderColor = resources.getColor(R.color.value_graph_outer_cyclinder_color, null)
        red = resources.getColor(R.color.value_graph_red_dot_color, null)
        inRangeBackgroundColor = resources.getColor(R.color.value_graph_in_range_background_color, null)
        outerRectangleBoundaryColor = resources.getColor(R.color.value_graph_outer_rectangle_boundary_color, null)
        leftPadding = context.resources.getDimension(R.dimen.value_graph_left_margin)
        rightPadding = context.resources.getDimension(R.dimen.value_graph_right_margin)

        threeQuarterDp = context.resources.getDimension(R.dimen.threeQuarterDp)
        fiveDp = context.resources.getDimension(R.dimen.fiveDp)
        oneHalfDp = context.resources.getDimension(R.dimen.oneHalfDp)

        yAxisStart = "0".toFloat()
        yAxisEnd = height.toFloat()
        // The drawable span is split into 20 sections, and the gray band is inset by 4 of them on
        // each side. Example: width 440, paddings 10 and 30 give sections = 400 / 20 = 20, so the
        // band is inset by 80 px per side.
        sections = (width - leftPadding - rightPadding) / 20f
        xAxisStart = leftPadding
        xAxisEnd = width.toFloat() - leftPadding - rightPadding
        // Half the height as corner radius gives every rounded rect fully semicircular ends.
        radius = (yAxisEnd - yAxisStart) / 2
        backgroundRect = RectF(0f, 0f, width.toFloat(), height.toFloat())
        gridTextsize = context.resources.getDimension(R.dimen.graph_text_size)
        isDrawing = false
        whitePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        paintRec = Paint(Paint.ANTI_ALIAS_FLAG)
    }

    private var isDrawing = false
    private var green = 0
    private var red = 0
    private var gray = 0
    private var inRangeBackgroundColor = 0
    private var outerRectangleBoundaryColor = 0
    private var outerCylinderColor = 0
    private var leftPadding = 0f
    private var rightPadding = 0f
    private var sections = 0f
    private var radius = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var backgroundRect = RectF()

    private var bitmap: Bitmap? = null
    /**
     * Canvas that draws into bitmap; onDraw also compares against it to recognise the nested call
     * made by super.draw.
     */
    private var offscreen : Canvas? = null

    /**
     * Text paints for the value and its units; setData sets their sizes, and only
     * topUnitsTextPaint is used for measuring here.
     */
    private var topTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private var topTextSizeFloat = 0f
    private var topUnitsTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private var units: String? = null
    private var unitsTextSizeFloat = 0f
    private var outofLowRange = false
    private var outofHighRange = false

    private var threeQuarterDp = 0f
    private var fiveDp = 0f
    private var oneHalfDp = 0f
    private var lineWidth = 0f
    private var gridTextsize = 0f
    private var mGridColor = 0
    private var mGridDashedLineColor = 0
    private var mDashPathEffect: DashPathEffect? = null

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // super.draw(offscreen) below calls back into this onDraw with the offscreen canvas.
        // Returning here stops that nested call from repeating the whole graph drawing
        // recursively.
        if (canvas == offscreen) {
            offscreen?.let { super.onDraw(it) }
            return
        }

        var cyPos = 0f
        var textLeft = 0f

        if (firstTime) {
            initData()

            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            offscreen = Canvas(bitmap!!)
            firstTime = false
        } else {
            // Clears the previous frame, because the bitmap is reused across draws.
            bitmap!!.eraseColor(Color.TRANSPARENT)
        }

        paintRec!!.strokeWidth = lineWidth
        paintRec!!.setStrokeMiter(lineWidth)
        paintRec!!.style = Paint.Style.STROKE
        paintRec!!.color = resources.getColor(R.color.black_text, null)

        paint.strokeWidth = threeQuarterDp
        paint.style = Paint.Style.STROKE
        paint.color = mGridColor

        whitePaint!!.strokeWidth = lineWidth
        whitePaint!!.style = Paint.Style.STROKE
        whitePaint!!.color = Color.WHITE

        // Draws the layout's own content and its children into the bitmap first, so the graph
        // shapes end up painted over them.
        offscreen?.let { super.draw(it) }

        paint.color = Color.BLACK
        paint.style = Paint.Style.FILL
        paint.style = Paint.Style.STROKE
        paint.color = Color.WHITE

        // outer-cylinder
        val lineEffect = paint.pathEffect
        paint.pathEffect = lineEffect
        paint.strokeWidth = oneHalfDp
        // Outline inset by threeQuarterDp; the inner fill below is inset twice that, so a ring of
        // the outline stroke stays visible.
        val outerRect = RectF(
                xAxisStart + threeQuarterDp,
                yAxisStart + threeQuarterDp,
                xAxisEnd - threeQuarterDp,
                yAxisEnd - threeQuarterDp
        )
        paint.style = Paint.Style.STROKE
        paint.color = outerCylinderColor
        offscreen!!.drawRoundRect(outerRect, radius, radius, paint)

        // inner-cylinder
        var innerRect = RectF(
                xAxisStart + threeQuarterDp * 2,
                yAxisStart + threeQuarterDp * 2,
                xAxisEnd - threeQuarterDp * 2,
                yAxisEnd - threeQuarterDp * 2
        )
        paint.style = Paint.Style.FILL
        paint.color = Color.WHITE
        offscreen!!.drawRoundRect(innerRect, radius, radius, paint)
        // Gray band: horizontally inset by threeQuarterDp plus 4 sections, vertically by
        // oneHalfDp. The marker position is interpolated along this rect.
        var scaleRect = RectF(
                xAxisStart + threeQuarterDp + 4 * sections,
                yAxisStart + oneHalfDp,
                xAxisEnd - threeQuarterDp - 4 * sections,
                yAxisEnd - oneHalfDp
        )
        paint.style = Paint.Style.FILL
        paint.color = gray
        offscreen!!.drawRoundRect(scaleRect, radius, radius, paint)
        // Despite the names, these hold half the measured width of each bound text, used to centre
        // the bound labels in the listener positions.
        var leftTextSize = 0
        var rightTextSize2 = 0
        if (leftText != null) {
            var rect = Rect()
            textPaint!!.getTextBounds(leftText, 0, leftText!!.length, rect)
            leftTextSize = ((rect.right - rect.left) / 2f).toInt()
        }
        if (rightText != null) {
            var rect = Rect()
            textPaint!!.getTextBounds(rightText, 0, rightText!!.length, rect)
            rightTextSize2 = ((rect.right - rect.left) / 2f).toInt()
        }
        // Skipped until setData has supplied a value. After that, topText is never null.
        if (topText != null) {
            var rect = Rect()
            topUnitsTextPaint.getTextBounds(
                    topText.toString(),
                    0,
                    topText.toString().length,
                    rect
            )
            var unitsRect = Rect()
            if (units != null) {
                topUnitsTextPaint.getTextBounds(
                        units.toString(),
                        0,
                        units.toString().length,
                        unitsRect
                )
            }

            // Half the combined width of value and units, so textLeft centres the whole label on
            // the marker.
            var textWidth = (rect.right - rect.left + (unitsRect.right - unitsRect.left)) / 2f
            // relative position of the value between the left and right bounds
            var handlerPos =
                    ((topText!!.toDouble() - leftText!!.toDouble()) / (rightText!!.toDouble() - leftText!!.toDouble()))
            textLeft =
                    (scaleRect.left + handlerPos * (scaleRect.right - scaleRect.left) - textWidth).toFloat()
            var handle = (scaleRect.left + handlerPos * (scaleRect.right - scaleRect.left)).toFloat()
            paint.color = green
            // Vertical centre of the marker. With band height = height - 2 * oneHalfDp, it equals
            // height / 2 - oneHalfDp + threeQuarterDp.
            cyPos = (scaleRect.bottom - scaleRect.top) / 2 + threeQuarterDp
            // Out-of-range values ignore the interpolated position. The marker moves to the middle
            // of the gap between the outline and the band, shifted by -cyPos / 2, and on this side
            // also by +leftPadding.
            if (outofLowRange) {
                paint.color = red
                topTextPaint.color = red
                topUnitsTextPaint.color = red
                handle = outerRect.left + (scaleRect.left - outerRect.left) / 2 - cyPos / 2 + leftPadding
                textLeft = handle - textWidth
            }
            // Runs after the low check, so if both flags are set the high-side position and colour
            // win.
            if (outofHighRange) {
                paint.color = red
                topTextPaint.color = red
                topUnitsTextPaint.color = red
                handle = (scaleRect.right + (outerRect.right - scaleRect.right) / 2 - cyPos / 2)
                textLeft = handle - textWidth
            }
            // Called on every draw of the screen canvas that has a value, before the marker is
            // drawn; the listener's work runs inside onDraw.
            if (metricsListener != null) {
                metricsListener!!.onMetrics(
                        (scaleRect.left + leftPadding - leftTextSize).toInt(),
                        (scaleRect.right + cyPos - rightTextSize2).toInt(),
                        textLeft.toInt(),
                        outofLowRange,
                        outofHighRange
                )
            }
            // Filled marker, green in range or red out of range. Its radius is cyPos - oneHalfDp.
            offscreen!!.drawCircle(handle, cyPos + oneHalfDp / 2, cyPos - oneHalfDp, paint)
            // Resets the text paints so that after an out-of-range draw a later in-range draw does
            // not stay red. The stroke below outlines the same circle in black.
            topTextPaint.color = Color.BLACK
            topUnitsTextPaint.color = Color.BLACK
            paint.color = Color.BLACK
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = threeQuarterDp
            offscreen!!.drawCircle(handle, cyPos + oneHalfDp / 2, cyPos - oneHalfDp, paint)
        }

        paint.pathEffect = lineEffect

        paint.color = mGridColor


        paint.pathEffect = mDashPathEffect

        paint.color = mGridDashedLineColor
        paint.style = Paint.Style.STROKE

        paint.pathEffect = lineEffect
        paint.color = mGridColor
        paint.color = -7727851

        // Copies the composed offscreen frame onto the real canvas at the view's origin.
        canvas.drawBitmap(bitmap!!, 0f, 0f, paint)
    }

    /**
     * Stores the display data and applies the text sizes to the paints immediately. invalidate
     * then schedules onDraw, which reads these fields. rangeLowValue and rangeHighValue are stored
     * but not read by the drawing code.
     */
    fun setData(
            leftText: String,
            rightText: String,
            topText: String,
            topTextSizeFloat: Float,
            rangeLowValue: Float,
            rangeHighValue: Float,
            units: String?,
            unitsTextSizeFloat: Float,
            outofLowRange: Boolean,
            outofHighRange: Boolean
    ) {
        this.leftText = leftText
        this.rightText = rightText
        this.topText = topText
        this.topTextSizeFloat = topTextSizeFloat
        this.rangeHighValue = rangeHighValue
        this.rangeLowValue = rangeLowValue
        this.outofHighRange = outofHighRange
        this.outofLowRange = outofLowRange
        this.units = units
        this.unitsTextSizeFloat = unitsTextSizeFloat
        topUnitsTextPaint.textSize = unitsTextSizeFloat
        topTextPaint.textSize = topTextSizeFloat
        invalidate()
    }

    /**
     * Replaces any earlier listener; the new one is called from the next draw onward.
     */
    fun setListener(listener: MetricsListener) {
        metricsListener = listener
    }
}
