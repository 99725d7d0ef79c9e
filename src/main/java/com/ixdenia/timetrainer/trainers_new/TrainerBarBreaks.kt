/*
 * Trainer that plays whole bars or mutes them. After barsSolidAtStart bars it either cycles
 * barsSolid sounding bars then barsMuted silent bars, or, when random is on, mutes each bar with
 * probability barMutePercentage. getBeat reports the current bar's state and then advances the
 * beat and bar counters through incCounter, which changes the muted state only when a new bar
 * begins. Every settings setter calls reset when the value actually changes, so the pattern
 * restarts from bar zero.
 */
package com.ixdenia.timetrainer.trainers_new

import android.util.Log

import com.ixdenia.timetrainer.app.enums.BeatType
import com.ixdenia.timetrainer.app.enums.TrainerType
import com.ixdenia.timetrainer.trainers.BarBreaksSettings
import com.ixdenia.timetrainer.trainers.BeatInfo
import com.ixdenia.timetrainer.trainers.TrainerSettingsBase

import java.util.Random

import org.json.JSONObject

class TrainerBarBreaks : TrainerBase {

    /**
     * Bars that always sound before the pattern starts; changing this or any other pattern field
     * restarts the trainer through reset.
     */
    var barsSolidAtStart: Int = 1
        set(value) {
            if (field != value) {
                field = value
                reset()
            }
        }

    var barsSolid : Int = 1
        set(value) {
        if (field != value) {
            field = value
            reset()
        }
    }

    var barsMuted : Int = 1
        set(value) {
        if (field != value) {
            field = value
            reset()
        }
    }

    /**
     * Picks random muting over the fixed solid/muted cycle; it is private with explicit accessors
     * so that a change can call reset.
     */
    private var random = false

    fun getRandom() : Boolean {
        return random
    }

    fun setRandom(value: Boolean) {
        if (random != value) {
            random = value
            reset()
        }
    }

    /**
     * Compared against Random.nextFloat once per bar, so 0.25 mutes about a quarter of bars.
     */
    private var barMutePercentage = 0f

    fun getBarMutePercentage() : Float{
        return barMutePercentage
    }
    fun setBarMutePercentage(value: Float) {
        if (barMutePercentage != value) {
            barMutePercentage = value
            reset()
        }
    }

    /**
     * Whether the current bar is muted; set by incCounter at bar boundaries and read by both beat
     * getters.
     */
    private var currentSilent: Boolean = false

    private val rnd = Random()
    constructor() {

    }

    constructor(bpm : Int) : super(bpm) {

    }

    /**
     * Goes through the setters, which call reset whenever a value differs from its initial 1,
     * false or 0f.
     */
    constructor(settings: BarBreaksSettings) {
        barsSolidAtStart = settings.barsSolidAtStart
        barsSolid = settings.barsSolid
        barsMuted = settings.barsMuted
        setRandom(settings.random)
        setBarMutePercentage(settings.barMutePercentage)
    }

    internal var myGetBeatCalled = 0
    /**
     * Returns the state of the beat being played and only then advances, so the first call after
     * reset always sounds. A paused trainer returns silence without advancing.
     */
    override fun getBeat(): BeatInfo
    {
        Log.d("lslog", "************************************** GET BEAT CALLED $myGetBeatCalled")
        myGetBeatCalled++
        if (isPaused()) return BeatInfo(BeatType.SILENT, bpm)

        val b: BeatInfo
        if (currentSilent) {
            b = BeatInfo(BeatType.SILENT, bpm)
            Log.d("lslog", "BeatInfo:GetBeat RETURING SILENT $counter")
        }
        else {
            b = BeatInfo(BeatType.SOUND, bpm);
            Log.d("lslog", "BeatInfo:GetBeat RETURING SOUND $counter")
        }
        incCounter()
        return b
    }

    // get the beat info for now but does not change the beat state
    fun getCurrentBeat() : BeatInfo {
        if (isPaused()) return BeatInfo(BeatType.SILENT, bpm)

        if (currentSilent) {
            return BeatInfo(BeatType.SILENT, bpm)
        }
        else {
            return BeatInfo(BeatType.SOUND, bpm)
        }
    }

    /**
     * Advances the beat within the bar, wrapping at accent; with accent 0 or 1 every beat counts
     * as a new bar. Example, not random, barsSolidAtStart 1, barsSolid 2, barsMuted 1: barCounter
     * 1 gives inSeq 0 (sound), 2 gives 1 (sound), 3 gives 2 (muted), 4 gives 0 (sound).
     */
    private fun incCounter() {
        Log.d("lslog", "Incrementing counter starting at counter: $counter bar : $barCounter")

        if (accent > 0) {
            Log.d("lslog", "Accent is $accent")

            counter = (counter + 1) % accent
            Log.d("lslog", "couunter is now $counter")
        }

        if (counter == 0 || accent == 0 || accent == 1) {
            // on the one so inc the bar counter
            barCounter++
            Log.d("lslog", "Incrementing bar counter $barCounter")
            if (barCounter >= barsSolidAtStart) {
                Log.d("lslog", "Past bar start")
                // past start
                if (!random) {
                    Log.d("lslog", "NOT RANDOM")
                    // the in seq is the position i the actual sequence of barsSolid + barsMuted without taking account of barsSolidAtStart
                    val inSeq = (barCounter - barsSolidAtStart) % (barsSolid + barsMuted)
                    Log.d("lslog", "Bar in sequence is $inSeq")
                    currentSilent = inSeq >= barsSolid
                    Log.d("lslog", "Current silen = $currentSilent")
                } else {
                    // Drawn once per bar, so a muted bar stays muted for all of its beats.
                    currentSilent = (rnd.nextFloat() < barMutePercentage)
                }
            }
        }
    }

    /**
     * Zeros both counters and unmutes, so the next getBeat starts a fresh first bar; the base
     * reset also clears the pause flag.
     */
    override fun reset() {
        super.reset()
        counter = 0
        barCounter = 0
        currentSilent = false
        myGetBeatCalled = 0

    }

    override fun getSettings(): TrainerSettingsBase {
        return BarBreaksSettings(barsSolidAtStart, barsSolid, barsMuted, random, barMutePercentage)
    }

    /**
     * Only the pattern fields are written; bpm, accent and the counters are not part of the JSON.
     */
    override fun getJSON(): JSONObject {
        val obj = JSONObject()
        try {
            obj.put("type", TrainerType.BAR_BREAKS)
            obj.put("barsSolidAtStart", barsSolidAtStart)
            obj.put("barsSolid", barsSolid)
            obj.put("barsMuted", barsMuted)
            obj.put("random", random)
            obj.put("barMutePercentage", barMutePercentage)

        }
        catch (ex: Exception) {
            Log.d("lslog", "JSON ERROR $ex")
        }
        return obj
    }

    override fun getTrainerType(): TrainerType {
        return TrainerType.BAR_BREAKS
    }

    /**
     * The percentage is floored, so 0.259 shows as 25%.
     */
    override fun getText(): String {
        val value = Math.floor( (barMutePercentage * 100).toDouble() )

        return if (random) "Bar Breaks : " + barsSolidAtStart + " solid : [ Random : " + value.toInt() + "% ]" else "Bar Breaks : " + barsSolidAtStart + " solid : [ " + barsSolid + " solid : " + barsMuted + " muted ]"
    }
}
