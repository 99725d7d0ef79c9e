/*
 * Draws a circular toggle with a centred text label, white with black text when selected and black
 * with white text otherwise. Every constructor calls commonConfig to build the anti-aliased,
 * centre-aligned text paint before any layout or drawing. onMeasure picks a size that defaults to
 * a 100-pixel square, onLayout derives the centre, radius, text size and text height from the
 * laid-out size minus padding, and onDraw reuses those cached values.
 */
package com.ixdenia.timetrainer.dialogs

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.TextPaint
import android.util.AttributeSet
import android.util.Log
import android.view.View
import com.ixdenia.timetrainer.R

class BeatToggleButton : View {

    lateinit var mTextPaint: TextPaint
    var mLabelText = "4/4"
    var mTextWidth = 0f
    var mTextHeight = 0f
    var contentWidth = 0
    var contentHeight = 0
    var cx = 0
    var cy = 0
    var radius = 0
    var diameter = 0


    constructor(context: Context) : super(context) {
        commonConfig()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        commonConfig()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        commonConfig()
    }

    fun commonConfig () {
        mTextPaint = TextPaint()
        mTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG)
        mTextPaint.setTextAlign(Paint.Align.CENTER)
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
    }

    /**
     * Colours the whole rectangular view background behind the circle, independent of the
     * selection colours onDraw picks.
     */
    fun setSelectedFormat () {
        setBackgroundColor(resources.getColor(R.color.justin_orange))
    }

    fun setUnselectedFormat () {
        setBackgroundColor(resources.getColor(R.color.justin_grey))
    }

    /**
     * Width takes the given size when EXACTLY, is capped at 100 when AT_MOST, else is 100; for
     * example AT_MOST 300 gives 100.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val minw = 100

        val widthMode = View.MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = View.MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = View.MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = View.MeasureSpec.getSize(heightMeasureSpec)

        var mMeasuredWidth = when (widthMode) {
            View.MeasureSpec.EXACTLY -> widthSize
            View.MeasureSpec.AT_MOST -> Math.min(minw, widthSize)
            else -> minw
        }

        // height defaults to the measured width so the button stays square
        val mMeasuredHeight = when (heightMode) {
            View.MeasureSpec.EXACTLY -> heightSize
            // With AT_MOST 60 and a width of 100 this gives 60, so the view stops being square.
            View.MeasureSpec.AT_MOST -> Math.min(mMeasuredWidth, heightSize)
            else -> mMeasuredWidth
        }
        setMeasuredDimension(mMeasuredWidth, mMeasuredHeight)
    }

    fun setLabel (newText: String) {
        mLabelText = newText
        // Only triggers a redraw, so mTextWidth keeps the old label's width until the next layout.
        invalidate()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        contentWidth = width - paddingLeft - paddingRight
        contentHeight = height - paddingTop - paddingBottom
        cx = paddingLeft + contentWidth / 2
        cy = paddingTop + contentHeight / 2
        // The circle fills 95% of the shorter content side; a 100 by 100 view with no padding
        // gives diameter 95, radius 47 by integer division, and text size 37.6.
        diameter = (Math.min(contentWidth, contentHeight) * 0.95).toInt()
        radius = diameter / 2

        mTextPaint.textSize = (radius * 0.8).toFloat()
        mTextPaint.color = Color.WHITE
        mTextWidth = mTextPaint.measureText(mLabelText)

        var fm = mTextPaint.getFontMetrics()
        // Ascent is negative above the baseline, so negating it gives a positive text height.
        mTextHeight = -fm.ascent
    }

    override fun onDraw(canvas: Canvas?) {
        val circleFill = Paint()
        circleFill.color = resources.getColor(R.color.justin_orange)
        circleFill.strokeWidth = 1f
        Log.d("lslog", "${contentWidth} ${contentHeight} ${radius} ${diameter}")

        if (isSelected == true) {
            circleFill.color = resources.getColor(R.color.justin_white)
            mTextPaint.color = Color.BLACK   //black text on white circle
        } else {
            circleFill.color = resources.getColor(R.color.justin_black)
            mTextPaint.color = Color.WHITE  //white text on black circle
        }
        canvas?.drawCircle(cx.toFloat(), cy.toFloat(), radius.toFloat(), circleFill)

        // Drawing text places its baseline at y, so shifting y down by 40% of the ascent height
        // centres the glyphs roughly around cy.
        canvas?.drawText(mLabelText, cx.toFloat(), (cy + (mTextHeight * 0.4)).toFloat(), mTextPaint)
    }


}
