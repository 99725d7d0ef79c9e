/*
 * Plain metronome: every getBeat sounds at bpm, and it reports the TRAINER_OFF type and "No
 * Trainer" text, the same as the base.
 */
package com.ixdenia.timetrainer.trainers_new

import android.util.Log

import com.ixdenia.timetrainer.app.enums.BeatType
import com.ixdenia.timetrainer.app.enums.TrainerType
import com.ixdenia.timetrainer.trainers.BeatInfo

import org.json.JSONObject

class TrainerMetronome : TrainerBase {

    constructor() {}
    constructor(newBPM: Int) : super(newBPM) {}

    override fun getBeat(): BeatInfo {
        return BeatInfo(BeatType.SOUND, bpm)
    }

    /**
     * Does not call super.reset(), so a reset leaves a paused metronome paused.
     */
    override fun reset() {
    }

    override fun getJSON(): JSONObject {
        val obj = JSONObject()
        try {
            obj.put("type", TrainerType.TRAINER_OFF)
        }
        catch (ex: Exception) {
            Log.d("lslog", "JSON ERROR $ex")
        }
        return obj
    }

    override fun getTrainerType(): TrainerType {
        return TrainerType.TRAINER_OFF
    }

    override fun getText(): String {
        return "No Trainer"
    }
}
