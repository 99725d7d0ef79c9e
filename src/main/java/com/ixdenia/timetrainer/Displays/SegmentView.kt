/*
 * Draws two concentric rings for a bar: the outer ring has beats × divisions segments with the
 * current division filled in, and the inner ring has one segment per beat with the current beat
 * filled in. Radial lines mark the segment boundaries. Callers set the structure with
 * setBeatsAndDivisions and the position with setCurrentBeatsAndDivisions, then invalidate the view
 * themselves. All sizes are recomputed from the view width on each onDraw.
 */
package com.ixdenia.timetrainer.Displays

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import com.ixdenia.timetrainer.R

/**
 * Circular display of the beats of a bar and their divisions.
 */
class SegmentView : View {

    /**
     * Grey used both for the backing disc and for the divider lines.
     */
    val bgcolor = Color.parseColor("#555555");

    var beats = 4;
    var divisions = 3;

    /**
     * Used by the paints only until the first onDraw, which replaces it with 10% of the content
     * width.
     */
    var segmentWidth = 20f;

    private var circlePaint: Paint? = null
    private var circlePaintBG: Paint? = null
    private var linePaint: Paint? = null
    private var bgPaint: Paint? = null

    /**
     * Zero-based indices; 0,0 fills the segment starting at 12 o'clock.
     */
    var currentBeat: Int = 0;
    var currentDivision: Int = 0;


    constructor(context: Context) : super(context) {
        init(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(attrs, defStyle)
    }

    /**
     * Sets up four paints: the highlight stroke, the ring base stroke, the backing fill and the
     * divider stroke.
     */
    private fun init(attrs: AttributeSet?, defStyle: Int) {
        // Set up the paints
        circlePaint = Paint().apply {
            color = resources.getColor(R.color.justin_orange , null);
            strokeWidth = segmentWidth;
            strokeCap = Paint.Cap.BUTT;
            style = Paint.Style.STROKE
        }
        circlePaintBG = Paint().apply {
            color = resources.getColor(R.color.justin_blue , null);
            strokeWidth = segmentWidth;
            strokeCap = Paint.Cap.BUTT;
            style = Paint.Style.STROKE
        }
        bgPaint = Paint().apply {
            color = bgcolor;
            style = Paint.Style.FILL;
        }

        linePaint = Paint().apply {
            color = bgcolor;
            style = Paint.Style.STROKE
        }
    }

    fun setBeatsAndDivisions(newBeats: Int, newDivisions: Int)  {
        beats = newBeats;
        divisions = newDivisions;
    }

    fun setCurrentBeatsAndDivisions(newBeats: Int, newDivisions: Int)  {
        currentBeat = newBeats;
        currentDivision = newDivisions;

    }
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val paddingLeft = paddingLeft;
        val paddingTop = paddingTop;
        val paddingRight = paddingRight;
        val paddingBottom = paddingBottom;

        val contentWidth = width - paddingLeft - paddingRight;
        val contentHeight = height - paddingTop - paddingBottom;

        val centerX = contentWidth.toFloat() * 0.5f;
        val centerY = contentHeight.toFloat() * 0.5f;

        segmentWidth = contentWidth.toFloat()* 0.1f;

        circlePaint?.strokeWidth = segmentWidth;
        circlePaintBG?.strokeWidth = segmentWidth;
        linePaint?.strokeWidth = 8f;

        // Example: 500 px wide with no padding gives center 250, stroke 50 and radius 0.9 × 250 −
        // 25 = 200, so the stroke spans 175 to 225.
        val radius = 0.9f * centerX - (segmentWidth * 0.5f);
        var rect = RectF(centerX + paddingLeft - radius, centerY + paddingTop - radius, centerX + radius, centerY + radius);
        // Sweep per division; 4 beats × 3 divisions gives 30°.
        val angle = 360f / (beats * divisions);

        // Inner ring sits one stroke width plus an 8 px gap inside: 200 − 50 − 8 = 142.
        var offsetRadius = radius - segmentWidth - 8f;
        var rect_offset = RectF(centerX + paddingLeft - offsetRadius, centerY + paddingTop - offsetRadius, centerX + offsetRadius, centerY + offsetRadius);
        val offsetAngle = 360f / beats;

        // Background for nonselected divisions
        val bgRadius = radius + (segmentWidth * 0.5f) + 8f;
        canvas.drawCircle(centerX, centerY, bgRadius, bgPaint)

        // Length of the divider lines, reaching the outer edge of the outer ring
        val lineRadius = radius + (segmentWidth * 0.5f);

        // The full base ring is drawn first so the highlight arc paints over it.
        canvas.drawArc(rect, 0f, 360f, false, circlePaintBG);


        circlePaint?.setAlpha(255);
        // drawArc measures from 3 o'clock clockwise, so −90 moves the start to 12 o'clock.
        // Example: beat 1, division 2, with 3 divisions of 30° gives (3 + 2) × 30 − 90 = 60, the
        // sixth segment.
        val offsetProgAngle = 0f + (currentBeat * divisions + currentDivision) * angle - 90f;
        canvas.drawArc(rect, offsetProgAngle, angle - 2f * 0f, false, circlePaint)


        // Dividers between the divisions
        if (beats * divisions > 1) {
            for (i in 0..(beats * divisions)) {
                // Using sin for x and −cos for y measures angles clockwise from 12 o'clock,
                // matching the arc starts.
                val rad = i * angle * Math.PI / 180.0;
                val cosX = Math.sin(rad).toFloat();
                val cosY = Math.cos(rad).toFloat();
                canvas.drawLine(centerX, centerY,
                    centerX + cosX * lineRadius, centerY - cosY * lineRadius, linePaint);
            }
        }


        // The inner ring is drawn over the division dividers, so only the beat dividers drawn
        // afterward cross it.
        canvas.drawArc(rect_offset, 0f, 360f, false, circlePaintBG);
        circlePaint?.setAlpha(255);
        // Example: with 4 beats, beat 1 gives 90 − 90 = 0, a quarter arc starting at 3 o'clock.
        val offsetProgAngleBeat = 0f + currentBeat * offsetAngle - 90f;
        canvas.drawArc(rect_offset, offsetProgAngleBeat, offsetAngle - 2f * 0f, false, circlePaint)


        // Dividers between the beats
        if (beats > 1) {
            // Beat dividers also reach lineRadius and coincide with every divisions-th division
            // line on the outer ring.
            for (i in 0..(beats)) {
                val rad = i * offsetAngle * Math.PI / 180.0;
                val cosX = Math.sin(rad).toFloat();
                val cosY = Math.cos(rad).toFloat();
                canvas.drawLine(centerX, centerY,
                    centerX + cosX * lineRadius, centerY - cosY * lineRadius, linePaint);
            }
        }

    }
}
