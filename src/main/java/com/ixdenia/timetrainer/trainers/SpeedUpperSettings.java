/*
 * Holds the speed-up ramp configuration: a start and end tempo in bpm and the duration in seconds
 * over which the tempo climbs. The JSON form uses the keys startBPM, endBPM and duration both for
 * writing and for reading, the same keys SpeedUpperTrainer.getJSON writes.
 */
package com.ixdenia.timetrainer.trainers;

import android.util.Log;

import com.ixdenia.timetrainer.app.enums.TrainerType;

import org.json.JSONObject;

public class SpeedUpperSettings extends TrainerSettingsBase implements ITrainerSettings {

    public int startBPM;

    public int endBPM;

    public int duration;

    public SpeedUpperSettings(int startBPM, int endBPM, int duration) {
        this.startBPM = startBPM;
        this.endBPM = endBPM;
        this.duration = duration;
    }

    @Override
    public TrainerType getType() {
        return TrainerType.SPEED_UPPER;
    }

    @Override
    public JSONObject getJSON()
    {
        JSONObject json = new JSONObject();
        try {
            json.put("type", TrainerType.SPEED_UPPER);
            json.put("startBPM", startBPM);
            json.put("endBPM", endBPM);
            json.put("duration", duration);
        } catch (Exception e) {
            Log.d("lslog", "JSON ERROR " + e);
        }
        return json;
    }

    public SpeedUpperSettings(JSONObject json)
    {
        startBPM = getInt(json, "startBPM", 0);
        endBPM = getInt(json, "endBPM", 0);
        duration = getInt(json, "duration", 0);
    }

    @Override
    public String getTrainerText ()
    {
        // Integer division, so 90 seconds shows as 1 mins and anything under 60 seconds as 0.
        int mins = duration / 60;
        return "Speed Upper : " +  startBPM + " bpm -> " + endBPM + " bpm " + "[" + mins + " mins]";
    }

}
