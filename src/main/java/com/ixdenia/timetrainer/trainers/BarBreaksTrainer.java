/*
 * Decides beat by beat whether the metronome sounds, muting whole bars at a time. getBeat returns
 * a beat for the state reached so far and then moves a beat counter that wraps at the accent. Each
 * wrap counts one bar and works out whether the next bar is silent. After the opening bars this
 * comes either from a repeating solid/muted cycle or from a random draw against the mute ratio.
 * updateSettings and getSettings pass the pattern in and out as BarBreaksSettings, and reset goes
 * back to the first beat of the first bar with sound on.
 */
package com.ixdenia.timetrainer.trainers;

import android.util.Log;

import com.ixdenia.timetrainer.app.enums.BeatType;
import com.ixdenia.timetrainer.app.enums.TrainerType;

import java.util.Random;

import org.json.JSONObject;

public class BarBreaksTrainer implements ITrainer {
    private int bpm;
    /**
     * Beats per bar; 0 or 1 makes every beat count as a bar of its own.
     */
    private int accent = 4;
    private int counter = 0;
    private int barCounter = 0;
    /**
     * Whether the current bar is muted; it starts false, so the bars before the pattern applies
     * are heard.
     */
    private boolean currentSilent;
    private boolean paused;
    private boolean random;
    private float randomRatio;
    private int barsStart = 1, barsSolid = 1, barsMuted = 1;

    private Random rng = new Random();

    public BarBreaksTrainer() {
        bpm = 60;
    }

    public BarBreaksTrainer(int bpm) {
        this.bpm = bpm;
    }

    /**
     * Counts getBeat calls for the log output only.
     */
    int myGetBeatCalled = 0;

    @Override
    public BeatInfo getBeat() {

        Log.d("lslog", "************************************** GET BEAT CALLED " + myGetBeatCalled);
        myGetBeatCalled ++;

        // While paused the beat is silent and the counters do not move, so the bar position picks
        // up where it stopped.
        if (paused) {
            return new BeatInfo(BeatType.SILENT, bpm);
        }

        BeatInfo beat;
        if (currentSilent) {
            beat = new BeatInfo(BeatType.SILENT, bpm);
            Log.d("lslog", "BeatInfo:GetBeat RETURING SILENT " + counter);
        } else {
            beat = new BeatInfo(BeatType.SOUND, bpm);
            Log.d("lslog", "BeatInfo:GetBeat RETURING SOUND " + counter);
        }

        // The counter moves only after the beat is built, so a change to currentSilent at a bar
        // boundary first affects the next beat, which is the first beat of the new bar.
        incCounter();

        return beat;
    }

    /**
     * Gives the same beat type as getBeat would, without moving any counter.
     */
    public BeatInfo getCurrentBeat() {
        if (paused) {
            return new BeatInfo(BeatType.SILENT, bpm);
        }

        return currentSilent ? new BeatInfo(BeatType.SILENT, bpm) : new BeatInfo(BeatType.SOUND, bpm);
    }

    private void incCounter()
    {
        Log.d ("lslog", "Incrementing counter starting at counter: " + counter + " bar : " + barCounter);

        if (accent > 0) {
            Log.d ("lslog", "Accent is "+ accent);
            counter = (counter + 1) % accent;

            Log.d("lslog","couunter is now " + counter);
        }
        // Example with accent 4, barsStart 1, barsSolid 2, barsMuted 1: beats 0 to 3 stay in bar
        // 0; the wrap sets barCounter to 1, and (1 - 1) % 3 = 0 keeps the sound; bar 2 gives 1,
        // still sound; bar 3 gives 2, which is not below barsSolid, so it is muted; bar 4 gives 0
        // and the sound returns.
        if (counter == 0 || (accent == 0 || accent == 1)) {
            barCounter = barCounter + 1;
            Log.d ("lslog", "Incrementing bar counter " + barCounter);
            // Below barsStart, currentSilent is left as it was, which after reset is false.
            if (barCounter >= barsStart) {
                Log.d("lslog","Past bar start");
                if (!random) {
                    Log.d ("lslog", "NOT RANDOM");
                    int barInSequence = (barCounter - barsStart) % (barsSolid + barsMuted);
                    Log.d("lslog","Bar in sequence is " + barInSequence);
                    currentSilent = barInSequence >= barsSolid;
                    Log.d("lslog","Current silen = " + currentSilent);
                } else {
                    // One draw per bar, so a ratio of 0.25 mutes about a quarter of the bars at
                    // random.
                    currentSilent = (rng.nextFloat() < randomRatio);
                }
            }
        }
    }

    @Override
    public void setBpm(int bpm) {
        this.bpm = bpm;
    }

    @Override
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    @Override
    public void reset() {
        counter = 0;
        barCounter = 0;
        currentSilent = false;
    }

    @Override
    public boolean updateSettings(ITrainerSettings newSettings) {
        if (newSettings instanceof BarBreaksSettings) {
            BarBreaksSettings settings = (BarBreaksSettings) newSettings;
            this.randomRatio = settings.barMutePercentage;
            this.random = settings.random;
            this.barsSolid = settings.barsSolid;
            this.barsStart = settings.barsSolidAtStart;
            this.barsMuted = settings.barsMuted;
            return true;
        }
        return false;
    }

    @Override
    public ITrainerSettings getSettings() {
        // Builds a new settings object from the current fields, in the constructor's argument
        // order.
        return new BarBreaksSettings(barsStart, barsSolid, barsMuted, random, randomRatio);
    }

    @Override
    public void setAccent(int accent) {
        this.accent = accent;
    }

    /**
     * Uses the keys that BarBreaksSettings reads.
     */
    @Override
    public JSONObject getJSON()
    {
        JSONObject json = new JSONObject();
        try {
            json.put("type", TrainerType.BAR_BREAKS);
            json.put("barsSolidAtStart", barsStart);
            json.put("barsSolid", barsSolid);
            json.put("barsMuted", barsMuted);
            json.put("random", random);
            json.put("barMutePercentage", randomRatio);
        } catch (Exception e) {
            Log.d ("lslog", "JSON ERROR " + e);
        }
        return json;
    }

    @Override
    public TrainerType getTrainerType() {
        return TrainerType.BAR_BREAKS;
    }

    @Override
    public String getText() {
        // randomRatio is a fraction from 0 to 1, shown as a floored whole percent.
        Double mutePercent = Math.floor(randomRatio * 100);
        if (random)
            return "Bar Breaks : " +  barsStart + " solid : [ Random : "+ mutePercent.intValue() + "% ]";
        else
            return "Bar Breaks : " +  barsStart + " solid : [ " + barsSolid + " solid : " + barsMuted + " muted ]" ;
    }
}
