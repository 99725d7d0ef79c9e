/*
 * Holds one song's metronome settings: tempo, beats, divisions, an optional timer and optional
 * trainer settings. The setters store a value and raise bChanged only when it differs from the
 * current one. The JSON property and the JSONObject constructor are a round trip in which the
 * trainer travels as a nested value under "trainer". On load, that value is turned back into a
 * concrete settings class by matching its "type" string against the TrainerType names.
 */
package com.ixdenia.timetrainer.Objects

import android.util.Log

import com.ixdenia.timetrainer.app.enums.TrainerType
import com.ixdenia.timetrainer.trainers.BarBreaksSettings
import com.ixdenia.timetrainer.trainers.ITrainerSettings
import com.ixdenia.timetrainer.trainers.RandomBeatDropSettings
import com.ixdenia.timetrainer.trainers.SpeedUpperSettings
import com.ixdenia.timetrainer.trainers_new.StepUpperSettings

import org.json.JSONException
import org.json.JSONObject

class ObjSong {

    var name = "song"
    /**
     * Assigning a different value raises bChanged, and this also happens during JSON loading.
     */
    var bpm = 60
        set(value) {
            if (field != value) {
                field = value
                setChanged()
            }
        }
    /**
     * Writing mbeats or mdivisions directly skips bChanged; the beats and divisions properties and
     * setBeatsAndDivisions raise it.
     */
    var mbeats = 1
    var mdivisions = 1
    var filename = ""

    var id:Int = 0
    var bTimer = false
    var timerMinutes = 0
    var dtCreated = 0.0
    var bChanged = false

    private val NO_TRAINER_TEXT = "No Trainer"

    var mtrainer: ITrainerSettings? = null

    fun setBeatsAndDivisions(beat: Int, divisions: Int) {
        if (mbeats != beat
                || mdivisions != divisions) {
            mbeats = beat
            mdivisions = divisions
            setChanged()
        }
    }

    var beats:Int get() {
        return mbeats;
    }
    set(value:Int) {
        if (mbeats != value) {
            mbeats = value
            setChanged()
        }
    }

    var divisions:Int get() {
        return mdivisions
    }
    set(value:Int) {
        if (mdivisions != value) {
            mdivisions = value
            setChanged()
        }
    }

    fun setBPM(newBpm: Int) {
        if (bpm != newBpm) {
            this.bpm = newBpm
            setChanged()
        }
    }

    fun setTimer(bSet: Boolean, duration: Int) {
        if (bTimer != bSet
                || timerMinutes != duration) {
            bTimer = bSet
            timerMinutes = duration
            setChanged()
        }
    }

    val trainer:ITrainerSettings?
     get() {
         return mtrainer
     }

    fun setTrainer(value:ITrainerSettings?) {
        // The comparison uses equals, so an equal settings object does not mark the song as
        // changed.
        if (mtrainer != value) {
            this.mtrainer = value
            setChanged()
        }
    }

    /**
     * Returns the fixed text both for a null trainer and for one whose type is TRAINER_OFF, and
     * otherwise delegates to the trainer.
     */
    fun  getTrainerText():String {
        if (mtrainer == null) {
            return NO_TRAINER_TEXT
        }

        val type = mtrainer?.getType()

        when (type) {
            TrainerType.TRAINER_OFF -> return NO_TRAINER_TEXT
            else -> {}
        }

        return mtrainer!!.getTrainerText()
    }

    /**
     * Within this class the flag is only lowered by the JSON constructor.
     */
    fun setChanged():Unit {
        bChanged = true;
    }


    constructor()
    {
       name = "Default";
    }

    @Throws(JSONException::class)
    constructor( json:JSONObject){
        this.id = json.getInt("id")
        this.name = json.getString("name")
        this.bpm = json.getInt("bpm")
        this.mbeats = json.getInt("beats")
        this.mdivisions = json.getInt("divisions")
        this.bTimer= json. getBoolean("bTimer")
        this.timerMinutes = json.getInt("timerMinutes")
        this.dtCreated = json.getDouble("dtCreated")
        this.bChanged = json.getBoolean("bChanged")

        // getString throws JSONException when the key is absent, so a missing trainer entry fails
        // the whole load.
        val jsonStr:String? = json.getString("trainer")
        if (jsonStr != null) {
            Log.d("lslog", jsonStr)

            // The JSON getter writes an empty string when there is no trainer; that case also
            // clears bChanged, replacing the stored flag.
            if (jsonStr == "") {
                this.mtrainer = null;
                this.bChanged = false;
                return
            }

            val  trainerJson = JSONObject(jsonStr)

            if (trainerJson.has("type")) {
                val type = trainerJson.get("type");

                // Type names are matched against each enum's toString. TRAINER_OFF gives null, and
                // an unmatched name only logs, which leaves mtrainer at its default null.
                if (type == TrainerType.TRAINER_OFF.toString()) {
                    mtrainer = null
                } else if (type == TrainerType.BAR_BREAKS.toString()) {
                    mtrainer = BarBreaksSettings(trainerJson)
                } else if (type == TrainerType.RANDOM_BEAT_DROP.toString()) {
                    mtrainer = RandomBeatDropSettings(trainerJson)
                } else if (type == TrainerType.SPEED_UPPER.toString()) {
                    mtrainer = SpeedUpperSettings(trainerJson)
                } else if (type == TrainerType.STEP_UPPER.toString()) {
                    mtrainer = StepUpperSettings(trainerJson)
                } else {
                    Log.d("lslog", "Can't mathc trainer type .$type.")
                }
            } else {
                    mtrainer = null
            }
        }
    }

    /**
     * Builds a new object on every read, with the same keys the JSONObject constructor reads back.
     */
    val JSON: JSONObject get() {
        var json = JSONObject();
        json.put("id", id)
        json.put("name", name)
        json.put("bpm", bpm)
        json.put("beats", mbeats)
        json.put("divisions", mdivisions)
        json.put("bTimer", bTimer)
        json.put("timerMinutes", timerMinutes)
        json.put("dtCreated", dtCreated)
        json.put("bChanged", bChanged)

        var jsonTrainer:Any = ""

        if (mtrainer !=null) {
            // The trainer's own getJSON value is nested as is, and a null from it falls back to
            // the empty string.
            jsonTrainer = mtrainer?.getJSON() ?: ""
        }

        json.put("trainer", jsonTrainer)

        return json

    }

}
