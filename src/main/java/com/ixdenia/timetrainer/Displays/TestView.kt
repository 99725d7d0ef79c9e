/*
 * Draws a pendulum image swinging over a grid image, both decoded once from drawable resources
 * when the view is built. Each onDraw places the grid with its bottom center at 57% of the view
 * height, scaled to 80% of the view width and faded by mAlpha. It then places the pendulum with
 * its base at 90% of the content height, scaled to 75% of that height and rotated by mAngle about
 * its base. The example text properties only store values, and update text metrics only while
 * textPaint is non-null.
 */
package com.ixdenia.timetrainer.Displays

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.util.AttributeSet
import android.util.Log
import android.view.View

import com.ixdenia.timetrainer.R

class TestView : View {

    var exampleDrawable: Drawable? = null
    /**
     * Decoded in init, which every constructor calls, so onDraw can read it without a null check.
     */
    lateinit var bitmap: Bitmap
    lateinit var bitmapGrid: Bitmap

    private var textPaint: TextPaint? = null
    var bitmapGridPaint: Paint = Paint()
    var bitmapGridWidth: Float = 0.0f

    private var textWidth: Float = 0.0f
    private var textHeight: Float = 0.0f

    /**
     * Degrees passed to Canvas.rotate; positive values turn the pendulum clockwise about its base.
     */
    var mAngle: Float = 20.0f
    /**
     * Alpha from 0 to 255 given to the grid paint on each draw; 125 draws the grid about half
     * transparent.
     */
    var mAlpha: Int = 125
    private var mString: String = "WHAT"

    var pendulumWidth = 82.0f
    var pendulumHeight = 332.0f

    constructor(context: Context) : super(context) {
        init(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(attrs, defStyle)
    }

    private fun init(attrs: AttributeSet?, defStyle: Int) {
        // The styled attributes are obtained but not applied, and handed back at once
        context.obtainStyledAttributes(
                attrs, R.styleable.TestView, defStyle, 0).recycle()

        exampleDrawable = resources.getDrawable(R.drawable.jtr_wahadlo)
        // Registering the view as callback lets the drawable ask this view to redraw itself.
        exampleDrawable?.callback = this

        bitmap = BitmapFactory.decodeResource(resources, R.drawable.jtr_wahadlo)
        Log.d("lslog", "BITMPA " + bitmap.width + " " + bitmap.height)

        bitmapGrid = BitmapFactory.decodeResource(resources, R.drawable.jtr_grill_on)
        // Cached as a float because onDraw divides by it to get the grid scale.
        bitmapGridWidth = bitmapGrid.width.toFloat()


        Log.d("lslog", "GRILL BITMAP " + bitmapGrid.width + " " + bitmapGrid.height)
    }

    /**
     * When textPaint is null nothing is measured, so the setters below only store their values.
     */
    private fun invalidateTextPaintAndMeasurements() {
        textPaint?.let {
            it.textSize = exampleDimension
            it.color = exampleColor
            textWidth = it.measureText(exampleString)
            textHeight = it.fontMetrics.bottom
        }
    }


    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        val paddingRight = paddingRight
        val paddingBottom = paddingBottom

        val contentWidth = width - paddingLeft - paddingRight
        val contentHeight = height - paddingTop - paddingBottom

        // Vertical anchor of the pendulum's base, measured from the top of the view without adding
        // paddingTop.
        val pendulumY = contentHeight * 0.9f

        // Grid is scaled to 80% of the view width, pendulum to 75% of the content height
        val barW = width * 0.8f / bitmapGridWidth
        // For example, width 1000 with a 500 px grid gives barW 1.6, so the grid spans 800 px;
        // content height 1000 with a 400 px pendulum gives barH 1.875, so the pendulum is 750 px
        // tall.
        val barH = 0.75f * contentHeight  / bitmap.getScaledHeight(canvas)

        bitmapGridPaint.alpha = mAlpha
        // save and restore keep the grid's translate and scale from carrying into the pendulum
        // transforms.
        canvas.save()
        // width / 2 is integer division before the conversion, so an odd width loses half a pixel.
        canvas.translate((width / 2) * 1.0f, (height * 0.57).toFloat())
        canvas.scale(barW, barW)
        // Offsets of minus half the width and minus the full height put the bitmap's bottom center
        // on the translated origin; the scale applies to these offsets too.
        canvas.drawBitmap(bitmapGrid, -(bitmapGrid.getScaledWidth(canvas) / 2).toFloat(), -bitmapGrid.getScaledHeight(canvas).toFloat(), bitmapGridPaint)
        canvas.restore()

        // Pendulum is anchored at its bottom center and rotated around it
        canvas.save()
        canvas.translate((width / 2).toFloat(), pendulumY)
        canvas.scale(barH, barH)
        // Rotating after translate and scale turns the image about the anchor point, which is its
        // bottom center.
        canvas.rotate(mAngle)
        // A null paint draws the pendulum fully opaque, so mAlpha does not affect it.
        canvas.drawBitmap(bitmap, -(bitmap.getScaledWidth(canvas) / 2).toFloat(), -bitmap.getScaledHeight(canvas).toFloat(), null)
        canvas.restore()
    }

    /**
     * The example string attribute value. Setting it updates the text measurements.
     */
    var exampleString: String?
        get() = _exampleString
        set(exampleString) {
            _exampleString = exampleString
            invalidateTextPaintAndMeasurements()
        }
    private var _exampleString: String? = null

    /**
     * The example color attribute value. Setting it updates the text paint color.
     */
    var exampleColor: Int
        get() = _exampleColor
        set(exampleColor) {
            _exampleColor = exampleColor
            invalidateTextPaintAndMeasurements()
        }
    private var _exampleColor: Int = Color.RED

    /**
     * The example dimension attribute value. Setting it updates the text size.
     */
    var exampleDimension: Float
        get() = _exampleDimension
        set(exampleDimension) {
            _exampleDimension = exampleDimension
            invalidateTextPaintAndMeasurements()
        }
    private var _exampleDimension: Float=0.0f
}
