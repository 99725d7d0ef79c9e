/*
 * Default trainer that sounds every beat at bpm. It carries the tempo, accent, pause flag and
 * beat/bar counters that subclasses drive. Subclasses override getBeat, reset, the JSON and text
 * methods, and the timer hooks; the defaults here report no trainer and no timer.
 */
package com.ixdenia.timetrainer.trainers_new

import android.os.Build
import android.util.Log

import com.ixdenia.timetrainer.app.enums.BeatType
import com.ixdenia.timetrainer.app.enums.TrainerType
import com.ixdenia.timetrainer.trainers.BeatInfo
import com.ixdenia.timetrainer.trainers.TrainerSettingsBase

import org.json.JSONObject

open class TrainerBase {

    companion object {
        val version: Int = Build.VERSION.SDK_INT
        val fixtureDateFormat: String = "yyyyMMddHHmm"
    }

    var bpm: Int = 60

    /**
     * Beats per bar; TrainerBarBreaks wraps counter at this value to find bar starts.
     */
    var accent: Int = 4

    var divisions: Int = 1
    private var mpaused: Boolean = false

    /**
     * Beat index within the bar and bars elapsed. The base never changes them; subclasses advance
     * and clear them.
     */
    protected var counter: Int = 0
    protected var barCounter: Int = 0

    protected val soundType : Int = 0

    constructor() {}
    constructor(newBPM: Int) {
        bpm = newBPM
    }

    open fun setPaused(isPaused: Boolean) {
        mpaused = isPaused
    }

    fun isPaused(): Boolean {
        return mpaused
    }

    open fun getBeat(): BeatInfo {
        return BeatInfo(BeatType.SOUND, bpm)
    }

    /**
     * Only clears the pause flag; TrainerBarBreaks and TrainerRandomBeatDrop call it first and
     * then clear their own state.
     */
    open fun reset() {
        mpaused = false
    }

    open fun getSettings() :TrainerSettingsBase {
        return TrainerSettingsBase()
    }

    open fun getJSON() : JSONObject {
        val obj = JSONObject()
        try {
            obj.put("type", TrainerType.TRAINER_OFF)
        }
        catch (ex: Exception) {
            Log.d("lslog", "JSON ERROR $ex")
        }
        return obj
    }
    open fun getTrainerType() : TrainerType {
        return TrainerType.TRAINER_OFF
    }

    /**
     * Both control flags default to false; TrainerInterpolator, and TrainerRandomBeatDrop in
     * gradual mode, return true from controlsTimer.
     */
    open fun controlsBPM() : Boolean {
        return false
    }

    open fun controlsTimer() : Boolean {
        return false
    }

    open fun getText() : String {
        return "No Trainer"
    }

    // count down timer - trainers should override
    open fun getTimeRemaining()  : Double {
        return 0.0
    }
    open fun getTimerDuration()  : Long {
        return 0
    }





}
