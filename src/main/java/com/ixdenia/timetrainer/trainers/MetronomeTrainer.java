/*
 * A plain metronome, used when no trainer is active: getBeat returns a sounding beat at the stored
 * bpm on every call. It reports itself as TRAINER_OFF in getTrainerType and getJSON. It takes any
 * settings without storing them and has no settings object of its own, so getSettings returns
 * null.
 */
package com.ixdenia.timetrainer.trainers;

import android.util.Log;

import com.ixdenia.timetrainer.app.enums.BeatType;
import com.ixdenia.timetrainer.app.enums.TrainerType;

import org.json.JSONObject;

public class MetronomeTrainer implements ITrainer {

	/**
	 * Last calculated bpm
	 */
	protected volatile int bpm;

	/**
	 * accent pattern eg, 4 (4/4 time)
	 */
    private int accent = 4;

	/**
	 * number of divisions between beats
	 */
    private int divisions = 1;

	/**
	 * paused flag
	 */
	protected volatile boolean paused;

	/**
	 * Current position in current bar, 0 - 3, etc
	 */
    private int counter = 0;

	/**
	 * current bar counter
	 */
    private int barCounter = 0;

	/**
	 * Which sound to use
	 */
    private int soundType = 0;

    public MetronomeTrainer() {
        setBpm(60);
    }

    public MetronomeTrainer(int bpm) {
        setBpm(bpm);
    }


    /**
     * Every call gives a SOUND beat at the current bpm, whether or not the paused flag is set.
     */
    @Override
    public BeatInfo getBeat() {
        return new BeatInfo(BeatType.SOUND, bpm);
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
    public boolean updateSettings(ITrainerSettings newSettings) {
        // Returns true for any argument, null included, and changes nothing.
        return true;
    }

    @Override
    public ITrainerSettings getSettings() {
        Log.d("lslog", "METRONOME TRAINER - this should never get called!!!!!!!!!!!!!");
        // Callers must be ready for null here.
        return null;
    }

    @Override
    public void reset() {

    }


    @Override
    public void setAccent(int accent) {
        this.accent = accent;
    }

    @Override
    public JSONObject getJSON() {
        JSONObject json = new JSONObject();
        try {
            // Only the type key is written, as TRAINER_OFF, since the metronome has no settings to
            // save.
            json.put("type", TrainerType.TRAINER_OFF);
        } catch (Exception e) {
            Log.d ("lslog", "JSON ERROR " + e);
        }
        return json;
    }

    @Override
    public TrainerType getTrainerType() {
        return TrainerType.TRAINER_OFF;
    }

    @Override
    public String getText() {
        return "No Trainer";
    }
}
