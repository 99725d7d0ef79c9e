/*
 * Draws a metronome bar as a ring: one large dot per beat at equal angles clockwise from the top,
 * smaller division dots between them, a background circle, and an arc sweeping from the top to
 * show how far the bar has progressed. A caller sets the bar shape with setBeatsAndDivisions and
 * the playback position with setCurrentBeatsAndDivisions, then requests a redraw. onDraw reads
 * those fields on each pass and chooses each dot's colour and size from them. The Paint objects
 * are built once in doInit, and onDraw resets their stroke widths every time.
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

class CircleDotsView : View {

    private var circlePaint: Paint? = null
    private var circlePaintBG: Paint? = null
    private var linePaint: Paint? = null

    private var bgPaint: Paint? = null
    private var beatCircle: Paint? = null
    private var beatCircleBG: Paint? = null
    val bgcolor = Color.parseColor("#555555")

    /**
     * Stroke width of the ring and the progress arc; onDraw sets it to 2 before each draw, so the
     * value given here only reaches the paints built in doInit.
     */
    var segmentWidth = 1f

    /**
     * Number of beat dots around the ring; each beat takes 360/beats degrees, so 4 gives 90° per
     * beat.
     */
    var beats = 4
    /**
     * Dots per beat, counting the beat's own main dot; with 3, a 90° beat is split into 30° steps.
     */
    var divisions = 3

    /**
     * Index of the playing beat; lower beats are drawn filled and higher ones in the background
     * colour.
     */
    var currentBeat = 0
    /**
     * Added to currentBeat to size the progress arc, so 1 and 0.5 with 4 beats sweep 135°.
     */
    var currentBeatPosition = 0f
    var currentDivision = 0
    /**
     * Only the fractional part is used: when it is below 0.2, the current dot is drawn 25% larger,
     * like a short flash.
     */
    var currentDivisionPosition = 0f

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
        doInit()
    }

    private fun doInit() {

        circlePaint = Paint()
        circlePaint?.color = resources.getColor(R.color.justin_orange, null)
        circlePaint?.strokeWidth = segmentWidth
        circlePaint?.strokeCap = Paint.Cap.BUTT
        circlePaint?.style = Paint.Style.STROKE

        circlePaintBG = Paint()
        circlePaintBG?.color = resources.getColor(R.color.justin_blue, null)
        circlePaintBG?.strokeWidth = segmentWidth
        circlePaintBG?.strokeCap = Paint.Cap.BUTT
        circlePaintBG?.style = Paint.Style.STROKE

        bgPaint = Paint()
        bgPaint?.color = bgcolor
        bgPaint?.style = Paint.Style.FILL

        beatCircleBG = Paint()
        beatCircleBG?.color = bgcolor
        beatCircleBG?.style = Paint.Style.FILL

        beatCircle = Paint()
        beatCircle?.color = resources.getColor(R.color.justin_orange, null)
        beatCircle?.style = Paint.Style.FILL

    }

    /**
     * Only stores the values; the caller must invalidate the view to see the change.
     */
    fun setBeatsAndDivisions(newBeats: Int, newDivisions: Int) {
        this.beats = newBeats
        this.divisions = newDivisions
    }

    fun setCurrentBeatsAndDivisions(newBeats: Int, newBP: Float, newDivisions: Int, newDP: Float) {
        this.currentBeat = newBeats
        this.currentBeatPosition = newBP
        this.currentDivision = newDivisions
        this.currentDivisionPosition = newDP
    }


    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // TODO: consider storing these as member variables to reduce
        // allocations per draw cycle.
        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        val paddingRight = paddingRight
        val paddingBottom = paddingBottom

        val contentWidth = width - paddingLeft - paddingRight
        val contentHeight = height - paddingTop - paddingBottom

        val centerX = contentWidth.toFloat() * 0.5f
        val centerY = contentHeight.toFloat() * 0.5f

        segmentWidth = contentWidth.toFloat() * 0.025f
        segmentWidth = 2.0f //TODO: necessary?
        circlePaint?.strokeWidth = segmentWidth
        circlePaintBG?.strokeWidth = segmentWidth
        linePaint?.strokeWidth = 0f

        // The ring sits at 80% of half the content width, moved inward by half the stroke: a 500
        // px content width gives 250 × 0.8 − 1 = 199.
        val segmentRadius = centerX * 0.8f - segmentWidth * 0.5f
        val leftSpace = paddingLeft.toFloat()
        val topSpace = paddingTop.toFloat()

        val arcRect = RectF(
                leftSpace + centerX - segmentRadius,
                topSpace + centerY - segmentRadius,
                centerX + segmentRadius,
                centerY + segmentRadius)


        // Sits half a stroke inside the ring, so 199 becomes 198.
        val bgCircleSize = segmentRadius - segmentWidth * 0.5f + 0f
        canvas.drawCircle(centerX, centerY, bgCircleSize, circlePaintBG)

        // Float division, so beats = 0 gives an infinite angle, but the loops below are skipped in
        // that case.
        val bigStigAngle = 360f / beats
        // Angle of one beat and of one division, in radians
        val beatUnit = bigStigAngle * Math.PI / 180.0
        val divisionUnit = beatUnit / divisions

        // The arc starts at −90° (the top) and, on an Android canvas, a positive sweep runs
        // clockwise, in the same direction as the dots.
        val sweepAngle = bigStigAngle * (currentBeat + currentBeatPosition)
        val stigOffset = -90f
        canvas.drawArc(arcRect, stigOffset, sweepAngle, false, circlePaint)

        // Runs only for positive beats and divisions; each dot's angle from the top is b·beatUnit
        // + d·divisionUnit, so with 4 beats and 3 divisions dot (1, 2) lands at 90° + 60° = 150°.
        if (beats - 1 >= 0) for (b in 0..beats - 1) {
            val radians = b.toFloat() * beatUnit
            if (divisions - 1 >= 0) for (d in 0..divisions - 1) {
                val radiansDivision = d.toFloat() * divisionUnit + radians
                // Using sin for x and the negated cos for y measures angles clockwise from 12
                // o'clock in screen coordinates, where y grows downward.
                val dotX = Math.sin(radiansDivision).toFloat() * segmentRadius + centerX
                val dotY = centerY - Math.cos(radiansDivision).toFloat() * segmentRadius
                var size = if (d == 0) 30f else 15.0f//mainDotSize
                var dotPaint = beatCircleBG
                if (b < currentBeat) {
                    dotPaint = beatCircle
                } else if (b == currentBeat) {
                    // In the playing beat, dots up to and including the current division are
                    // filled; only the current one can flash, for example from 15 to 18.75.
                    if (d <= currentDivision) {
                        dotPaint = beatCircle
                        if (d == currentDivision) {
                            val fraction = currentDivisionPosition - Math.floor(currentDivisionPosition.toDouble())
                            if (fraction < .2) size *= 1.25f
                        }
                    }
                }
                canvas.drawCircle(dotX, dotY, size, dotPaint)
            }
        }
        // The main dot is drawn a second time, so it is never hidden by a neighbouring division
        // dot.
        if (beats - 1 >= 0) for (b in 0..beats - 1) { // Draw the main dot of each beat on top
            val radians = b.toFloat() * beatUnit
            val x = centerX + Math.sin(radians).toFloat() * segmentRadius
            val y = centerY - Math.cos(radians).toFloat() * segmentRadius
            var size = 30f
            var dotPaint = beatCircleBG
            // The beat's own dot counts as reached once its beat starts, and it flashes to 37.5
            // (30 × 1.25) only during that beat's first division.
            if (b <= currentBeat) {
                dotPaint = beatCircle
                if (b == currentBeat && currentDivision == 0) {
                    val fraction = currentDivisionPosition - Math.floor(currentDivisionPosition.toDouble())
                    if (fraction < .2) size = 37.5f
                }
            }
            canvas.drawCircle(x, y, size, dotPaint)
        }
    }
}
