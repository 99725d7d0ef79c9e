/*
 * Produces a beat stream whose tempo rises linearly from startBPM to endBPM over
 * durationInSeconds, then emits a STOP beat. Each getBeat call returns a beat at the current
 * tempo, moves a clock forward by that beat's interval, and works out the tempo for the next beat
 * from the new clock time. The started and finished flags track progress, and unpausing after the
 * ramp has finished rewinds it through reset. Settings, JSON and display text report the start,
 * end and duration.
 */
package com.ixdenia.timetrainer.trainers_new

import android.util.Log
import com.ixdenia.timetrainer.app.enums.BeatType
import com.ixdenia.timetrainer.app.enums.TrainerType
import com.ixdenia.timetrainer.trainers.BeatInfo
import com.ixdenia.timetrainer.trainers.SpeedUpperSettings
import com.ixdenia.timetrainer.trainers.TrainerSettingsBase
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min

class TrainerSpeedUpper  : TrainerBase {
    // needs min and max bpm
    // -> go from one to another
    var started  = false
    var finished = false
    var startBPM = 60

    init {
        bpm = 60
    }

    var endBPM   = 90
    var durationInSeconds = 60 // speedup time in seconds
    private var currentTime = 0.0
    private var nextTime    = 0.0
    private var currentBPM  = startBPM.toDouble()
    private var delta = 0

    constructor()

    constructor(startBpm: Int, endBpm: Int, durationInSeconds: Int) {
        startBPM              = startBpm
        bpm                   = startBPM
        endBPM               = endBpm
        this.durationInSeconds = durationInSeconds
        currentTime = 0.0
        nextTime    = 0.0
        currentBPM  = startBPM.toDouble()
    }

    constructor(settings: SpeedUpperSettings) : super() {
        startBPM  = settings.startBPM
        bpm       = startBPM
        endBPM    = settings.endBPM
        durationInSeconds = settings.duration
        currentTime = 0.0
        nextTime    = 0.0
        currentBPM  = startBPM.toDouble()
    }


    /**
     * Restarts the ramp clock from the new start tempo; updateEndBPM keeps the clock, so the ramp
     * goes on from the current time with the new slope.
     */
    fun updateStartBPM(newBPM:Int) {
        startBPM  = newBPM
        currentTime = 0.0
        nextTime    = 0.0
        currentBPM  = startBPM.toDouble()
    }

    fun updateEndBPM(newBPM:Int) {
        endBPM = newBPM
    }


    override fun getBeat(): BeatInfo {
        // currentTime is the time of the beat being returned, which getTimeRemaining counts down
        // from.
        currentTime = nextTime
        bpm         = currentBPM.toInt()
        // The tempo is truncated to an Int before this check, so the STOP comes once the ramp
        // reaches endBPM, or on the first call if startBPM is already at or above endBPM.
        if (bpm >= endBPM) {
            finished = true
            return BeatInfo(BeatType.STOP,endBPM)
        }

        val thisBeat  = BeatInfo(BeatType.SOUND, bpm)
        val thisDelta = 60.0 / bpm
        nextTime += thisDelta

        // linear ramp from startBPM to endBPM over the duration, clamped to that range
        currentBPM = max(startBPM.toDouble(),min(endBPM.toDouble(),startBPM + (nextTime * (endBPM - startBPM)  / durationInSeconds)))
        if (!started) { started = true }
        return thisBeat
    }

    override fun setPaused(paused: Boolean) {
        super.setPaused(paused)
        // Only a resume after a finished ramp restarts it; pausing partway keeps the clock where
        // it is.
        if (!isPaused() && finished) {
            reset()
        }
    }



    override fun reset() {
        super.reset()
        started     = false
        finished    = false
        bpm         = startBPM
        currentTime = 0.0
        nextTime    = 0.0
        currentBPM  = startBPM.toDouble()
    }



    override fun getSettings(): TrainerSettingsBase {
        return SpeedUpperSettings(startBPM, endBPM, durationInSeconds)
    }

    override fun getJSON(): JSONObject {
        val ret = JSONObject()
        try {
            ret.put("type" , TrainerType.SPEED_UPPER)
            ret.put("startBPM" , startBPM)
            ret.put("endBPM" , endBPM)
            ret.put("duration" , durationInSeconds)
        } catch (bug: Exception) {
            Log.d("lslog", "JSON ERROR $bug" )
        }
        return ret
    }


    override fun getTrainerType(): TrainerType { return TrainerType.SPEED_UPPER }

    override fun getText() : String {
        // Integer division, so 90 seconds shows as 1 min.
        val totalTime = durationInSeconds / 60
        return "Speed Upper : ${startBPM.toString()} bpm -> ${endBPM.toString()} bpm [${totalTime.toString()} mins]"
    }

    override fun getTimeRemaining(): Double {
        // Clamped at zero so the countdown never goes negative.
        return max(0.0,durationInSeconds - currentTime)
    }

    override fun getTimerDuration(): Long {
        return durationInSeconds.toLong()
    }

    override fun controlsBPM() : Boolean { return true }
    override fun controlsTimer(): Boolean { return true }


}
