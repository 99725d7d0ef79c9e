/*
 * Plays a list of steps, each holding one tempo for a length given in seconds or in bars. On each
 * getBeat call the clock moves forward one beat, the step whose end time the clock has not yet
 * reached sets the tempo, and a STOP beat comes once the clock passes the total time. Each edit to
 * the step list calls calcDeets, which sets the tempo to the first step and adds up totalTime
 * again. The step list is the same list object held by the settings this trainer is built from and
 * returns.
 */
package com.ixdenia.timetrainer.trainers_new

import android.util.Log
import com.ixdenia.timetrainer.app.MetronomeController2
import com.ixdenia.timetrainer.app.enums.BeatType
import com.ixdenia.timetrainer.app.enums.TrainerType
import com.ixdenia.timetrainer.trainers.BeatInfo
import com.ixdenia.timetrainer.trainers.TrainerSettingsBase
import java.util.Collections
import org.json.JSONObject

class TrainerStepUpper : TrainerBase {
    var steps = arrayListOf<StepDetail>()

    private var currentTime = 0.0
    private var nextTime    = 0.0
    private var currentBPM  = 0.0
    private var delta = 0

    var totalTime: Int = 0

    constructor() {
        reset()
    }

    /**
     * Assigning the list does not copy it, so later edits here also change the settings' list.
     */
    constructor(settings: StepUpperSettings) : super() {
        steps = settings.steps
        calcDeets()
    }

    override fun getBeat(): BeatInfo {

        currentTime = nextTime

        // With no steps the current bpm sounds forever and nextTime does not move.
        if (steps.size == 0) return BeatInfo(BeatType.SOUND, bpm)
        // The check is strict, so a beat that lands exactly on totalTime still sounds; the loop
        // then finds no step and keeps the previous bpm.
        if (currentTime > totalTime) return BeatInfo(BeatType.STOP,bpm)

        // find the step the current time falls into and take its bpm
        var cumSum = 0
        // Example: steps (60 bpm, 10 s) and (90 bpm, 5 s) at currentTime 12 give cumSum 10, which
        // is not above 12, then 15, which is, so the beat plays at 90 bpm.
        for (step in steps) {
            cumSum += stepSeconds(step)
            if (currentTime < cumSum) {
                bpm = step.bpm
                break
            }
        }

        val thisBeat        = BeatInfo(BeatType.SOUND, bpm)
        val thisDelta = 60.0 / bpm
        nextTime += thisDelta

        currentBPM = bpm.toDouble()
        return thisBeat
    }


    fun addStep(thisStep: StepDetail) {
        steps.add(thisStep)
        calcDeets()
    }

    fun replaceStep(pos: Int, thisStep: StepDetail) {
        steps.set(pos,thisStep)
        calcDeets()
    }


    fun removeStep(pos: Int) {
        steps.removeAt(pos)
        calcDeets()
    }


    fun swapSteps(p1:Int, p2:Int) {
        Collections.swap(steps, p1, p2)
        calcDeets()
    }

    /**
     * nextTime is left unchanged here, so after an edit getBeat carries on from the last beat time
     * unless reset is called.
     */
    fun calcDeets() {
        if (steps.size > 0 ) {
            bpm         = steps[0].bpm
        }
        currentBPM = bpm.toDouble()
        calcStepTime()
    }

    fun calcStepTime() {
        totalTime = 0
        currentTime = 0.0
        steps.forEach {
            Log.d("lslog", "Step is ${it.bpm} ${it.seconds}")
            totalTime += stepSeconds(it)
        }
        Log.d("lslog", "Total time calculated as ${totalTime}")
    }

    private fun stepSeconds(step: StepDetail): Int {
        if (step.bBars) {
            // bars converted to seconds from the beats per bar and the step's bpm
            return (step.bars.toDouble() * MetronomeController2.getBeat() * (60.0 / step.bpm)).toInt()
        }
        return step.seconds
    }

    override fun setPaused(paused: Boolean) {
        super.setPaused(paused)
    }


    override fun reset() {
        super.reset()
        currentTime = 0.0
        nextTime    = 0.0
        calcDeets()
    }



    override fun getSettings():TrainerSettingsBase {
        val ret:StepUpperSettings = StepUpperSettings()
        // Hands back the live step list, not a copy.
        ret.steps = steps
        return ret as TrainerSettingsBase
    }




    override fun getJSON() : JSONObject {
        Log.d("lslog", "I DONT WANT TO SEE THIS EVER !!!! **************************************" )
        Log.d("lslog", "I DONT WANT TO SEE THIS EVER !!!! **************************************" )
        Log.d("lslog", "I DONT WANT TO SEE THIS EVER !!!! **************************************" )
        Log.d("lslog", "I DONT WANT TO SEE THIS EVER !!!! **************************************" )
        Log.d("lslog", "I DONT WANT TO SEE THIS EVER !!!! **************************************" )
        Log.d("lslog", "I DONT WANT TO SEE THIS EVER !!!! **************************************" )
        val ret = JSONObject()
        try {
            ret.put("type" , TrainerType.STEP_UPPER)
        } catch (bug: Exception) {
            Log.d("lslog", "JSON ERROR $bug" )
        }
        return ret
    }



    override fun getTrainerType(): TrainerType { return TrainerType.STEP_UPPER }

    override fun getText() : String {
        return (getSettings().trainerText)
    }

    /**
     * With an empty list the trainer leaves both tempo and timer alone.
     */
    override fun controlsBPM() : Boolean { return steps.size > 0 }
    override fun controlsTimer() : Boolean { return steps.size > 0 }
    override fun getTimerDuration(): Long {
        return totalTime.toLong()
    }

    override fun getTimeRemaining(): Double {
        Log.d("lslog", "Remaining time ${totalTime - currentTime}")
        // Not clamped, so this becomes negative once the clock passes totalTime on the last beats.
        return (totalTime - currentTime)
     }
}
