/*
 * Holds the configuration of the bar-breaks pattern: a run of sounding bars at the start, then
 * either a fixed cycle of solid and muted bars or a random mute chance for each bar. It is built
 * either from plain values or from a JSON object, and getJSON writes the same keys the JSON
 * constructor reads, so a saved object gives back the same values. BarBreaksTrainer copies these
 * fields in updateSettings and builds a new instance in getSettings.
 */
package com.ixdenia.timetrainer.trainers;

import android.util.Log;

import com.ixdenia.timetrainer.app.enums.TrainerType;

import org.json.JSONObject;

public class BarBreaksSettings extends TrainerSettingsBase implements ITrainerSettings {

    /**
     * number of bars where the beat is solid at the start
     */
    public int barsSolidAtStart;

    /**
     * how many bars to have solid
     */
    public int barsSolid;

    /**
     * how many bars to have muted
     */
    public int barsMuted;

    /**
     * is it random or a repeated pattern?
     */
    public boolean random;

    /**
     * if random is true, what is the percentage of muted bars?
     */
    public float barMutePercentage;

    /**
     * Values are stored as given, with no range check; in non-random mode barsSolid plus barsMuted
     * must be non-zero, since the trainer takes a modulo by that sum.
     */
    public BarBreaksSettings(int barsSolidAtStart, int barsSolid, int barsMuted, boolean random, float barMutePercentage) {
        this.barsSolidAtStart = barsSolidAtStart;
        this.barsSolid = barsSolid;
        this.barsMuted = barsMuted;
        this.random = random;
        this.barMutePercentage = barMutePercentage;
    }

    @Override
    public TrainerType getType() {
        return TrainerType.BAR_BREAKS;
    }

    @Override
    public JSONObject getJSON()
    {
        JSONObject json = new JSONObject();
        try {
            json.put("type", TrainerType.BAR_BREAKS);
            json.put("barsSolidAtStart", barsSolidAtStart);
            json.put("barsSolid", barsSolid);
            json.put("barsMuted", barsMuted);
            json.put("random", random);
            json.put("barMutePercentage", barMutePercentage);
        } catch (Exception e) {
            Log.d("lslog", "JSON ERROR " + e);
        }
        return json;
    }

    /**
     * Reads each key through the TrainerSettingsBase helpers, passing 1 for the three bar counts,
     * false for random and 0 for the percentage as the third argument.
     */
    public BarBreaksSettings (JSONObject json)
    {
        barsSolidAtStart = getInt(json, "barsSolidAtStart", 1);
        barsSolid = getInt(json, "barsSolid", 1);
        barsMuted = getInt(json, "barsMuted", 1);
        random = getBoolean(json, "random", false);
        barMutePercentage = getFloat(json, "barMutePercentage", 0.0f);
    }

    @Override
    public String getTrainerText ()
    {
        // barMutePercentage is a fraction from 0 to 1; floor then intValue turns it into a whole
        // percent, so 0.25 shows as 25%.
        Double mutePercent = Math.floor(barMutePercentage * 100);
        if (random)
            return "Bar Breaks : " +  barsSolidAtStart + " solid : [ Random : "+ mutePercent.intValue() + "% ]";
        else
            return "Bar Breaks : " +  barsSolidAtStart + " solid : [ " + barsSolid + " solid : " + barsMuted + " muted ]" ;
    }
}
