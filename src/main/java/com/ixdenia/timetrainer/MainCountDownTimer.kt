package com.ixdenia.timetrainer

import android.os.CountDownTimer
import com.ixdenia.timetrainer.app.MetronomeController2

/**
 * The song timer as MainActivity.startTimer runs it: each tick stores the time left and updates
 * the timer button; at zero the done message shows and playback stops.
 */
class MainCountDownTimer(private val activity: MainActivity, millisInFuture: Long, countDownInterval: Long)
    : CountDownTimer(millisInFuture, countDownInterval) {

    override fun onTick(millisUntilFinished: Long) {
        MetronomeController2.currentCountdown = millisUntilFinished
        activity.updateTimerButton()
    }

    override fun onFinish() {
        MetronomeController2.currentCountdown = 0
        activity.updateTimerButton()
        activity.showTimerDone()
        activity.doUIStop()
    }
}
