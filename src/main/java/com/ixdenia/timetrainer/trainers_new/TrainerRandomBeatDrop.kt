/*
 * Trainer that silences random beats and stops once its duration has passed. Each getBeat moves a
 * clock forward by one beat length, 60/bpm seconds, and draws against mutedBeatsRatio to mute the
 * beat. After durationInSeconds it returns STOP. In gradual mode the ratio ramps from 0 up to
 * targetMutedBeatsRatio over that duration. Settings updates and reset rewind the clock, and
 * unpausing after a STOP triggers reset so the run begins again.
 */
package com.ixdenia.timetrainer.trainers_new

import android.util.Log

import com.ixdenia.timetrainer.app.enums.BeatType
import com.ixdenia.timetrainer.app.enums.TrainerType
import com.ixdenia.timetrainer.trainers.BeatInfo
import com.ixdenia.timetrainer.trainers.RandomBeatDropSettings
import com.ixdenia.timetrainer.trainers.TrainerSettingsBase

import java.util.Random
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

class TrainerRandomBeatDrop : TrainerBase {

    private val started = AtomicBoolean()
    private val paused = AtomicBoolean()
    private val stopped = AtomicBoolean()
    private var finished: Boolean = false
    private var scheduler: ScheduledExecutorService? = null

    // this is the target value for "gradual"
    var targetMutedBeatsRatio: Float = 0.1f
    var durationInSeconds = 300

    // the ratio actually applied to each beat - for gradual it rises towards targetMutedBeatsRatio
    var mutedBeatsRatio = 0.1f

    var gradual = false

    /**
     * Seconds elapsed at the current beat and at the next one; getBeat copies nextTime into
     * currentTime, so the first beat after a rewind is at 0.0.
     */
    private var currentTime: Double = 0.0
    private var nextTime: Double = 0.0

    private val rnd = Random()

    constructor() {
        mutedBeatsRatio = 0.1f
        currentTime = 0.0
        nextTime = 0.0
    }

    /**
     * Fixed mode: the given ratio is both the target and the applied ratio.
     */
    constructor(bpm : Int, mutedBeatsRatio : Float) {
        this.bpm = bpm
        this.mutedBeatsRatio = mutedBeatsRatio
        this.targetMutedBeatsRatio = mutedBeatsRatio
        gradual = false
        currentTime = 0.0
        nextTime = 0.0
    }

    /**
     * Gradual mode: starts fully sounding and ramps to the target over durationInSeconds.
     */
    constructor(bpm: Int, targetMutedBeatsRatio: Float, durationInSeconds: Int) {
        this.bpm = bpm
        this.targetMutedBeatsRatio = targetMutedBeatsRatio
        this.durationInSeconds = durationInSeconds
        this.mutedBeatsRatio = 0.0f
        gradual = true
        currentTime = 0.0
        nextTime = 0.0
    }

    /**
     * bpm is not read from settings, so it stays at the base default of 60 until set.
     */
    constructor(settings: RandomBeatDropSettings) {
        durationInSeconds = settings.duration
        gradual = settings.gradual
        targetMutedBeatsRatio = settings.percentage

        if (gradual) {
            mutedBeatsRatio = 0f
        }
        else {
            mutedBeatsRatio = settings.percentage
        }

        currentTime = 0.0
        nextTime = 0.0
    }

    fun updateGradual(newValue : Boolean) {
        gradual = newValue
        if (gradual) {
            mutedBeatsRatio = 0f
        }
        else {
            mutedBeatsRatio = targetMutedBeatsRatio
        }
        currentTime = 0.0
        nextTime = 0.0
    }

    /**
     * Sets both ratios; in gradual mode the next getBeat recomputes mutedBeatsRatio from the
     * target anyway.
     */
    fun updateMutedBeatsRatio(newValue: Float) {
        targetMutedBeatsRatio = newValue
        mutedBeatsRatio = newValue
        currentTime = 0.0
        nextTime = 0.0
    }

    override fun getBeat(): BeatInfo {
        if (stopped.get()) return BeatInfo(BeatType.STOP, bpm)
        if (gradual && !started.get()) {
        }

        currentTime = nextTime

        // Example: duration 300, target 0.5, currentTime 150 gives 0.25, floored to 0.2; past 300
        // s the min caps the fraction at 1. Because of the 0.1 flooring, a target below 0.1 leaves
        // the applied ratio at 0.
        if (gradual) {
            // work out mutedBeatsRatio relative to targetMutedBeatsRatio
            // MutedBeats ratio should rise from 0 to targetMutedBeatsRatio over the duration

            val gradualRatio = Math.min(1.0, currentTime / durationInSeconds) * targetMutedBeatsRatio

            // round down to the nearest 0.1
            val r = Math.floor(gradualRatio * 10.0) / 10.0
            mutedBeatsRatio = r.toFloat()
        }
        else {
            mutedBeatsRatio = targetMutedBeatsRatio
        }


        // Uses <=, so a ratio of 1 mutes every beat.
        val isMuted = (rnd.nextFloat() <= mutedBeatsRatio)
        val secondsFor1Beat = 60.0 / bpm
        nextTime += secondsFor1Beat

        // Checked against the beat's own start time: at 120 bpm and 300 s, beats fall at 0, 0.5
        // and so on up to 299.5, and the beat at 300.0 is the first STOP. Later calls keep
        // returning STOP until reset, and finished lets setPaused(false) restart the run.
        if (currentTime >= durationInSeconds) {
            finished = true
            return BeatInfo(BeatType.STOP, bpm)
        }

        return if (isMuted) BeatInfo(BeatType.SILENT, bpm) else BeatInfo(BeatType.SOUND, bpm)
    }

    /**
     * Only an unpause after a finished run resets; pausing or unpausing mid-run keeps the clock.
     */
    override fun setPaused(paused: Boolean) {
        super.setPaused(paused)

        if (!isPaused() && finished) {
            // finished (hit end last time so reset)
            reset()
        }

    }

    /**
     * Restores the starting ratio for the current mode and rewinds the clock to 0.
     */
    override fun reset() {
        super.reset()
        started.set(false)
        stopped.set(false)
        finished = false

        if (gradual) {
            mutedBeatsRatio = 0f
        }
        else {
            mutedBeatsRatio = targetMutedBeatsRatio
        }
        currentTime = 0.0
        nextTime = 0.0

    }

    override fun getSettings(): TrainerSettingsBase {
        return RandomBeatDropSettings(targetMutedBeatsRatio, gradual, durationInSeconds)
    }

    /**
     * Only the mode, target and duration are written; bpm and the applied ratio are not.
     */
    override fun getJSON() :  JSONObject {
        val obj = JSONObject()
        try {
            obj.put("type", TrainerType.RANDOM_BEAT_DROP)
            obj.put("gradual", gradual);
            obj.put("targetMutedBeatsRatio", targetMutedBeatsRatio)
            obj.put("durationInSeconds", durationInSeconds)
        }
        catch (ex: Exception) {
            Log.d("lslog", "JSON ERROR $ex")
        }
        return obj

    }

    override fun getTrainerType(): TrainerType {
        return TrainerType.RANDOM_BEAT_DROP
    }

    /**
     * Minutes come from integer division, so 90 s reads as "1 mins".
     */
    override fun getText(): String {
        var s = "Random Beat Drop : " + (targetMutedBeatsRatio * 100).toInt() + "%"
        s = if (gradual) s + " / " + durationInSeconds/60 + " mins" else s
        return s
    }

    /**
     * Only gradual mode reports owning the countdown; fixed mode still stops at durationInSeconds
     * but reports no timer.
     */
    override fun controlsTimer(): Boolean {
        return if (gradual) true else super.controlsTimer()
    }

    /**
     * Measured from the current beat's time, so it drops by one beat length per getBeat and never
     * goes below zero.
     */
    override fun getTimeRemaining() : Double {
        if (gradual) {
            return Math.max(durationInSeconds - currentTime, 0.0)
        }
        return 0.0
    }

    override fun getTimerDuration() : Long {
        if (gradual) {
            return durationInSeconds.toLong()
        }
        return 0
    }


}
