package com.ixdenia.timetrainer.Displays

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

/**
 * The tap tempo prompt over the display. MainActivity sets its text and visibility; while taps
 * are coming in it pulses.
 */
class TapTempView : TextView {

    private var mOA: ObjectAnimator? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    // MainActivity stops the previous pulse before each start.
    fun startTapTempoAnimator() {
        mOA = ObjectAnimator.ofFloat(this, "alpha", 1f, 0.4f).apply {
            duration = 500
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            start()
        }
    }

    fun stopTapTempoAnimator() {
        mOA?.cancel()
        mOA = null
        alpha = 1f
    }
}
