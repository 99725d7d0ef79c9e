/*
 * Keeps an ordered list of tempo steps as trainer settings and converts it to and from JSON. The
 * JSON constructor reads a "steps" array through the base class helpers getInt and getBoolean.
 * getJSON writes the same four keys back, so both sides must change together when a field is
 * added. getTrainerText sums up the list by the first and last step's bpm.
 */
package com.ixdenia.timetrainer.trainers_new

import android.util.Log

import com.ixdenia.timetrainer.app.enums.TrainerType
import com.ixdenia.timetrainer.trainers.TrainerSettingsBase

import org.json.JSONArray
import org.json.JSONObject

class StepUpperSettings : TrainerSettingsBase {
    var steps = ArrayList<StepDetail>()

    constructor() {}

    /**
     * Any failure is only logged. Steps already added are kept and the rest are dropped, so a
     * missing "steps" array leaves an empty list.
     */
    constructor(json: JSONObject) {
        try {
            val jsonSteps = json.getJSONArray("steps")
            steps = ArrayList<StepDetail>()
            for (i in 0 until jsonSteps.length()) {
                val step = jsonSteps.getJSONObject(i)
                val bpm = getInt(step, "bpm", 60)
                val seconds = getInt(step, "seconds", 60)
                val bars = getInt(step, "bars", 1)
                val bBars = getBoolean(step, "bBars", false)
                val s = StepDetail(bpm, seconds, bars, bBars)
                steps.add(s)
            }
        }
        catch (ex : Exception) {
            Log.d("lslog", "Could not get json steps $ex")
        }
    }

    override fun getType() : TrainerType {
        return TrainerType.STEP_UPPER
    }

    override fun getJSON(): JSONObject {
        val obj = JSONObject()
        obj.put("type", TrainerType.STEP_UPPER)
        try {
            val jsonSteps = JSONArray()
            for (step : StepDetail in steps)
            {
                val jstep = JSONObject()
                jstep.put("bpm", step.bpm)
                jstep.put("seconds", step.seconds)
                jstep.put("bars", step.bars)
                jstep.put("bBars", step.bBars)
                jsonSteps.put(jstep)
            }
            obj.put("steps", jsonSteps)


        }
        catch (ex: Exception) {
            Log.d("lslog", "JSON ERROR $ex")
        }
        return obj
    }
    override fun getTrainerText() : String {
        if (steps.size == 0) {
            return "Step Upper : No steps"
        }
        if (steps.size == 1) {
            return "Step Upper : 1 step [${steps[0].bpm}]"
        }
        // With three steps at 60, 80 and 100 bpm this gives "Step Upper 3 steps [60 -> 100]";
        // middle steps are not shown.
        return "Step Upper ${steps.size} steps [${steps[0].bpm} -> " + steps.last().bpm + "]"
    }


}
