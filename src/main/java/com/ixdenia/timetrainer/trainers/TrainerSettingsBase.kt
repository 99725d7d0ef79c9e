/*
 * Provides default trainer settings that report TRAINER_OFF, an empty JSON object and the label
 * BASE. It also offers lookup helpers that subclasses can use to read typed JSON values without
 * throwing.
 */
package com.ixdenia.timetrainer.trainers

import com.ixdenia.timetrainer.app.enums.TrainerType

import org.json.JSONObject

open class TrainerSettingsBase : ITrainerSettings {
    override fun getType(): TrainerType {
        return TrainerType.TRAINER_OFF
    }

    override fun getJSON(): JSONObject {
        return JSONObject()
    }

    /**
     * Any exception, such as a missing key or a non-numeric value, returns defaultValue instead of
     * propagating.
     */
    fun getInt(json: JSONObject, key: String, defaultValue: Int) : Int {
        try {
            return json.getInt(key)
        } catch (e : Exception) {
            return defaultValue
        }
    }

    fun getBoolean(json: JSONObject, key: String, defaultValue: Boolean) : Boolean {
        try {
            return json.getBoolean(key)
        } catch (e : Exception) {
            return defaultValue
        }
    }

    /**
     * Reads the value as a double and narrows it, so any precision beyond Float is lost.
     */
    fun getFloat(json: JSONObject, key: String, defaultValue: Float) : Float {
        try {
            return json.getDouble(key).toFloat()
        } catch (e : Exception) {
            return defaultValue
        }
    }

    override fun getTrainerText(): String
    {
        return "BASE"
    }
}
