/*
 * Holds the random-beat-drop configuration: a mute ratio, whether that ratio is reached step by
 * step, and the ramp duration in seconds. getJSON stores the fields under the keys that
 * RandomBeatDropTrainer also writes, targetMutedBeatsRatio and durationInSeconds, and the JSON
 * constructor reads those same keys back.
 */
package com.ixdenia.timetrainer.trainers;

import android.util.Log;

import com.ixdenia.timetrainer.app.enums.TrainerType;

import org.json.JSONObject;

public class RandomBeatDropSettings extends TrainerSettingsBase implements ITrainerSettings {

    /**
     * A fraction of beats to mute, from 0 to 1, not a whole percent.
     */
    public float percentage;

    public boolean gradual;

    public int duration;

    public RandomBeatDropSettings(float percentage, boolean gradual, int duration) {
        this.percentage = percentage;
        this.gradual = gradual;
        this.duration = duration;
    }

    @Override
    public TrainerType getType() {
        return TrainerType.RANDOM_BEAT_DROP;
    }

    @Override
    public JSONObject getJSON()
    {
        JSONObject json = new JSONObject();
        try {
            json.put("type", TrainerType.RANDOM_BEAT_DROP);
            json.put("gradual", gradual);
            json.put("targetMutedBeatsRatio", percentage);
            json.put("durationInSeconds", duration);
        } catch (Exception e) {
            Log.d("lslog", "JSON ERROR " + e);
        }
        return json;
    }

    public RandomBeatDropSettings(JSONObject json)
    {
        gradual =  getBoolean(json, "gradual", false);
        percentage = getFloat(json, "targetMutedBeatsRatio", 0.1f);
        duration = getInt(json, "durationInSeconds", 60);
    }

    @Override
    public String getTrainerText ()
    {
        // The cast truncates, so 0.25 shows as 25%; the duration is shown in whole minutes, so 90
        // seconds shows as 1 mins.
        String text = "Random Beat Drop : " + (int) (percentage * 100) + "%";
        if (gradual) text = text + " / " + duration / 60 + " mins";
        return text;
    }
}
